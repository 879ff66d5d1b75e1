// Stands in for bitlib's InMemoryPrivateKey: a WIF private key of one network and its public key.
package com.mrd.bitlib.crypto;

import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.util.Base58;

import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

public class InMemoryPrivateKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BigInteger secret;
    private final boolean compressed;

    /** Throws IllegalArgumentException unless {@code wif} is a valid WIF key of the network. */
    public InMemoryPrivateKey(String wif, NetworkParameters network) {
        byte[] payload = Base58.decodeChecked(wif == null ? null : wif.trim());
        if (payload == null || (payload.length != 33 && !(payload.length == 34 && payload[33] == 1))
                || (payload[0] & 0xff) != network.getWifVersion()) {
            throw new IllegalArgumentException("Not a private key of this network");
        }
        secret = new BigInteger(1, Arrays.copyOfRange(payload, 1, 33));
        compressed = payload.length == 34;
        if (secret.signum() == 0 || secret.compareTo(curve().getN()) >= 0) {
            throw new IllegalArgumentException("Private key out of range");
        }
    }

    public PublicKey getPublicKey() {
        return new PublicKey(curve().getG().multiply(secret).normalize().getEncoded(compressed));
    }

    private static X9ECParameters curve() {
        return SECNamedCurves.getByName("secp256k1");
    }
}
