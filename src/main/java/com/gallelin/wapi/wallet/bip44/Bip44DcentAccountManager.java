package com.gallelin.wapi.wallet.bip44;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.mrd.bitlib.model.Address;
import com.gallelin.wapi.wallet.AesKeyCipher;
import com.gallelin.wapi.wallet.KeyCipher;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The addresses of one dongle account by chain and index. The dongle derives them; the wallet only
 * keeps those it was given, so an address not yet fetched from the dongle is null.
 */
public class Bip44DcentAccountManager {
    private final BiMap<Integer, Address> _externalAddresses = HashBiMap.create();
    private final BiMap<Integer, Address> _internalAddresses = HashBiMap.create();

    /**
     * The same dongle, coin type and account index always give the same id.
     */
    public static UUID getAccountId(String dongleId, int coinType, int accountIndex) {
        return UUID.nameUUIDFromBytes((dongleId + "/" + coinType + "/" + accountIndex).getBytes(StandardCharsets.UTF_8));
    }

    /** the receiving address at an index */
    public Address getAddress(int index) {
        return getAddress(false, index);
    }

    public synchronized Address getAddress(boolean internal, int index) {
        return (internal ? _internalAddresses : _externalAddresses).get(index);
    }

    public synchronized void addAddress(boolean internal, int index, Address address) {
        // forcePut: an address stored again at another index moves there.
        (internal ? _internalAddresses : _externalAddresses).forcePut(index, address);
    }

    /** a copy, index to address */
    public synchronized BiMap<Integer, Address> getExternalAddresses() {
        return HashBiMap.create(_externalAddresses);
    }

    public synchronized BiMap<Integer, Address> getInternalAddresses() {
        return HashBiMap.create(_internalAddresses);
    }

    /**
     * The keys stay on the dongle, so only the wallet's default key is valid.
     */
    public boolean isValidEncryptionKey(KeyCipher cipher) {
        return cipher != null && cipher.getThumbprint() == AesKeyCipher.defaultKeyCipher().getThumbprint();
    }
}
