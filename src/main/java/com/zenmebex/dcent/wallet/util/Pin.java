package com.zenmebex.dcent.wallet.util;

/**
 * A PIN as typed or as saved. An empty PIN counts as not set.
 */
public class Pin {
    private final String mPin;
    private final boolean mIsSaved;

    public Pin(String pin, boolean isSaved) {
        mPin = pin == null ? "" : pin;
        mIsSaved = isSaved;
    }

    public String getPin() {
        return mPin;
    }

    public boolean isSaved() {
        return mIsSaved;
    }

    public boolean isSet() {
        return mPin.length() > 0;
    }

    /**
     * Only a set PIN can match, so an empty entry never unlocks.
     */
    public boolean matches(Pin other) {
        return isSet() && other != null && mPin.equals(other.mPin);
    }
}
