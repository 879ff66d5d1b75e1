package com.gallelin.wapi.wallet.currency;

import java.math.BigDecimal;

/**
 * An amount of bitcoin that was converted from another currency (basedOn), or that stands for
 * another coin priced as bitcoin.
 */
public class ExchangeBasedBitcoinValue extends BitcoinValue {
    private final CurrencyValue _basedOn;

    private ExchangeBasedBitcoinValue(BigDecimal value, CurrencyValue basedOn) {
        super(value);
        _basedOn = basedOn;
    }

    public static CurrencyValue from(BigDecimal bitcoins, String currency) {
        if (!BTC.equals(currency)) {
            throw new IllegalArgumentException("Not a bitcoin amount: " + currency);
        }
        return new ExchangeBasedBitcoinValue(bitcoins, null);
    }

    static ExchangeBasedBitcoinValue from(BigDecimal bitcoins, CurrencyValue basedOn) {
        return new ExchangeBasedBitcoinValue(bitcoins, basedOn);
    }

    /**
     * The value in bitcoin: itself if it is one, else converted at the current rate; null without
     * a rate.
     */
    public static BitcoinValue fromValue(CurrencyValue value, ExchangeRateProvider exchangeRateProvider) {
        if (value instanceof BitcoinValue && value.isBtc()) {
            return (BitcoinValue) value;
        }
        CurrencyValue converted = CurrencyValue.fromValue(value, BTC, exchangeRateProvider);
        return converted == null ? null : (BitcoinValue) converted;
    }

    @Override
    public String getCurrency() {
        return BTC;
    }

    @Override
    public CurrencyValue getExactValueIfPossible() {
        return _basedOn == null ? this : _basedOn.getExactValueIfPossible();
    }
}
