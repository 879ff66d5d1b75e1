/*
 * Screen that loads a payment request in the background and fills its views from the result. The
 * getIntent methods build the start intent with either a payment URI or raw bytes, plus a network
 * flag taken from the caller's coin type. onCreate hides every optional section, disables accept
 * and starts LoadTask. LoadTask hands a parsed handler to showRequest or an error message to
 * showError. mHandler stays null until a request loads, and both showError and onAcceptClick
 * behave differently depending on that.
 */
package com.zenmebex.dcent.wallet.paymentrequest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.util.BitcoinUri;
import com.mrd.bitlib.model.NetworkParameters;
import com.gallelin.paymentrequest.PaymentRequestInformation;
import com.gallelin.wapi.wallet.currency.ExactBitcoinValue;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;

/**
 * Loads a BIP70 payment request (from a payment URI's "r" URL or raw bytes), shows what it asks
 * for and who signed it, and lets the user accept or dismiss it. On accept the handler is kept in
 * MbwManager's background objects cache and its id is returned as PAYMENT_REQUEST_HANDLER_ID.
 */
public class VerifyPaymentRequestActivity extends AppCompatActivity {
    public static final String PAYMENT_REQUEST_HANDLER_ID = "paymentRequestHandlerId";
    private static final String BITCOIN_URI = "bitcoinUri";
    private static final String RAW_PAYMENT_REQUEST = "rawPaymentRequest";
    private static final String TESTNET = "testnet";

    @BindView(R.id.tvMerchant)
    TextView tvMerchant;
    @BindView(R.id.tvAmount)
    TextView tvAmount;
    @BindView(R.id.tvFiatAmount)
    TextView tvFiatAmount;
    @BindView(R.id.tvMessage)
    TextView tvMessage;
    @BindView(R.id.tvErrorDetails)
    TextView tvErrorDetails;
    @BindView(R.id.tvTimeExpires)
    TextView tvTimeExpires;
    @BindView(R.id.tvTimeCreated)
    TextView tvTimeCreated;
    @BindView(R.id.tvValid)
    TextView tvValid;
    @BindView(R.id.btAccept)
    Button btAccept;
    @BindView(R.id.btDismiss)
    Button btDismiss;
    @BindView(R.id.etMerchantMemo)
    EditText etMerchantMemo;
    @BindView(R.id.llAmount)
    LinearLayout llAmount;
    @BindView(R.id.llMessage)
    LinearLayout llMessage;
    @BindView(R.id.llTime)
    LinearLayout llTime;
    @BindView(R.id.llTimeExpires)
    LinearLayout llTimeExpires;
    @BindView(R.id.llMessageToMerchant)
    LinearLayout llMessageToMerchant;
    @BindView(R.id.llErrorDetailsDisplay)
    LinearLayout llErrorDetailsDisplay;
    @BindView(R.id.ivSignatureWarning)
    ImageView ivSignatureWarning;

    private PaymentRequestHandler mHandler;
    private MbwManager mMbwManager;

    /**
     * This route makes the handler fetch the request from the URI's "r" URL. The URI is stored as
     * a Serializable extra and read back that way in onCreate.
     */
    public static Intent getIntent(Activity currentActivity, BitcoinUri uri) {
        return new Intent(currentActivity, VerifyPaymentRequestActivity.class)
                .putExtra(BITCOIN_URI, uri)
                .putExtra(TESTNET, isTestnet(currentActivity));
    }

    public static Intent getIntent(Activity currentActivity, byte[] rawPaymentRequest) {
        return new Intent(currentActivity, VerifyPaymentRequestActivity.class)
                .putExtra(RAW_PAYMENT_REQUEST, rawPaymentRequest)
                .putExtra(TESTNET, isTestnet(currentActivity));
    }

