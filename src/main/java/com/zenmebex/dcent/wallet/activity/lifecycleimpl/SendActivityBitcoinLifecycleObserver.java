/*
 * Runs a send screen for a hardware-signed BIP44 account. It reads the account, destination,
 * amount and any payment request from the launching intent or saved state, binds the form views,
 * and rebuilds an unsigned transaction whenever these inputs change. Address and amount watchers
 * and the fee spinner set two readiness flags that together enable the send button, while
 * tryCreateUnsignedTransactionFromWallet turns the current amount, address or payment request and
 * fee rate into _unsigned plus a TransactionStatus. Scanner, address book, payment-request
 * verification and signing screens are started for a result, and callbackActivityResult updates
 * the shared fields, rebuilds and refreshes the recipient. Sending needs a connected dongle and a
 * successful build; after a successful sign the fiat value is stored under the transaction hash
 * and the activity finishes.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.StringHandleConfig;
import com.zenmebex.dcent.wallet.activity.AddressbookActivity;
import com.zenmebex.dcent.wallet.activity.ScanActivity;
import com.zenmebex.dcent.wallet.activity.StringHandlerActivity;
import com.zenmebex.dcent.wallet.adapter.MinerFeeAdapter;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.dongle.DcentSignTransactionActivity;
import com.zenmebex.dcent.wallet.event.DcentDongleAttached;
import com.zenmebex.dcent.wallet.event.DcentDongleDetached;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.paymentrequest.PaymentRequestHandler;
import com.zenmebex.dcent.wallet.paymentrequest.VerifyPaymentRequestActivity;
import com.zenmebex.dcent.wallet.persistence.MetadataStorage;
import com.zenmebex.dcent.wallet.util.AfterTextChangedTextWatcher;
import com.zenmebex.dcent.wallet.util.BitcoinUri;
import com.zenmebex.dcent.wallet.util.BitcoinUriWithAddress;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;
import com.zenmebex.dcent.wallet.util.DCentCommonUtil;
import com.zenmebex.dcent.wallet.util.MinMaxInputFilter;
import com.zenmebex.dcent.wallet.util.Utils;
import com.zenmebex.dcent.wallet.util.fee.FeeItem;
import com.zenmebex.dcent.wallet.util.fee.MinerFee;
import com.megiontechnologies.Bitcoins;
import com.megiontechnologies.Monacoin;
import com.mrd.bitlib.StandardTransactionBuilder;
import com.mrd.bitlib.crypto.HdKeyNode;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.model.OutputList;
import com.mrd.bitlib.model.Transaction;
import com.mrd.bitlib.model.UnspentTransactionOutput;
import com.mrd.bitlib.model.hdpath.Bip44CoinType;
import com.gallelin.net.ServerEndpointType;
import com.gallelin.paymentrequest.PaymentRequestInformation;
import com.gallelin.wapi.api.lib.FeeEstimation;
import com.gallelin.wapi.wallet.WalletAccount;
import com.gallelin.wapi.wallet.WalletManager;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccount;
import com.gallelin.wapi.wallet.currency.BitcoinValue;
import com.gallelin.wapi.wallet.currency.CurrencyBasedBalance;
import com.gallelin.wapi.wallet.currency.CurrencyValue;
import com.gallelin.wapi.wallet.currency.ExactBitcoinValue;
import com.gallelin.wapi.wallet.currency.ExactCurrencyValue;
import com.gallelin.wapi.wallet.currency.ExchangeBasedBitcoinValue;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.UUID;

/**
 * Acts as the fee spinner's own selection listener, so every fee choice re-runs amount validation
 * and recomputes the fee rate used for the next build.
 */
public class SendActivityBitcoinLifecycleObserver extends SendActivityLifecycleObserver implements AdapterView.OnItemSelectedListener {

    /**
     * Public keys are shared with screens that launch this one or read its result; several double
     * as keys for the restored instance state read in onCreate.
     */
    public static final String ACCOUNT = "account";
    public static final String TRANSACTION_LABEL = "transactionLabel";
    public static final String TRANSACTION_FIAT_VALUE = "transaction_fiat_value";
    public static final String HD_KEY = "hdKey";
    public static final String BITCOIN_URI = "bitcoinUri";
    public static final String FEE_LVL = "feeLvl";
    public static final String RAW_PAYMENT_REQUEST = "rawPaymentRequest";
    public static final String PAYMENT_FETCHED = "paymentFetched";
    public static final String IS_COLD_STORAGE = "isColdStorage";
    public static final String RECEIVING_ADDRESS = "receivingAddress";
    private static final String AMOUNT = "amount";
    private static final String SIGNED_TRANSACTION = "signedTransaction";
    /**
     * Each request code must stay distinct, because callbackActivityResult and
     * callbackRequestPermissionsResult pick their branch by this number alone.
     */
    private static final int BROADCAST_REQUEST_CODE = 7;

