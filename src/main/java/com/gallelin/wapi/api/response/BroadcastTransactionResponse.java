/*
 * Result of broadcastTransaction, read from the "r" object of the answer.
 */
package com.gallelin.wapi.api.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mrd.bitlib.util.Sha256Hash;

public class BroadcastTransactionResponse {
    /** false when the network refused the transaction */
    public final boolean success;
    /**
     * Read from a hash string by WapiClient's mapper; the id under which the transaction was
     * submitted.
     */
    public final Sha256Hash txid;

    @JsonCreator
    public BroadcastTransactionResponse(@JsonProperty("success") boolean success, @JsonProperty("txid") Sha256Hash txid) {
        this.success = success;
        this.txid = txid;
    }
}
