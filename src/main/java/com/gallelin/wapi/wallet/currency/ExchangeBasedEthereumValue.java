package com.gallelin.wapi.wallet.currency;

import java.math.BigDecimal;

/**
 * An amount of ether or of a token, named by its symbol, worth what the exchange rates say.
 */
public class ExchangeBasedEthereumValue extends ExchangeBasedCurrencyValue {
    private ExchangeBasedEthereumValue(String currency, BigDecimal value) {
        super(currency, value, null);
    }

    public static CurrencyValue from(BigDecimal value, String currency) {
        return new ExchangeBasedEthereumValue(currency, value);
    }
}
