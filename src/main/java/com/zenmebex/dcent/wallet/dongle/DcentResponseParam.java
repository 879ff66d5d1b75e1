/*
 * Jackson models for the JSON replies the dongle sends: a reply wraps a header and a body, and the
 * body's "command" value picks which body subclass Jackson builds. Each concrete body declares its
 * own typed parameter field, and its accessors reach through that parameter so callers get plain
 * values such as an address, a device id, a signed transaction or formatted error text. Every
 * class has a no-argument constructor and annotated fields for Jackson to fill, and nothing here
 * changes them after parsing. Account-info replies also map dongle accounts back to wallet account
 * paths through their receive address paths.
 */
package com.zenmebex.dcent.wallet.dongle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.mrd.bitlib.model.hdpath.HdKeyPath;

import java.util.List;

/**
 * Root object of a reply; the whole reply sits under a single "response" key.
 */
public class DcentResponseParam {

    @JsonProperty("response")
    private DcentResponse response;

    public DcentResponseParam() {
    }

    @JsonProperty("response")
    public DcentResponse getResponse() {
        return response;
    }

    //Response
    public static class DcentResponse {
        /**
         * The header carries metadata, while the body carries the command-specific payload whose
         * subclass is chosen by its command value.
         */
        @JsonProperty("header")
        private DcentResponseHeader header;
        @JsonProperty("body")
        private DcentResponseBody body;

        public DcentResponse() {

        }

        @JsonProperty("header")
        public DcentResponseHeader getHeader() {
            return header;
        }

        @JsonProperty("body")
        public DcentResponseBody getBody() {
            return body;
        }
    }

    /**
     * Version, sender and status are kept as raw strings; no code in this class interprets them,
     * so callers compare the status text themselves.
     */
    public static class DcentResponseHeader {
        @JsonProperty("version")
        private String version;
        @JsonProperty("response_from")
        private String responseFrom;
        @JsonProperty("status")
        private String status;

        @JsonProperty("version")
        public String getVersion() {
            return version;
        }

        @JsonProperty("response_from")
        public String getResponseFrom() {
            return responseFrom;
        }

        @JsonProperty("status")
        public String getStatus() {
            return status;
        }

    }

