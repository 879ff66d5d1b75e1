package com.zenmebex.dcent.wallet.event;

import java.util.UUID;

/**
 * Event sent when another account is selected
 */
public class SelectedAccountChanged {

    /**
     * Id of the account now selected, stored as given without checks.
     */
    public final UUID account;

    public SelectedAccountChanged(UUID account) {
        this.account = account;
    }
}
