/*
 * Carries a toast message text and whether it should use the long duration.
 */
package com.zenmebex.dcent.wallet.event;

public class ShowToast {

    public final String message;
    public final boolean longToast;

    public ShowToast(String message, boolean longToast) {
        this.message = message;
        this.longToast = longToast;
    }

}
