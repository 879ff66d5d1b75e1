/*
 * Allows an account only when the Ripple balance lookup returns a positive balance for that
 * address, using the test network when the coin type says so.
 */
package com.zenmebex.dcent.wallet.dongle.validator;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.network.RippleAPI;

import java.util.Collections;
import java.util.Map;

public class RippleAddAccountValidator implements AddAccountValidator{

    @Override
    public boolean isAllowAddAccount(CoinType coinType, String address){
        final Map<String,String> resultMap = RippleAPI.getAccountBalance(Collections.singletonList(address), coinType.isTestnet());
        if(resultMap == null || resultMap.size() == 0)
            return false;

        final String balance = resultMap.get(address);
        if(balance == null)
            return false;

        // A balance that is not a plain integer throws NumberFormatException to the caller.
        if(Long.parseLong(balance) > 0L){
            return true;
        }

        return false;
    }
}