    private static final String FEE_PER_KB = "fee_per_kb";
    private static final int CAMERA_PERMISSION_REQUEST = 11;
    private static final int SCAN_RESULT_CODE = 2;
    private static final int ADDRESS_BOOK_RESULT_CODE = 3;
    private static final int GET_AMOUNT_RESULT_CODE = 1;
    private static final int REQUEST_PICK_ACCOUNT = 5;
    private static final int REQUEST_PAYMENT_HANDLER = 8;
    private static final String PAYMENT_REQUEST_HANDLER_ID = "paymentRequestHandlerId";
    /**
     * Declared but not read anywhere in this class.
     */
    private static final int REQUET_BTC_ACCOUNT = 9;
    protected static final int SIGN_TRANSACTION_AND_BROADCAST_REQUEST_CODE = 12;
    /**
     * Read from the launching intent with false as the default when the extra is absent.
     */
    protected boolean _isColdStorage;
    @BindView(R.id.cd_amount_fiat_value)
    CurrencyDisplay cdAmountFiatValue;
    @BindView(R.id.sp_fee)
    AppCompatSpinner spFee;
    @BindView(R.id.cd_fee_fiat_value)
    CurrencyDisplay cdFeeFiatValue;
    @BindView(R.id.tv_coin_value)
    TextView tvCoinValue;
    @BindView(R.id.cd_fiat_value)
    CurrencyDisplay cdFiatValue;
    @BindView(R.id.et_amount)
    EditText etAmount;
    @BindView(R.id.et_dest_address)
    EditText etDestinationAddress;
    @BindView(R.id.et_fee)
    EditText etFee;
    @BindView(R.id.et_desc)
    EditText etTransactionLabel;
    @BindView(R.id.btn_send_confirm)
    Button btnSendConfirm;
    @BindView(R.id.tv_own_address)
    TextView tvOwnAddress;
    @BindView(R.id.btn_camera)
    ImageButton btnCamera;
    @BindView(R.id.btn_paste)
    Button btnPaste;
    /**
     * Never assigned here; the signed transaction comes back inside the result intent of the
     * signing screen instead.
     */
    private Transaction _signedTransaction;
    private Bip44DcentAccount mAccount;
    private Address _receivingAddress;
    /**
     * Id of the watch account created from a scanned or passed HD key; the destination address
     * itself is left unset on that path.
     */
    private UUID _receivingAcc;
    /**
     * True when the last wallet-built transaction spends an unconfirmed output paid to one of the
     * account's own external addresses; payment-request builds leave it unchanged.
     */
    private boolean _spendingUnconfirmed = false;
    private UUID mAccountId;
    private boolean _paymentFetched = false;
    private BitcoinUri _bitcoinUri;
    /**
     * Key into the background objects cache that holds the accepted payment request handler, kept
     * so the handler can be looked up again after the screen is recreated.
     */
    private String _paymentRequestHandlerUuid;
    private PaymentRequestHandler _paymentRequestHandler;
    /**
     * Cached exchange-rate conversion of a fiat amount; it is reset to null whenever
     * setAmountToSend replaces the amount, so a stale conversion is never reused.
     */
    private BitcoinValue _lastBitcoinAmountToSend = null;
    private MetadataStorage _storage;
    private MinerFeeAdapter mFeeAdapter;
    private MbwManager _mbwManager;
    /**
     * Maps a transaction hash to the formatted fiat value recorded when that transaction was
     * signed.
     */
    private SharedPreferences transactionFiatValuePref;
    /**
     * Both flags must be true for the send button to be enabled; the text watchers, the fee
     * spinner and the payment-request result each update one of them.
     */
    private boolean mReadyAddress;
    private boolean mReadyAmount;
    protected String _transactionLabel;
    /**
     * Null until a build succeeds, and cleared at the start of every build attempt, so a failed
     * attempt never leaves an older transaction behind.
     */
    protected StandardTransactionBuilder.UnsignedTransaction _unsigned;
    /**
     * Fee rate used for every build and amount check; it comes from the fee estimation, saved
     * state, the selected spinner row or the fee text, whichever set it last.
     */
    private long feePerKbValue;
    private CurrencyValue _amountToSend;
    private MinerFee feeLvl;
    private boolean mDcentConnected;
    private FeeEstimation feeEstimation;
    private WalletManager.State commonSyncState;
    /**
     * Status of the most recent build; the build compares against it to show an error toast only
     * when the error kind changes, not on every keystroke.
     */
    private TransactionStatus _transactionStatus;

