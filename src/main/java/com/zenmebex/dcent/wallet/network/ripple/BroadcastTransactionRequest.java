/*
 * Request parameter carrying a transaction blob string, which Jackson writes under the key tx_blob
 * for a broadcast call.
 */
package com.zenmebex.dcent.wallet.network.ripple;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class BroadcastTransactionRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String tx_blob;

    public BroadcastTransactionRequest(String tx_blob) {
        this.tx_blob = tx_blob;
    }
}
