/*
 * Dialog-style screen that shows an XRP payment, has the dongle sign it, broadcasts the signed
 * transaction and then offers to save the destination in the address book. A TransactionStatus
 * field drives the flow: updateUi sets it and lays out the views for that state, and both button
 * handlers switch on it, moving from READY to CONFIRMED, then BROADCASTING and COMPLETED, and
 * optionally ADDADDRESS. Signing and broadcasting run in a static AsyncTask that holds the
 * activity weakly and reports back through updateUi and processResult. On success the result is
 * RESULT_OK, and an optional transaction label is saved under the broadcast hash.
 */
package com.zenmebex.dcent.wallet.dongle;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.TransactionStatus;
import com.zenmebex.dcent.wallet.activity.DcentTranslucentPortraitActivity;
import com.zenmebex.dcent.wallet.network.RippleAPI;
import com.zenmebex.dcent.wallet.network.ripple.BroadcastTransactionResponse;
import com.zenmebex.dcent.wallet.network.vo.RippleTransactionVO;
import com.zenmebex.dcent.wallet.util.AfterTextChangedTextWatcher;
import com.zenmebex.dcent.wallet.util.RippleUtils;

import java.lang.ref.WeakReference;

public class DcentRippleSignTransactionActivity extends DcentTranslucentPortraitActivity  {
    public static final int REQUEST_CODE_SIGN_TRANSACTION_RIPPLE = 97;
    /**
     * Intent extra keys read in onCreate; the transaction object is dereferenced there, so it must
     * be present, while the label may be absent.
     */
    public static final String ARGS_TRANSACTION_VO = "args_transaction_vo";
    public static final String ARGS_TRANSACTION_LABEL = "args_transaction_label";

    @BindView(R.id.tv_dialog_title)
    TextView tvTitle;
    @BindView(R.id.iv_dcent)
    ImageView ivDongle;
    @BindView(R.id.tv_sign_desc)
    TextView tvSignDesc;
    @BindView(R.id.pb_progress)
    ProgressBar pbProgress;
    @BindView(R.id.tv_transaction_detail)
    TextView tvTransactionDetail;
    @BindView(R.id.tv_progress_message)
    TextView tvProgressMessage;
    @BindView(R.id.tv_address)
    TextView tvAddress;

    @BindView(R.id.et_label)
    EditText etLabel;
    @BindView(R.id.btn_cancel)
    Button btnCancel;
    @BindView(R.id.btn_ok)
    Button btnOk;

    /**
     * Current step of the flow; it is set only through updateUi, which onCreate calls with READY
     * before any click can arrive.
     */
    RippleTransactionVO mRippleTransactionVO;
    TransactionStatus mTransactionStatus;

    /**
     * Filled from a successful broadcast response and used as the key when the transaction label
     * is saved.
     */
    private String mTransactionHash;
    private String mTransactionLabel;
    boolean bIsTestNet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRippleTransactionVO = getIntent().getParcelableExtra(ARGS_TRANSACTION_VO);
        mTransactionLabel = getIntent().getStringExtra(ARGS_TRANSACTION_LABEL);
        bIsTestNet = mRippleTransactionVO.isTestNet();

