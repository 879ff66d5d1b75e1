/*
 * Holds an exact MONA amount built from smallest units and scaled to 8 decimals like bitcoin; for
 * example, 250000000 units become 2.50000000 MONA.
 */
package com.gallelin.wapi.wallet.currency;

import java.math.BigDecimal;

public class ExactMonacoinValue extends BitcoinValue {
    public static final String MONA = "MONA";

    private ExactMonacoinValue(BigDecimal value) {
        super(value);
    }

    /** from an amount in the smallest unit (1e-8 MONA) */
    public static ExactMonacoinValue from(long units) {
        return new ExactMonacoinValue(fromSatoshis(units));
    }

    @Override
    public String getCurrency() {
        return MONA;
    }
}
