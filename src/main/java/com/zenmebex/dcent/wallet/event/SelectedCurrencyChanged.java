package com.zenmebex.dcent.wallet.event;

/**
 * Event sent when the user has selected a new currency/fiat
 */
public class SelectedCurrencyChanged {
}
