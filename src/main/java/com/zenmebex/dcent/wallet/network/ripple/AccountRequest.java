/*
 * Request parameter object carrying one account string, which Jackson writes under the key
 * account; TransactionRequest extends it.
 */
package com.zenmebex.dcent.wallet.network.ripple;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AccountRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String account;

    public AccountRequest(String account) {
        this.account = account;
    }

}
