// Stands in for the Bitcoins value type: an amount of a coin with 8 decimals, held as satoshis.
package com.megiontechnologies;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class Bitcoins implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final long MAX_BITCOINS = 21000000L;

    private final long satoshis;

    protected Bitcoins(long satoshis) {
        this.satoshis = satoshis;
    }

    public static Bitcoins valueOf(long satoshis) {
        return new Bitcoins(satoshis);
    }

    /** Rounds to the nearest satoshi; IllegalArgumentException if negative or above the supply. */
    public static Bitcoins nearestValue(BigDecimal coins) {
        return new Bitcoins(toSatoshis(coins, MAX_BITCOINS));
    }

    protected static long toSatoshis(BigDecimal coins, long maxCoins) {
        if (coins.signum() < 0 || coins.compareTo(BigDecimal.valueOf(maxCoins)) > 0) {
            throw new IllegalArgumentException("Amount out of range: " + coins);
        }
        return coins.movePointRight(8).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    public long getLongValue() {
        return satoshis;
    }

    public BigDecimal toBigDecimal() {
        return BigDecimal.valueOf(satoshis, 8);
    }

    /** Plain decimal without trailing zeros, e.g. "0.0001", "1.5", "0". */
    @Override
    public String toString() {
        return satoshis == 0 ? "0" : toBigDecimal().stripTrailingZeros().toPlainString();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && satoshis == ((Bitcoins) o).satoshis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(satoshis);
    }
}
