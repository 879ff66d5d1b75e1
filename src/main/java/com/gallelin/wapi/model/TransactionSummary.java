package com.gallelin.wapi.model;

import com.google.common.base.Optional;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.util.Sha256Hash;
import com.gallelin.wapi.wallet.currency.BitcoinValue;

import java.io.Serializable;

/**
 * One line of an account's history. value is how much the account's balance went up (incoming) or
 * down (outgoing, fee included), always as a positive amount.
 */
public class TransactionSummary implements Serializable, Comparable<TransactionSummary> {
    public final Sha256Hash txid;
    public final BitcoinValue value;
    public final boolean isIncoming;
    /** seconds since 1970 */
    public final long time;
    /** -1 while unconfirmed */
    public final int height;
    public final int confirmations;
    /** still in the queue of transactions not yet sent to a server */
    public final boolean isQueuedOutgoing;
    /** for an outgoing transaction the first output that is not the account's own */
    public final Optional<Address> destinationAddress;

    public TransactionSummary(Sha256Hash txid, BitcoinValue value, boolean isIncoming, long time, int height,
                              int confirmations, boolean isQueuedOutgoing, Optional<Address> destinationAddress) {
        this.txid = txid;
        this.value = value;
        this.isIncoming = isIncoming;
        this.time = time;
        this.height = height;
        this.confirmations = confirmations;
        this.isQueuedOutgoing = isQueuedOutgoing;
        this.destinationAddress = destinationAddress;
    }

    /**
     * Oldest first: the lower block first, within a block the earlier time first, unconfirmed
     * last. The history lists sort and then reverse, so they show the newest first.
     */
    @Override
    public int compareTo(TransactionSummary other) {
        if (height != other.height) {
            if (height == -1) return 1;
            if (other.height == -1) return -1;
            return height > other.height ? 1 : -1;
        }
        return Long.compare(time, other.time);
    }
}
