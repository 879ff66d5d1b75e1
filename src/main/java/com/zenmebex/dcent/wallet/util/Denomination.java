package com.zenmebex.dcent.wallet.util;

/**
 * How many decimal places a coin amount is shown with.
 */
public enum Denomination {
    BTC(8),
    MONA(8);

    private final int mDecimalPlaces;

    Denomination(int decimalPlaces) {
        mDecimalPlaces = decimalPlaces;
    }

    public int getDecimalPlaces() {
        return mDecimalPlaces;
    }
}
