/*
 * Jackson-bound reply holding a list of account transactions on top of AccountResponse's status
 * and validated flag. Each entry wraps a nested tx object, and the entry's getters reach into it,
 * so callers never handle TransactionDetail directly.
 */
package com.zenmebex.dcent.wallet.network.ripple;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AccountTransactionResponse extends AccountResponse {

    @JsonProperty
    private List<AccountTransaction> transactions;

    /**
     * Returns the list as deserialized, which is null when the reply had no transactions key.
     */
    public List<AccountTransaction> getTransactions() {
        return transactions;
    }

    AccountTransactionResponse(@JsonProperty("status") String status,
                               @JsonProperty("validated") boolean validated,
                               @JsonProperty("transactions") List<AccountTransaction> transactions) {
        super(status, validated);
        this.transactions = transactions;
    }

    /**
     * One list entry; its validated flag belongs to this entry and is separate from the
     * response-level flag.
     */
    public static class AccountTransaction {

        @JsonProperty
        private TransactionDetail tx;

        @JsonProperty
        private boolean validated;

        public boolean isValidated() {
            return validated;
        }

        /**
         * Every getter from here down dereferences tx, so an entry without a tx object throws
         * NullPointerException.
         */
        public String getAccount() {
            return tx.Account;
        }

        public String getAmount() {
            return tx.Amount;
        }

        public String getDestination() {
            return tx.Destination;
        }

        public String getFee() {
            return tx.Fee;
        }

        public String getHash() {
            return tx.hash;
        }

        public long getDate() {
            return tx.date;
        }

        public int getLedgerIndex() {
            return tx.ledger_index;
        }

        private static class TransactionDetail {
            @JsonProperty
            private String Account;
            @JsonProperty
            private String Amount;
            @JsonProperty
            private String Destination;
            @JsonProperty
            private String Fee;
            @JsonProperty
            private String hash;
            @JsonProperty
            private long date;
            @JsonProperty
            private int ledger_index;
        }
    }
}
