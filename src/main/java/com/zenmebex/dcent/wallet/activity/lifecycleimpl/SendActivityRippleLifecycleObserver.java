/*
 * Runs the XRP send screen. onCreate binds the views, shows the account balance, makes the fee
 * field a read-only display, shows the destination-tag field, and installs text watchers that
 * enable the confirm button only while the address is valid and the amount leaves room for the fee
 * and base reserve. Each resume registers on the event bus and starts a background task that
 * writes the shared static sequence and base fee and prints the fee into the fee field. The
 * address can come from typing, pasting, a QR scan or the address book; scan and address-book
 * results return through callbackActivityResult by request code. onClickSend packs the fields and
 * static values into a RippleTransactionVO for the signing activity, and that activity's success
 * finishes this screen.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.StringHandleConfig;
import com.zenmebex.dcent.wallet.activity.AddressbookActivity;
import com.zenmebex.dcent.wallet.activity.ScanActivity;
import com.zenmebex.dcent.wallet.activity.StringHandlerActivity;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.dongle.DcentRippleSignTransactionActivity;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.network.RippleAPI;
import com.zenmebex.dcent.wallet.network.vo.RippleAccountVO;
import com.zenmebex.dcent.wallet.network.vo.RippleTransactionVO;
import com.zenmebex.dcent.wallet.util.AfterTextChangedTextWatcher;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;
import com.zenmebex.dcent.wallet.util.MinMaxInputFilter;
import com.zenmebex.dcent.wallet.util.RippleUtils;
import com.zenmebex.dcent.wallet.util.Utils;
import com.gallelin.wapi.wallet.currency.ExactRippleValue;
import com.gallelin.wapi.wallet.currency.ExchangeBasedRippleValue;
import com.squareup.otto.Bus;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Per-screen state lives in the bIsReady flags, while mBaseFee and mSequence are static and shared
 * by every instance, so a new screen can start with values fetched by an earlier one.
 */
public class SendActivityRippleLifecycleObserver extends SendActivityLifecycleObserver {

    /**
     * Request codes matched in callbackActivityResult (scan, address book) and
     * callbackRequestPermissionsResult (camera).
     */
    private static final int SCAN_RESULT_CODE = 2;
    private static final int ADDRESS_BOOK_RESULT_CODE = 3;
    private static final int CAMERA_PERMISSION_REQUEST = 11;

    /**
     * Filled by ButterKnife.bind in onCreate through the generated binding; null before that and
     * after unbind.
     */
    @BindView(R.id.tv_coin_value) TextView tvCoinValue;
    @BindView(R.id.cd_fiat_value) CurrencyDisplay cdFiatValue;
    @BindView(R.id.btn_send) Button btn_send;
    @BindView(R.id.btn_receive) Button btn_receive;

    @BindView(R.id.tv_title) TextView tv_title;
    @BindView(R.id.et_dest_address) EditText etDestinationAddress;
    @BindView(R.id.btn_camera) ImageButton btn_camera;
    @BindView(R.id.btn_favorite) ImageButton btn_favorite;
    @BindView(R.id.btn_paste) Button btn_paste;

    @BindView(R.id.et_amount) EditText etAmount;
    @BindView(R.id.tv_btc)    TextView tv_btc;
    @BindView(R.id.cd_amount_fiat_value) CurrencyDisplay cdAmountFiatValue;

    @BindView(R.id.et_fee) EditText etFee;
    @BindView(R.id.sp_fee) AppCompatSpinner spFee;
    @BindView(R.id.cd_fee_fiat_value) CurrencyDisplay cdFeeFiatValue;

    @BindView(R.id.et_tag) EditText etTag;
    @BindView(R.id.btn_tag) Button btnTag;

    @BindView(R.id.et_desc) EditText etDesc;

    @BindView(R.id.btn_send_confirm) Button btnSendConfirm;

    /**
     * Supplies the displayed balance, the address and testnet flag for the fetch task, and the
     * drops balance for the amount check; also travels in the address-book intent and the
     * transaction.
     */
    private RippleAccountVO mAccount;

    private MbwManager mMbwManager;

