/*
 * Single-method contract deciding whether a coin address may become an account.
 */
package com.zenmebex.dcent.wallet.dongle.validator;

import com.zenmebex.dcent.wallet.CoinType;

public interface AddAccountValidator {
    boolean isAllowAddAccount(CoinType coinType, String address);
}