    /**
     * Maps each command value to a body class. Both "set_label" and "sync_account" map to the same
     * common body, and "transaction" maps to the Ripple signed-transaction body, so a reply with
     * any other command has no body class here.
     */
    @JsonSubTypes({
            @JsonSubTypes.Type(name = "get_address", value = DcentGetAddressResponseBody.class),
            @JsonSubTypes.Type(name = "get_info", value = DcentGetInfoResponseBody.class),
            @JsonSubTypes.Type(name = "set_label", value = DcentCommonResponseBody.class),
            @JsonSubTypes.Type(name = "sync_account", value = DcentCommonResponseBody.class),
            @JsonSubTypes.Type(name = "error", value = DcentErrorResponseBody.class),
            @JsonSubTypes.Type(name = "get_account_info", value = DcentGetAccountInfoResponseBody.class),
            @JsonSubTypes.Type(name = "transaction", value = DcentRippleTransactionResponseBody.class),
    })
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "command")
    public static abstract class DcentResponseBody {
        // Subclasses declare their own "parameter" field with a concrete type, and their accessors
        // read that field rather than this base-typed one.
        @JsonProperty("command")
        private String command;
        @JsonProperty("parameter")
        private DcentResponseParameter parameter;

        @JsonProperty("parameter")
        public DcentResponseParameter getParameter() {
            return parameter;
        }
    }

    //Parameter
    private static abstract class DcentResponseParameter {

    }

    @JsonTypeName("get_address")
    public static class DcentGetAddressResponseBody extends DcentResponseBody {
        @JsonProperty("parameter")
        private DcentGetAddressParameter parameter;

        public DcentGetAddressResponseBody() {

        }

        /**
         * Delegates to the nested parameter object, so a reply without a "parameter" object makes
         * this throw NullPointerException.
         */
        public String getAddress() {
            return parameter.getAddress();
        }

        public static class DcentGetAddressParameter extends DcentResponseParameter {
            @JsonProperty("address")
            private String address;

            public DcentGetAddressParameter() {
            }

            @JsonProperty("address")
            public String getAddress() {
                return address;
            }

        }
    }

    /**
     * Device info reply; only the device id, firmware version and label are exposed, while the
     * other parsed fields stay private to the parameter class.
     */
    @JsonTypeName("get_info")
    public static class DcentGetInfoResponseBody extends DcentResponseBody {
        @JsonProperty("parameter")
        private DcentGetInfoParameter parameter;

        public DcentGetInfoResponseBody() {
        }

        public String getDeviceId() {
            return parameter.getDeviceId();
        }

        public String getFirmwareVersion() {
            return parameter.getFwVersion();
        }

        public String getLabel() {
            return parameter.getLabel();
        }

        /**
         * Package-private so that the common body below can reuse the same parameter shape for
         * label and sync replies.
         */
        static class DcentGetInfoParameter extends DcentResponseParameter {
            @JsonProperty("fw_version")
            private String fwVersion;
            @JsonProperty("ksm_version")
            private String ksmVersion;
            @JsonProperty("state")
            private String state;
            @JsonProperty("device_id")
            private String deviceId;
            @JsonProperty("fingerprint")
            private DcentFingerprintInfoParameter fingerprint;
            @JsonProperty("coin_list")
            private List<DcentCoinInfoParameter> coinList;
            @JsonProperty("label")
            private String label;

            DcentGetInfoParameter() {
            }

            @JsonProperty("device_id")
            String getDeviceId() {
                return deviceId;
            }

            @JsonProperty("fw_version")
            String getFwVersion() {
                return fwVersion;
            }

            @JsonProperty("label")
            String getLabel() {
                return label;
            }

            /**
             * Enrolled and maximum fingerprint counts as sent by the device; no accessor reads
             * them.
             */
            private static class DcentFingerprintInfoParameter {
                @JsonProperty("enrolled")
                private int enrolled;
                @JsonProperty("max")
                private int max;
            }

            private static class DcentCoinInfoParameter {
                @JsonProperty("name")
                private String name;

            }
        }
    }

    /**
     * Reuses the info parameter shape for label and sync replies but exposes no accessors of its
     * own, so callers get only the body type itself.
     */
    @JsonTypeName("set_label")
    static class DcentCommonResponseBody extends DcentResponseBody {
        @JsonProperty("parameter")
        private DcentGetInfoResponseBody.DcentGetInfoParameter parameter;

        public DcentCommonResponseBody() {
        }
    }

    @JsonTypeName("error")
    static class DcentErrorResponseBody extends DcentResponseBody {
        @JsonProperty("parameter")
        private DcentErrorParameter parameter;

        public DcentErrorResponseBody() {
        }

        /**
         * Joins the message and the code in parentheses with no space, e.g. message "busy" and
         * code "12" give "busy(12)"; a null message prints as "null", and a missing error object
         * throws NullPointerException.
         */
        public String getErrorMessage() {
            return parameter.error.getMessage() + "(" + parameter.error.getCode() + ")";
        }


        static class DcentErrorParameter extends DcentResponseParameter {
            @JsonProperty("error")
            private DcentErrorResponse error;

            DcentErrorParameter() {
            }

            /**
             * The code stays a string, so codes that are not numbers pass through unchanged.
             */
            private static class DcentErrorResponse {
                @JsonProperty("code")
                private String code;
                @JsonProperty("message")
                private String message;

                @JsonProperty("code")
                private String getCode() {
                    return code;
                }

                @JsonProperty("message")
                private String getMessage() {
                    return message;
                }
            }
        }
    }

    @JsonTypeName("get_account_info")
    public static class DcentGetAccountInfoResponseBody extends DcentResponseBody {
        @JsonProperty("parameter")
        private DcentGetAccountInfoParameter parameter;

        public DcentGetAccountInfoResponseBody() {
        }

        /**
         * Returns the parsed list itself rather than a copy, so changes made by a caller show up
         * in this body.
         */
        List<DcentAccountInfoParameter> getDongleAccounts() {
            return parameter.accounts;
        }

        /**
         * Linear search: each dongle account's receive address path is parsed and climbed two
         * levels with getParent, turning a receive path into its account-level path, which is
         * compared with accountPath by equals. For example, a five-level receive path yields its
         * first three levels. The first match wins, so with duplicates the earliest label is
         * returned, and no match, including an empty list, returns null.
         */
        public String getAccountLabel(HdKeyPath accountPath) {
            for(DcentAccountInfoParameter account : parameter.accounts) {
                HdKeyPath dongleAccountPath = HdKeyPath.valueOf(account.receiveAddressPath).getParent().getParent();
                if(accountPath.equals(dongleAccountPath)) {
                    return account.label;
                }
            }
            return null;
        }

        static class DcentGetAccountInfoParameter extends DcentResponseParameter {
            /**
             * The JSON key is the singular "account" even though it holds the whole list of
             * accounts.
             */
            @JsonProperty("account")
            List<DcentAccountInfoParameter> accounts;

            DcentGetAccountInfoParameter() {
            }
        }

    }

    /**
     * Reply to a signing command; it carries only the signed transaction string.
     */
    @JsonTypeName("transaction")
    public static class DcentRippleTransactionResponseBody extends DcentResponseBody {
        @JsonProperty("parameter")
        private DcentSignedTransactionParameter parameter;
        public DcentRippleTransactionResponseBody() {
        }

        public String getSignedTransaction() {
            return parameter.signed;
        }

        static class DcentSignedTransactionParameter extends DcentResponseParameter  {
            @JsonProperty("signed")
            String signed;
        }

    }

    /**
     * Unlike the other classes here, this one tells Jackson to skip unknown properties, so account
     * entries with extra fields still parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)

    static class DcentAccountInfoParameter {
        @JsonProperty("label")
        private String label;
        /**
         * Receive address path that getAccountLabel trims by two levels to reach the account path.
         */
        @JsonProperty("address_path")
        private String receiveAddressPath;
        @JsonProperty("coin_name")
        private String coinName;
        @JsonProperty("coin_group")
        private String coinGroup;

        @JsonProperty("coin_name")
        public String getCoinName() {
            return coinName;
        }

        @JsonProperty("label")
        public String getLabel() {
            return label;
        }

        @JsonProperty("address_path")
        public String getReceiveAddressPath() {
            return receiveAddressPath;
        }

        @JsonProperty("coin_group")
        public String getCoinGroup() {
            return coinGroup;
        }
    }

}