    public SendActivityBitcoinLifecycleObserver(ActivityInteract activityInteract) {
        super(activityInteract);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();
        Intent intent = activity.getIntent();

        CardView cvAccount = activity.findViewById(R.id.cv_account);
        Utils.setMargins(context, cvAccount, 8, 0, 8, 8);

        _mbwManager = MbwManager.getInstance(context);
        mAccountId = (UUID) intent.getSerializableExtra(Dcent.Argument.BTC_ACCOUNT_ID.name());
        setAmountToSend((CurrencyValue) intent.getSerializableExtra(AMOUNT));
        _transactionLabel = intent.getStringExtra(TRANSACTION_LABEL);
        _bitcoinUri = (BitcoinUri) intent.getSerializableExtra(BITCOIN_URI);
        byte[] rawPaymentRequest = intent.getByteArrayExtra(RAW_PAYMENT_REQUEST);
        _isColdStorage = intent.getBooleanExtra(IS_COLD_STORAGE, false);

        // Without a saved state, the fee rate starts from the manager's current miner fee level
        // applied to the last known fee estimation.
        feeLvl = _mbwManager.getMinerFee();
        feeEstimation = _mbwManager.getWalletManager(false)
                .getLastFeeEstimations();
        feePerKbValue = _mbwManager.getMinerFee().getFeePerKb(feeEstimation).getLongValue();
        _storage = _mbwManager.getMetadataStorage();
        _receivingAddress = (Address) intent.getSerializableExtra(RECEIVING_ADDRESS);

        if (savedInstanceState != null) {
            setAmountToSend((CurrencyValue) savedInstanceState.getSerializable(AMOUNT));
            _receivingAddress = (Address) savedInstanceState.getSerializable(RECEIVING_ADDRESS);
            _transactionLabel = savedInstanceState.getString(TRANSACTION_LABEL);
            feeLvl = (MinerFee) savedInstanceState.getSerializable(FEE_LVL);
            feePerKbValue = savedInstanceState.getLong(FEE_PER_KB);
            _bitcoinUri = (BitcoinUri) savedInstanceState.getSerializable(BITCOIN_URI);
            _paymentRequestHandlerUuid = savedInstanceState.getString(PAYMENT_REQUEST_HANDLER_ID);
            // The handler itself is not kept in the bundle, so after a restore it is fetched from
            // the background cache by id; if it has been evicted, it stays null.
            if (_paymentRequestHandlerUuid != null) {
                _paymentRequestHandler = (PaymentRequestHandler) _mbwManager.getBackgroundObjectsCache().getIfPresent(_paymentRequestHandlerUuid);
            }
        }

        if (_receivingAddress == null) {
            HdKeyNode hdKeyNode = (HdKeyNode) intent.getSerializableExtra(HD_KEY);
            if (hdKeyNode != null) {
                setReceivingAddressFromKeynode(hdKeyNode);
            }
        }

        mAccount = (Bip44DcentAccount) _mbwManager.getWalletManager()
                .getAccount(mAccountId);
        // The first build runs before any view is bound; it only touches fields and may show a
        // toast, so no view access happens yet.
        if (mAccount.canSpend()) {
            _transactionStatus = tryCreateUnsignedTransactionFromWallet();
        }

        // Skipped when a restored handler exists, so a recreated screen does not send the user
        // through payment-request verification a second time.
        if (rawPaymentRequest != null && _paymentRequestHandler == null) {
            verifyPaymentRequest(rawPaymentRequest);
        }

        if (_bitcoinUri != null && !Strings.isNullOrEmpty(_bitcoinUri.callbackURL) && _paymentRequestHandler == null) {
            verifyPaymentRequest(_bitcoinUri);
        }

        // The listeners and the fee spinner below all use bound views, so this bind must come
        // before them.
        ButterKnife.bind(this, activity);

        // init event listeners
        etDestinationAddress.addTextChangedListener(
                new AfterTextChangedTextWatcher(text -> {
                    // Clearing the field marks the address as not ready and returns before
                    // validation, so an empty field is never colored red.
                    if (text.length() == 0) {
                        mReadyAddress = false;
                        updateSendButton();
                        return;
                    }

                    mReadyAddress = isValidAddress(text);
                    int color = mReadyAddress ? ContextCompat.getColor(getActivityInteract().getContext(), R.color.destination_address) : Color.RED;
                    etDestinationAddress.setTextColor(color);
                    updateSendButton();

                    // A valid entry is also parsed as a possible URI to set _receivingAddress,
                    // focus then moves to the amount field, and a note is shown when the address
                    // belongs to this account.
                    if (mReadyAddress) {
                        BitcoinUriWithAddress uriFromClipboard = getUriFromString(etDestinationAddress.getText().toString());
                        if (uriFromClipboard != null) {
                            _receivingAddress = uriFromClipboard.address;
                        }
                        etAmount.requestFocus();
                        if (mAccount.isMine(Address.fromString(text))) {
                            tvOwnAddress.setVisibility(View.VISIBLE);
                        } else {
                            tvOwnAddress.setVisibility(View.GONE);
                        }
                    } else {
                        tvOwnAddress.setVisibility(View.GONE);
                    }
                })
        );

        etAmount.addTextChangedListener(
                new AfterTextChangedTextWatcher(text -> {
                    if (text.length() == 0) {
                        mReadyAmount = false;
                        updateSendButton();
                        return;
                    }

                    // Readiness needs a full AmountValidation.Ok, so an amount that is too small
                    // or over the balance disables the send button just as unparsable text does.
                    mReadyAmount = isValidAmount(text) == AmountValidation.Ok;

                    try {

                        // The fiat preview uses the coin-specific value type for Monacoin accounts
                        // and Bitcoins otherwise; text such as "." makes BigDecimal throw, and the
                        // preview is then simply left unchanged.
                        if (Bip44CoinType.BIP44_MONA.isMine(mAccount.getBip44CoinType().getLastIndex())) {
                            cdAmountFiatValue.setValue(Monacoin.nearestValue(new BigDecimal(text)));
                        } else {
                            cdAmountFiatValue.setValue(Bitcoins.nearestValue(new BigDecimal(text)));
                        }
                    } catch (IllegalArgumentException ignore) {
                    }

                    int color = mReadyAmount ? Color.BLACK : Color.RED;
                    etAmount.setTextColor(color);

                    updateSendButton();
                })
        );
        // Typed amounts pass through MinMaxInputFilter with bounds 0 and 21000000.
        etAmount.setFilters(new InputFilter[]{new MinMaxInputFilter(0L, 21000000L)});

        // The fee field is display-only; it changes only when a spinner row is selected.
        etFee.setEnabled(false);
        mFeeAdapter = new MinerFeeAdapter(activity, _mbwManager);
        spFee.setAdapter(mFeeAdapter);
        spFee.setOnItemSelectedListener(this);
        // Starts on a middle row: with 5 fee rows, 5 / 2 - 1 selects position 1.
        spFee.setSelection(mFeeAdapter.getCount() / 2 - 1);

        transactionFiatValuePref = context.getSharedPreferences(TRANSACTION_FIAT_VALUE, Context.MODE_PRIVATE);

        mDcentConnected = _mbwManager.getDcentManager().isConnected();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    protected void onResume() {
        // Registration is paired with the unregister in onPause, so dongle events are received
        // only while the screen is in the foreground.
        getEventBus().register(this);
        cdFiatValue.setCurrencySwitcher(_mbwManager.getCurrencySwitcher());
        cdFiatValue.setEventBus(_mbwManager.getEventBus());
        cdAmountFiatValue.setCurrencySwitcher(_mbwManager.getCurrencySwitcher());
        cdAmountFiatValue.setEventBus(_mbwManager.getEventBus());
        cdFeeFiatValue.setCurrencySwitcher(_mbwManager.getCurrencySwitcher());
        cdFeeFiatValue.setEventBus(_mbwManager.getEventBus());

        // Balance and fee rate are refreshed on each resume; updateMinerFee re-derives the rate
        // from whatever text the fee field currently holds.
        updateBalance();

        updateMinerFee();

        Intent intent = getActivity().getIntent();
        // Setting these texts fires the watchers above, so prefilled values are validated and
        // update the send button like typed input; this runs on every resume, so the intent values
        // are applied again each time.
        String address = intent.getStringExtra(Dcent.Argument.SEND_ADDRESS.name());
        if (address != null && address.length() > 0) {
            etDestinationAddress.setText(address);
        }

        // The amount extra is in the smallest unit and is formatted as a display string; 0 or a
        // missing extra leaves the field untouched.
        long amount = intent.getLongExtra(Dcent.Argument.SEND_AMOUNT.name(), 0L);
        if (amount > 0) {
            etAmount.setText(_mbwManager.getBtcValueString(amount, false));
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    protected void onPause() {
        getEventBus().unregister(this);
    }

    @Override
    public void callbackRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // Only the first result is checked, which matches the single camera permission
            // requested in onClickCamera.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                runScan();
            } else {
                Toast.makeText(getActivity(), R.string.camera_permission_rejected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void callbackActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityInteract activityInteract = getActivityInteract();
        Activity activity = activityInteract.getActivity();
        Context context = activityInteract.getContext();

        if (requestCode == SCAN_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Each scan result type sets a different part of the form; the URI types that
                // carry a callback instead start payment-request verification and return early,
                // skipping the rebuild below.
                StringHandlerActivity.ResultType type = (StringHandlerActivity.ResultType) data.getSerializableExtra("type");
                if (type == StringHandlerActivity.ResultType.PRIVATE_KEY) {
                    _receivingAddress = StringHandlerActivity.getPrivateKey(data).getPublicKey()
                            .toAddress(mAccount.getNetwork());
                } else if (type == StringHandlerActivity.ResultType.ADDRESS) {
                    _receivingAddress = StringHandlerActivity.getAddress(data);
                } else if (type == StringHandlerActivity.ResultType.URI_WITH_ADDRESS) {
                    BitcoinUriWithAddress uri = StringHandlerActivity.getUriWithAddress(data);
                    if (uri.callbackURL != null) {
                        _bitcoinUri = uri;
                        _paymentFetched = false;
                        verifyPaymentRequest(_bitcoinUri);
                        return;
                    } else {
                        _receivingAddress = uri.address;
                        _transactionLabel = uri.label;
                        if (uri.amount != null && uri.amount > 0) {
                            // Warns only when a non-zero amount is about to be replaced by the one
                            // from the URI.
                            if (!CurrencyValue.isNullOrZero(_amountToSend)) {
                                Toast.makeText(activity, R.string.amount_changed, Toast.LENGTH_LONG).show();
                            }
                            setAmountToSend(ExactBitcoinValue.from(uri.amount));
                        }
                    }
                } else if (type == StringHandlerActivity.ResultType.URI) {
                    BitcoinUri uri = StringHandlerActivity.getUri(data);
                    if (uri.callbackURL != null) {
                        _bitcoinUri = uri;
                        _paymentFetched = false;
                        verifyPaymentRequest(_bitcoinUri);
                        return;
                    }
                } else if (type == StringHandlerActivity.ResultType.HD_NODE) {
                    setReceivingAddressFromKeynode(StringHandlerActivity.getHdKeyNode(data));
                } else {
                    // Any result type not handled above is treated as a programming error and
                    // crashes the screen rather than leaving the form in an unknown state.
                    throw new IllegalStateException("Unexpected result type from scan: " + type.toString());
                }
            } else if (data != null) {
                String error = data.getStringExtra("error");
                if (error != null) {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                }
            }
            // Runs after every non-returning scan outcome, including cancellation, so status and
            // recipient always reflect the current fields.
            _transactionStatus = tryCreateUnsignedTransactionFromWallet();
            updateUi();
        } else if (requestCode == SIGN_TRANSACTION_AND_BROADCAST_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Stores the fiat value of the signed transaction keyed by its hash, then passes
                // the same result back to the caller and closes this screen.
                SharedPreferences.Editor editor = transactionFiatValuePref.edit();
                editor.putString(data.getStringExtra("transaction_hash"),
                        data.getStringExtra(TRANSACTION_FIAT_VALUE)).apply();

                activity.setResult(resultCode, data);
                activity.finish();
            } else {
                // When signing is cancelled or fails, the buttons disabled by disableButtons are
                // restored: the send button by the readiness flags, the camera unconditionally.
                updateSendButton();
                btnCamera.setEnabled(true);
            }
        } else if (requestCode == BROADCAST_REQUEST_CODE) {
            // Unlike signing, this branch finishes the screen whatever the result; the fiat value
            // is stored only on success.
            if (resultCode == Activity.RESULT_OK) {
                SharedPreferences.Editor editor = transactionFiatValuePref.edit();
                editor.putString(data.getStringExtra("transaction_hash"),
                        data.getStringExtra(TRANSACTION_FIAT_VALUE)).apply();
            }

            activity.setResult(resultCode, data);
            activity.finish();
        } else if (requestCode == REQUEST_PAYMENT_HANDLER) {
            // An accepted request is kept in the background objects cache under the id the verify
            // screen returns; a dismissed one leaves the form as it was.
            if (resultCode == Activity.RESULT_OK) {
                _paymentRequestHandlerUuid = Preconditions.checkNotNull(data.getStringExtra(PAYMENT_REQUEST_HANDLER_ID));
                _paymentRequestHandler = (PaymentRequestHandler) _mbwManager.getBackgroundObjectsCache().getIfPresent(_paymentRequestHandlerUuid);
                _transactionStatus = tryCreateUnsignedTransactionFromWallet();
                updateUi();
                // With a payment request that carries an amount, the build above has just set the
                // amount from the request's outputs; this shows it in the field in display units.
                BitcoinValue amount = getBitcoinValueToSend();
                if (amount != null) {
                    etAmount.setText(_mbwManager.getBtcValueString(amount.getLongValue(), false));
                }
                // The field shows the payee, not an address: the request's outputs are the recipient.
                mReadyAddress = _paymentRequestHandler != null && _paymentRequestHandler.hasValidPaymentRequest();
                updateSendButton();
            }
        } else if (requestCode == ADDRESS_BOOK_RESULT_CODE &&
                resultCode == Activity.RESULT_OK) {
            _receivingAddress = Address.fromString(Preconditions.checkNotNull(data.getStringExtra("address")));
            _transactionStatus = tryCreateUnsignedTransactionFromWallet();
            updateUi();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item id for the selected row is used directly as the fee per kB; the fee
        // text and its fiat preview come from the row's fee amount.
        FeeItem item = mFeeAdapter.getItem(position);
        etFee.setText(item.btc.toString());
        cdFeeFiatValue.setValue(ExactCurrencyValue.from(item.btc.toBigDecimal(), CoinType.getCoinType(mAccount.getBip44CoinType()).getCurrencyUnit()));
        feePerKbValue = id;

        // Changing the fee can turn an affordable amount into one that exceeds the balance, so the
        // amount is validated again with the new rate.
        mReadyAmount = isValidAmount(etAmount.getText()
                .toString()) == AmountValidation.Ok;
        etAmount.setTextColor(mReadyAmount ? Color.BLACK : Color.RED);

        updateSendButton();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @OnClick(R.id.btn_camera)
    void onClickCamera() {
        Activity activity = getActivity();
        // When permission is missing, a rationale toast is shown only if Android asks for one; the
        // request result arrives in callbackRequestPermissionsResult, which then starts the scan.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                Toast.makeText(activity, R.string.need_camera_permission, Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        } else {
            runScan();
        }
    }

    @OnClick(R.id.btn_paste)
    void onClickPaste() {
        // Clipboard text is parsed the same way as typed text; if nothing parses, the form is left
        // as it was.
        BitcoinUriWithAddress uri = getUriFromClipboard();
        if (uri != null) {
            _receivingAddress = uri.address;
            if (uri.amount != null) {
                // This writes the field directly rather than through setAmountToSend, so the
                // cached conversion in _lastBitcoinAmountToSend is not reset here.
                _amountToSend = ExactBitcoinValue.from(uri.amount);
            }
            _transactionStatus = tryCreateUnsignedTransactionFromWallet();
            updateUi();
        }
    }

    @OnClick(R.id.btn_address_book)
    void onClickFavorite() {
        Activity activity = getActivity();
        activity.startActivityForResult(new Intent(activity, AddressbookActivity.class)
                .putExtra("accountid", mAccountId), ADDRESS_BOOK_RESULT_CODE);
    }

    @OnClick(R.id.btn_send_confirm)
    void onSendClick() {
        Activity activity = getActivity();
        // Blocks sending without a connected dongle, checked live with the manager rather than
        // through mDcentConnected.
        if (!_mbwManager.getDcentManager().isConnected()) {
            Dcent.showConnectPleaseToast(activity);
            return;
        }

        int decimals = _mbwManager.getBitcoinDenomination().getDecimalPlaces();
        // Converts the typed amount to the smallest unit: with 8 decimals, "0.0015" becomes
        // 150000, and digits beyond the eighth place are cut off by longValue.
        long amount = new BigDecimal(etAmount.getText().toString().trim()).movePointRight(decimals).longValue();
        setAmountToSend(ExactBitcoinValue.from(amount));

        // A zero amount skips the rebuild, so the status left by the previous build decides the
        // branch below.
        if (!CurrencyValue.isNullOrZero(_amountToSend)) {
            _transactionStatus = tryCreateUnsignedTransactionFromWallet();
        }

        // A non-empty description overrides any label from a URI or payment-request memo.
        if (etTransactionLabel.getText().length() > 0) {
            _transactionLabel = etTransactionLabel.getText().toString().trim();
        }

        if (_transactionStatus == TransactionStatus.OK) {
            signTransaction();
        } else {
            showErrorToast();
        }
    }

    private void showErrorToast() {
        // Called only for non-OK statuses; InsufficientFundsForFee is never produced by
        // tryCreateUnsignedTransactionFromWallet, so only the other three branches can be reached
        // from there.
        switch (_transactionStatus) {
            case InsufficientFunds:
                Toast.makeText(getActivity(), getString(R.string.insufficient_funds), Toast.LENGTH_LONG).show();
                break;
            case OutputTooSmall:
                Toast.makeText(getActivity(), getString(R.string.amount_too_small), Toast.LENGTH_LONG).show();
                break;
            case InsufficientFundsForFee:
                Toast.makeText(getActivity(), getString(R.string.insufficient_funds_for_fee), Toast.LENGTH_LONG).show();
                break;
            case MissingArguments:
                Toast.makeText(getActivity(), getString(R.string.unable_to_build_tx), Toast.LENGTH_LONG).show();
                break;
        }

    }

    @OnTouch(R.id.et_amount)
    public boolean onTouchAmount() {
        Activity activity = getActivity();
        etAmount.requestLayout();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);             // keep the field visible above the keyboard
        // Returning false leaves the touch unconsumed, so the field still gets focus and places
        // the cursor as usual.
        return false;
    }

    @OnTouch(R.id.et_desc)
    public boolean onTouchDesc() {
        Activity activity = getActivity();
        etTransactionLabel.requestLayout();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);             // keep the field visible above the keyboard
        return false;
    }

