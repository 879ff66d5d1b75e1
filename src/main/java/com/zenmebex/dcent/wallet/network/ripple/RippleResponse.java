/*
 * Generic envelope whose result key Jackson binds to the type T that the caller supplies.
 */
package com.zenmebex.dcent.wallet.network.ripple;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RippleResponse<T> {

    @JsonProperty
    private T result;

    public T getResult() {
        return result;
    }
}
