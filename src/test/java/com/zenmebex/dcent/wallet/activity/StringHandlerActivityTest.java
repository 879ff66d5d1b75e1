/*
 * Drives StringHandlerActivity once per input text under a given StringHandleConfig and checks how
 * it classifies the text. For each input it checks the result code, the result type stored in the
 * returned intent, and the value that the activity's static getters read back from that intent.
 * Each call creates a fresh activity, so no state carries from one input to the next. The config
 * decides which kinds of text are accepted, so the same private key is taken under the Bitcoin
 * config but refused under the all-coins config.
 */
package com.zenmebex.dcent.wallet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenmebex.dcent.wallet.StringHandleConfig;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.EthereumAddress;
import com.mrd.bitlib.model.NetworkParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** How a scanned text is sorted by the send screens' and the address book's configs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringHandlerActivityTest {
    private static final String ADDRESS = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT";

    /**
     * Runs the whole handling in onCreate. Only create() is called on the controller, so asserting
     * isFinishing right after proves the activity decided and set its result without ever being
     * resumed or shown.
     */
    private static ShadowActivity handle(StringHandleConfig config, String text) {
        Intent intent = StringHandlerActivity.getIntent(RuntimeEnvironment.getApplication(), config, text);
        StringHandlerActivity activity = Robolectric.buildActivity(StringHandlerActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    /**
     * Used by the accepted cases only; a refused input fails here on the RESULT_OK check rather
     * than with a null type.
     */
    private static Object typeOf(ShadowActivity result) {
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        return result.getResultIntent().getSerializableExtra(StringHandlerActivity.RESULT_TYPE_KEY);
    }

    @Test
    public void sortsEachKindOfTextAndRefusesTheRest() {
        StringHandleConfig bitcoin = StringHandleConfig.noHandling();
        bitcoin.addressAction = StringHandleConfig.CoinAddrAction.BITCOIN;

        ShadowActivity result = handle(bitcoin, ADDRESS);
        assertEquals(StringHandlerActivity.ResultType.ADDRESS, typeOf(result));
        assertEquals(Address.fromString(ADDRESS), StringHandlerActivity.getAddress(result.getResultIntent()));

        // 0.5 BTC at 100,000,000 satoshis per coin gives the amount 50,000,000.
        result = handle(bitcoin, "bitcoin:" + ADDRESS + "?amount=0.5&label=Shop");
        assertEquals(StringHandlerActivity.ResultType.URI_WITH_ADDRESS, typeOf(result));
        assertEquals(Long.valueOf(50000000L), StringHandlerActivity.getUriWithAddress(result.getResultIntent()).amount);

        // With no address but a percent-encoded r parameter, the text is typed URI, and %3A and
        // %2F decode to ':' and '/' in the callback URL.
        result = handle(bitcoin, "bitcoin:?r=https%3A%2F%2Fshop.example%2Fpay%2F7");
        assertEquals(StringHandlerActivity.ResultType.URI, typeOf(result));
        assertEquals("https://shop.example/pay/7", StringHandlerActivity.getUri(result.getResultIntent()).callbackURL);

        // A WIF key and the address of its public key.
        result = handle(bitcoin, "5HueCGU8rMjxEXxiPuD5BDku4MkFqeZyd4dZ1jvhTVqvbTLvyTJ");
        assertEquals(StringHandlerActivity.ResultType.PRIVATE_KEY, typeOf(result));
        // The key is checked through its public key's address on the production network rather
        // than by comparing key bytes.
        assertEquals("1GQjbf3ThLGJqPKxJDoNl3HolwPsSmlJ4F", StringHandlerActivity.getPrivateKey(result.getResultIntent())
                .getPublicKey().toAddress(NetworkParameters.productionNetwork).toString());

        String xpub = "xpub661MyMwAqRbcFtXgS5sYJABqqG9YLmC4Q1Rdap9gSE8NqtwybGhePY2gZ29ESFjqJoCu1Rupje8YtGqsefD265TMg7usUDFdp6W1EGMcet8";
        result = handle(bitcoin, xpub);
        // An extended public key is typed HD_NODE, and its toString gives back the exact input
        // text.
        assertEquals(StringHandlerActivity.ResultType.HD_NODE, typeOf(result));
        assertEquals(xpub, StringHandlerActivity.getHdKeyNode(result.getResultIntent()).toString());

        // Another network's address, and junk, end with the error text.
        for (String refused : new String[]{"mipcBbFg9gMiCh81Kj8tqqdgoZub1ZJRfn", "hello"}) {
            result = handle(bitcoin, refused);
            // A refused text still returns an intent, which carries the error message under
            // RESULT_ERROR alongside RESULT_CANCELED.
            assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
            assertEquals("Unrecognized format.", result.getResultIntent().getStringExtra(StringHandlerActivity.RESULT_ERROR));
        }

        StringHandleConfig ethereum = StringHandleConfig.noHandling();
        ethereum.addressAction = StringHandleConfig.CoinAddrAction.ETHEREUM;
        // The address keeps its mixed letter case once the ethereum: prefix is removed.
        result = handle(ethereum, "ethereum:0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed");
        assertEquals(StringHandlerActivity.ResultType.ADDRESS, typeOf(result));
        assertEquals("0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed",
                ((EthereumAddress) StringHandlerActivity.getAddress(result.getResultIntent())).getAddress());

        // The address book takes addresses of every coin, but no keys.
        StringHandleConfig all = StringHandleConfig.returnAllCoinAddressOrUri();
        result = handle(all, "rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh");
        assertEquals(StringHandlerActivity.ResultType.ADDRESS, typeOf(result));
        assertEquals("rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh", StringHandlerActivity.getAddress(result.getResultIntent()).toString());
        // Only the result code is checked here, not the error text.
        assertEquals(Activity.RESULT_CANCELED, handle(all, "5HueCGU8rMjxEXxiPuD5BDku4MkFqeZyd4dZ1jvhTVqvbTLvyTJ").getResultCode());
    }
}