    private BitcoinUriWithAddress getUriFromString(String data) {
        // The length check runs before trimming, so a whitespace-only string still goes on to be
        // parsed.
        if (data.length() == 0) {
            return null;
        }
        data = data.trim();

        // Purely alphanumeric input is parsed as a bare address for the account's network;
        // anything with other characters, such as a scheme colon or a query, is parsed as a
        // payment URI.
        if (data.matches("[a-zA-Z0-9]*")) {
            Address address = Address.fromString(data, mAccount.getNetwork());
            if (address == null) {
                return null;
            } else {
                return new BitcoinUriWithAddress(address, null, null);
            }
        } else {
            Optional<BitcoinUriWithAddress> bitcoinUriWithAddress = BitcoinUriWithAddress.parseWithAddress(data, mAccount.getNetwork());
            if (bitcoinUriWithAddress.isPresent()) {
                return bitcoinUriWithAddress.get();
            } else {
                return null;
            }
        }
    }

    private BitcoinUriWithAddress getUriFromClipboard() {
        return getUriFromString(Utils.getClipboardString(getActivity()));
    }

    private void signTransaction() {
        // An expired payment request blocks signing before any button is disabled, so the user can
        // still change the form.
        if (_paymentRequestHandler != null && _paymentRequestHandler.getPaymentRequestInformation().isExpired()) {
            Toast.makeText(getActivity(), getString(R.string.payment_request_not_sent_expired), Toast.LENGTH_LONG).show();
            return;
        }

        // Buttons stay disabled until the signing screen returns; callbackActivityResult
        // re-enables them on failure.
        disableButtons();

        // Carries the account id, label, formatted fiat total and the unsigned transaction;
        // getFiatValue needs _unsigned to be non-null, which holds because this is reached only
        // after an OK build.
        Intent intent = new Intent(getActivity(), DcentSignTransactionActivity.class)
                .putExtra(ACCOUNT, Preconditions.checkNotNull(mAccount.getId()))
                .putExtra(TRANSACTION_LABEL, _transactionLabel)
                .putExtra("fiatValue", getFiatValue())
                .putExtra("unsigned", _unsigned);
        getActivity().startActivityForResult(intent, SIGN_TRANSACTION_AND_BROADCAST_REQUEST_CODE);
    }