    /** The request must be for the network of the account the calling send screen is for. */
    private static boolean isTestnet(Activity currentActivity) {
        CoinType coinType = (CoinType) currentActivity.getIntent().getSerializableExtra(Dcent.Argument.COIN_TYPE.name());
        // A caller started without a coin type extra is treated as mainnet.
        return coinType != null && coinType.isTestnet();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_payment_request_activity);
        ButterKnife.bind(this);
        mMbwManager = MbwManager.getInstance(getApplicationContext());
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setElevation(0);
            toolbar.setTitle(R.string.title_verify_payment_request);
        }

        // Accept stays disabled until a request loads and has not expired; only showRequest
        // enables it.
        btAccept.setEnabled(false);
        llAmount.setVisibility(View.GONE);
        llMessage.setVisibility(View.GONE);
        llTime.setVisibility(View.GONE);
        llTimeExpires.setVisibility(View.GONE);
        llMessageToMerchant.setVisibility(View.GONE);
        llErrorDetailsDisplay.setVisibility(View.GONE);
        ivSignatureWarning.setVisibility(View.GONE);
        tvMerchant.setText(R.string.payment_request_fetching);

        // Chooses the network against which the parser checks the request's network name.
        NetworkParameters network = getIntent().getBooleanExtra(TESTNET, false)
                ? NetworkParameters.testNetwork : NetworkParameters.productionNetwork;
        // Each launch sets only one of the two extras, and LoadTask prefers the raw bytes when
        // they are present.
        new LoadTask(this, (BitcoinUri) getIntent().getSerializableExtra(BITCOIN_URI),
                getIntent().getByteArrayExtra(RAW_PAYMENT_REQUEST), network).execute();
    }

    private void showRequest(PaymentRequestHandler handler) {
        mHandler = handler;
        PaymentRequestInformation information = handler.getPaymentRequestInformation();
        PaymentRequestInformation.PaymentDetails details = information.getPaymentDetails();
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        // With verification data, the merchant line shows the leaf certificate's common name taken
        // during parsing; otherwise the warning icon is shown next to the unsigned label.
        if (information.hasValidSignature()) {
            tvMerchant.setText(information.getPkiVerificationData().displayName);
            tvValid.setText(getString(R.string.payment_request_signed_by, information.getPkiVerificationData().displayName));
        } else {
            tvMerchant.setText(R.string.payment_request_unsigned);
            tvValid.setText(R.string.payment_request_unsigned);
            ivSignatureWarning.setVisibility(View.VISIBLE);
        }

        if (information.hasAmount()) {
            long total = information.getOutputs().getTotalAmount();
            llAmount.setVisibility(View.VISIBLE);
            // Output totals are in satoshis. Scale 8 turns 150000 into 0.00150000, and stripping
            // the zeros shows 0.0015 BTC.
            tvAmount.setText(BigDecimal.valueOf(total, 8).stripTrailingZeros().toPlainString() + " BTC");
            tvFiatAmount.setText(mMbwManager.getCurrencySwitcher().getFormattedFiatValue(ExactBitcoinValue.from(total), true));
        }
        if (details.memo != null && !details.memo.isEmpty()) {
            llMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(details.memo);
        }
        if (details.time > 0) {
            llTime.setVisibility(View.VISIBLE);
            // Request times are seconds since the epoch and Date needs milliseconds, hence the
            // factor of 1000. A zero time leaves the row hidden.
            tvTimeCreated.setText(dateFormat.format(new Date(details.time * 1000L)));
        }
        if (details.expires > 0) {
            llTimeExpires.setVisibility(View.VISIBLE);
            tvTimeExpires.setText(dateFormat.format(new Date(details.expires * 1000L)));
        }
        // A memo can only reach the merchant when the request names a payment URL.
        llMessageToMerchant.setVisibility(details.paymentUrl == null ? View.GONE : View.VISIBLE);

        // An expired request is still shown in full, but with the error panel visible and accept
        // left disabled.
        if (information.isExpired()) {
            showError(getString(R.string.payment_request_expired));
        } else {
            btAccept.setEnabled(true);
        }
    }

    private void showError(String message) {
        // Without a loaded request, the merchant line still reads the fetching message, so it is
        // cleared. With a request, the merchant name stays.
        if (mHandler == null) {
            tvMerchant.setText("");
        }
        llErrorDetailsDisplay.setVisibility(View.VISIBLE);
        tvErrorDetails.setText(message);
        btAccept.setEnabled(false);
    }

    void onAcceptClick() {
        // Ignores clicks made before loading finished and clicks on a request that expired while
        // the screen was open.
        if (mHandler == null || !mHandler.hasValidPaymentRequest()) {
            return;
        }
        mHandler.setMerchantMemo(etMerchantMemo.getText().toString());
        // The cache, not the intent, carries the handler; only its id string goes back in the
        // result.
        mMbwManager.getBackgroundObjectsCache().put(mHandler.getId(), mHandler);
        setResult(RESULT_OK, new Intent().putExtra(PAYMENT_REQUEST_HANDLER_ID, mHandler.getId()));
        finish();
    }

    void onDismissClick() {
        setResult(RESULT_CANCELED);
        finish();
    }

    void onSignatureWarningClick() {
        Toast.makeText(this, R.string.label_signature_warning, Toast.LENGTH_LONG).show();
    }

    /**
     * Brings the memo field above the keyboard when it is touched; the touch itself is left to
     * the field.
     */
    boolean scrollIntoView() {
        // The delayed task checks the field again before scrolling, since it runs 300 ms after the
        // touch.
        etMerchantMemo.postDelayed(() -> {
            if (etMerchantMemo != null) {
                etMerchantMemo.requestRectangleOnScreen(new Rect(0, 0,
                        etMerchantMemo.getWidth(), etMerchantMemo.getHeight()));
            }
        }, 300);
        return false;
    }

    /**
     * Fetches and checks the request off the UI thread; the activity is held weakly so a closed
     * screen is not kept alive by a slow server.
     */
    private static class LoadTask extends AsyncTask<Void, Void, Object> {
        private final WeakReference<VerifyPaymentRequestActivity> mActivity;
        private final BitcoinUri mUri;
        private final byte[] mRaw;
        private final NetworkParameters mNetwork;

        LoadTask(VerifyPaymentRequestActivity activity, BitcoinUri uri, byte[] raw, NetworkParameters network) {
            mActivity = new WeakReference<>(activity);
            mUri = uri;
            mRaw = raw;
            mNetwork = network;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                // Raw bytes take precedence when both inputs are present.
                return mRaw != null ? PaymentRequestHandler.fromRawPaymentRequest(mRaw, mNetwork)
                        : PaymentRequestHandler.fromUri(mUri, mNetwork);
            } catch (PaymentRequestHandler.PaymentRequestException e) {
                // Returning the message instead of throwing lets onPostExecute, on the UI thread,
                // tell success from failure by the result's type.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            VerifyPaymentRequestActivity activity = mActivity.get();
            // Skips the update when the activity was collected or is closing, so the views of a
            // closed screen are not touched.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (result instanceof PaymentRequestHandler) {
                activity.showRequest((PaymentRequestHandler) result);
            } else {
                // The message string is formatted into the localized error text.
                activity.showError(activity.getString(R.string.payment_request_error, result));
            }
        }
    }
}
