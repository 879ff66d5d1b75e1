// Stands in for the Monacoin value type: like Bitcoins (8 decimals), with Monacoin's supply limit.
package com.megiontechnologies;

import java.math.BigDecimal;

public class Monacoin extends Bitcoins {
    private static final long serialVersionUID = 1L;

    private static final long MAX_MONACOINS = 105120000L;

    protected Monacoin(long satoshis) {
        super(satoshis);
    }

    public static Monacoin valueOf(long satoshis) {
        return new Monacoin(satoshis);
    }

    public static Monacoin nearestValue(BigDecimal coins) {
        return new Monacoin(toSatoshis(coins, MAX_MONACOINS));
    }
}
