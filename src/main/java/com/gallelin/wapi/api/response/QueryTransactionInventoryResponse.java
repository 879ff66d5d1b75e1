/*
 * Jackson-bound reply that carries the server's block height and a list of transaction ids, both
 * filled from their JSON properties through the annotated constructor.
 */
package com.gallelin.wapi.api.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mrd.bitlib.util.Sha256Hash;

import java.util.List;

public class QueryTransactionInventoryResponse {
    /** the server's block height */
    public final int height;
    public final List<Sha256Hash> txIds;

    @JsonCreator
    public QueryTransactionInventoryResponse(@JsonProperty("height") int height, @JsonProperty("txIds") List<Sha256Hash> txIds) {
        this.height = height;
        this.txIds = txIds;
    }
}
