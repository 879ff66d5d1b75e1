/*
 * Holds an exact bitcoin amount, which is always in BTC and built either from satoshis that
 * BitcoinValue scales to 8 decimals or from a decimal bitcoin amount taken as is.
 */
package com.gallelin.wapi.wallet.currency;

import java.math.BigDecimal;

public class ExactBitcoinValue extends BitcoinValue {
    public static final ExactBitcoinValue ZERO = from(0);

    private ExactBitcoinValue(BigDecimal value) {
        super(value);
    }

    /**
     * For example, 150000 satoshis become 0.00150000 BTC.
     */
    public static ExactBitcoinValue from(long satoshis) {
        return new ExactBitcoinValue(fromSatoshis(satoshis));
    }

    public static ExactBitcoinValue from(BigDecimal bitcoins) {
        return new ExactBitcoinValue(bitcoins);
    }

    @Override
    public String getCurrency() {
        return BTC;
    }
}
