package com.zenmebex.dcent.wallet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.StringHandleConfig;
import com.zenmebex.dcent.wallet.util.BitcoinUri;
import com.zenmebex.dcent.wallet.util.BitcoinUriWithAddress;
import com.mrd.bitlib.crypto.HdKeyNode;
import com.mrd.bitlib.crypto.InMemoryPrivateKey;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.util.Base58;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Sorts a text (a scanned QR code) by a StringHandleConfig and returns it as a result: the
 * config's actions are tried in order and the first that can handle the text finishes this
 * activity. A Bitcoin send screen (addressAction BITCOIN or BITCOIN_TESTNET) also takes the other
 * kinds of text its network has: a payment request URI without an address, a WIF private key and
 * an extended public key. Anything else ends with the "error" extra and RESULT_CANCELED.
 * The result carries "type" (a ResultType) and the value, read with the static getters.
 */
public class StringHandlerActivity extends Activity {
    public static final String CONFIG = "config";
    public static final String CONTENT = "content";
    public static final String RESULT_TYPE_KEY = "type";
    public static final String RESULT_ERROR = "error";
    private static final String RESULT_ADDRESS_KEY = "address";
    private static final String RESULT_URI_KEY = "uri";
    private static final String RESULT_PRIVATE_KEY = "privkey";
    private static final String RESULT_HD_NODE_KEY = "hdnode";

    // Version bytes of serialized extended public keys (BIP32): "xpub" and "tpub".
    private static final int XPUB_VERSION = 0x0488B21E;
    private static final int TPUB_VERSION = 0x043587CF;
    private static final int EXTENDED_KEY_LENGTH = 78;

    public enum ResultType {
        ADDRESS, URI_WITH_ADDRESS, URI, PRIVATE_KEY, HD_NODE
    }

    public static Intent getIntent(Context context, StringHandleConfig config, String content) {
        return new Intent(context, StringHandlerActivity.class)
                .putExtra(CONFIG, config)
                .putExtra(CONTENT, content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringHandleConfig config = (StringHandleConfig) getIntent().getSerializableExtra(CONFIG);
        String content = getIntent().getStringExtra(CONTENT);
        if (config == null || content == null) {
            finishError(R.string.unrecognized_format);
            return;
        }
        handle(config, content.trim());
    }

    private void handle(StringHandleConfig config, String input) {
        NetworkParameters network = getBitcoinNetwork(config.addressAction);
        for (StringHandleConfig.Action action : config.getAllActions()) {
            // handle() of some actions does not validate, so canHandle comes first.
            if (action.canHandle(network == null ? NetworkParameters.productionNetwork : network, input)
                    && action.handle(this, input)) {
                return;
            }
        }
        if (network != null && handleBitcoinKinds(network, input)) {
            return;
        }
        finishError(R.string.unrecognized_format);
    }

    /**
     * The network of a Bitcoin send screen's address action; null for every other config.
     */
    private static NetworkParameters getBitcoinNetwork(StringHandleConfig.Action addressAction) {
        if (addressAction == StringHandleConfig.CoinAddrAction.BITCOIN) {
            return NetworkParameters.productionNetwork;
        } else if (addressAction == StringHandleConfig.CoinAddrAction.BITCOIN_TESTNET) {
            return NetworkParameters.testNetwork;
        }
        return null;
    }

    private boolean handleBitcoinKinds(NetworkParameters network, String input) {
        BitcoinUri paymentRequestUri = parsePaymentRequestUri(input);
        if (paymentRequestUri != null) {
            finishOk(paymentRequestUri);
            return true;
        }
        try {
            finishOk(new InMemoryPrivateKey(input, network));
            return true;
        } catch (IllegalArgumentException notAPrivateKey) {
            // fall through to the next kind
        }
        if (isExtendedPublicKey(input, network)) {
            finishOk(new HdKeyNode(input));
            return true;
        }
        return false;
    }

    /**
     * "bitcoin:?r=<url>[&label=..]": a URI that only points to a payment request. Null for any
     * other text.
     */
    private static BitcoinUri parsePaymentRequestUri(String input) {
        if (!input.toLowerCase(Locale.US).startsWith("bitcoin:?")) {
            return null;
        }
        String label = null;
        String callbackURL = null;
        for (String param : input.substring("bitcoin:?".length()).split("&")) {
            int eq = param.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = param.substring(0, eq);
            String value;
            try {
                value = URLDecoder.decode(param.substring(eq + 1), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return null;
            }
            if (key.equals("r")) {
                callbackURL = value;
            } else if (key.equals("label")) {
                label = value;
            }
        }
        return callbackURL == null || callbackURL.isEmpty() ? null : new BitcoinUri(null, null, label, callbackURL);
    }

    private static boolean isExtendedPublicKey(String input, NetworkParameters network) {
        byte[] bytes = Base58.decodeChecked(input);
        if (bytes == null || bytes.length != EXTENDED_KEY_LENGTH) {
            return false;
        }
        int version = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
        return version == (network == NetworkParameters.productionNetwork ? XPUB_VERSION : TPUB_VERSION);
    }

    public void finishOk(BitcoinUriWithAddress uri) {
        finishOk(ResultType.URI_WITH_ADDRESS, RESULT_URI_KEY, uri);
    }

    public void finishOk(BitcoinUri uri) {
        finishOk(ResultType.URI, RESULT_URI_KEY, uri);
    }

    /** Any address kind: Bitcoin, Ethereum (EthereumAddress) or Ripple. */
    public void finishOk(Address address) {
        finishOk(ResultType.ADDRESS, RESULT_ADDRESS_KEY, address);
    }

    public void finishOk(InMemoryPrivateKey privateKey) {
        finishOk(ResultType.PRIVATE_KEY, RESULT_PRIVATE_KEY, privateKey);
    }

    public void finishOk(HdKeyNode hdKeyNode) {
        finishOk(ResultType.HD_NODE, RESULT_HD_NODE_KEY, hdKeyNode);
    }

    private void finishOk(ResultType type, String key, Serializable value) {
        Intent result = new Intent()
                .putExtra(RESULT_TYPE_KEY, type)
                .putExtra(key, value);
        setResult(RESULT_OK, result);
        finish();
    }

    public void finishError(int resId) {
        setResult(RESULT_CANCELED, new Intent().putExtra(RESULT_ERROR, getString(resId)));
        finish();
    }

    public static Address getAddress(Intent intent) {
        return (Address) intent.getSerializableExtra(RESULT_ADDRESS_KEY);
    }

    public static BitcoinUri getUri(Intent intent) {
        return (BitcoinUri) intent.getSerializableExtra(RESULT_URI_KEY);
    }

    public static BitcoinUriWithAddress getUriWithAddress(Intent intent) {
        return (BitcoinUriWithAddress) intent.getSerializableExtra(RESULT_URI_KEY);
    }

    public static InMemoryPrivateKey getPrivateKey(Intent intent) {
        return (InMemoryPrivateKey) intent.getSerializableExtra(RESULT_PRIVATE_KEY);
    }

    public static HdKeyNode getHdKeyNode(Intent intent) {
        return (HdKeyNode) intent.getSerializableExtra(RESULT_HD_NODE_KEY);
    }
}
