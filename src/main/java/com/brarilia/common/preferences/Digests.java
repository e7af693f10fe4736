/*
 * Produces lowercase hex digests of strings, optionally salted, with a named MessageDigest
 * algorithm, and random hex tokens from SecureRandom seed bytes. Every public hash goes through
 * hashString, which returns null if the platform lacks the algorithm.
 */
package com.brarilia.common.preferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Digests {
	private final static String TAG = Digests.class.getSimpleName();
	private static String hashString(String string, String salt,  String algorithm) {
		String hashString = null;
		try {
            if (salt != null && salt != "") {
                // The salt is appended, not prepended, so md5Hash("pw", "s1") digests "pws1".
                string += salt;     // add salt to string
            }

			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.reset();
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			byte[] hash = digest.digest(string.getBytes());
			int l = hash.length;
			StringBuilder hexString = new StringBuilder(l << 1);
			for (int i = 0; i < l; i++) {
				// Each byte becomes two hex digits, high nibble first, with masking that drops
				// sign extension: byte 0xAB gives "ab", and a 20-byte SHA-1 digest gives 40
				// characters.
				hexString.append(Character.forDigit((hash[i] & 0xF0) >> 4, 16));
				hexString.append(Character.forDigit((hash[i] & 0xF), 16));
			}
			hashString = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return hashString;
	}

	private static String hashWithAlgorithm(String string, String algorithm) {
		return hashString(string, null, algorithm);
	}

	public static String md5Hash(String string, String salt) {
		return hashString(string, salt, "MD5");
	}

	public static String sha1Hash(String string) {
		return hashWithAlgorithm(string, "SHA-1");
	}

	public static String sha512Hash(String string) {
		return hashWithAlgorithm(string, "SHA-512");
	}

	public static String sha256Hash(String string, String salt) {
		return hashString(string, salt, "SHA-256");
	}

    public static String randomHex() {
        // getSeed(16) returns 16 bytes, so the token is 32 hex characters.
        return bytesToHex(SecureRandom.getSeed(16));
    }

    private static String bytesToHex(byte[] buf) {
        if (buf == null) return null;
        final char[] HEX_DIGITS =
            { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        int len = buf.length;
        char[] chars = new char[len * 2];
        for (int i = 0, j = 0; i < len; i++) {
            chars[j++] = HEX_DIGITS[(buf[i] & 0xF0) >>> 4];
            chars[j++] = HEX_DIGITS[buf[i] & 0x0F];
        }
        return new String(chars);
    }
}
