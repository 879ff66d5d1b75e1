/*
 * Carries one integer percentage value, fixed at construction.
 */
package com.zenmebex.dcent.wallet.event;

public class TorStateChanged {
    public final int percentage;

    public TorStateChanged(int percentage) {
        this.percentage = percentage;
    }
}
