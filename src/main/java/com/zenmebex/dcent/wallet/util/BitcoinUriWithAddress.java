package com.zenmebex.dcent.wallet.util;

import com.google.common.base.Optional;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * A payment URI that names its receiving address.
 */
public class BitcoinUriWithAddress extends BitcoinUri {
    private static final long serialVersionUID = 1L;

    public BitcoinUriWithAddress(Address address, Long amount, String label) {
        this(address, amount, label, null);
    }

    public BitcoinUriWithAddress(Address address, Long amount, String label, String callbackURL) {
        super(address, amount, label, callbackURL);
    }

    /** The bare URI of an address, e.g. "bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT". */
    public static BitcoinUriWithAddress fromAddress(Address address) {
        return new BitcoinUriWithAddress(address, null, null);
    }

    /**
     * Parses "bitcoin:" (or, for the Monacoin network, "monacoin:") URIs, scheme in any case.
     * Absent when the scheme is another, the address is missing or not of the given network,
     * the amount is not a non-negative number of whole satoshis, or an unknown "req-" parameter
     * is present. The label and "r" (payment request URL) are percent-decoded.
     */
    public static Optional<BitcoinUriWithAddress> parseWithAddress(String uri, NetworkParameters network) {
        if (uri == null) {
            return Optional.absent();
        }
        String text = uri.trim();
        int colon = text.indexOf(':');
        String scheme = network == NetworkParameters.monaNetwork ? "monacoin" : "bitcoin";
        if (colon < 0 || !text.substring(0, colon).toLowerCase(Locale.US).equals(scheme)) {
            return Optional.absent();
        }
        String rest = text.substring(colon + 1);
        if (rest.startsWith("//")) {
            rest = rest.substring(2);
        }
        int question = rest.indexOf('?');
        String addressText = question < 0 ? rest : rest.substring(0, question);
        Address address = Address.fromString(addressText, network);
        if (address == null) {
            return Optional.absent();
        }

        Long amount = null;
        String label = null;
        String callbackURL = null;
        if (question >= 0) {
            for (String param : rest.substring(question + 1).split("&")) {
                int eq = param.indexOf('=');
                String key = eq < 0 ? param : param.substring(0, eq);
                String value = eq < 0 ? "" : decode(param.substring(eq + 1));
                if (value == null) {
                    return Optional.absent();
                }
                if (key.equals("amount")) {
                    try {
                        BigDecimal btc = new BigDecimal(value);
                        if (btc.signum() < 0) {
                            return Optional.absent();
                        }
                        amount = btc.movePointRight(8).longValueExact();
                    } catch (ArithmeticException | NumberFormatException e) {
                        return Optional.absent();
                    }
                } else if (key.equals("label")) {
                    label = value;
                } else if (key.equals("r")) {
                    callbackURL = value;
                } else if (key.startsWith("req-")) {
                    // A required parameter this wallet does not know: the URI must not be used.
                    return Optional.absent();
                }
            }
        }
        return Optional.of(new BitcoinUriWithAddress(address, amount, label, callbackURL));
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }
}
