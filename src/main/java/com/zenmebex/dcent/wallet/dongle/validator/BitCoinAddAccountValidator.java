/*
 * Permissive validator that allows any address for any coin type without checking anything.
 */
package com.zenmebex.dcent.wallet.dongle.validator;

import com.zenmebex.dcent.wallet.CoinType;

public class BitCoinAddAccountValidator implements AddAccountValidator {
    @Override
    public boolean isAllowAddAccount(CoinType coinType, String address) {
        return true;
    }
}
