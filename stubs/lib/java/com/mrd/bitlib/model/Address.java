// Stands in for bitlib's Address: a Base58Check P2PKH or P2SH address (version byte + HASH160).
package com.mrd.bitlib.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.mrd.bitlib.util.Base58;

import java.io.Serializable;
import java.util.Arrays;

public class Address implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final NetworkParameters[] KNOWN_NETWORKS = {
            NetworkParameters.productionNetwork, NetworkParameters.testNetwork, NetworkParameters.monaNetwork};

    /** Version byte followed by the 20-byte hash; null in subclasses that hold other kinds. */
    private final byte[] bytes;

    protected Address() {
        this.bytes = null;
    }

    private Address(int version, byte[] hash160) {
        if (hash160 == null || hash160.length != 20 || version < 0) {
            throw new IllegalArgumentException("An address needs a version and a 20-byte hash");
        }
        bytes = new byte[21];
        bytes[0] = (byte) version;
        System.arraycopy(hash160, 0, bytes, 1, 20);
    }

    public static Address fromP2PKH(byte[] hash160, NetworkParameters network) {
        return new Address(network.getP2pkhVersion(), hash160);
    }

    public static Address fromP2SH(byte[] hash160, NetworkParameters network) {
        return new Address(network.getP2shVersion(), hash160);
    }

    /** Placeholder receiver used to estimate sizes and fees. */
    public static Address getNullAddress(NetworkParameters network) {
        return fromP2PKH(new byte[20], network);
    }

    /** Parses an address of any known network; null when the text is not one. */
    @JsonCreator
    public static Address fromString(String address) {
        for (NetworkParameters network : KNOWN_NETWORKS) {
            Address result = fromString(address, network);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /** Parses an address of the given network; null when invalid or of another network. */
    public static Address fromString(String address, NetworkParameters network) {
        if (address == null || network == null) {
            return null;
        }
        byte[] payload = Base58.decodeChecked(address);
        if (payload == null || payload.length != 21 || !network.acceptsVersion(payload[0] & 0xff)) {
            return null;
        }
        return new Address(payload[0] & 0xff, Arrays.copyOfRange(payload, 1, 21));
    }

    public int getVersion() {
        return bytes[0] & 0xff;
    }

    public byte[] getHash160() {
        return Arrays.copyOfRange(bytes, 1, 21);
    }

    public boolean isP2SH() {
        int version = getVersion();
        for (NetworkParameters network : KNOWN_NETWORKS) {
            if (network.acceptsVersion(version) && version != network.getP2pkhVersion()) {
                return true;
            }
        }
        return false;
    }

    /** The first known network taking this version byte (version 5 gives the production network). */
    public NetworkParameters getNetwork() {
        for (NetworkParameters network : KNOWN_NETWORKS) {
            if (network.acceptsVersion(getVersion())) {
                return network;
            }
        }
        return null;
    }

    public boolean isValidFor(NetworkParameters network) {
        return network != null && network.acceptsVersion(getVersion());
    }

    @JsonValue
    @Override
    public String toString() {
        return Base58.encodeChecked(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Arrays.equals(bytes, ((Address) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
