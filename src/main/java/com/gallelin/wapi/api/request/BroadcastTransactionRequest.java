/*
 * Request body of broadcastTransaction: a version number and the serialized transaction, which
 * WapiClient's mapper writes as one hex string.
 */
package com.gallelin.wapi.api.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BroadcastTransactionRequest {
    public final int version;
    public final byte[] rawTransaction;

    @JsonCreator
    public BroadcastTransactionRequest(@JsonProperty("version") int version, @JsonProperty("rawTransaction") byte[] rawTransaction) {
        this.version = version;
        this.rawTransaction = rawTransaction;
    }
}