    private void disableButtons() {
        btnSendConfirm.setEnabled(false);
        btnCamera.setEnabled(false);
    }

    private void updateSendButton() {
        btnSendConfirm.setEnabled(mReadyAddress && mReadyAmount);
    }

    @Subscribe
    public void dcentDongleConnected(DcentDongleAttached event) {
        mDcentConnected = true;
    }

    @Subscribe
    public void dcentDongleDisconnected(DcentDongleDetached event) {
        mDcentConnected = false;
    }

    private boolean isValidAddress(String address) {
        // Network-specific: an address that parses for another network counts as invalid here.
        return (Address.fromString(address, mAccount.getNetwork()) != null);
    }

    /**
     * Checks the typed amount against parsing, the account's funds and the current fee rate
     * without building a real transaction; any parse failure, including NumberFormatException,
     * returns Invalid.
     */
    private AmountValidation isValidAmount(String amount) {
        AmountValidation result = AmountValidation.Ok;

        int decimals = _mbwManager.getBitcoinDenomination().getDecimalPlaces();
        long value;

        CurrencyValue currencyValue;
        Bitcoins passedSatoshi;

        try {
            value = new BigDecimal(amount).movePointRight(decimals).longValue();
            currencyValue = ExactBitcoinValue.from(value);
            passedSatoshi = currencyValue.getAsBitcoin(_mbwManager.getExchangeRateManager());
        } catch (IllegalArgumentException ex) {
            return AmountValidation.Invalid;
        }

        try {
            // The null address is only a placeholder output so the account can estimate input and
            // output counts for this amount.
            WalletAccount.Receiver dummyReceiver = new WalletAccount.Receiver(Address.getNullAddress(mAccount.getNetwork()),
                    passedSatoshi);
            Integer[] in_out = mAccount.checkAmountAndEstimateInOut(dummyReceiver, feePerKbValue, currencyValue);
            // Fee rows depend on the estimated input and output counts; when these change, the
            // rows are rebuilt and the selection handler runs again to refresh the fee text,
            // feePerKbValue and amount color.
            if (in_out[0].intValue() != mFeeAdapter.getInputs() || in_out[1].intValue() != mFeeAdapter.getOutputs()) {
                mFeeAdapter.rebuildAdapter(in_out[0], in_out[1]);
                onItemSelected(null, null, spFee.getSelectedItemPosition(), spFee.getSelectedItemId());
            }
        } catch (StandardTransactionBuilder.OutputTooSmallException e1) {
            result = AmountValidation.ValueTooSmall;
        } catch (StandardTransactionBuilder.InsufficientFundsException e) {
            result = AmountValidation.NotEnoughFunds;
        } catch (StandardTransactionBuilder.UnableToBuildTransactionException e) {
            // Build failures other than too-small or insufficient funds are reported and shown as
            // an invalid amount instead of crashing the watcher.
            _mbwManager.reportIgnoredException("MinerFeeException", e);
            result = AmountValidation.Invalid;
        }

        return result;
    }

