/*
 * Common contract for any source that can produce a MarketRate.
 */
package com.zenmebex.dcent.wallet.exchange;

public interface MarketExchangeRate {
    MarketRate getExchangeRate();
}
