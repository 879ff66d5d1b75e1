package com.zenmebex.dcent.wallet.event;

/**
 * Event sent when the exchange rates have been refreshed
 */
public class ExchangeRatesRefreshed {
}
