// Stands in for bitlib's EthereumAddress: a 0x hex account address kept as given, with an optional key path.
package com.mrd.bitlib.model;

public class EthereumAddress extends Address {
    private static final long serialVersionUID = 1L;

    private final String keyPath;
    private final String address;

    public EthereumAddress(String address) {
        this(null, address);
    }

    public EthereumAddress(String keyPath, String address) {
        this.keyPath = keyPath;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getKeyPath() {
        return keyPath;
    }

    @Override
    public boolean isP2SH() {
        return false;
    }

    @Override
    public NetworkParameters getNetwork() {
        return null;
    }

    @Override
    public boolean isValidFor(NetworkParameters network) {
        return false;
    }

    @Override
    public String toString() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EthereumAddress && String.valueOf(address).equalsIgnoreCase(String.valueOf(((EthereumAddress) o).address));
    }

    @Override
    public int hashCode() {
        return String.valueOf(address).toLowerCase().hashCode();
    }
}
