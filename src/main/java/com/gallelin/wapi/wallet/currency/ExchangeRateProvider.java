package com.gallelin.wapi.wallet.currency;

import com.gallelin.wapi.model.ExchangeRate;

/**
 * Gives the current price of a coin in a currency; null when that currency is unknown, a rate with
 * a null price when the price is missing.
 */
public interface ExchangeRateProvider {
    /** the price of one bitcoin */
    ExchangeRate getExchangeRate(String currency);

    /** the price of one coin, e.g. "ETH" */
    ExchangeRate getExchangeRate(String coin, String currency);
}
