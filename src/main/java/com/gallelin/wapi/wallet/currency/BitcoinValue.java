package com.gallelin.wapi.wallet.currency;

import com.megiontechnologies.Bitcoins;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An amount of a coin counted in 8-decimal base units (satoshis), as bitcoin and monacoin are.
 */
public abstract class BitcoinValue extends CurrencyValue {
    private static final int DECIMALS = 8;

    protected final BigDecimal _value;

    protected BitcoinValue(BigDecimal value) {
        _value = value;
    }

    @Override
    public BigDecimal getValue() {
        return _value;
    }

    /**
     * In satoshis; fractions of a satoshi are dropped.
     */
    public long getLongValue() {
        return _value.movePointRight(DECIMALS).setScale(0, RoundingMode.DOWN).longValueExact();
    }

    public Bitcoins getAsBitcoin() {
        return _value == null ? null : Bitcoins.valueOf(getLongValue());
    }

    static BigDecimal fromSatoshis(long satoshis) {
        return BigDecimal.valueOf(satoshis, DECIMALS);
    }
}
