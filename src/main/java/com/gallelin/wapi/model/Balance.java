package com.gallelin.wapi.model;

import java.io.Serializable;

/**
 * An account's balance in satoshis, split by what is settled and what is on its way:
 * confirmed outputs, unconfirmed outputs others are sending to the account (pendingReceiving),
 * what the account's own unconfirmed transactions take out (pendingSending) and the unconfirmed
 * change they give back (pendingChange).
 */
public class Balance implements Serializable {
    public final long confirmed;
    public final long pendingReceiving;
    public final long pendingSending;
    public final long pendingChange;
    public final long updateTime;
    public final int blockHeight;

    public Balance(long confirmed, long pendingReceiving, long pendingSending, long pendingChange,
                   long updateTime, int blockHeight) {
        this.confirmed = confirmed;
        this.pendingReceiving = pendingReceiving;
        this.pendingSending = pendingSending;
        this.pendingChange = pendingChange;
        this.updateTime = updateTime;
        this.blockHeight = blockHeight;
    }

    /**
     * What can be sent now: the confirmed outputs plus the account's own unconfirmed change.
     */
    public long getSpendableBalance() {
        return confirmed + pendingChange;
    }

    public long getReceivingBalance() {
        return pendingReceiving;
    }

    public long getSendingBalance() {
        return pendingSending;
    }

    /**
     * Balances are compared by their amounts only, not by when they were computed.
     */
    public boolean sameAmounts(Balance other) {
        return other != null && confirmed == other.confirmed && pendingReceiving == other.pendingReceiving
                && pendingSending == other.pendingSending && pendingChange == other.pendingChange;
    }

    @Override
    public String toString() {
        return "confirmed " + confirmed + " receiving " + pendingReceiving + " sending " + pendingSending
                + " change " + pendingChange;
    }
}
