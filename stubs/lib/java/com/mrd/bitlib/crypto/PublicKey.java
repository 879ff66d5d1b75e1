// Stands in for bitlib's PublicKey: an encoded secp256k1 public key and its P2PKH address.
package com.mrd.bitlib.crypto;

import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.util.HashUtils;

import java.io.Serializable;

public class PublicKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] encoded;

    public PublicKey(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    public byte[] getPublicKeyBytes() {
        return encoded.clone();
    }

    public Address toAddress(NetworkParameters network) {
        return Address.fromP2PKH(HashUtils.hash160(encoded), network);
    }
}
