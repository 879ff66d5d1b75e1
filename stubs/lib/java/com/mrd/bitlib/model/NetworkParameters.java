// Stands in for bitlib's NetworkParameters: the address and key version bytes of each chain.
package com.mrd.bitlib.model;

import java.io.Serializable;

public class NetworkParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum NetworkType { PRODNET, TESTNET, MONANET, UNKNOWN }

    // P2PKH, P2SH (Monacoin also takes its former P2SH version 5), WIF private key
    public static final NetworkParameters productionNetwork =
            new NetworkParameters(NetworkType.PRODNET, 0, 0x00, new int[]{0x05}, 0x80);
    public static final NetworkParameters testNetwork =
            new NetworkParameters(NetworkType.TESTNET, 1, 0x6F, new int[]{0xC4}, 0xEF);
    public static final NetworkParameters monaNetwork =
            new NetworkParameters(NetworkType.MONANET, 22, 50, new int[]{55, 0x05}, 176);
    /** Any other coin: no address is valid on it. */
    private static final NetworkParameters unknownNetwork =
            new NetworkParameters(NetworkType.UNKNOWN, -1, -1, new int[0], -1);

    private final NetworkType type;
    private final int bip44CoinIndex;
    private final int p2pkhVersion;
    private final int[] p2shVersions;
    private final int wifVersion;

    private NetworkParameters(NetworkType type, int bip44CoinIndex, int p2pkhVersion, int[] p2shVersions, int wifVersion) {
        this.type = type;
        this.bip44CoinIndex = bip44CoinIndex;
        this.p2pkhVersion = p2pkhVersion;
        this.p2shVersions = p2shVersions;
        this.wifVersion = wifVersion;
    }

    public static NetworkParameters getNetwork(int bip44CoinIndex) {
        switch (bip44CoinIndex) {
            case 0:
                return productionNetwork;
            case 1:
                return testNetwork;
            case 22:
                return monaNetwork;
            default:
                return unknownNetwork;
        }
    }

    public NetworkType getNetworkType() {
        return type;
    }

    public boolean isProdnet() {
        return type == NetworkType.PRODNET;
    }

    public boolean isTestnet() {
        return type == NetworkType.TESTNET;
    }

    public int getBip44CoinIndex() {
        return bip44CoinIndex;
    }

    int getP2pkhVersion() {
        return p2pkhVersion;
    }

    int getP2shVersion() {
        return p2shVersions.length == 0 ? -1 : p2shVersions[0];
    }

    boolean acceptsVersion(int version) {
        if (version == p2pkhVersion && version >= 0) {
            return true;
        }
        for (int v : p2shVersions) {
            if (v == version) {
                return true;
            }
        }
        return false;
    }

    public int getWifVersion() {
        return wifVersion;
    }

    /** Keeps the singletons after deserialisation, so callers may compare with ==. */
    private Object readResolve() {
        switch (type) {
            case PRODNET:
                return productionNetwork;
            case TESTNET:
                return testNetwork;
            case MONANET:
                return monaNetwork;
            default:
                return unknownNetwork;
        }
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
