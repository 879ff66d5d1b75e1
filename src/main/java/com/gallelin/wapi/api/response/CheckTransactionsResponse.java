/*
 * Result of checkTransactions: one status per asked id, holding the id itself so entries can be
 * matched regardless of their order. A status with found false marks an id the server does not
 * know.
 */
package com.gallelin.wapi.api.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mrd.bitlib.util.Sha256Hash;

import java.util.List;

public class CheckTransactionsResponse {
    /**
     * Read from the "transactions" array; null if the answer omits it.
     */
    public final List<TransactionStatus> transactions;

    @JsonCreator
    public CheckTransactionsResponse(@JsonProperty("transactions") List<TransactionStatus> transactions) {
        this.transactions = transactions;
    }

    /**
     * Built by Jackson from one array element; a missing number or flag comes in as 0 or false.
     */
    public static class TransactionStatus {
        public final Sha256Hash txid;
        /** false when the server knows the transaction neither in a block nor waiting for one */
        public final boolean found;
        /** -1 while unconfirmed */
        public final int height;
        /** seconds since 1970 */
        public final int time;

        @JsonCreator
        public TransactionStatus(@JsonProperty("txid") Sha256Hash txid, @JsonProperty("found") boolean found,
                                 @JsonProperty("height") int height, @JsonProperty("time") int time) {
            this.txid = txid;
            this.found = found;
            this.height = height;
            this.time = time;
        }
    }
}
