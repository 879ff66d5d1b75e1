/*
 * Decides how a scanned or pasted string is turned into a payment target. Each slot holds an
 * Action: canHandle tests a string against one coin's format, and handle passes the parsed result
 * to a StringHandlerActivity through finishOk or finishError. The two factories build either a
 * config with the Bitcoin, Bitcoin testnet, Ethereum, Ripple and Monacoin slots filled, or one
 * where every slot is NONE. getAllActions hands the slots out in a fixed order. The config and its
 * actions are all Serializable, so a config can be serialized as a whole.
 */
package com.zenmebex.dcent.wallet;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.zenmebex.dcent.wallet.activity.StringHandlerActivity;
import com.zenmebex.dcent.wallet.network.RskAPI;
import com.zenmebex.dcent.wallet.util.BitcoinUriWithAddress;
import com.zenmebex.dcent.wallet.util.EthereumUtils;
import com.zenmebex.dcent.wallet.util.RippleUtils;
import com.zenmebex.dcent.wallet.util.Utils;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.EthereumAddress;
import com.mrd.bitlib.model.NetworkParameters;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class StringHandleConfig implements Serializable {
    private static final long serialVersionUID = 0L;

    /**
     * Fills five of the six slots. addressAction stays NONE, and the RSK constants are not used
     * here.
     */
    public static StringHandleConfig returnAllCoinAddressOrUri() {
        StringHandleConfig config = new StringHandleConfig();
        config.bitcoinAddressAction = CoinAddrAction.BITCOIN;
        config.bitcoinTestnetAddressAction = CoinAddrAction.BITCOIN_TESTNET;
        config.ethereumAddressAction = CoinAddrAction.ETHEREUM;
        config.rippleAddressAction = CoinAddrAction.RIPPLE;
        config.monacoinAddressAction = CoinAddrAction.MONACOIN;
        return config;
    }

    /**
     * Every slot keeps its NONE default, so each action in getAllActions declines every input.
     */
    public static StringHandleConfig noHandling() {
        return new StringHandleConfig();
    }

    /**
     * Unlike the other slots, this one is public and can be replaced after the config is built.
     * The private constructor blocks every other way of setting slots from outside.
     */
    public Action addressAction = Action.NONE;
    private Action bitcoinAddressAction = Action.NONE;
    private Action bitcoinTestnetAddressAction = Action.NONE;
    private Action ethereumAddressAction = Action.NONE;
    private Action rippleAddressAction = Action.NONE;
    private Action monacoinAddressAction = Action.NONE;

    private StringHandleConfig() {
    }

    /**
     * The order is addressAction, Bitcoin, Bitcoin testnet, Ethereum, Ripple, Monacoin. The list
     * is immutable, so callers cannot add or remove slots through it.
     */
    public List<Action> getAllActions() {
        return ImmutableList.of(addressAction,
                bitcoinAddressAction,
                bitcoinTestnetAddressAction,
                ethereumAddressAction,
                rippleAddressAction,
                monacoinAddressAction);
    }

    /**
     * An action's handle returns true once it has taken the input and finished the activity. It
     * returns false to leave the input for another action.
     */
    public interface Action extends Serializable {
        boolean handle(StringHandlerActivity ac, String input);

        boolean canHandle(NetworkParameters network, String input);

        /**
         * Default for every slot. It never claims or handles any input.
         */
        Action NONE = new Action() {
            @Override
            public boolean handle(StringHandlerActivity ac, String input) {
                return false;
            }

            @Override
            public boolean canHandle(NetworkParameters network, String input) {
                return false;
            }
        };
    }

    /**
     * Each constant implements both methods on its own. The network argument of canHandle is
     * ignored by all of them: each constant works against a fixed network of its own.
     */
    public enum CoinAddrAction implements Action {
        BITCOIN {
            // Parses the whole string as a bitcoin URI that must carry an address valid on the
            // production network.
            private Optional<BitcoinUriWithAddress> getUri(String input) {
                return BitcoinUriWithAddress.parseWithAddress(input, NetworkParameters.productionNetwork);
            }

            private boolean isUri(String input) {
                return BitcoinUriWithAddress.parseWithAddress(input, NetworkParameters.productionNetwork).isPresent();
            }

            // Rejects anything starting with the exact lowercase "bitcoin:" prefix, so a URI that
            // failed URI parsing is not parsed again as a bare address. The check is
            // case-sensitive.
            private Optional<Address> getAddress(String input) {
                if (input.startsWith("bitcoin:")) {
                    return Optional.absent();
                }
                return Utils.addressFromString(input, NetworkParameters.productionNetwork);
            }

            private boolean isAddress(String input) {
                return getAddress(input).isPresent();
            }

            // A string that parses as a URI is reported as a BitcoinUriWithAddress, and a plain
            // address as an Address. Anything else returns false so other actions can try it.
            @Override
            public boolean handle(StringHandlerActivity ac, String input) {
                if (isUri(input)) {
                    String lowerInput = input.toLowerCase(Locale.US);
                    // Only URIs whose scheme starts with "bitcoin" in any letter case are taken
                    // here. For example, "BITCOIN:addr" passes after it is lowercased.
                    if (!lowerInput.startsWith("bitcoin")) {

                        return false;
                    }
                    // The URI is parsed a second time because isUri only returned a boolean.
                    Optional<BitcoinUriWithAddress> uri = getUri(input);
                    if (!uri.isPresent()) {
                        ac.finishError(R.string.unrecognized_format);
                        return true;
                    } else {
                        ac.finishOk(uri.get());
                        return true;
                    }
                } else {
                    Optional<Address> address = getAddress(input);
                    if (!address.isPresent()) {
                        return false;
                    }
                    ac.finishOk(address.get());
                    return true;
                }
            }
            // Accepts the same two forms that handle reports on, either a parseable URI or a bare
            // address.
            @Override
            public boolean canHandle(NetworkParameters network, String input) {
                if (isUri(input)||isAddress(input)) {
                    return true;
                }
                return false;
            }
        },
        /**
         * Same logic as BITCOIN, but every parse is checked against the test network parameters.
         */
        BITCOIN_TESTNET {
            private Optional<BitcoinUriWithAddress> getUri(String input) {
                return BitcoinUriWithAddress.parseWithAddress(input, NetworkParameters.testNetwork);
            }

            private boolean isUri(String input) {
                return BitcoinUriWithAddress.parseWithAddress(input, NetworkParameters.testNetwork).isPresent();
            }

            // The same case-sensitive "bitcoin:" rejection as the production variant.
            private Optional<Address> getAddress(String input) {
                if (input.startsWith("bitcoin:")) {
                    return Optional.absent();
                }
                return Utils.addressFromString(input, NetworkParameters.testNetwork);
            }

            private boolean isAddress(String input) {
                return getAddress(input).isPresent();
            }

            @Override
            public boolean handle(StringHandlerActivity ac, String input) {
                if (isUri(input)) {
                    String lowerInput = input.toLowerCase(Locale.US);
                    if (!lowerInput.startsWith("bitcoin")) {

                        return false;
                    }
                    Optional<BitcoinUriWithAddress> uri = getUri(input);
                    if (!uri.isPresent()) {
                        ac.finishError(R.string.unrecognized_format);
                        return true;
                    } else {
                        ac.finishOk(uri.get());
                        return true;
                    }
                } else {
                    Optional<Address> address = getAddress(input);
                    if (!address.isPresent()) {
                        return false;
                    }
                    ac.finishOk(address.get());
                    return true;
                }
            }
            @Override
            public boolean canHandle(NetworkParameters network, String input) {
                if (isUri(input)||isAddress(input)) {
                    return true;
                }
                return false;
            }
        },
        /**
         * Checksums are tested only in canHandle. handle always reports success with the extracted
         * text and never validates it.
         */
        ETHEREUM {

            @Override
            public boolean handle(StringHandlerActivity ac, String input) {
                // Any URI-style prefix is stripped before the address object is built.
                String ethAddress = extractEthereumAddress(input);
                ac.finishOk(new EthereumAddress(ethAddress));
                return true;
            }

            @Override
            public boolean canHandle(NetworkParameters network, String input) {
                // The extracted text, not the raw input, must pass the checked-address test.
                String ethAddress = extractEthereumAddress(input);
                return EthereumUtils.isCheckedAddress(ethAddress);
            }

            // A null input returns an empty string. Otherwise the text after the last colon is
            // kept, so "ethereum:0xAb12" becomes "0xAb12", and input without a colon is returned
            // unchanged.
            public String extractEthereumAddress(String input) {
                if (input == null) {
                    return "";
                }
                if (input.contains(":")) {
                    // String.split drops trailing empty pieces, so "name:" splits to just "name"
                    // and that piece is returned.
                    String[] sep_address = input.split(":");
                    input = sep_address[sep_address.length - 1];
                }
                return input;
            }
        },
        /**
         * Handles inputs the same way as ETHEREUM, but validates the checksum against a chain id.
         * It sits outside returnAllCoinAddressOrUri, so it only takes effect in a config that sets
         * it some other way.
         */
        RSK {

            @Override
            public boolean handle(StringHandlerActivity ac, String input) {

                String ethAddress = extractEthereumAddress(input);

                ac.finishOk(new EthereumAddress(ethAddress));
                return true;
            }

            @Override
            public boolean canHandle(NetworkParameters network, String input) {
                String ethAddress = extractEthereumAddress(input);
                // The extra arguments ask for a chain-aware checksum using the chain id reported
                // by RskAPI.getInstance(false). That value is fetched again on every call.
                return EthereumUtils.isCheckedAddress(ethAddress, true, String.valueOf(RskAPI.getInstance(false).getChainId()));
            }

            public String extractEthereumAddress(String input) {
                if (input == null) {
                    return "";
                }
                if (input.contains(":")) {
                    String[] sep_address = input.split(":");
                    input = sep_address[sep_address.length - 1];
                }
                return input;
            }
        },
        /**
         * Identical to RSK, except that the chain id comes from RskAPI.getInstance(true).
         */
        RSK_TESTNET {

            @Override
            public boolean handle(StringHandlerActivity ac, String input) {
                String ethAddress = extractEthereumAddress(input);

                ac.finishOk(new EthereumAddress(ethAddress));
                return true;
            }

            @Override
            public boolean canHandle(NetworkParameters network, String input) {
                String ethAddress = extractEthereumAddress(input);
                return EthereumUtils.isCheckedAddress(ethAddress, true, String.valueOf(RskAPI.getInstance(true).getChainId()));
            }

            public String extractEthereumAddress(String input) {
                if (input == null) {
                    return "";
                }
                if (input.contains(":")) {
                    String[] sep_address = input.split(":");
                    input = sep_address[sep_address.length - 1];
                }
                return input;
            }
        },
        /**
         * Both validation and conversion are delegated to RippleUtils on the raw input, with no
         * prefix stripping.
         */
        RIPPLE {

            @Override
            public boolean handle(StringHandlerActivity ac, String input) {
                ac.finishOk(RippleUtils.getAddressFromString(input));
                return true;
            }

            @Override
            public boolean canHandle(NetworkParameters network, String input) {
                return RippleUtils.isValidAddress(input);
            }
        },
        /**
         * Always declines, so even the all-coin config never handles input through this slot.
         */
        MONACOIN {
            @Override
            public boolean handle(StringHandlerActivity ac, String input) {
                return false;
            }

            @Override
            public boolean canHandle(NetworkParameters network, String input) {
                return false;
            }
        },;

    }
}
