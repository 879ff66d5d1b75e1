package com.gallelin.wapi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mrd.bitlib.model.Transaction;
import com.mrd.bitlib.util.Sha256Hash;

import java.io.Serializable;

/**
 * A transaction as the wallet stores it: its id, the block height it is in (-1 while unconfirmed),
 * the time it was first seen or mined (seconds since 1970) and its raw bytes.
 */
public class TransactionEx implements Serializable {
    public final Sha256Hash txid;
    public final int height;
    public final int time;
    public final byte[] binary;

    @JsonCreator
    public TransactionEx(@JsonProperty("txid") Sha256Hash txid, @JsonProperty("height") int height,
                         @JsonProperty("time") int time, @JsonProperty("binary") byte[] binary) {
        this.txid = txid;
        this.height = height;
        this.time = time;
        this.binary = binary;
    }

    public static TransactionEx fromUnconfirmedTransaction(Transaction t) {
        return new TransactionEx(t.getHash(), -1, (int) (System.currentTimeMillis() / 1000), t.toBytes());
    }

    /**
     * Null for null or for bytes that do not parse.
     */
    public static Transaction toTransaction(TransactionEx tex) {
        if (tex == null) {
            return null;
        }
        try {
            return Transaction.fromBytes(tex.binary);
        } catch (Transaction.TransactionParsingException e) {
            return null;
        }
    }

    /**
     * 0 while unconfirmed, 1 in the newest block.
     */
    public int calculateConfirmations(int blockHeight) {
        return height == -1 ? 0 : Math.max(0, blockHeight - height + 1);
    }

    @Override
    public String toString() {
        return txid + " height " + height;
    }
}
