/*
 * Chooses the chain backend for a coin type. Ethereum and ERC20 types map to EtherscanAPI and RSK
 * and RRC20 types map to RskAPI, each with the coin type's testnet flag.
 */
package com.zenmebex.dcent.wallet.network;

import com.zenmebex.dcent.wallet.CoinType;

import java.security.InvalidParameterException;

public class EtheApiManager {
    public static EtheAPI getApiInstance(CoinType coinType){
        EtheAPI ethereumApi = null;
        switch (coinType){
            case ETHEREUM:
            case ETHEREUM_KOVAN:
            case ERC20:
            case ERC20_KOVAN:
                ethereumApi = EtherscanAPI.getInstance(coinType.isTestnet());
                break;
            case RSK:
            case RSK_TESTNET:
            case RRC20:
            case RRC20_TESTNET:
                ethereumApi = RskAPI.getInstance(coinType.isTestnet());
                break;
            // Any other type, such as RIPPLE, throws here instead of returning null.
            default:
                throw new InvalidParameterException("Invalid Coin Type ");
        }
        return ethereumApi;
    }
}
