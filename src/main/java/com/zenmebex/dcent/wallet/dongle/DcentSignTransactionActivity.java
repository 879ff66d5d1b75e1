/*
 * Shows the outputs of an unsigned transaction that go outside the account, then signs and
 * broadcasts it on a background task once the user confirms, and afterwards offers to save the
 * recipient address to the address book before returning the transaction hash. onCreate reads the
 * account id and the unsigned transaction from the intent extras. updateUi switches which views
 * are shown for each TransactionStatus and records that status, and both button handlers branch on
 * the recorded status to pick the next step. SigningAndBroadcastTask fills in _signedTransaction
 * and passes its result to processResult. setResultAndExit calls getHash on _signedTransaction, so
 * it must run only after signing has succeeded.
 */
package com.zenmebex.dcent.wallet.dongle;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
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

import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.TransactionStatus;
import com.zenmebex.dcent.wallet.activity.DcentTranslucentPortraitActivity;
import com.zenmebex.dcent.wallet.util.AfterTextChangedTextWatcher;
import com.megiontechnologies.Bitcoins;
import com.mrd.bitlib.StandardTransactionBuilder;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.Transaction;
import com.mrd.bitlib.model.TransactionOutput;
import com.gallelin.wapi.model.TransactionEx;
import com.gallelin.wapi.wallet.AesKeyCipher;
import com.gallelin.wapi.wallet.KeyCipher;
import com.gallelin.wapi.wallet.WalletAccount;
import com.gallelin.wapi.wallet.WalletAccount.BroadcastResult;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class DcentSignTransactionActivity extends DcentTranslucentPortraitActivity {
    @BindView(R.id.tv_dialog_title) TextView tvTitle;
    @BindView(R.id.iv_dcent) ImageView ivDongle;
    @BindView(R.id.tv_sign_desc) TextView tvSignDesc;
    @BindView(R.id.pb_progress) ProgressBar pbProgress;
    @BindView(R.id.tv_transaction_detail) TextView tvTransactionDetail;
    @BindView(R.id.tv_progress_message) TextView tvProgressMessage;
    @BindView(R.id.tv_address) TextView tvAddress;
    @BindView(R.id.et_label) EditText etLabel;
    @BindView(R.id.btn_cancel) Button btnCancel;
    @BindView(R.id.btn_ok) Button btnOk;

    /**
     * Intent extra keys: ACCOUNT must hold the account's UUID and UNSIGNED a serialized
     * UnsignedTransaction. onCreate fails through checkNotNull if either is missing.
     */
    public static final String ACCOUNT = "account";
    public static final String UNSIGNED = "unsigned";

    protected MbwManager _mbwManager;
    protected WalletAccount _account;
    private StandardTransactionBuilder.UnsignedTransaction _unsigned;
    private String _transactionLabel;
    private String _fiatValue;
    /**
     * Holds the status last passed to updateUi; onOkButtonClick and onCancelButtonClick decide
     * what a tap means from it.
     */
    private TransactionStatus _transactionStatus;
    /**
     * Set by getTransactionDetail to the last output address that is not an own internal address.
     * It stays null when every output goes back to the account, and then the OK handler skips the
     * address-book step.
     */
    private Address _outputAddress;
    /**
     * Written by the background task or restored from saved state; setResultAndExit and the
     * queue-transaction dialog both read it.
     */
    private Transaction _signedTransaction;

    private static class SigningAndBroadcastTask extends AsyncTask<Void, TransactionStatus, BroadcastResult> {
        /**
         * The task holds the activity only weakly so it does not keep a closed activity alive;
         * each callback re-reads the reference and gives up if it is null.
         */
        private WeakReference<DcentSignTransactionActivity> mActivity;

        SigningAndBroadcastTask(DcentSignTransactionActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        protected BroadcastResult doInBackground(Void... params) {
            DcentSignTransactionActivity activity = mActivity.get();
            BroadcastResult result = null;
            // With no activity there is nothing to sign with, so the task returns a null result.
            if (activity == null) {
                return result;
            }

            try {
                // Signing uses the account's key cipher, and the signed transaction is stored
                // straight on the activity so that later steps can reach it.
                activity._signedTransaction = activity._account.signTransaction(
                        activity._unsigned, AesKeyCipher.defaultKeyCipher());

                // A null signed transaction returns a null result, which processResult treats as a
                // canceled signing and answers by going back to READY.
                if (activity._signedTransaction == null) {
                    return result;
                }
                // Switches the screen to BROADCASTING on the UI thread before the network call
                // starts.
                publishProgress(TransactionStatus.BROADCASTING);
                result = activity._account.broadcastTransaction(activity._signedTransaction);
            } catch (KeyCipher.InvalidKeyCipher e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(TransactionStatus... values) {
            DcentSignTransactionActivity activity = mActivity.get();
            // Skips UI updates once the activity is finishing, because its views would no longer
            // be shown.
            if (activity != null && !activity.isFinishing()) {
                activity.updateUi(values[0]);
            }
        }

        @Override
        protected void onPostExecute(BroadcastResult result) {
            DcentSignTransactionActivity activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.processResult(result);
            }
        }
    }

    /**
     * Each branch sets the title, the dongle image, the texts, the progress bar and the buttons
     * for one stage. The QUEUED branch does not touch etLabel and leaves it as it was.
     */
    private void updateUi(TransactionStatus status) {
        _transactionStatus = status;

        if (status == TransactionStatus.READY) {        // initial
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
            btnOk.setEnabled(true);
        } else if (status == TransactionStatus.CONFIRMED) {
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
        } else if (status == TransactionStatus.BROADCASTING) {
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
        } else if (status == TransactionStatus.COMPLETED) {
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
        } else if (status == TransactionStatus.QUEUED) {
            tvTitle.setText(R.string.transaction_title_completed);
            ivDongle.setVisibility(View.INVISIBLE);
            tvSignDesc.setText(R.string.dcent_transaction_queued);
            pbProgress.setVisibility(View.GONE);
            tvTransactionDetail.setVisibility(View.INVISIBLE);
            tvProgressMessage.setText("");
            tvAddress.setVisibility(View.GONE);
            btnCancel.setVisibility(View.INVISIBLE);
            btnOk.setVisibility(View.VISIBLE);
            btnOk.setEnabled(true);
        } else if (status == TransactionStatus.ADDADDRESS) {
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
        } else if (status == TransactionStatus.QUEUEDADDRESS) {
            tvTitle.setText(R.string.transaction_title_completed);
            ivDongle.setVisibility(View.INVISIBLE);
            tvSignDesc.setText(R.string.dcent_transaction_queued);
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

    @Override

    public void onCreate(final Bundle savedInstanceState) {
        // Dims the screen behind this translucent activity to 75 percent, so it appears as a
        // dialog over the previous screen.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_dcent_transaction_activity);
        ButterKnife.bind(this);

        _mbwManager = MbwManager.getInstance(getApplication());
        // checkNotNull throws a NullPointerException if the extra is absent or the wallet manager
        // does not know the account.
        UUID accountId = Preconditions.checkNotNull((UUID) getIntent().getSerializableExtra(ACCOUNT));
        _account = Preconditions.checkNotNull(_mbwManager.getWalletManager().getAccount(accountId));

        _unsigned = Preconditions.checkNotNull((StandardTransactionBuilder.UnsignedTransaction) getIntent().getSerializableExtra(UNSIGNED));
        // Both extras are optional: a null label means no transaction label is stored, and the
        // fiat value is passed back unchanged.
        _transactionLabel = getIntent().getStringExtra("transactionLabel");
        _fiatValue = getIntent().getStringExtra("fiatValue");

        // Restores the signed transaction after the activity is recreated; the UI itself is still
        // reset to READY at the end of onCreate.
        if (savedInstanceState != null) {
            _signedTransaction = (Transaction) savedInstanceState.getSerializable("transaction");
        }
        tvTransactionDetail.setText(getTransactionDetail());
        tvTransactionDetail.setMovementMethod(new ScrollingMovementMethod());
        // Keeps OK disabled while the label is empty, so an empty address-book label cannot be
        // saved.
        etLabel.addTextChangedListener(new AfterTextChangedTextWatcher(editable -> {
            if(editable.length() == 0) {
                btnOk.setEnabled(false);
            } else {
                btnOk.setEnabled(true);
            }
        }));

        updateUi(TransactionStatus.READY);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Save the state of the possibly signed transaction
        if (_signedTransaction != null) {
            outState.putSerializable("transaction", _signedTransaction);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the styled text for the detail view. For each output whose address is not an own
     * internal address, it adds a block with the address, that output's value and the total fee
     * from calculateFee, with the values coloured. With two external outputs, for example, there
     * are two blocks separated by blank lines, each showing the same total fee, and _outputAddress
     * and tvAddress end up holding the second address.
     */
    private SpannableStringBuilder getTransactionDetail() {
        TransactionOutput[] outputs = _unsigned.getOutputs();

        SpannableStringBuilder sb = new SpannableStringBuilder();
        String newLine = System.getProperty("line.separator");

        CoinType baseCoinType = CoinType.getCoinType(_account.getBip44CoinType());
        boolean isFirstTransaction = true;

        for (TransactionOutput output : outputs) {
            Address address = output.script.getAddress(_account.getNetwork());

            if (!_account.isOwnInternalAddress(address)) {
                // Adds the blank-line separator only between blocks, never before the first one.
                if (!isFirstTransaction) {
                    sb.append(newLine).append(newLine);
                }
                isFirstTransaction = false;

                sb.append(getString(R.string.transaction_detail_to)).append(newLine);

                _outputAddress = address;
                // Marks the start of the span, so that only the value is coloured and the label
                // line is not.
                int start = sb.length();
                sb.append(_outputAddress.toString()).append(newLine).append(newLine);
                sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.btc_title)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvAddress.setText(_outputAddress.toString());

                sb.append(String.format(getString(R.string.transaction_detail_amount), baseCoinType.getCurrencyUnit())).append(newLine);
                start = sb.length();
                sb.append(Bitcoins.valueOf(output.value).toString()).append(newLine).append(newLine);
                sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.btc_title)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                sb.append(String.format(getString(R.string.transaction_detail_fee), baseCoinType.getCurrencyUnit())).append(newLine);
                start = sb.length();
                sb.append(Bitcoins.valueOf(_unsigned.calculateFee()).toString());
                sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.btc_title)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return sb;
    }

    @OnClick(R.id.btn_cancel)
    public void onCancelButtonClick() {
        // In the address-book states the transaction has already been sent, so Cancel still
        // returns the hash result and only skips saving the label. In the other states the
        // activity closes without setting a result.
        if((_transactionStatus == TransactionStatus.ADDADDRESS) ||
                (_transactionStatus == TransactionStatus.QUEUEDADDRESS)) {
            setResultAndExit();
        } else {
            finish();
        }
    }

    @OnClick(R.id.btn_ok)
    public void onOkButtonClick() {
        // The first OK moves the screen to CONFIRMED and starts signing. The task's callbacks then
        // drive the later states.
        if (_transactionStatus == TransactionStatus.READY) {
            updateUi(TransactionStatus.CONFIRMED);
            new SigningAndBroadcastTask(this).execute();
        } else {
            // After a successful or queued send, if the recipient already has a label the code
            // falls through to exit. An empty label switches the screen to the matching
            // address-book prompt instead.
            if ((_transactionStatus == TransactionStatus.COMPLETED) || (_transactionStatus == TransactionStatus.QUEUED)) {
                if (_outputAddress == null) {
                    setResultAndExit();
                    return;
                }
                // add to addressbook or not
                String label = _mbwManager.getDcentManager().getStorage().getLabelByAddress(_outputAddress.toString(), _account.isTestnet());
                if(label.length() == 0) { // has no label address
                    updateUi((_transactionStatus == TransactionStatus.COMPLETED) ? TransactionStatus.ADDADDRESS : TransactionStatus.QUEUEDADDRESS);
                    return;
                }
            } else {
                // OK is only visible in READY, COMPLETED, QUEUED and the two address states, so
                // this branch runs for ADDADDRESS and QUEUEDADDRESS. It saves the trimmed label
                // with the coin type's last index and the testnet flag.
                _mbwManager.getDcentManager().getStorage().storeAddressbookEntry(
                        _outputAddress.toString(),
                        etLabel.getText().toString().trim(),
                        _account.getBip44CoinType().getLastIndex(),
                        _account.isTestnet());
            }
            setResultAndExit();
        }
    }

    /**
     * Stores the optional transaction label under the signed transaction's hash, then returns
     * RESULT_OK with the hash as a string and the fiat value from the intent.
     */
    private void setResultAndExit() {
        if (_transactionLabel != null) {
            _mbwManager.getMetadataStorage().storeTransactionLabel(_signedTransaction.getHash(), _transactionLabel);
        }
        setResult(RESULT_OK, new Intent()
                .putExtra("transaction_hash", _signedTransaction.getHash().toString())
                .putExtra("transaction_fiat_value", _fiatValue));
        finish();
    }

    private void processResult(BroadcastResult result) {
        // A null result means signing failed or was canceled, so the screen goes back to READY and
        // OK can start a new attempt.
        if (result == null) {
            Dcent.showToast(this, R.string.dcent_sign_canceled);
            updateUi(TransactionStatus.READY);
        } else if (result == BroadcastResult.REJECTED) {
            Dcent.showLongToast(this, R.string.transaction_rejected_message);
            finish();
        } else if (result == BroadcastResult.NO_SERVER_CONNECTION) {
            // With no server connection the user can queue the signed transaction for a later
            // broadcast, which shows the QUEUED state, or decline and go back to READY.
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle))
                    .setTitle(R.string.no_server_connection)
                    .setMessage(R.string.queue_transaction_message)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        _account.queueTransaction(TransactionEx.fromUnconfirmedTransaction(_signedTransaction));
                        updateUi(TransactionStatus.QUEUED);
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> {
                        updateUi(TransactionStatus.READY);
                    })
                    .show();
        } else if (result == BroadcastResult.SUCCESS) {
            updateUi(TransactionStatus.COMPLETED);
        } else {
            // Any BroadcastResult other than the four handled above throws.
            throw new RuntimeException();
        }
    }
}
