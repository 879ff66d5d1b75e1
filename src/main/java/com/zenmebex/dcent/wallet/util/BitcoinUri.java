/*
 * Holds the parts of a payment URI and writes them back out as text. toString picks the scheme
 * from the address's network and appends the address when there is one. It then adds the amount,
 * label and r query parameters in that fixed order, percent-encoding the text values. The fields
 * are final and are set only by the constructor.
 */
package com.zenmebex.dcent.wallet.util;

import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;

/**
 * A BIP21 payment URI: "bitcoin:&lt;address&gt;?amount=&lt;BTC&gt;&amp;label=&lt;text&gt;&amp;r=&lt;payment request URL&gt;".
 * The address may be missing when the URI only points to a payment request. The amount is in
 * satoshis, null when not given.
 */
public class BitcoinUri implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Address address;
    public final Long amount;
    public final String label;
    public final String callbackURL;

    public BitcoinUri(Address address, Long amount, String label, String callbackURL) {
        this.address = address;
        this.amount = amount;
        this.label = label;
        this.callbackURL = callbackURL;
    }

    /** "monacoin" for a Monacoin address, "bitcoin" otherwise. */
    static String getScheme(Address address) {
        // A null address, as in a URI that carries only a payment request, falls back to
        // "bitcoin".
        return address != null && address.getNetwork() == NetworkParameters.monaNetwork ? "monacoin" : "bitcoin";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getScheme(address)).append(':');
        if (address != null) {
            sb.append(address.toString());
        }
        // The first parameter present gets "?" and every later one gets "&", so any subset of the
        // optional values still forms a valid query.
        String separator = "?";
        if (amount != null) {
            // valueOf(amount, 8) reads satoshis as BTC. For example, 150000000 gives "1.5" and 1
            // gives "0.00000001", because toPlainString avoids exponent notation.
            sb.append(separator).append("amount=").append(BigDecimal.valueOf(amount, 8).stripTrailingZeros().toPlainString());
            separator = "&";
        }
        if (label != null) {
            sb.append(separator).append("label=").append(encode(label));
            separator = "&";
        }
        if (callbackURL != null) {
            sb.append(separator).append("r=").append(encode(callbackURL));
        }
        return sb.toString();
    }

    private static String encode(String text) {
        try {
            // URLEncoder writes a space as "+", while a literal "+" is already encoded as "%2B".
            // The replacement therefore changes only spaces, so "Bob Smith" becomes "Bob%20Smith".
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
