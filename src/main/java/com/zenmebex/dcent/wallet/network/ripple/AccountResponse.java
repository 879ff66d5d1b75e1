/*
 * Base for Jackson-bound replies that carry a status string and a validated flag.
 * AccountDataResponse and AccountTransactionResponse extend it and pass both values through its
 * constructor.
 */
package com.zenmebex.dcent.wallet.network.ripple;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AccountResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String status;

    @JsonProperty
    private boolean validated;

    public String getStatus() {
        return status;
    }

    /**
     * Package-private, so only classes in this package can call it.
     */
    AccountResponse(@JsonProperty("status") String status,
                    @JsonProperty("validated") boolean validated) {
        this.status = status;
        this.validated = validated;
    }

    public boolean isValidated() {
        return validated;
    }
}
