/*
 * Jackson-bound reply to a broadcast. It holds the status, the engine result name, code and
 * message, and a nested tx_json object of which only the hash is read.
 */
package com.zenmebex.dcent.wallet.network.ripple;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class BroadcastTransactionResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String status;
    @JsonProperty
    private String engine_result;
    @JsonProperty
    private int engine_result_code;
    @JsonProperty
    private String engine_result_message;
    @JsonProperty
    private TransactionInfo tx_json;

    BroadcastTransactionResponse(@JsonProperty("status") String status,
                                 @JsonProperty("engine_result") String engine_result,
                                 @JsonProperty("engine_result_code") int engine_result_code,
                                 @JsonProperty("engine_result_message") String engine_result_message,
                                 @JsonProperty("tx_json") TransactionInfo tx_json) {
        this.status = status;
        this.engine_result = engine_result;
        this.engine_result_code = engine_result_code;
        this.engine_result_message = engine_result_message;
        this.tx_json = tx_json;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Joins the message and the result name with no space between them, e.g. message M and result
     * R give "M(R)". A missing field appears as the text null inside the string.
     */
    public String getErrorMessage() {
        return engine_result_message + "(" + engine_result + ")";
    }

    /**
     * Reads the hash through tx_json, so a reply without tx_json throws NullPointerException.
     */
    public String getHash() {
        return tx_json.hash;
    }

    private static class TransactionInfo {
        @JsonProperty
        String hash;
    }
}