        // Dims whatever is behind this translucent window by 0.75; the changed attributes take
        // effect when passed back through setAttributes.
        WindowManager.LayoutParams lpAnimWindow = getWindow().getAttributes();
        lpAnimWindow.dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lpAnimWindow);

        setContentView(R.layout.sign_dcent_transaction_activity);
        // Views must be bound here, before the code below and updateUi touch them.
        ButterKnife.bind(this);

        tvAddress.setText(mRippleTransactionVO.getDestinationAddress());
        tvTransactionDetail.setText(getTransactionDetail());
        tvTransactionDetail.setMovementMethod(new ScrollingMovementMethod());
        // Keeps OK disabled while the address book label is empty; the label field is visible only
        // in ADDADDRESS, where updateUi also starts OK disabled.
        etLabel.addTextChangedListener(new AfterTextChangedTextWatcher(editable -> {
            if(editable.length() == 0) {
                btnOk.setEnabled(false);
            } else {
                btnOk.setEnabled(true);
            }
        }));

        updateUi(TransactionStatus.READY);
    }

    /**
     * In ADDADDRESS the transaction is already broadcast, so skipping the address book still
     * returns RESULT_OK and saves the transaction label; in other states the activity just closes
     * with the default canceled result.
     */
    @OnClick(R.id.btn_cancel)
    public void onCancelButtonClick() {
        switch (mTransactionStatus) {
            case ADDADDRESS:
                finishActivityResultOk();
                break;
            default:
                finish();
                break;
        }
    }

    @OnClick(R.id.btn_ok)
    public void onOkButtonClick() {
        MbwManager mbwManager = MbwManager.getInstance(getApplicationContext());
        DcentManager dcentManager = mbwManager.getDcentManager();
        // Only ADDADDRESS, READY and COMPLETED are handled, because OK is hidden in CONFIRMED and
        // BROADCASTING.
        switch (mTransactionStatus) {
            case ADDADDRESS: {
                // Saves the destination under the trimmed label, together with the coin type index
                // and the network flag.
                dcentManager.getStorage().storeAddressbookEntry(mRippleTransactionVO.getDestinationAddress(), etLabel.getText().toString().trim(), mRippleTransactionVO.getBip44CoinTypeIndex(),mRippleTransactionVO.isTestNet());
                 finishActivityResultOk();
            }
            break;
            case READY: {
                // A connected dongle is required before leaving READY; otherwise a toast is shown
                // and the state does not change.
                if (!dcentManager.isConnected()) {
                    Dcent.showConnectPleaseToast(this);
                    return;
                }

                // CONFIRMED is set first so the buttons are hidden while the dongle waits for the
                // user; without a network the state is put back to READY and no task starts.
                updateUi(TransactionStatus.CONFIRMED);
                if(mbwManager.isNetworkConnected()) {
                    new SigningAndBroadcastTask(this, dcentManager, mRippleTransactionVO).execute();
                } else {
                    Dcent.showNetworkNotConnectedToast(this);
                    updateUi(TransactionStatus.READY);
                }
            }
            break;
            case COMPLETED: {
                // An empty label from the address book counts as not saved and leads to the
                // ADDADDRESS step; an address that already has a label finishes directly.
                boolean bHasAddress = 0 < dcentManager.getStorage().getLabelByAddress(mRippleTransactionVO.getDestinationAddress(), mRippleTransactionVO.isTestNet()).length();
                if (!bHasAddress) {
                    updateUi(TransactionStatus.ADDADDRESS);
                } else {
                    finishActivityResultOk();
                }
            }
            break;
        }
    }

    /**
     * Reached only from ADDADDRESS and COMPLETED, which come after processResult has stored the
     * hash, so the label is saved against the broadcast transaction.
     */
    private void finishActivityResultOk() {
        if (mTransactionLabel != null) {
            MbwManager mbwManager = MbwManager.getInstance(getApplicationContext());
            mbwManager.getMetadataStorage().storeTransactionLabel(mTransactionHash, mTransactionLabel);
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Builds three heading and value pairs for destination, amount and fee. start is taken after
     * each heading, so each colour span covers only the value and the blank lines after it. The
     * amount and fee headings are format strings filled with "XRP".
     */
    private SpannableStringBuilder getTransactionDetail() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String lineSeparator = System.getProperty("line.separator");
        sb.append(getString(R.string.transaction_detail_to)).append(lineSeparator);
        int start = sb.length();
        sb.append(mRippleTransactionVO.getDestinationAddress()).append(lineSeparator).append(lineSeparator);
        // SPAN_EXCLUSIVE_EXCLUSIVE stops text appended at the span's end from taking on the
        // colour.
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.xrp_title)), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(String.format(getString(R.string.transaction_detail_amount), "XRP")).append(lineSeparator);
        start = sb.length();
        sb.append(mRippleTransactionVO.getAmount().toPlainString()).append(lineSeparator).append(lineSeparator);
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.xrp_title)), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(String.format(getString(R.string.transaction_detail_fee), "XRP")).append(lineSeparator);
        start = sb.length();
        sb.append(mRippleTransactionVO.getFee().toPlainString());
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.xrp_title)), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Single place that records the state and sets the visibility of the same ten views in every
     * branch, so no state inherits layout from the previous one. INVISIBLE keeps a view's space in
     * the layout, while GONE removes it.
     */
    private void updateUi(TransactionStatus step) {
        this.mTransactionStatus = step;
        if (this.mTransactionStatus == TransactionStatus.READY) {
            tvTitle.setText(R.string.transaction_title_detail);
            ivDongle.setVisibility(View.VISIBLE);
            tvSignDesc.setText(R.string.dcent_sign_confirm);
            pbProgress.setVisibility(View.INVISIBLE);
            tvTransactionDetail.setVisibility(View.VISIBLE);
            tvProgressMessage.setText(R.string.dcent_confirm_transaction);
            tvAddress.setVisibility(View.GONE);
            etLabel.setVisibility(View.GONE);
            btnCancel.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.VISIBLE);
            // READY and COMPLETED enable OK again, since the label watcher can leave it disabled.
            btnOk.setEnabled(true);
        } else if (this.mTransactionStatus == TransactionStatus.CONFIRMED) {
            tvTitle.setText(R.string.transaction_title_detail);
            ivDongle.setVisibility(View.VISIBLE);
            tvSignDesc.setText(R.string.dcent_sign_confirm);
            pbProgress.setVisibility(View.VISIBLE);
            tvTransactionDetail.setVisibility(View.VISIBLE);
            tvProgressMessage.setText(R.string.transaction_message_check_dcent);
            tvAddress.setVisibility(View.GONE);
            etLabel.setVisibility(View.GONE);
            btnCancel.setVisibility(View.INVISIBLE);
            btnOk.setVisibility(View.INVISIBLE);
        } else if (this.mTransactionStatus == TransactionStatus.BROADCASTING) {
            tvTitle.setText(R.string.transaction_title_broadcasting);
            ivDongle.setVisibility(View.INVISIBLE);
            tvSignDesc.setText(R.string.dcent_broadcasting);
            pbProgress.setVisibility(View.VISIBLE);
            tvTransactionDetail.setVisibility(View.GONE);
            tvProgressMessage.setText(R.string.dcent_please_wait_confirm);
            tvAddress.setVisibility(View.GONE);
            etLabel.setVisibility(View.GONE);
            btnCancel.setVisibility(View.INVISIBLE);
            btnOk.setVisibility(View.INVISIBLE);
        } else if (this.mTransactionStatus == TransactionStatus.COMPLETED) {
            tvTitle.setText(R.string.transaction_title_completed);
            ivDongle.setVisibility(View.INVISIBLE);
            tvSignDesc.setText(R.string.dcent_trasaction_success);
            pbProgress.setVisibility(View.GONE);
            tvTransactionDetail.setVisibility(View.INVISIBLE);
            tvProgressMessage.setText("");
            tvAddress.setVisibility(View.GONE);
            etLabel.setVisibility(View.GONE);
            btnCancel.setVisibility(View.INVISIBLE);
            btnOk.setVisibility(View.VISIBLE);
            btnOk.setEnabled(true);
        } else if (this.mTransactionStatus == TransactionStatus.ADDADDRESS) {
            tvTitle.setText(R.string.transaction_title_completed);
            ivDongle.setVisibility(View.INVISIBLE);
            tvSignDesc.setText(R.string.dcent_trasaction_success);
            pbProgress.setVisibility(View.GONE);
            tvTransactionDetail.setVisibility(View.GONE);
            tvProgressMessage.setText(R.string.add_to_your_addressbook);
            tvAddress.setVisibility(View.VISIBLE);
            etLabel.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.VISIBLE);
            btnOk.setEnabled(false);
        }
    }

    /**
     * Null covers every failure path of the background work, whether the activity was gone, no
     * unsigned transaction was built, no signature came back or an exception was thrown. All of
     * these show the canceled-signing toast and return to READY so the user can retry. A response
     * counts as success only when its status equals "success"; any other status shows its error
     * message and closes the activity.
     */
    private void processResult(BroadcastTransactionResponse broadcastTransactionResponse) {
        if(broadcastTransactionResponse == null) {
            Dcent.showToast(this, R.string.dcent_sign_canceled);
            updateUi(TransactionStatus.READY);
        } else if (broadcastTransactionResponse.getStatus().equals("success")) {
            mTransactionHash = broadcastTransactionResponse.getHash();
            updateUi(TransactionStatus.COMPLETED);
        } else {
            Dcent.showLongToast(this, broadcastTransactionResponse.getErrorMessage());
            finish();
        }
    }

    /**
     * Static with a weak activity reference, so running work does not keep a destroyed activity in
     * memory; each callback drops its work once the activity has been collected.
     */
    private static class SigningAndBroadcastTask extends AsyncTask<Void, TransactionStatus, BroadcastTransactionResponse> {
        private WeakReference<DcentRippleSignTransactionActivity> mActivity;

        private DcentManager mDcentManager;

        private RippleTransactionVO mTransaction;

        SigningAndBroadcastTask(DcentRippleSignTransactionActivity activity, DcentManager dcentManager, RippleTransactionVO transaction) {
            mActivity = new WeakReference<>(activity);
            mDcentManager = dcentManager;
            mTransaction = transaction;
        }

        @Override
        protected void onProgressUpdate(TransactionStatus... status) {
            DcentRippleSignTransactionActivity activity = mActivity.get();
            if(activity == null) {
                return;
            }
            activity.updateUi(status[0]);
        }

        @Override
        protected BroadcastTransactionResponse doInBackground(Void... params) {
            DcentRippleSignTransactionActivity activity = mActivity.get();
            if(activity == null) {
                return null;
            }

            try {
                String unsignedTransaction = RippleUtils.createUnsignedTransaction(mTransaction);
                if(unsignedTransaction == null) {
                    return null;
                }

                String signedTransaction = mDcentManager.getSignedRippleTransaction(unsignedTransaction, mTransaction.getAccountPath());
                if(signedTransaction == null) {
                    return null;
                }

                // Signing is finished at this point, so the UI switches to the broadcasting layout
                // before the network call.
                publishProgress(TransactionStatus.BROADCASTING);

                return RippleAPI.broadcastTransaction(signedTransaction, mTransaction.isTestNet());
            } catch (Exception e) {
                // Any exception from building, signing or broadcasting is printed and turned into
                // a null result.
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Hands the response, including null, to processResult on the UI thread.
         */
        @Override
        protected void onPostExecute(BroadcastTransactionResponse broadcastTransactionResponse) {
            DcentRippleSignTransactionActivity activity = mActivity.get();
            if(activity == null) {
                return;
            }
            activity.processResult(broadcastTransactionResponse);
        }
    }
}
