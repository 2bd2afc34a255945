/*
 * Builds AES/CTR Cipher objects for video data from either an Android Keystore key or a 16-digit
 * seed kept in preferences. createCipher first makes sure a key exists, then isKeystoreAvailable
 * picks the source. Because isKeystoreAvailable returns false, every public call here takes the
 * seed path. ensureKey stores a new seed, and createCipher uses it with a counter built from the
 * nonce.
 */
package com.taldetia.college.storage;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.taldetia.college.common.PreferenceHelper;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VideoCipher {

    /**
     * Checks whichever key source isKeystoreAvailable selects.
     */
    private static boolean hasEncryptionKey(Context context) {
        if (isKeystoreAvailable())
            return hasKeystoreKey( );
        else
            return hasSeedKey(context);
    }

    /**
     * Loads the Android Keystore and reports whether the fixed alias holds a key. Any failure is
     * printed and reads as no key.
     */
    private static boolean hasKeystoreKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secretKey = (SecretKey) keyStore.getKey("SHARIF_LANG_KEY", null);
            return secretKey != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A stored seed counts only if it has exactly 16 characters, the length storeSeed writes. A
     * null or other-length value makes createCipher store a new seed.
     */
    private static boolean hasSeedKey(Context context) {
        if (PreferenceHelper.getString(context, "AES_SEED") != null) {
            String seed = PreferenceHelper.getString(context, "AES_SEED");
            Log.e("VideoCipher", "seed length " + seed.length());
            return seed.length() == 16;
        } else {
            return false;
        }
    }

    /**
     * Creates a key without checking for an existing one, so calling it directly replaces the
     * stored seed.
     */
    public static void ensureKey(Context context) {
        if (isKeystoreAvailable())
            generateKeystoreKey();
        else
            storeSeed(context);
    }

    /**
     * Makes an AES key in the Android Keystore under the fixed alias; below API 23, or on any
     * failure, nothing is created.
     */
    private static void generateKeystoreKey() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(
                        new KeyGenParameterSpec.Builder("SHARIF_LANG_KEY", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .build());
                keyGenerator.generateKey();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A new seed overwrites any earlier one, and data written under the old seed then needs that
     * old value.
     */
    private static void storeSeed(Context context) {
        PreferenceHelper.setString(context, "AES_SEED", generateSeed(16));
    }


    /**
     * On the seed path, nonce must be a decimal long string because it is parsed into the counter.
     * Any other value, or any other failure, makes this return null.
     */
    public static Cipher createCipher(Context context, int cipherMode, String nonce) {
        if (!hasEncryptionKey(context))
            ensureKey(context);

        if (isKeystoreAvailable())
            return keystoreCipher(cipherMode);
        else
            return seedCipher(context, cipherMode, nonce);
    }

    /**
     * Returns null below API 23 or when any Keystore step fails.
     */
    private static Cipher keystoreCipher(int cipherMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                SecretKey secretKey = (SecretKey) keyStore.getKey("SHARIF_LANG_KEY", null);
                Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
                c.init(cipherMode, secretKey);

                return c;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static Cipher seedCipher(Context context, int cipherMode, String nonce) {
        try {
            String seed = PreferenceHelper.getString(context, "AES_SEED");
            // The 16 ASCII digits become 16 key bytes, which makes an AES-128 key.
            SecretKeySpec secretKey = new SecretKeySpec(seed.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // The counter starts at block 0, so this cipher works from the start of a stream.
            cipher.init(cipherMode, secretKey, new IvParameterSpec(buildCounter(Long.parseLong(nonce), 0)));
            return cipher;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same layout as in AesCtrCipher: the nonce, then the block offset, 8 bytes each.
     */
    private static byte[] buildCounter(long nonce, long offset) {
        return ByteBuffer.allocate(16 /* sizeof(long) * 2 */)
                .putLong(nonce)
                .putLong(offset)
                .array();
    }

    /**
     * Generates a key string of the given length made of random decimal digits.
     *
     * @param length number of characters in the key
     * @return the generated key
     */
    public static String generateSeed(int length) {

        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private static boolean isKeystoreAvailable () {
        return false;
    }
}
