/*
 * Jackson-bound fee reply made of a status string and a nested drops object whose base_fee string
 * getBaseFee returns.
 */
package com.zenmebex.dcent.wallet.network.ripple;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class BaseFeeResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String status;
    @JsonProperty
    private Drops drops;

    BaseFeeResponse(@JsonProperty("status") String status,
                    @JsonProperty("drops") Drops drops) {
        this.status = status;
        this.drops = drops;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Throws NullPointerException if the reply had no drops object; the fee is returned as a
     * string and is never parsed.
     */
    public String getBaseFee() {
        return drops.base_fee;
    }

    private static class Drops {
        @JsonProperty
        private String base_fee;
    }
}
