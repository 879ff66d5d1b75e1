/*
 * Checks BitcoinUriWithAddress.parseWithAddress on the production network. An accepted URI yields
 * its address, its amount in satoshis and its label, and each malformed text yields an absent
 * Optional rather than an exception.
 */
package com.zenmebex.dcent.wallet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.common.base.Optional;
import com.mrd.bitlib.model.NetworkParameters;

import org.junit.Test;

public class BitcoinUriWithAddressTest {
    private static final String ADDRESS = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT";
    private static final NetworkParameters PROD = NetworkParameters.productionNetwork;

    @Test
    public void parsesAddressAmountAndLabel() {
        // The upper-case scheme is accepted, the label is percent-decoded, and the message
        // parameter does not stop parsing.
        BitcoinUriWithAddress uri = BitcoinUriWithAddress
                .parseWithAddress("BITCOIN:" + ADDRESS + "?amount=0.5&label=Luke%20Jr&message=thanks", PROD).get();
        assertEquals(ADDRESS, uri.address.toString());
        assertEquals(Long.valueOf(50000000L), uri.amount);
        assertEquals("Luke Jr", uri.label);
        assertNull(uri.callbackURL);

        // Without an amount parameter the amount is null rather than zero, and fromAddress
        // rebuilds only the scheme and the address.
        BitcoinUriWithAddress bare = BitcoinUriWithAddress.parseWithAddress("bitcoin:" + ADDRESS, PROD).get();
        assertNull(bare.amount);
        assertEquals("bitcoin:" + ADDRESS, BitcoinUriWithAddress.fromAddress(bare.address).toString());
    }

    @Test
    public void refusesBadInput() {
        String[] bad = {
                ADDRESS,                                        // no scheme
                "litecoin:" + ADDRESS,                          // other scheme
                "bitcoin:",                                     // no address
                "bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyU",   // checksum fails
                "bitcoin:mipcBbFg9gMiCh81Kj8tqqdgoZub1ZJRfn",   // testnet address on the main network
                "bitcoin:" + ADDRESS + "?amount=abc",
                "bitcoin:" + ADDRESS + "?amount=-1",
                "bitcoin:" + ADDRESS + "?amount=0.123456789",   // below one satoshi
                "bitcoin:" + ADDRESS + "?req-somethingnew=1",   // unknown required parameter
        };
        for (String text : bad) {
            Optional<BitcoinUriWithAddress> uri = BitcoinUriWithAddress.parseWithAddress(text, PROD);
            // The offending text is used as the failure message. The 0.123456789 case has nine
            // decimals, which is 12,345,678.9 satoshis and not a whole number.
            assertFalse(text, uri.isPresent());
        }
    }
}
