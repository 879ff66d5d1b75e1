/*
 * Shows an unconfirmed transaction of a wallet account and lets the user either rebroadcast it
 * unchanged or cancel it and start a new send with a higher fee. The _resignStatus field, which
 * only updateUi sets, records the current step, and the OK button's action depends on it.
 * Rebroadcasting runs in RebroadcastTask off the main thread. Its result goes to processResult,
 * which moves to COMPLETED or back to READY, or offers to queue the transaction when there is no
 * server connection. The increase-fee path cancels the queued transaction and opens SendActivity
 * prefilled with the account, the amount and the destination.
 */
package com.zenmebex.dcent.wallet.dongle;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.activity.DcentTranslucentPortraitActivity;
import com.zenmebex.dcent.wallet.activity.SendActivity;
import com.zenmebex.dcent.wallet.util.fee.FeeItem;
import com.megiontechnologies.Bitcoins;
import com.mrd.bitlib.model.Transaction;
import com.mrd.bitlib.util.Sha256Hash;
import com.gallelin.wapi.model.TransactionDetails;
import com.gallelin.wapi.model.TransactionEx;
import com.gallelin.wapi.model.TransactionSummary;
import com.gallelin.wapi.wallet.WalletAccount;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccount;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class DcentResignTransactionActivity extends DcentTranslucentPortraitActivity {
    /**
     * READY shows the details and the two action buttons. The two CONFIRM states ask for OK or
     * Cancel. REBROADCASTING shows progress and no buttons. COMPLETED offers only OK, which closes
     * the screen.
     */
    private enum ResignStatus {
        READY,
        REBROADCASTCONFIRM,
        INCREASEFEECONFIRM,
        REBROADCASTING,
        COMPLETED
    }

    @BindView(R.id.tv_dialog_title) TextView tvTitle;
    @BindView(R.id.tv_sign_desc) TextView tvSignDesc;
    @BindView(R.id.pb_progress) ProgressBar pbProgress;
    @BindView(R.id.tv_transaction_detail) TextView tvTransactionDetail;
    @BindView(R.id.tv_progress_message) TextView tvProgressMessage;
    @BindView(R.id.btn_rebroadcast) Button btnRebroadcast;
    @BindView(R.id.btn_increasefee) Button btnIncreaseFee;
    @BindView(R.id.btn_cancel) Button btnCancel;
    @BindView(R.id.btn_ok) Button btnOk;

    /**
     * Plain label text placed before each value in the detail view; only the value after each
     * label gets the colour span.
     */
    private static final String TRANSACTION_TO = "To:";
    private static final String TRANSACTION_AMOUNT = "Amount (BTC):";
    private static final String TRANSACTION_FEE = "Fee (BTC):";
    protected static final int SIGN_TRANSACTION_AND_BROADCAST_REQUEST_CODE = 12;

    private UUID _accountId;
    private FeeItem _normalFee;

    private TransactionDetails _tx;
    private TransactionSummary _txs;
    private WalletAccount _account;

    private MbwManager _mbwManager;

    /**
     * Written only by updateUi; onOkClick reads it to decide what OK does.
     */
    private ResignStatus _resignStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dims whatever is behind this window to 75%.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(params);

        // The layout is set and bound before super.onCreate, so the @BindView fields are already
        // filled when the superclass's onCreate runs.
        setContentView(R.layout.resign_dcent_transaction_activity);
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);

        _mbwManager = MbwManager.getInstance(DcentResignTransactionActivity.this);

        Sha256Hash txHash = (Sha256Hash) getIntent().getSerializableExtra("transaction");
        // checkNotNull throws NullPointerException if the "account" extra is missing, and again
        // below if the wallet manager has no account with that id.
        _accountId = Preconditions.checkNotNull((UUID) getIntent().getSerializableExtra("account"));

        // Get the transaction summary
        _account = Preconditions.checkNotNull(_mbwManager.getWalletManager().getAccount(_accountId));
        // The details supply the inputs and outputs used for the fee and the destination address.
        // The summary supplies the direction and the value used for the amount.
        _tx = _account.getTransactionDetails(txHash);
        _txs = _account.getTransactionSummary(txHash);
        tvTransactionDetail.setText(getTransactionDetail());
        tvTransactionDetail.setMovementMethod(new ScrollingMovementMethod());
        // Always starts at READY, ignoring savedInstanceState, so a recreated activity goes back
        // to the first step.
        updateUi(ResignStatus.READY);
    }

    @OnClick(R.id.btn_rebroadcast)
    public void onRebroadcastClick() {
        updateUi(ResignStatus.REBROADCASTCONFIRM);
    }

    @OnClick(R.id.btn_increasefee)
    public void onIncreaseFeeClick() {
        updateUi(ResignStatus.INCREASEFEECONFIRM);
    }

    /**
     * In READY and REBROADCASTING the OK button is hidden, and this method does nothing in those
     * states.
     */
    @OnClick(R.id.btn_ok)
    public void onOkClick() {
        if (_resignStatus == ResignStatus.REBROADCASTCONFIRM) {
            // The state changes before the task starts, which hides every button while the
            // broadcast runs.
            updateUi(ResignStatus.REBROADCASTING);
            new RebroadcastTask(DcentResignTransactionActivity.this).execute();
        } else if (_resignStatus == ResignStatus.INCREASEFEECONFIRM) {
            doSend();
        } else if (_resignStatus == ResignStatus.COMPLETED) {
            finish();
        }

    }

    @OnClick(R.id.btn_cancel)
    public void onCancelClick() {
        updateUi(ResignStatus.READY);
    }

    /**
     * Holds the activity only through a WeakReference. If the activity is gone, doInBackground
     * returns null and onPostExecute does nothing.
     */
    private static class RebroadcastTask extends AsyncTask<Void, Void, WalletAccount.BroadcastResult> {
        private WeakReference<DcentResignTransactionActivity> mActivity;

        RebroadcastTask(DcentResignTransactionActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        protected WalletAccount.BroadcastResult doInBackground(Void... voids) {
            DcentResignTransactionActivity dcentResignTransactionActivity = mActivity.get();
            if (dcentResignTransactionActivity == null) {
                return null;
            }
            // Reloads the stored transaction by hash and broadcasts it on the AsyncTask worker
            // thread.
            return dcentResignTransactionActivity._account.broadcastTransaction(dcentResignTransactionActivity.getSignedTransaction());
        }

        @Override
        protected void onPostExecute(WalletAccount.BroadcastResult broadcastResult) {
            DcentResignTransactionActivity dcentResignTransactionActivity = mActivity.get();
            if (dcentResignTransactionActivity == null) {
                return;
            }
            dcentResignTransactionActivity.processResult(broadcastResult);
        }
    }

    private void doSend() {
        // If cancelQueuedTransaction returns false, a toast is shown and the screen stays in
        // INCREASEFEECONFIRM without starting a send.
        if (!_account.cancelQueuedTransaction(_tx.hash)) {
            Dcent.showLongToast(DcentResignTransactionActivity.this, getString(R.string.cancel_broadcast_failure));
            return;
        }

        Intent intent = new Intent(this, SendActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Dcent.Argument.COIN_TYPE.name(), CoinType.getCoinType(_account.getBip44CoinType()))
                .putExtra(Dcent.Argument.BTC_ACCOUNT_ID.name(), _accountId)
                .putExtra(Dcent.Argument.SEND_AMOUNT.name(), getAmount());
        // The label extra is added only for Bip44DcentAccount, and the address extra only when an
        // output to an address that is not the account's own exists.
        if (_account instanceof Bip44DcentAccount) {
            intent.putExtra(Dcent.Argument.ACCOUNT_LABEL.name(), ((Bip44DcentAccount) _account).getLabel());
        }
        String destinationAddress = getDestinationAddress();
        if (destinationAddress != null) {
            intent.putExtra(Dcent.Argument.SEND_ADDRESS.name(), destinationAddress);
        }
        startActivity(intent);
        // This screen closes as soon as SendActivity is started.
        finish();
    }

    /**
     * A null result is shown as a cancel and REJECTED as a long toast, both returning to READY.
     * NO_SERVER_CONNECTION asks whether to queue the same signed transaction: Yes completes, No
     * returns to READY. SUCCESS completes. Any other value throws RuntimeException.
     */
    private void processResult(WalletAccount.BroadcastResult result) {
        if (result == null) {
            Dcent.showToast(DcentResignTransactionActivity.this, R.string.dcent_sign_canceled);
            updateUi(ResignStatus.READY);
        } else if (result == WalletAccount.BroadcastResult.REJECTED) {
            Dcent.showLongToast(DcentResignTransactionActivity.this, R.string.transaction_rejected_message);
            updateUi(ResignStatus.READY);
        } else if (result == WalletAccount.BroadcastResult.NO_SERVER_CONNECTION) {
            new AlertDialog.Builder(new ContextThemeWrapper(DcentResignTransactionActivity.this, R.style.MyAlertDialogStyle))
                    .setTitle(R.string.no_server_connection)
                    .setMessage(R.string.queue_transaction_message)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                                _account.queueTransaction(TransactionEx.fromUnconfirmedTransaction(getSignedTransaction()));
                                updateUi(ResignStatus.COMPLETED);
                            }
                    )
                    .setNegativeButton(R.string.no, (dialog, which) -> updateUi(ResignStatus.READY))
                    .show();
        } else if (result == WalletAccount.BroadcastResult.SUCCESS) {
            updateUi(ResignStatus.COMPLETED);
        } else {
            throw new RuntimeException();
        }
    }

    private long getAmount() {
        // For received transactions we just return the received amount
        if (_txs.isIncoming) {
            return _txs.value.getLongValue();
        }

        // Outgoing amounts subtract the fee. For example, a summary value of 50000 with inputs of
        // 120000 and outputs of 110000 gives a fee of 10000 and an amount of 40000.
        return _txs.value.getLongValue() - getFee(_tx);
    }

    /**
     * Returns the first output that is not an own internal address, so the account's own outputs
     * are skipped; returns null when every output is the account's own.
     */
    private String getDestinationAddress() {
        for (TransactionDetails.Item output : _tx.outputs) {
            if (!_account.isOwnInternalAddress(output.address)) {
                return output.address.toString();
            }
        }
        return null;
    }

    /**
     * Appends To, Amount and Fee blocks for each listed output. For outgoing transactions, outputs
     * to own internal addresses are skipped; incoming transactions list every output. The fee is
     * the fee of the whole transaction, so it is repeated in every block.
     */
    private SpannableStringBuilder getTransactionDetail() {
        TransactionDetails.Item[] outputs = _tx.outputs;
        SpannableStringBuilder transactionDetail = new SpannableStringBuilder();
        int valueStartIndex;
        String newLine = System.getProperty("line.separator");

        for (TransactionDetails.Item output : outputs) {
            if (!_txs.isIncoming && _account.isOwnInternalAddress(output.address)) {
                continue;
            }

            transactionDetail.append(TRANSACTION_TO).append(newLine);
            // valueStartIndex marks where the value begins, so the colour span covers the value
            // and its two line breaks but not the label.
            valueStartIndex = transactionDetail.length();
            transactionDetail.append(output.address.toString()).append(newLine).append(newLine);
            transactionDetail.setSpan(new ForegroundColorSpan(ContextCompat.getColor(DcentResignTransactionActivity.this, R.color.btc_title)), valueStartIndex, transactionDetail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            transactionDetail.append(TRANSACTION_AMOUNT).append(newLine);
            valueStartIndex = transactionDetail.length();
            transactionDetail.append(Bitcoins.valueOf(output.value).toString()).append(newLine).append(newLine);
            transactionDetail.setSpan(new ForegroundColorSpan(ContextCompat.getColor(DcentResignTransactionActivity.this, R.color.btc_title)), valueStartIndex, transactionDetail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            transactionDetail.append(TRANSACTION_FEE).append(newLine);
            valueStartIndex = transactionDetail.length();
            transactionDetail.append(Bitcoins.valueOf(getFee(_tx)).toString()).append(newLine).append(newLine);
            transactionDetail.setSpan(new ForegroundColorSpan(ContextCompat.getColor(DcentResignTransactionActivity.this, R.color.btc_title)), valueStartIndex, transactionDetail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return transactionDetail;
    }

    private SpannableStringBuilder getIncreasFeeText() {
        String nextLine = System.getProperty("line.separator");
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.increase_fee_row1)).append(nextLine).append(nextLine);
        ssb.append(getString(R.string.increase_fee_row2)).append(nextLine).append(nextLine);
        ssb.append(getString(R.string.increase_fee_row3));
        return ssb;
    }

    /**
     * The fee is total input value minus total output value; inputs of 120000 and outputs of
     * 110000 give 10000.
     */
    private long getFee(TransactionDetails transactionDetails) {
        return sum(transactionDetails.inputs) - sum(transactionDetails.outputs);
    }

    private long sum(TransactionDetails.Item[] items) {
        long sum = 0;
        // A null array adds 0 to the total.
        if (items == null) {
            return sum;
        }
        for (TransactionDetails.Item item : items) {
            sum += item.value;
        }
        return sum;
    }

    /**
     * Stores the state first, then sets the title, description, progress, detail and message. Each
     * branch sets the visibility of all four buttons, so none stays visible from the previous
     * state.
     */
    private void updateUi(ResignStatus status) {
        _resignStatus = status;
        if (status == ResignStatus.READY) {
            tvTitle.setText(R.string.transaction_title_unconfirmed);
            tvSignDesc.setVisibility(View.GONE);
            pbProgress.setVisibility(View.GONE);
            tvTransactionDetail.setVisibility(View.VISIBLE);
            tvProgressMessage.setText("");

            btnRebroadcast.setVisibility(View.VISIBLE);
            btnIncreaseFee.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
        } else if (status == ResignStatus.REBROADCASTCONFIRM) {
            tvTitle.setText(R.string.transaction_title_rebroadcast);
            tvSignDesc.setVisibility(View.GONE);
            pbProgress.setVisibility(View.GONE);
            tvTransactionDetail.setVisibility(View.GONE);
            tvProgressMessage.setText(R.string.rebroadcast_confirm);

            btnRebroadcast.setVisibility(View.GONE);
            btnIncreaseFee.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
        } else if (status == ResignStatus.INCREASEFEECONFIRM) {
            tvTitle.setText(R.string.transaction_title_rebroadcast);
            tvSignDesc.setVisibility(View.GONE);
            pbProgress.setVisibility(View.GONE);
            tvTransactionDetail.setVisibility(View.GONE);
            tvProgressMessage.setText(getIncreasFeeText());

            btnRebroadcast.setVisibility(View.GONE);
            btnIncreaseFee.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
        } else if (status == ResignStatus.REBROADCASTING) {
            tvTitle.setText(R.string.transaction_title_rebroadcast);
            tvSignDesc.setText(R.string.dcent_rebroadcasting);
            tvSignDesc.setVisibility(View.VISIBLE);
            pbProgress.setVisibility(View.VISIBLE);
            tvTransactionDetail.setVisibility(View.GONE);
            tvProgressMessage.setText(R.string.dcent_please_wait_confirm);

            btnRebroadcast.setVisibility(View.GONE);
            btnIncreaseFee.setVisibility(View.GONE);
            btnOk.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
        } else if (status == ResignStatus.COMPLETED) {
            tvTitle.setText(R.string.transaction_title_completed);
            tvSignDesc.setText(R.string.dcent_trasaction_success);
            tvSignDesc.setVisibility(View.VISIBLE);
            pbProgress.setVisibility(View.GONE);
            tvTransactionDetail.setVisibility(View.GONE);
            tvProgressMessage.setText("");

            btnRebroadcast.setVisibility(View.GONE);
            btnIncreaseFee.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.GONE);
        }
    }

    private Transaction getSignedTransaction() {
        // Rebuilds a Transaction from the account's stored copy by hash; both broadcasting and
        // queuing use it.
        return TransactionEx.toTransaction(_account.getTransaction(_tx.hash));
    }
}
