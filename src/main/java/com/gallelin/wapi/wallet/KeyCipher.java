package com.gallelin.wapi.wallet;

/**
 * The key that unlocks an account's secrets. The thumbprint tells keys apart without showing them.
 */
public interface KeyCipher {
    long getThumbprint();

    class InvalidKeyCipher extends Exception {
        public InvalidKeyCipher() {
            super("Invalid key cipher");
        }
    }
}