    /**
     * Both overloads start the same verification screen; its answer is handled in the
     * REQUEST_PAYMENT_HANDLER branch of callbackActivityResult.
     */
    private void verifyPaymentRequest(BitcoinUri request) {
        Intent intent = VerifyPaymentRequestActivity.getIntent(getActivity(), request);
        getActivity().startActivityForResult(intent, REQUEST_PAYMENT_HANDLER);
    }

    private void verifyPaymentRequest(byte[] rawPaymentRequest) {
        Intent intent = VerifyPaymentRequestActivity.getIntent(getActivity(), rawPaymentRequest);
        getActivity().startActivityForResult(intent, REQUEST_PAYMENT_HANDLER);
    }

    /**
     * Try to create an unsigned transaction.  If not possible, leave null.
     */
    private TransactionStatus tryCreateUnsignedTransactionFromWallet() {
        // MissingArguments is returned whenever neither a complete amount-plus-address pair nor a
        // valid payment request is available.
        TransactionStatus returnCode = TransactionStatus.MissingArguments;
        // Set return value to null
        _unsigned = null;
        BitcoinValue bitcoinAmount = getBitcoinValueToSend();

        boolean haveEnoughData = bitcoinAmount != null && bitcoinAmount.getAsBitcoin() != null && _receivingAddress != null;

        // A valid payment request is enough by itself, because its outputs supply the recipients
        // even when no address or amount has been entered.
        haveEnoughData = haveEnoughData || (_paymentRequestHandler != null && _paymentRequestHandler.hasValidPaymentRequest());
        if (!haveEnoughData) {
            return returnCode;
        }

        try {
            Optional<PaymentRequestInformation> optionalRequest = Optional.absent();
            if (_paymentRequestHandler != null && _paymentRequestHandler.hasValidPaymentRequest()) {
                optionalRequest = Optional.of(_paymentRequestHandler.getPaymentRequestInformation());
            }
            if (optionalRequest.isPresent()) {
                PaymentRequestInformation request = optionalRequest.get();
                OutputList outputs = request.getOutputs();
                // A request with its own amount overrides the user's amount; one without an amount
                // needs a user amount, whose total is spread over the request's outputs.
                if (request.hasAmount()) {
                    long totalAmountToReceiver = request.getOutputs().getTotalAmount();
                    setAmountToSend(ExactBitcoinValue.from(totalAmountToReceiver));
                } else if (CurrencyValue.isNullOrZero(_amountToSend)) {
                    return returnCode;
                } else {
                    outputs = outputs.newOutputsWithTotalAmount(bitcoinAmount.getLongValue());
                }
                _unsigned = mAccount.createUnsignedTransaction(outputs, feePerKbValue);
                // Once a request is used, the plain address is cleared and the label becomes the
                // request memo, so updateRecipient shows the payee instead.
                _receivingAddress = null;
                _transactionLabel = request.getPaymentDetails().memo;
            } else {
                WalletAccount.Receiver receiver = new WalletAccount.Receiver(_receivingAddress, bitcoinAmount.getLongValue());
                _unsigned = mAccount.createUnsignedTransaction(Collections.singletonList(receiver), feePerKbValue);
                // Remember whether unconfirmed own outputs are being spent
                checkSpendingUnconfirmed();
            }
            returnCode = TransactionStatus.OK;
        } catch (StandardTransactionBuilder.InsufficientFundsException e) {
            // The toast is shown only when the status changes to this error, so repeated rebuilds
            // with the same problem do not stack toasts.
            if (_transactionStatus != TransactionStatus.InsufficientFunds) {
                Toast.makeText(getActivity(), getString(R.string.insufficient_funds), Toast.LENGTH_LONG).show();
            }
            returnCode = TransactionStatus.InsufficientFunds;
        } catch (StandardTransactionBuilder.OutputTooSmallException e) {
            if (_transactionStatus != TransactionStatus.OutputTooSmall) {
                Toast.makeText(getActivity(), getString(R.string.amount_too_small), Toast.LENGTH_LONG).show();
            }
            returnCode = TransactionStatus.OutputTooSmall;
        } catch (StandardTransactionBuilder.UnableToBuildTransactionException e) {
            if (_transactionStatus != TransactionStatus.MissingArguments) {
                Toast.makeText(getActivity(), getString(R.string.unable_to_build_tx), Toast.LENGTH_LONG).show();
            }
            returnCode = TransactionStatus.MissingArguments;
            _mbwManager.reportIgnoredException("MinerFeeException", e);
        }

        return returnCode;
    }

