/*
 * Encrypts and decrypts setting values with AES/CBC/PKCS5Padding and hex-encodes the result for
 * text storage. The key is the first 16 bytes of SHA-256 over a per-install seed plus the
 * passphrase. Each value's IV is the first 16 bytes of SHA-256 over its setting name, so a value
 * only decrypts under the name it was written with. The seed is kept in the settings store under
 * "settingRegisteredPath", so init must run first and EncryptedSettingsStore.getInstance must
 * already succeed before loadSeed. One cipher and one digest are shared by all calls and guarded
 * by a one-permit semaphore.
 */
package com.brarilia.common.storage;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.Semaphore;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionProvider {
    private final static String TAG = EncryptionProvider.class.getSimpleName();
    /**
     * Drawn fresh in each process: 16 seed bytes become 32 hex characters, and loadSeed persists
     * this value only when no seed is stored yet, so later runs reuse the stored one.
     */
    public static final String randomSeed = toHex(SecureRandom.getSeed(16));
    private static EncryptionProvider instance;
    private static String secureRandomSeed;
    private final String encoding = "UTF-8";
    private String passphrase;
    private Cipher cipher;
    private SecretKeySpec secretKey;
    private MessageDigest digest;
    private byte[] cachedKeyMaterial = null;
    /**
     * The semaphore is not reentrant: a thread holding the permit that tried to acquire it again
     * would block forever.
     */
    private final Semaphore cipherLock = new Semaphore(1);

    private EncryptionProvider(String passphrase) {
        this.passphrase = passphrase;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (Exception e) {
        }
    }

    public static EncryptionProvider init(String passphrase) {
        // Replaces any earlier instance, whose cached key and secret key are discarded with it.
        instance = new EncryptionProvider(passphrase);
        return instance;
    }

    public static synchronized EncryptionProvider getInstance() {
        if (instance == null) {
            throw new RuntimeException("encryption provider must be first be initialized by calling 'init'");
        }
        return instance;
    }

    public static void loadSeed() {
        String theSecureRandom = EncryptedSettingsStore.getInstance().getString("settingRegisteredPath", CommonSettings.SETTINGS_TABLE, "");
        if (TextUtils.isEmpty(theSecureRandom)) {
            theSecureRandom = randomSeed;
            // The seed is written through encrypt, which returns it unchanged for this name, so
            // storing it never takes cipherLock, even when loading happens during key derivation.
            EncryptedSettingsStore.getInstance().putString("settingRegisteredPath", theSecureRandom, CommonSettings.SETTINGS_TABLE);
        }
        secureRandomSeed = theSecureRandom;
    }

    public static String getSecureRandomSeed() {
        if (TextUtils.isEmpty(secureRandomSeed)) {
            try {
                loadSeed();
            } catch (IllegalStateException e) {
                // Asked while the database is being created (the initializer encrypts its rows):
                // it holds no seed yet, and loadSeed stores randomSeed once it is open.
                return randomSeed;
            }
        }
        return secureRandomSeed;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return null;
        char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        int l = buf.length;
        char[] out = new char[l << 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // Masking before the shift keeps the index within 0..15 for negative bytes: byte -1
            // gives (0xF0 & -1) >>> 4 = 15 and 0x0F & -1 = 15, so "ff".
            out[j++] = DIGITS[(0xF0 & buf[i]) >>> 4];
            out[j++] = DIGITS[0x0F & buf[i]];
        }

        return new String(out);
    }

    public static byte[] fromHex(String hexString) {
        byte[] out = null;

        if (hexString != null && hexString.length() >= 2) {
            int inputLength = hexString.length();
            int l = inputLength / 2;
            out = new byte[l];

            for (int i = 0; i < inputLength; i += 2) {
                // shift the first digit and add the second
                out[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
            }
        }

        return out;
    }

    private byte[] getKeyMaterial() {
        if (cachedKeyMaterial != null) {
            return cachedKeyMaterial;
        } else {
            String theSecureRandomSeed = getSecureRandomSeed();
            String theKeyMaterial = "";
            try {
                theKeyMaterial = theSecureRandomSeed + passphrase;
                // update followed by digest() also resets the shared digest, so the next
                // deriveBytes starts from a clean state.
                digest.update(theKeyMaterial.getBytes("UTF-8"));
                int blockSize = 16; // 16=128 bits, 32=256bit
                cachedKeyMaterial = new byte[blockSize];
                // Only the first 16 of the 32 hash bytes are kept, giving a 128-bit key. The key
                // is cached, so a seed loaded later does not change the key for this instance.
                System.arraycopy(digest.digest(), 0, cachedKeyMaterial, 0, cachedKeyMaterial.length);
                return cachedKeyMaterial;
            } catch (UnsupportedEncodingException e) {
            }

            return null;
        }
    }

    /**
     * The 128-bit key is the key material itself. A SHA1PRNG seeded with the material used to draw
     * it, but without the "Crypto" provider (gone since Android 7, and on this host) SHA1PRNG
     * ignores the seed, so each process got another key and could not read the stored values.
     */
    private byte[] generateAesKey() throws Exception {
        return getKeyMaterial();
    }

    private byte[] deriveBytes(String ivSeed, int len) {
        try {
            // The same setting name always yields the same IV, which lets decryptBytes rebuild it
            // from the name alone.
            digest.update(ivSeed.getBytes("UTF-8"));
            byte[] cachedMaterial = new byte[len];
            System.arraycopy(digest.digest(), 0, cachedMaterial, 0, cachedMaterial.length);
            return cachedMaterial;
        } catch (UnsupportedEncodingException e) {
        }

        return null;
    }

    public String encryptBytes(byte[] clear, String ivSeed) {
        byte[] encrypted = null;
        try {
            if (clear == null) {
                // A null input encrypts as empty text, which PKCS5 padding still turns into one
                // 16-byte block (32 hex characters); "true" likewise pads to 16 bytes.
                clear = "".getBytes();
            }
            cipherLock.acquireUninterruptibly();
            byte[] ivBytes = deriveBytes(ivSeed, 16);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new IvParameterSpec(ivBytes));
            encrypted = cipher.doFinal(clear);

        } catch (IllegalBlockSizeException e) {

        } catch (BadPaddingException e) {

        } catch (InvalidKeyException e) {

        } catch (Exception e) {
        }

        // If any step failed, encrypted is null and toHex passes that null on to the caller.
        String hexCipher = toHex(encrypted);

        cipherLock.release();
        return hexCipher;

    }


    public String encrypt(String clearIn, String ivSeed) {
        // The seed entry is stored as plain text because the key is derived from it.
        if ("settingRegisteredPath".equals(ivSeed)) {
            return clearIn;
        }

        String clear = "";
        if (clearIn == null) {
            clear = "";
        } else {
            clear = clearIn;
        }
        try {
            return encryptBytes(clear.getBytes(encoding), ivSeed);


        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    private SecretKeySpec getSecretKey() {
        if (secretKey == null) {
            try {
                // If derivation fails, secretKey stays null and the next call tries again.
                secretKey = new SecretKeySpec(generateAesKey(), "AES");
            } catch (Exception e) {
            }
        }
        return secretKey;
    }

    public byte[] decryptBytes(String encryptedString, String ivSeed) {
        byte[] retVal = null;
        if (encryptedString != null) {
            try {
                cipherLock.acquireUninterruptibly();
                byte[] ivBytes = deriveBytes(ivSeed, 16);
                cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new IvParameterSpec(ivBytes));
                byte[] bytes = fromHex(encryptedString);

                if (bytes != null) {

                    // A wrong key or seed typically surfaces as BadPaddingException and leaves
                    // retVal null; EncryptedSettingsStore answers a null decryption by
                    // broadcasting an app reset.
                    retVal = cipher.doFinal(bytes);
                }

            } catch (InvalidKeyException e) {

            } catch (IllegalBlockSizeException e) {

            } catch (BadPaddingException e) {

            } catch (InvalidAlgorithmParameterException e) {

            } finally {
                cipherLock.release();
            }

        }
        return retVal;
    }

    public String decrypt(final String encryptedString, String ivSeed) {

        String finalString = null;
        // A null or empty ciphertext or name returns null without touching the cipher.
        if (ivSeed == null || encryptedString == null || encryptedString.length() == 0 || ivSeed.length() == 0) {
            return finalString;
        }

        byte[] clear = decryptBytes(encryptedString, ivSeed);

        if (clear != null) {
            try {
                finalString = new String(clear, this.encoding);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return finalString;
    }
}
