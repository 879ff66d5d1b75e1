/*
 * Builds the JSON request sent to the dongle. A Builder picks a body parameter type from the
 * command, its setters fill that parameter in place, and build() wraps the finished
 * header-and-body object so toString can serialize it with Jackson. The built instance and the
 * Builder share one request object, so setter calls made after build() still change what it
 * prints. Each typed setter casts the body's parameter to the class it expects, so callers must
 * use only the setters that fit the command the builder was made for.
 */
package com.zenmebex.dcent.wallet.dongle;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one request tree. Only the request field is serialized, under the key "request", which
 * gives JSON of the form {"request":{"header":...,"body":...}}.
 */
public class DcentRequestParam {
    @JsonProperty("request")
    private DcentRequest request;

    private DcentRequestParam(Builder builder) {
        this.request = builder.request;
    }

    @Override
    public String toString() {
        String result;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            result = objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            result = e.getMessage();
        }

        return result;
    }

    public static class Builder {
        private DcentRequest request;

        /**
         * Package-private, so only classes in this package can start a request. The header version
         * is fixed at "1.0" and request_to comes from the caller. GET_ADDRESS, SET_LABEL,
         * SYNC_ACCOUNT and RIPPLE_TRANSACTION each get an empty parameter object of the matching
         * type. GET_INFO and GET_ACCOUNT_INFO get a body whose parameter is null. Any other
         * command leaves body null.
         */
        Builder(Dcent.Command command, String requestTo) {
            /*data setting dependent on the command*/
            request = new DcentRequest();

            request.header = new DcentHeader("1.0", requestTo);
            if (command == Dcent.Command.GET_ADDRESS) {
                request.body = new DcentBody(command.getName(), new DcentBody.DcentGetAddressRequestParameter());
            } else if (command == Dcent.Command.GET_INFO || command == Dcent.Command.GET_ACCOUNT_INFO) {
                request.body = new DcentBody(command.getName());
            } else if (command == Dcent.Command.SET_LABEL) {
                request.body = new DcentBody(command.getName(), new DcentBody.DcentSetLabelRequestParameter());
            } else if (command == Dcent.Command.SYNC_ACCOUNT) {
                request.body = new DcentBody(command.getName(), new DcentBody.DcentSyncAccountRequestParameter());
            } else if (command == Dcent.Command.RIPPLE_TRANSACTION) {
                request.body = new DcentBody(command.getName(), new DcentBody.DcentRippleTransactionParameter());
            }
        }

        /**
         * Valid only on a SYNC_ACCOUNT builder; with any other parameter type the cast throws
         * ClassCastException. Accounts are appended in call order, so the JSON "account" array
         * keeps that order.
         */
        Builder addAccount(String dcentCoinGroup, String dcentCoinName, String label, String balance, String addressPath) {
            ((DcentBody.DcentSyncAccountRequestParameter) this.request.body.parameter).addAccount(
                    new DcentBody.DcentSyncAccountRequestParameter.DcentSyncAccountParam(dcentCoinGroup, dcentCoinName, label, balance, addressPath)
            );
            return this;
        }

        /**
         * Also needs a SYNC_ACCOUNT builder, for the same cast reason; a second call overwrites
         * the earlier date.
         */
        public Builder setDate(String date) {
            ((DcentBody.DcentSyncAccountRequestParameter) this.request.body.parameter).setDate(date);
            return this;
        }

        /**
         * set dcent header
         *
         * @param header // { "request_to": "dashboard", "version": "1.0" }
         * @return Builder
         */
        public Builder setHeader(DcentHeader header) {
            // Replaces the whole header built in the constructor, including its fixed "1.0"
            // version.
            this.request.header = header;
            return this;
        }

        /**
         * setting dcent request body
         *
         * @param body // { "command": Dcent.Command, "parameter": {} }
         * @return Builder
         */
        public Builder setBody(DcentBody body) {
            // Replaces the body chosen from the command; typed setters called after this cast
            // whatever parameter the new body holds.
            this.request.body = body;
            return this;
        }

        /**
         * set address path
         *
         * @param addressPath account path;
         * @return Builder
         */
        Builder setAddressPath(String addressPath) {
            ((DcentBody.DcentGetAddressRequestParameter) this.request.body.parameter).setPath(addressPath);
            return this;

        }

        /**
         * Needs a SET_LABEL builder, otherwise the parameter cast fails.
         */
        public Builder setLabel(String label) {
            ((DcentBody.DcentSetLabelRequestParameter) this.request.body.parameter).setLabel(label);
            return this;
        }

        /**
         * setUnsigned and setKey both need a RIPPLE_TRANSACTION builder; each call replaces the
         * previous value.
         */
        public Builder setUnsigned(String unsigned) {
            ((DcentBody.DcentRippleTransactionParameter) this.request.body.parameter).setUnsigned(unsigned);
            return this;
        }

        public Builder setKey(String key) {
            ((DcentBody.DcentRippleTransactionParameter) this.request.body.parameter).setKey(key);
            return this;
        }

        /**
         * Passes the builder's request object to the new instance as is, without copying it.
         */
        public DcentRequestParam build() {
            return new DcentRequestParam(this);
        }
    }

    /**
     * Serialized as {"version":...,"request_to":...}. The annotated setters bind the same keys
     * when Jackson reads this type.
     */
    public static class DcentHeader {
        @JsonProperty("version")
        private String version;

        @JsonProperty("request_to")
        private String requestTo;

        DcentHeader(String version, String requestTo) {
            this.version = version;
            this.requestTo = requestTo;
        }

        @JsonProperty("version")
        public void setVersion(String version) {
            this.version = version;
        }

        @JsonProperty("request_to")
        public void setRequestTo(String requestTo) {
            this.requestTo = requestTo;
        }
    }

    /**
     * Holds the command name and an optional parameter. With the one-argument constructor the
     * parameter is null, and because no inclusion rule is set here, the default ObjectMapper
     * writes it as "parameter":null.
     */
    private static class DcentBody {
        @JsonProperty("command")
        private String command;

        @JsonProperty("parameter")
        private DcentRequestParameter parameter;

        DcentBody(String command, DcentRequestParameter parameter) {
            this.command = command;
            this.parameter = parameter;
        }

        DcentBody(String command) {
            this.command = command;
            this.parameter = null;
        }

        /**
         * Empty common base that lets one body field hold any of the four parameter kinds; Jackson
         * serializes the fields of the runtime subclass.
         */
        private abstract static class DcentRequestParameter {
        }

        private static class DcentGetAddressRequestParameter extends DcentRequestParameter {
            @JsonProperty("path")
            private String path;

            private DcentGetAddressRequestParameter() {
            }

            @JsonProperty("path")
            public void setPath(String path) {
                this.path = path;
            }

            /**
             * These toString overrides have no effect on the JSON, which comes only from the
             * annotated fields.
             */
            @Override
            public String toString() {
                return "";
            }
        }

        private static class DcentSetLabelRequestParameter extends DcentRequestParameter {
            @JsonProperty("label")
            private String label;

            private DcentSetLabelRequestParameter() {
            }

            @JsonProperty("label")
            public void setLabel(String label) {
                this.label = label;
            }

            /**
             * For example, a label of "Savings" gives " : Savings".
             */
            @Override
            public String toString() {
                return " : " + label;
            }
        }

        private static class DcentRippleTransactionParameter extends DcentRequestParameter {
            @JsonProperty("unsigned")
            private String unsigned;

            @JsonProperty("key")
            private String key;

            private DcentRippleTransactionParameter() {
            }

            public void setUnsigned(String unsigned) {
                this.unsigned = unsigned;
            }

            public void setKey(String key) {
                this.key = key;
            }

            @Override
            public String toString() {
                return "";
            }
        }

        private static class DcentSyncAccountRequestParameter extends DcentRequestParameter {
            @JsonProperty("date")
            private String date;

            @JsonProperty("account")
            private List<DcentSyncAccountParam> account;

            private DcentSyncAccountRequestParameter() {
            }

            @JsonProperty("date")
            public void setDate(String date) {
                this.date = date;
            }

            @JsonProperty("account")
            void addAccount(DcentSyncAccountParam param) {
                // The list is created on the first add, so "account" stays null in the JSON until
                // at least one account is added.
                if (account == null) {
                    account = new ArrayList<>();
                }
                account.add(param);
            }

            @Override
            public String toString() {
                // Lists each account as its address path, a space, its balance and ", ". Two
                // accounts with paths p1 and p2 and balances 10 and 20 give " : p1 10, p2 20, ".
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(" : ");
                for (DcentSyncAccountParam param : this.account) {
                    stringBuilder.append(param.addressPath).append(" ").append(param.balance).append(", ");
                }
                return stringBuilder.toString();


            }

            /**
             * One account entry, written with the snake_case keys coin_group, coin_name, label,
             * balance and address_path. Every value is a string, including balance.
             */
            private static class DcentSyncAccountParam {
                @JsonProperty("coin_group")
                private String coingroup;
                @JsonProperty("coin_name")
                private String coinName;
                @JsonProperty("label")
                private String label;
                @JsonProperty("balance")
                private String balance;
                @JsonProperty("address_path")
                private String addressPath;

                DcentSyncAccountParam(String coingroup, String coinName, String label, String balance, String addressPath) {
                    this.coingroup = coingroup;
                    this.coinName = coinName;
                    this.label = label;
                    this.balance = balance;
                    this.addressPath = addressPath;
                }
            }
        }
    }

    /**
     * Top-level pair placed under "request". It has no setters of its own; the Builder writes both
     * fields directly.
     */
    private static class DcentRequest {
        @JsonProperty("header")
        private DcentHeader header;

        @JsonProperty("body")
        private DcentBody body;
    }
}
