/*
 * Integer BIP44 coin-type indexes that CoinType and CoinAddress look up and switch on. Several
 * names alias one value, so those coins cannot be told apart by index alone.
 */
package com.zenmebex.dcent.wallet;

/**
 * BIP44 hierarchical deterministic (HD) wallet management path
 */
public class Bip44PathCoinType {
    public static final int UNKNOWN = -1;
    // BITCOIN
    public static final int BITCOIN = 0;
    // TESTNET
    public static final int TESTNET = 1;
    /**
     * BITCOIN_TESTNET and MONACOIN_TESTNET both equal TESTNET (1), so a switch can hold only one
     * case label for them.
     */
    public static final int BITCOIN_TESTNET = TESTNET;
    public static final int MONACOIN = 22;
    public static final int MONACOIN_TESTNET = TESTNET;
    // ETHEREUM
    public static final int ERC20 = 60;
    public static final int ETHEREUM = ERC20;
    public static final int ETHEREUM_KOVAN = ERC20;
    public static final int ERC20_KOVAN = ERC20;
    // RSK
    public static final int RRC20 = 137;
    public static final int RSK = RRC20;
    public static final int RRC20_TESTNET = 37310;
    public static final int RSK_TESTNET = RRC20_TESTNET;
    // RIPPLE
    public static final int RIPPLE = 144;
    public static final int RIPPLE_TESTNET = 144;
}
