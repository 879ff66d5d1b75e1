/*
 * Maps a coin type to a new add-account validator: the Ethereum and RSK types, main or test
 * network, get the transaction-history check, and both Ripple types get the balance check.
 */
package com.zenmebex.dcent.wallet.dongle.validator;

import com.zenmebex.dcent.wallet.CoinType;

public class AddAccountValidatorFactory {
    public static AddAccountValidator create(CoinType coinType){
        AddAccountValidator result;
        switch (coinType){
            case ETHEREUM:
            case ETHEREUM_KOVAN:
            case RSK:
            case RSK_TESTNET:
                result = new EthereumAddAccountValidator();
                break;
            case RIPPLE:
            case RIPPLE_TESTNET:
                result = new RippleAddAccountValidator();
                break;
            default:
                // Every other coin type fails here with a RuntimeException.
                throw new RuntimeException(String.format("Invalid CoinType(%s)", coinType == null ? "null" : coinType.name()));
        }
        return result;
    }
}
