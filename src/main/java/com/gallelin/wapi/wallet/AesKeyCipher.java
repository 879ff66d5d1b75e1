package com.gallelin.wapi.wallet;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A 128-bit AES key. The dongle keeps all private keys, so the wallet has no password and uses the
 * default key, made of zero bytes.
 */
public class AesKeyCipher implements KeyCipher {
    private static final AesKeyCipher DEFAULT = new AesKeyCipher(new byte[16]);

    private final long _thumbprint;

    private AesKeyCipher(byte[] key) {
        try {
            // The first 8 bytes of the key's SHA-256 hash.
            _thumbprint = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(key)).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AesKeyCipher defaultKeyCipher() {
        return DEFAULT;
    }

    @Override
    public long getThumbprint() {
        return _thumbprint;
    }
}
