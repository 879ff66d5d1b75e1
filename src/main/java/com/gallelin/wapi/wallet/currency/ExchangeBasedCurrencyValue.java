package com.gallelin.wapi.wallet.currency;

import java.math.BigDecimal;

/**
 * An amount in a currency that is worth what the exchange rates say, e.g. an ether balance shown
 * in fiat, or a value converted from another one (basedOn).
 */
public class ExchangeBasedCurrencyValue extends CurrencyValue {
    private final String _currency;
    private final BigDecimal _value;
    private final CurrencyValue _basedOn;

    protected ExchangeBasedCurrencyValue(String currency, BigDecimal value, CurrencyValue basedOn) {
        _currency = currency;
        _value = value;
        _basedOn = basedOn;
    }

    public static CurrencyValue from(BigDecimal value, String currency) {
        return from(value, currency, null);
    }

    static CurrencyValue from(BigDecimal value, String currency, CurrencyValue basedOn) {
        if (BTC.equals(currency)) {
            return ExchangeBasedBitcoinValue.from(value, basedOn);
        }
        return new ExchangeBasedCurrencyValue(currency, value, basedOn);
    }

    @Override
    public String getCurrency() {
        return _currency;
    }

    @Override
    public BigDecimal getValue() {
        return _value;
    }

    @Override
    public CurrencyValue getExactValueIfPossible() {
        return _basedOn == null ? this : _basedOn.getExactValueIfPossible();
    }
}
