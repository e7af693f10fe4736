/*
 * Encrypts and decrypts strings with AES in CBC mode, laying out each result as a 16-byte IV
 * followed by the cipher text so decrypt can split it apart again. Both methods report every
 * failure as null rather than throwing.
 */
package com.brarilia.common.security.new_aes;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding over UTF-8 text for BinarySettingsStore. Each value gets a random IV, which
 * is stored in front of the cipher text. The 128-bit key is kept by the caller.
 */
public class AesEncryptor {
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;

    public AesEncryptor(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    /**
     * A null clear text is encrypted as "". Returns IV + cipher text, or null on any failure.
     */
    public byte[] encrypt(String clear) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on each call makes equal texts encrypt to different bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal((clear == null ? "" : clear).getBytes("UTF-8"));
            // For example, 5 bytes of text pad to one 16-byte block, so the result is 16 + 16 = 32
            // bytes.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null for data too short to hold an IV, or when the key or padding does not match.
     */
    public String decrypt(byte[] data) {
        // Exactly 16 bytes is an IV with no cipher block, so that length is rejected too.
        if (data == null || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
