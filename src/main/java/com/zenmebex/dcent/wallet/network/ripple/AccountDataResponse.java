/*
 * Jackson-bound reply to an account query. It adds a nested account_data object to the status and
 * validated flag kept by AccountResponse, and exposes the balance string and sequence number from
 * that object.
 */
package com.zenmebex.dcent.wallet.network.ripple;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AccountDataResponse extends AccountResponse {

    @JsonProperty
    private AccountData account_data;

    /**
     * Both getters read through account_data, so they throw NullPointerException if the reply had
     * no account_data object.
     */
    public String getAccountBalance() {
        return account_data.getBalance();
    }

    public int getAccountSqquence() {
        return account_data.getSequence();
    }

    public AccountDataResponse(@JsonProperty("status") String status,
                               @JsonProperty("validated") boolean validated,
                               @JsonProperty("account_data") AccountData account_data) {
        super(status, validated);

        this.account_data = account_data;
    }

    private static class AccountData {
        @JsonProperty
        private String Balance;
        @JsonProperty
        private int Sequence;

        public String getBalance() {
            return Balance;
        }

        int getSequence() {
            return Sequence;
        }
    }
}
