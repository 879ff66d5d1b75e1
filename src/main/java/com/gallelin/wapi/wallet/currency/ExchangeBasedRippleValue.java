package com.gallelin.wapi.wallet.currency;

import java.math.BigDecimal;

/**
 * An amount of XRP (not drops) worth what the exchange rates say.
 */
public class ExchangeBasedRippleValue extends ExchangeBasedCurrencyValue {
    private ExchangeBasedRippleValue(String currency, BigDecimal value) {
        super(currency, value, null);
    }

    public static ExchangeBasedRippleValue from(BigDecimal value, String currency) {
        return new ExchangeBasedRippleValue(currency, value);
    }
}
