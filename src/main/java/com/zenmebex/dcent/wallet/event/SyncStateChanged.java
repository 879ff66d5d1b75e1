/*
 * Carries one WalletManager.State value in a final field set once at construction.
 */
package com.zenmebex.dcent.wallet.event;

import com.gallelin.wapi.wallet.WalletManager;

public class SyncStateChanged {

    public final WalletManager.State state;

    public SyncStateChanged(WalletManager.State state) {
        this.state = state;
    }
}
