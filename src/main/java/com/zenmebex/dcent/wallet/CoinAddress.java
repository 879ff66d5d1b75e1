/*
 * Validates an address string for a coin by dispatching on the coin's BIP44 index. Bitcoin types
 * use bitlib parsing, and Ethereum and RSK types use EthereumUtils checks.
 */
package com.zenmebex.dcent.wallet;

import com.zenmebex.dcent.wallet.network.RskAPI;
import com.zenmebex.dcent.wallet.util.EthereumUtils;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;

public class CoinAddress {
    public static boolean isValid(String address, CoinType ct) {
        switch (ct.getBip44CoinTypeIndex()) {
            case Bip44PathCoinType.BITCOIN:
                return (Address.fromString(address, NetworkParameters.getNetwork(Bip44PathCoinType.BITCOIN)) != null);
            case Bip44PathCoinType.BITCOIN_TESTNET:
                return (Address.fromString(address, NetworkParameters.getNetwork(Bip44PathCoinType.BITCOIN_TESTNET)) != null);
            // Index 60 is shared, so ERC20 and both Kovan types are checked here too.
            case Bip44PathCoinType.ETHEREUM:
                return EthereumUtils.isCheckedAddress(address);
            case Bip44PathCoinType.RRC20:
                // The RSK chain id is passed as text, taken from the mainnet RskAPI instance; the
                // testnet case below uses getInstance(true).
                return EthereumUtils.isCheckedAddress(address, true,
                        String.valueOf(RskAPI.getInstance(false).getChainId()));
            case Bip44PathCoinType.RRC20_TESTNET:
                return EthereumUtils.isCheckedAddress(address, true,
                        String.valueOf(RskAPI.getInstance(true).getChainId()));
            // Ripple, Monacoin and UNKNOWN land here and return false.
            default:
                return false;
        }
    }
}
