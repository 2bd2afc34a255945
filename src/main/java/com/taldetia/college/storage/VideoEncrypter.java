/*
 * Builds AES/CTR ciphers for encrypting and decrypting video. The key is a 16-digit string kept in
 * shared preferences under AES_SEED, created on the first getCipher call that finds none. The IV
 * string is parsed as a long nonce for the first 8 bytes, with a zero counter after it.
 * shouldUseKeyStore returns false, so both getCipher and generateKeys take the shared-preferences
 * branch; the Android keystore methods are reached only through that switch.
 */
package com.taldetia.college.storage;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.taldetia.college.common.SharedPreferencesHelper;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VideoEncrypter {

    private static final String DEBUG_TAG = "VideoEncrypter";

    private static final String KEY_ALIAS = "SHARIF_LANG_KEY";
    private static final String AES_MODE = "AES/CTR/NoPadding";
    public static final int IV_LENGTH = 8;

    private static boolean shouldUseKeyStore() {
        return false;
    }

    private static boolean isKeyGenerated(Context context) {
        // Picks the check that matches the key source getCipher will use.
        return shouldUseKeyStore() ? isKeyStoreKeyGenerated() : isSharedPreferencesKeyGenerated(context);
    }

    private static boolean isKeyStoreKeyGenerated() {
        boolean status = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            if(secretKey != null) status = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    private static boolean isSharedPreferencesKeyGenerated(Context context) {
        boolean status = false;
        if(SharedPreferencesHelper.getString(context, "AES_SEED") != null) {
            String key = SharedPreferencesHelper.getString(context, "AES_SEED");
            Log.e(DEBUG_TAG, "key length " + key.length());
            // A stored string of any other length counts as missing, so getCipher overwrites it
            // with a new key.
            if (key.length() == 16) status = true ;
        }
        return status;
    }

    public static void generateKeys(Context context) {
        if(shouldUseKeyStore()) {
            generateKeyStoreKey();
        } else {
            generateSharedPreferencesKey(context);
        }
    }

    private static void generateKeyStoreKey() {
        // KeyGenParameterSpec exists from API 23; below that, nothing is generated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {

                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                keyGenerator.generateKey();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void generateSharedPreferencesKey(Context context) {
        // Sixteen decimal digits, whose bytes form the AES key in getSharedPreferencesCipher.
        String key = generateRandomNumericString(16);
        SharedPreferencesHelper.putString(context, "AES_SEED", key);
    }

    public static Cipher getCipher(Context context, int encryptOrDecryptMode, String IV) {

        // Generates the key before first use so the shared-preferences lookup below finds a
        // 16-character key.
        if(!isKeyGenerated(context)) generateKeys(context);

        return shouldUseKeyStore() ? getKeyStoreCipher(encryptOrDecryptMode)
                : getSharedPreferencesCipher(context, encryptOrDecryptMode, IV);
    }


    private static Cipher getKeyStoreCipher(int encryptOrDecryptMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {

                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                SecretKey secret = (SecretKey) keyStore.getKey(KEY_ALIAS, null);

                Cipher cipher = Cipher.getInstance(AES_MODE);
                // No IV is passed here, unlike the shared-preferences branch. On API levels below
                // 23 or on any exception, this method returns null.
                cipher.init(encryptOrDecryptMode, secret);
                return cipher;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static Cipher getSharedPreferencesCipher(Context context, int encryptOrDecryptMode, String IV){
        Cipher cipher = null;

        try {
            String key = SharedPreferencesHelper.getString(context, "AES_SEED");

            // Each digit character gives one byte, so the 16-digit key yields a 16-byte, 128-bit
            // AES key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            cipher = Cipher.getInstance(AES_MODE);
           // IV must parse as a long. The counter starts at 0, so encryption and decryption both
           // begin at the file's first byte.
           cipher.init(encryptOrDecryptMode, secretKeySpec, new IvParameterSpec(getInitializationVector(Long.parseLong(IV), 0)));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return cipher;

    }

    /**
     * For nonce 5 and position 0, the array is seven zero bytes, then 5, then eight zero bytes,
     * because ByteBuffer writes big-endian.
     */
    private static byte[] getInitializationVector(long nonce, long streamPosition) {
        // The nonce fills the high 64 bits, the counter the low 64 bits.
        return ByteBuffer.allocate(16)
                .putLong(nonce)
                .putLong(streamPosition).array();
    }

    public static String generateRandomNumericString(int len) {
        // Used as key material, so the digits come from a secure generator
        SecureRandom random = new SecureRandom();
        // Each of the len positions gets one digit from 0 to 9, so len 16 gives a 16-character
        // string.
        StringBuilder fix = new StringBuilder();
        for (int i = 0; i < len; i++)
            fix.append(random.nextInt(10));
        return fix.toString();
    }
}