    public SendActivityRippleLifecycleObserver(RippleAccountVO account,
                                               ActivityInteract activityInteract) {
        super(activityInteract);
        mAccount = account;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Must come first, because every later statement here touches a bound view.
        ButterKnife.bind(this, getActivity());

        // Cached for the currency switcher and the event bus; getEventBus depends on it, so
        // onResume and onPause assume onCreate has already run.
        mMbwManager = MbwManager.getInstance(getActivityInteract().getContext());

        //set balance
        tvCoinValue.setText(mAccount.getBalance());
        cdFiatValue.setCurrencySwitcher(mMbwManager.getCurrencySwitcher());
        cdFiatValue.setValue(mAccount.getCurrencyValue());

        // The fee is never typed. The field is disabled and only receives the text written by the
        // fetch task.
        cdFeeFiatValue.setVisibility(View.GONE);

        etFee.setEnabled(false);
        etFee.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey));
        etFee.setTextColor(Color.WHITE);
        etFee.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        etFee.setHint(R.string.transaction_fees);

        spFee.setVisibility(View.GONE);

        etTag.setVisibility(View.VISIBLE);
        // The bounds are 0 and 4294967295 (2^32 − 1), the unsigned 32-bit range that onClickSend
        // masks to.
        etTag.setFilters(new InputFilter[] {new MinMaxInputFilter("0", "4294967295")});
        btnTag.setVisibility(View.VISIBLE);

        // Added after the fields are configured, so the setup above does not trigger validation.
        addTextWatcherForValidation();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    protected void onResume() {
        // Paired with unregister in onPause, so the observer is on the bus only while resumed.
        getEventBus().register(this);

        if(MbwManager.getInstance(getActivity()).isNetworkConnected()) {
            // Refreshes the static mSequence and mBaseFee on every resume. Until the task
            // finishes, onClickSend uses whatever values are already there, and refuses to send
            // while either is -1.
            new SequenceAndBaseFeeFetchTask(mAccount.getAddress(), etFee, mAccount.isTestNet()).execute();
        } else {
            // Without a network the static values keep what an earlier fetch stored, or -1 if no
            // fetch ran.
            Dcent.showNetworkNotConnectedToast(getActivity());
        }

        // The displays get the bus again on every resume; cdFiatValue already received its
        // switcher in onCreate.
        cdFiatValue.setEventBus(getEventBus());
        cdAmountFiatValue.setCurrencySwitcher(mMbwManager.getCurrencySwitcher());
        cdAmountFiatValue.setEventBus(getEventBus());
        cdFeeFiatValue.setCurrencySwitcher(mMbwManager.getCurrencySwitcher());
        cdFeeFiatValue.setEventBus(getEventBus());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    protected void onPause() {
        getEventBus().unregister(this);
    }

    private Bus getEventBus() {
        return mMbwManager.getEventBus();
    }

    /**
     * Toggles the tag mode. While the field is disabled its text is kept but ignored, and
     * onClickSend sends -1.
     */
    @OnClick(R.id.btn_tag)
    void onTagClick() {
        if (etTag.isEnabled()) {
            etTag.setEnabled(false);
            btnTag.setText(R.string.standard);
            etTag.clearFocus();
        } else {
            etTag.setEnabled(true);
            btnTag.setText(R.string.advanced);
            etTag.requestFocus();
        }
    }

    /**
     * The account goes with the request, and the chosen address comes back under
     * ADDRESS_BOOK_RESULT_CODE.
     */
    @OnClick(R.id.btn_favorite)
    void onClickFavorite() {
        Activity activity = getActivity();
        activity.startActivityForResult(new Intent(activity, AddressbookActivity.class)
                .putExtra("account", mAccount), ADDRESS_BOOK_RESULT_CODE);
    }

    @OnClick(R.id.btn_send_confirm)
    public void onClickSend(View v)
    {
        Activity activity = getActivity();
        // Checks run in order: hardware device connection first, then the network-fetched values.
        // Each failure shows a toast and sends nothing.
        if(!MbwManager.getInstance(activity).getDcentManager().isConnected()) {
            Dcent.showConnectPleaseToast(activity);
            return ;
        }

        // Both start at -1 and stay negative until a fetch stores a value; a failed sequence
        // lookup resets mSequence to -1.
        if(mBaseFee < 0 || mSequence < 0) {
            Dcent.showNetworkNotConnectedToast(activity);
            return ;
        }

        // Parsing relies on the amount watcher, which enables the confirm button only after this
        // same text parsed as a positive BigDecimal.
        BigDecimal srcAmount = new BigDecimal(etAmount.getText().toString());
        long drops = RippleUtils.xrpToDrops(srcAmount);

        // destination tag as an unsigned 32-bit value, -1 when the tag field is disabled or empty
        long destinationTag = -1L;
        if(etTag.isEnabled() && !etTag.getText().toString().isEmpty()) {
            long tag = Long.parseLong(etTag.getText().toString());
            // Keeps the low 32 bits, so values from 0 to 4294967295 pass through unchanged.
            destinationTag = tag & 0xffffffffL;
        }

        // The fee is the fetched base fee in drops, and the sequence is the last fetched account
        // sequence.
        RippleTransactionVO transactionVO
                = new RippleTransactionVO(mAccount, etDestinationAddress.getText().toString(),
                drops, mBaseFee, destinationTag, mSequence);

        Intent intent = new Intent(activity, DcentRippleSignTransactionActivity.class);
        intent.putExtra("args_transaction_vo", transactionVO);

        // The label is attached only when the description is non-blank after trimming.
        String desc = etDesc.getText().toString().trim();
        if(!desc.isEmpty()) {
            intent.putExtra("args_transaction_label", desc);
        }

        // Request code REQUEST_CODE_SIGN_TRANSACTION_RIPPLE is matched by its case in
        // callbackActivityResult, which finishes this screen when signing succeeds.
        activity.startActivityForResult(intent, DcentRippleSignTransactionActivity.REQUEST_CODE_SIGN_TRANSACTION_RIPPLE);
    }

    @OnClick(R.id.btn_camera)
    void onClickCamera() {
        Activity activity = getActivity();
        // If permission is already granted the scan starts at once; otherwise the answer arrives
        // in callbackRequestPermissionsResult.
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale toast is only an explanation, and the permission request is made in
            // either case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                Toast.makeText(activity, R.string.need_camera_permission, Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
        } else {
            runScan();
        }
    }

    @OnClick(R.id.btn_paste)
    void onClickPaste() {
        // Empty clipboard text aborts. Trimmed text replaces the address only if it is valid, and
        // setting it fires the address watcher.
        String clipboard_get = Utils.getClipboardString(getActivity());
        if(clipboard_get.isEmpty())
            return ;

        clipboard_get = clipboard_get.trim();
        if(RippleUtils.isValidAddress(clipboard_get)) {
            etDestinationAddress.setText(clipboard_get);
        }
    }

    @Override
    public void callbackRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST: {
                // Android delivers empty result arrays when the request is interrupted, so the
                // length check prevents an index error.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runScan();
                } else {
                    Toast.makeText(getActivity(), R.string.camera_permission_rejected, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    public void callbackActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivityInteract().getActivity();
        switch (requestCode) {
            case SCAN_RESULT_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Only ADDRESS results are used; any other result type leaves the field
                    // unchanged.
                    StringHandlerActivity.ResultType type = (StringHandlerActivity.ResultType) data.getSerializableExtra("type");
                    if(type == StringHandlerActivity.ResultType.ADDRESS) {
                        etDestinationAddress.setText(StringHandlerActivity.getAddress(data).toString());
                    }
                } else {
                    // On a failed or cancelled scan, data may be null; an "error" extra, if
                    // present, is shown as a long toast.
                    if(data != null) {
                        String errorMessage = data.getStringExtra("error");
                        if(errorMessage != null)
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case DcentRippleSignTransactionActivity.REQUEST_CODE_SIGN_TRANSACTION_RIPPLE:
                if (resultCode == Activity.RESULT_OK) {
                    // Passes the signing success on to the caller, then closes the send screen.
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
                break;
            case ADDRESS_BOOK_RESULT_CODE:
                if(resultCode == Activity.RESULT_OK) {
                    // A missing address extra throws NullPointerException here; an address that
                    // fails validation is ignored.
                    String address = Preconditions.checkNotNull(data.getStringExtra("address"));

                    if(RippleUtils.isValidAddress(address)) {
                        etDestinationAddress.setText(address);
                    }
                }
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void setRefreshAnimation(MenuItem item) {
    }

    /**
     * The only special handling configured is the RIPPLE address action. The result comes back
     * under SCAN_RESULT_CODE.
     */
    private void runScan() {
        StringHandleConfig config = StringHandleConfig.noHandling();
        config.addressAction = StringHandleConfig.CoinAddrAction.RIPPLE;

        ScanActivity.callMe(getActivity(), SCAN_RESULT_CODE, config);
    }

    /**
     * Set only by the watchers. updateSendButton enables confirm only while both are true and is
     * recomputed on each edit of the address or amount.
     */
    private boolean bIsReadyDestAddr;
    private boolean bIsReadyAmount;

    private void updateSendButton() {
        btnSendConfirm.setEnabled(bIsReadyDestAddr && bIsReadyAmount);
    }

    private void addTextWatcherForValidation() {
        // A valid address takes the themed colour and moves focus to the amount, including after a
        // paste or scan; an invalid one turns red.
        etDestinationAddress.addTextChangedListener(new AfterTextChangedTextWatcher(s -> {
            bIsReadyDestAddr = RippleUtils.isValidAddress(s);
            int color = bIsReadyDestAddr
                    ? ContextCompat.getColor(getActivityInteract().getContext(), R.color.destination_address)
                    : Color.RED;
            etDestinationAddress.setTextColor(color);

            updateSendButton();

            if(bIsReadyDestAddr) {
                etAmount.requestFocus();
            }
        }));

        etAmount.addTextChangedListener(new AfterTextChangedTextWatcher(s -> {
            // Worked case: amount 2 with a base fee of 12 drops needs a balance strictly above 2 ×
            // DROPS_PER_XRP + 12 + BASE_RESERVE drops. Empty text counts as 0, which fails the
            // positive check.
            BigDecimal srcAddrBalance = mAccount.getDrops();

            try {
                if(s.isEmpty())
                    s = "0";

                BigDecimal procAmount = new BigDecimal(s);
                procAmount = procAmount.multiply(ExactRippleValue.DROPS_PER_XRP_BD);

                BigDecimal totalReqBalance = procAmount
                        .add(BigDecimal.valueOf(mBaseFee))
                        .add(ExactRippleValue.BASE_RESERVE_DROPS_BD);

                bIsReadyAmount =
                        srcAddrBalance.compareTo(totalReqBalance) > 0
                        && procAmount.compareTo(BigDecimal.valueOf(0)) > 0;

                ExchangeBasedRippleValue currencyValue =
                        ExchangeBasedRippleValue.from(procAmount.divide(ExactRippleValue.DROPS_PER_XRP_BD), "XRP");

                cdAmountFiatValue.setValue(currencyValue);

            } catch (IllegalArgumentException e) {
                bIsReadyAmount = false;
            }

            etAmount.setTextColor(bIsReadyAmount ? Color.BLACK : Color.RED);

            updateSendButton();
        }));

        // Text that does not parse as a number is ignored, and the fee fiat display stays as it
        // was.
        etFee.addTextChangedListener(new AfterTextChangedTextWatcher(s -> {
            try {
                BigDecimal xrpValue = new BigDecimal(s);
                ExchangeBasedRippleValue currencyValue = ExchangeBasedRippleValue.from(xrpValue, "XRP");
                cdFeeFiatValue.setValue(currencyValue);
            } catch (IllegalArgumentException e) {
            }
        }));
    }

    /**
     * -1 means unknown. mSequence is written on the background thread and mBaseFee on the UI
     * thread.
     */
    private static long mBaseFee = -1;
    private static int  mSequence = -1;

    /**
     * A static class with a weak view reference, so a pending fetch does not keep the screen
     * alive. It returns the base fee in drops.
     */
    private static class SequenceAndBaseFeeFetchTask extends AsyncTask<Void, Void, Long> {

        private String mAddress;
        private boolean mTestnet;
        private WeakReference<EditText> etFee;

        SequenceAndBaseFeeFetchTask(String address, EditText et_fee, boolean testnet) {
            mAddress = address;
            mTestnet = testnet;
            this.etFee = new WeakReference<>(et_fee);
        }

        @Override
        protected Long doInBackground(Void... voids) {
            // The sequence is fetched and stored before the fee request, so it is set by the time
            // onPostExecute runs.
            int sequence = RippleAPI.getAccountSequence(mAddress, mTestnet);

            // a negative sequence means the lookup failed; store -1 so no stale value is used
            if(sequence >= 0)
                mSequence = sequence;
            else
                mSequence = -1;

            return RippleAPI.getBaseFee(mTestnet);
        }

        @Override
        protected void onPostExecute(Long drop) {
            // The reference is cleared if the view has gone; mBaseFee is still stored below in
            // that case.
            EditText et_fee = this.etFee.get();
            if (et_fee != null) {
                // The text reads as the fees label followed by the fee in drops and in XRP, both
                // shown in the parentheses.
                et_fee.setText(String.format(Locale.getDefault(), "  %s (%d drops : %s XRP)",
                        et_fee.getContext().getString(R.string.transaction_fees),
                        drop, RippleUtils.dropToXrp(drop).toPlainString()));
            }

            // This is the only place mBaseFee leaves -1, and it happens on the UI thread after the
            // text update.
            mBaseFee = drop;
        }
    }

}
