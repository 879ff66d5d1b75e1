/*
 * Account request that also sends ledger_index_min and ledger_index_max, both fixed at -1 because
 * no setter changes them.
 */
package com.zenmebex.dcent.wallet.network.ripple;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TransactionRequest extends AccountRequest {

    @JsonProperty
    private int ledger_index_min = -1;
    @JsonProperty
    private int ledger_index_max = -1;

    public TransactionRequest(String account) {
        super(account);
    }

}
