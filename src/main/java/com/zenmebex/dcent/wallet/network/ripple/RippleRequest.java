/*
 * Generic JSON envelope that pairs a method name with a list of parameter objects, such as a
 * single AccountRequest.
 */
package com.zenmebex.dcent.wallet.network.ripple;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RippleRequest<T> {

    @JsonProperty
    private String method;
    @JsonProperty
    private List<T> params;

    public RippleRequest(String method, List<T> params) {
        this.method = method;
        this.params = params;
    }
}