    private void checkSpendingUnconfirmed() {
        for (UnspentTransactionOutput output : _unsigned.getFundingOutputs()) {
            Address address = output.script.getAddress(mAccount.getNetwork());
            // A height of -1 marks an unconfirmed output; the flag is set only when such an output
            // pays one of the account's own external addresses.
            if (output.height == -1 && mAccount.isOwnExternalAddress(address)) {
                _spendingUnconfirmed = true;
                return;
            }
        }
        _spendingUnconfirmed = false;
    }

    private void setAmountToSend(CurrencyValue amount) {
        _amountToSend = amount;
        // clear cached value
        _lastBitcoinAmountToSend = null;
    }

    private BitcoinValue getBitcoinValueToSend() {
        // Prefers an exact BTC value, then an amount that is already BTC, and otherwise converts
        // once at the current exchange rate and reuses that conversion until setAmountToSend
        // replaces the amount.
        if (CurrencyValue.isNullOrZero(_amountToSend)) {
            return null;
        } else if (_amountToSend.getExactValueIfPossible().isBtc()) {
            return (BitcoinValue) _amountToSend.getExactValueIfPossible();
        } else if (_amountToSend.isBtc()) {
            return (BitcoinValue) _amountToSend;
        } else {
            if (_lastBitcoinAmountToSend == null) {
                _lastBitcoinAmountToSend = ExchangeBasedBitcoinValue.fromValue(
                        _amountToSend, _mbwManager.getExchangeRateManager());
            }
            return _lastBitcoinAmountToSend;
        }
    }

    private void setReceivingAddressFromKeynode(HdKeyNode keyNode) {
        // The key becomes a separate synchronizing account whose id is kept; _receivingAddress is
        // not set on this path.
        _receivingAcc = _mbwManager.getWalletManager(true).createUnrelatedBip44Account(keyNode);
        _mbwManager.getWalletManager(true).startSynchronization(_receivingAcc);
    }

