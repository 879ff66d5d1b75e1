/*
 * Holds an exact amount in any currency. Its factory sends BTC amounts to ExactBitcoinValue, so
 * bitcoin amounts stay BitcoinValues with satoshi access, and it keeps every other currency code
 * and value as given.
 */
package com.gallelin.wapi.wallet.currency;

import java.math.BigDecimal;

/**
 * An exact amount in any currency.
 */
public class ExactCurrencyValue extends CurrencyValue {
    private final String _currency;
    private final BigDecimal _value;

    /**
     * This constructor is protected for subclasses; from() bypasses it for BTC, so no
     * ExactCurrencyValue with currency BTC comes out of the factory.
     */
    protected ExactCurrencyValue(String currency, BigDecimal value) {
        _currency = currency;
        _value = value;
    }

    /**
     * A bitcoin amount becomes an ExactBitcoinValue.
     */
    public static CurrencyValue from(BigDecimal value, String currency) {
        if (BTC.equals(currency)) {
            return ExactBitcoinValue.from(value);
        }
        return new ExactCurrencyValue(currency, value);
    }

    @Override
    public String getCurrency() {
        return _currency;
    }

    @Override
    public BigDecimal getValue() {
        return _value;
    }
}
