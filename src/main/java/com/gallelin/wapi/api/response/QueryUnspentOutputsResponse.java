/*
 * Jackson-bound reply with the server's block height and the unspent outputs it lists;
 * AbstractAccount.synchronizeUnspentOutputs stores the height only when it is positive and matches
 * the outputs by outPoint.
 */
package com.gallelin.wapi.api.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.gallelin.wapi.model.TransactionOutputEx;

import java.util.List;

public class QueryUnspentOutputsResponse {
    /** the server's block height */
    public final int height;
    public final List<TransactionOutputEx> unspent;

    @JsonCreator
    public QueryUnspentOutputsResponse(@JsonProperty("height") int height, @JsonProperty("unspent") List<TransactionOutputEx> unspent) {
        this.height = height;
        this.unspent = unspent;
    }
}
