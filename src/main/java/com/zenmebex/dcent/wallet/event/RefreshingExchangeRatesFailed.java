package com.zenmebex.dcent.wallet.event;

/**
 * Event sent when refreshing the exchange rates failed
 */
public class RefreshingExchangeRatesFailed {
}
