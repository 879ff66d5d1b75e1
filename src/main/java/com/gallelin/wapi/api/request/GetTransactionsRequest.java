/*
 * Request body of getTransactions: a version number and the ids whose full transactions are
 * wanted; ids the server does not know are left out of the answer.
 */
package com.gallelin.wapi.api.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mrd.bitlib.util.Sha256Hash;

import java.util.List;

public class GetTransactionsRequest {
    public final int version;
    public final List<Sha256Hash> txIds;

    @JsonCreator
    public GetTransactionsRequest(@JsonProperty("version") int version, @JsonProperty("txIds") List<Sha256Hash> txIds) {
        this.version = version;
        this.txIds = txIds;
    }
}