    private void runScan() {
        StringHandleConfig config = StringHandleConfig.noHandling();
        // Scanned addresses are interpreted for mainnet only when the account uses the production
        // network, and for testnet otherwise.
        if (mAccount.getNetwork() == NetworkParameters.productionNetwork) {
            config.addressAction = StringHandleConfig.CoinAddrAction.BITCOIN;
        } else {
            config.addressAction = StringHandleConfig.CoinAddrAction.BITCOIN_TESTNET;
        }
        ScanActivity.callMe(getActivity(), SCAN_RESULT_CODE, config);
    }

    /**
     * Formats amount plus fee as fiat: 150000 sent with a 2260 fee gives a 152260 total, which the
     * currency switcher formats.
     */
    private String getFiatValue() {
        Bitcoins amount = _amountToSend.getAsBitcoin(_mbwManager.getExchangeRateManager());
        long satoshis = amount.getLongValue();
        BitcoinValue fee = ExactBitcoinValue.from(_unsigned.calculateFee());
        BitcoinValue total = ExactBitcoinValue.from(satoshis + fee.getLongValue());

        return _mbwManager.getCurrencySwitcher()
                .getFormattedFiatValue(total, true);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void setRefreshAnimation(MenuItem item) {
        if (item != null) {
            // commonSyncState remembers the last state shown, so the progress view is inflated
            // once when syncing starts rather than on every call.
            if (_mbwManager.getWalletManager(false).getState() == WalletManager.State.SYNCHRONIZING) {
                if (commonSyncState != WalletManager.State.SYNCHRONIZING) {
                    commonSyncState = WalletManager.State.SYNCHRONIZING;
                    View view = MenuItemCompat.setActionView(item, R.layout.actionbar_indeterminate_progress)
                            .getActionView();
                    ImageView ivTorIcon = view.findViewById(R.id.ivTorIcon);
                    // The Tor icon appears only in ONLY_TOR mode with a Tor manager present: full
                    // color when getInitState returns 100, grey otherwise.
                    if (_mbwManager.getTorMode() == ServerEndpointType.Types.ONLY_TOR && _mbwManager.getTorManager() != null) {
                        ivTorIcon.setVisibility(View.VISIBLE);
                        if (_mbwManager.getTorManager().getInitState() == 100) {
                            ivTorIcon.setImageResource(R.drawable.tor);
                        } else {
                            ivTorIcon.setImageResource(R.drawable.tor_gray);
                        }
                    } else {
                        ivTorIcon.setVisibility(View.GONE);
                    }
                }
            } else {
                // Any state other than SYNCHRONIZING is recorded as READY and removes the progress
                // view.
                commonSyncState = WalletManager.State.READY;
                MenuItemCompat.setActionView(item, null);
            }
        }
    }

    private Bus getEventBus() {
        return _mbwManager.getEventBus();
    }

    private void updateBalance() {
        CurrencyBasedBalance balance = CurrencyBasedBalance.ZERO_BITCOIN_BALANCE;
        // An archived account shows no balance at all; a failed lookup is reported and the zero
        // balance is shown instead.
        if (!mAccount.isArchived()) {
            try {
                balance = Preconditions.checkNotNull(mAccount.getCurrencyBasedBalance());
            } catch (IllegalArgumentException | NullPointerException ex) {
                _mbwManager.reportIgnoredException(ex);
            }
            updateUiKnownBalance(balance);
        }
    }

    private void updateMinerFee() {
        String fee = etFee.getText().toString();
        if (fee.length() > 0) {
            // The adapter maps the displayed fee back to its rate; -1 means no match, and the
            // previous rate is then kept.
            long newFeePerKbValue = mFeeAdapter.getFeePerKb(fee);
            if (newFeePerKbValue != -1) {
                feePerKbValue = newFeePerKbValue;
            }
        }
    }

    private void updateUi() {
        updateRecipient();
    }

    private void updateRecipient() {
        // Three cases: no address and no request clears the field; a plain address is shown as
        // text; a valid request shows the verified payee name or an unverified label.
        boolean havePaymentRequest = _paymentRequestHandler != null && _paymentRequestHandler.hasValidPaymentRequest();
        if (_receivingAddress == null && !havePaymentRequest) {
            etDestinationAddress.getText().clear();
        } else {
            if (!havePaymentRequest) {
                etDestinationAddress.setText(_receivingAddress.toString());
            }

            if (havePaymentRequest) {
                PaymentRequestInformation request = _paymentRequestHandler.getPaymentRequestInformation();
                if (request.hasValidSignature()) {
                    etDestinationAddress.setText(request.getPkiVerificationData().displayName);
                } else {
                    etDestinationAddress.setText(getString(R.string.label_unverified_recipient));
                }
            }
        }
    }

    /**
     * Only the confirmed part of the balance is shown, both in coin units for the account's coin
     * type and as fiat.
     */
    private void updateUiKnownBalance(CurrencyBasedBalance balance) {
        // Show the confirmed balance
        String confirmed = Utils.getFormattedValueWithUnit(balance.confirmed, _mbwManager.getDenomination(mAccount.getBip44CoinType()));
        tvCoinValue.setText(DCentCommonUtil.generateSpannableText(getActivity(), CoinType.getCoinType(mAccount.getBip44CoinType()), confirmed));
        cdFiatValue.setValue(balance.confirmed);
    }

    /**
     * Result of the last unsigned-transaction build, used both to choose the error toast and to
     * suppress repeated toasts.
     */
    private enum TransactionStatus {
        MissingArguments, OutputTooSmall, InsufficientFunds, InsufficientFundsForFee, OK
    }

    /**
     * Live result of checking the typed amount; only Ok marks the amount as ready.
     */
    private enum AmountValidation {Ok, ValueTooSmall, Invalid, NotEnoughFunds}
}
