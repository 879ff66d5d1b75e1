package com.zenmebex.dcent.wallet.event;

/**
 * Event sent when the market exchange rates have been refreshed
 */
public class MarketExchangeRatesRefreshed {
}
