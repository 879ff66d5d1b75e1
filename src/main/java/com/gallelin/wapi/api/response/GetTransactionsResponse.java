package com.gallelin.wapi.api.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.gallelin.wapi.model.TransactionEx;

import java.util.List;

public class GetTransactionsResponse {
    /** the transactions the server knows; unknown ids are left out */
    public final List<TransactionEx> transactions;

    @JsonCreator
    public GetTransactionsResponse(@JsonProperty("transactions") List<TransactionEx> transactions) {
        this.transactions = transactions;
    }
}
