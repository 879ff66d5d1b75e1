package com.gallelin.wapi.wallet.currency;

import java.io.Serializable;

/**
 * An account balance as currency values: what can be spent (confirmed), what is being sent and
 * what is being received.
 */
public class CurrencyBasedBalance implements Serializable {
    public static final CurrencyBasedBalance ZERO_BITCOIN_BALANCE =
            new CurrencyBasedBalance(ExactBitcoinValue.ZERO, ExactBitcoinValue.ZERO, ExactBitcoinValue.ZERO);

    public final CurrencyValue confirmed;
    public final CurrencyValue sending;
    public final CurrencyValue receiving;

    public CurrencyBasedBalance(CurrencyValue confirmed, CurrencyValue sending, CurrencyValue receiving) {
        this.confirmed = confirmed;
        this.sending = sending;
        this.receiving = receiving;
    }

    @Override
    public String toString() {
        return "confirmed " + confirmed + " sending " + sending + " receiving " + receiving;
    }
}
