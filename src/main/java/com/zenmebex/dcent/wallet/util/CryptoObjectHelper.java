/*
 * Returns a fingerprint CryptoObject that wraps an AES/CBC/PKCS7 cipher in encrypt mode, and
 * creates the key store key under a fixed alias on first use. The key requires user
 * authentication, so the cipher can be used only after the fingerprint prompt succeeds. If the key
 * has been permanently invalidated, the entry is deleted and the method calls itself to build a
 * new key. Any other failure is rethrown as an unchecked exception.
 */
package com.zenmebex.dcent.wallet.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Builds the cipher a fingerprint authentication is bound to: an AES key in the Android key store
 * that can only be used after the user authenticated.
 */
public class CryptoObjectHelper {
    private static final String KEY_NAME = "dcent_fingerprint_key";
    private static final String KEYSTORE = "AndroidKeyStore";

    public static FingerprintManagerCompat.CryptoObject buildCryptoObject() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            // The Android key store must be loaded before any lookup, and it takes no stream or
            // password, hence load(null).
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_NAME)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
            }
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            try {
                cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(KEY_NAME, null));
            } catch (KeyPermanentlyInvalidatedException e) {
                keyStore.deleteEntry(KEY_NAME);
                // After the delete the alias is gone, so the retry generates a new key and
                // normally recurses only one level. Data encrypted under the old key cannot be
                // decrypted through this alias afterwards.
                return buildCryptoObject();
            }
            return new FingerprintManagerCompat.CryptoObject(cipher);
        } catch (Exception e) {
            throw new RuntimeException("Failed to build the fingerprint cipher", e);
        }
    }
}
