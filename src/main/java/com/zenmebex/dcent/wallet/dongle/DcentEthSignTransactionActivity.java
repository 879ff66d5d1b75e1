/*
 * Shows an Ethereum or RSK transaction for the user to confirm, has the connected hardware device
 * sign it, broadcasts the result and optionally saves the recipient to the address book. onCreate
 * renders the details and enters READY. The OK button then drives a chain: fetch the nonce, ask
 * the device to sign (CONFIRMED), and forward the signed hex to the network API (BROADCASTING).
 * That ends in COMPLETED, or in a toast and finish on any failure. mTransactionStatus decides what
 * each button does, and transactionResult carries the broadcast hash into the metadata written on
 * a successful finish.
 */
package com.zenmebex.dcent.wallet.dongle;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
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
import com.zenmebex.dcent.wallet.WalletApplication;
import com.zenmebex.dcent.wallet.activity.DcentTranslucentPortraitActivity;
import com.zenmebex.dcent.wallet.network.Erc20AccountManager;
import com.zenmebex.dcent.wallet.network.EtheApiManager;
import com.zenmebex.dcent.wallet.network.EthereumAccountManager;
import com.zenmebex.dcent.wallet.network.TransactionEncoder;
import com.zenmebex.dcent.wallet.network.vo.ContractTransactionVO;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;
import com.zenmebex.dcent.wallet.network.vo.EthereumAccountVO;
import com.zenmebex.dcent.wallet.network.vo.EthereumTransactionVO;
import com.zenmebex.dcent.wallet.persistence.DcentMetadataStorage;
import com.zenmebex.dcent.wallet.util.AfterTextChangedTextWatcher;
import com.zenmebex.dcent.wallet.util.DCentCommonUtil;
import com.zenmebex.dcent.wallet.util.EthereumUtils;
import com.mrd.bitlib.model.hdpath.HdKeyPath;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;
import org.web3j.crypto.RawTransaction;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

public class DcentEthSignTransactionActivity extends DcentTranslucentPortraitActivity {

    /**
     * Request code that a caller can use when starting this activity for a result; it finishes
     * with RESULT_OK only through finishActivityResultOk.
     */
    public static final int REQUEST_CODE_SIGN_TRANSACTION_ETH = 87;
    /**
     * Intent extra key for the EthereumTransactionVO; onCreate reads it without a null check, so
     * the caller must always supply it.
     */
    public static final String ARGS_TRANSACTION_VO = "args_transaction_vo";
    private static final String TRANSACTION_TO = "To:";
    private static final String TRANSACTION_AMOUNT = "Amount (%s):";
    private static final String TRANSACTION_FEE = "Max Transaction Fee (%s):";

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
     * Holds the amounts as decimal strings in wei or token base units, and the gas values as
     * decimal strings; several methods parse them with new BigInteger.
     */
    EthereumTransactionVO mEthTransactionVO;
    boolean isTestNet;
    /**
     * Current step of the dialog, written only by updateUi; both button handlers switch on it.
     */
    TransactionStatus mTransactionStatus;
    /**
     * Transaction hash returned by the broadcast API; it stays null until a broadcast succeeds,
     * and finishActivityResultOk stores metadata only when it is set.
     */
    String transactionResult;
    /**
     * Formatted fee string saved as a side effect of getTransactionDetail.
     */
    String maxTransactionFee;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEthTransactionVO = getIntent().getParcelableExtra(DcentEthSignTransactionActivity.ARGS_TRANSACTION_VO);
        isTestNet = mEthTransactionVO.getEthereumAccountVO().isTestNet();

        // Dims the activity behind this dialog-style window to 75 percent.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);

        setContentView(R.layout.sign_dcent_transaction_activity);
        ButterKnife.bind(this);

        tvAddress.setText(mEthTransactionVO.getToAddr());
        tvTransactionDetail.setText(getTransactionDetail());
        tvTransactionDetail.setMovementMethod(new ScrollingMovementMethod());
        // The OK button is enabled only while the label has text; this matters in ADDADDRESS,
        // where updateUi disables OK until a label is typed.
        etLabel.addTextChangedListener(new AfterTextChangedTextWatcher(editable -> {
            if (editable.length() == 0) {
                btnOk.setEnabled(false);
            } else {
                btnOk.setEnabled(true);
            }
        }));

        updateUi(TransactionStatus.READY);
    }

    @OnClick(R.id.btn_cancel)
    public void onCancelButtonClick() {
        // In ADDADDRESS the transaction was already broadcast, so Cancel still finishes with
        // RESULT_OK and stores the transaction metadata, skipping only the label. In other states
        // it finishes without setting a result.
        switch (mTransactionStatus) {
            case ADDADDRESS: {
                finishActivityResultOk();
            }
            break;
            default:
                finish();
                break;
        }
    }

    @OnClick(R.id.btn_ok)
    public void onOkButtonClick() {
        DcentMetadataStorage storageManager = MbwManager.getInstance(getApplicationContext()).getDcentManager().getStorage();

        switch (mTransactionStatus) {
            case ADDADDRESS: {
                // The label is trimmed before saving. It is stored per address, BIP44 coin index
                // and testnet flag.
                storageManager.storeAddressbookEntry(mEthTransactionVO.getToAddr(), etLabel.getText().toString().trim(),
                        mEthTransactionVO.getEthereumAccountVO().getCoinType().getBip44CoinTypeIndex(),
                        mEthTransactionVO.getEthereumAccountVO().isTestNet());
                finishActivityResultOk();
            }
            break;
            case READY: {
                if ((MbwManager.getInstance(getApplicationContext()).getDcentManager().isConnected())) {
                    // Both buttons are hidden before the asynchronous chain starts, which stops a
                    // second tap from fetching a nonce and signing again.
                    btnCancel.setVisibility(View.INVISIBLE);
                    btnOk.setVisibility(View.INVISIBLE);
                    getNonceToSendTransaction();
                } else {
                    // With no device connected the status stays READY, so the user can connect the
                    // device and tap OK again.
                    Dcent.showConnectPleaseToast(DcentEthSignTransactionActivity.this);
                    return;
                }
            }
            break;
            case COMPLETED: {
                // A COMPLETED transaction offers the address-book prompt only when the recipient
                // has no stored label yet; otherwise it finishes at once.
                String label = storageManager.getLabelByAddress(mEthTransactionVO.getToAddr(),
                        mEthTransactionVO.getEthereumAccountVO().isTestNet());
                if (DCentCommonUtil.isEmptyString(label)) {
                    updateUi(TransactionStatus.ADDADDRESS);
                } else {
                    finishActivityResultOk();
                }
            }
            break;
        }
    }

    /**
     * Records the transaction before returning RESULT_OK. The info string has the form
     * from/millis/to/amount/gasPrice/suffix, where the suffix is "0" for RSK and "1/<token
     * contract>" for RRC20. Other coin types store no info string, but still get the optional
     * description label.
     */
    private void finishActivityResultOk() {
        if(transactionResult != null) {
            String transactionInfo = "0";
            switch (mEthTransactionVO.getEthereumAccountVO().getCoinType()) {
                case RRC20_TESTNET:
                case RRC20:
                    transactionInfo = "1/" + mEthTransactionVO.getContractTransactionVO().getAddress();
                    // token transactions fall through to store the info as well
                case RSK_TESTNET:
                case RSK:
                    transactionInfo = mEthTransactionVO.getEthereumAccountVO().getAddress() + "/" +
                            System.currentTimeMillis() + "/" + mEthTransactionVO.getToAddr() + "/" +
                            mEthTransactionVO.getAmount() + "/" + mEthTransactionVO.getGasPrice() + "/" +
                            transactionInfo;
                    Log.d(this.getClass().getName(), "tx_info :" + transactionInfo);
                    MbwManager.getInstance(this.getApplicationContext()).getMetadataStorage()
                            .storeTransactionInfo(transactionResult, transactionInfo);
                    break;
            }
            Log.d("zenmebex-test", "store label : " + transactionResult + " - " + mEthTransactionVO.getDesc());
            if(!DCentCommonUtil.isEmptyString(mEthTransactionVO.getDesc())) {
                MbwManager.getInstance(getApplicationContext()).getMetadataStorage()
                        .storeTransactionLabel(transactionResult, mEthTransactionVO.getDesc());
            }
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Builds the colored To, Amount and Max Fee text. Each value span starts after its heading, so
     * only the value and its trailing blank lines are tinted.
     */
    private SpannableStringBuilder getTransactionDetail() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String newlineDiv = System.getProperty("line.separator");

        builder.append(TRANSACTION_TO).append(newlineDiv);
        int startIdx = builder.length();
        builder.append(mEthTransactionVO.getToAddr()).append(newlineDiv).append(newlineDiv);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.eth_title)),
                startIdx, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        EthereumAccountVO ethAccountVO = mEthTransactionVO.getEthereumAccountVO();
        String transactionSymbol = ethAccountVO.getCoinType().getCurrentUnit();
        String amount;
        if (ethAccountVO.isTokenAccount()) {
            ContractTransactionVO contractTransactionVO = mEthTransactionVO.getContractTransactionVO();

            // Token amounts are scaled by the contract's decimals and shown with the token symbol.
            // For example, 1500000 with 6 decimals becomes 1.5.
            amount = EthereumUtils.applyTokenDecimal(mEthTransactionVO.getAmount(), Integer.valueOf(contractTransactionVO.getDecimals()));
            transactionSymbol = contractTransactionVO.getSymbol();
        } else {
            // For native coins the wei amount is converted to whole units; for example,
            // 1500000000000000000 becomes 1.5.
            amount = Convert.fromWei(mEthTransactionVO.getAmount(), Convert.Unit.ETHER).toPlainString();
        }

        builder.append(String.format(TRANSACTION_AMOUNT, transactionSymbol)).append(newlineDiv);
        startIdx = builder.length();
        builder.append(amount).append(newlineDiv).append(newlineDiv);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.eth_title)),
                startIdx, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Gas price is converted from wei to gwei before the fee calculation; for example,
        // 20000000000 wei becomes 20.
        BigDecimal gasPrice = Convert.fromWei(mEthTransactionVO.getGasPrice(), Convert.Unit.GWEI);
        String fee = EthereumUtils.calcMaxTransactionFee(gasPrice.toPlainString(), new BigInteger(mEthTransactionVO.getGasLimit()));
        String feeUnit = "ETH";

        // The RSK family, including its tokens, pays fees in RBTC; every other coin type is
        // labelled ETH.
        switch (mEthTransactionVO.getEthereumAccountVO().getCoinType()) {
            case RRC20:
            case RRC20_TESTNET:
            case RSK:
            case RSK_TESTNET:
                feeUnit = "RBTC";
                break;
        }

        builder.append(String.format(TRANSACTION_FEE, feeUnit)).append(newlineDiv);
        startIdx = builder.length();
        builder.append(fee);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.eth_title)),
                startIdx, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        maxTransactionFee = fee;

        return builder;
    }

    /**
     * Sets mTransactionStatus and the visibility of every view for the four screens. BROADCASTING
     * matches no branch, so it only changes the status and leaves the CONFIRMED layout showing.
     */
    private void updateUi(final TransactionStatus status) {
        mTransactionStatus = status;
        if (status == TransactionStatus.READY) {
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
        }
    }

    /**
     * First step of sending. It fetches the account's pending nonce, then continues into signing
     * inside the response callback. Both a thrown exception and a request failure are reported as
     * a network error.
     */
    public void getNonceToSendTransaction() {
        try {
            EthereumAccountVO ethereumAccountVO = mEthTransactionVO.getEthereumAccountVO();
            EtheApiManager.getApiInstance(ethereumAccountVO.getCoinType())
                    .getNonceForAddress(ethereumAccountVO.getAddress(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    failSendTransaction(R.string.no_network_connection);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // The result is a 0x-prefixed hex quantity; for example, "0x1a" becomes
                        // nonce 26. A missing or malformed field throws and reports
                        // transaction_not_sent.
                        BigInteger nonce = new BigInteger(json.getString("result").substring(2), 16);
                        getSignTransaction(nonce);
                    } catch (Exception e) {
                        failSendTransaction(R.string.transaction_not_sent);
                    }
                }
            });
        } catch (Exception e) {
            failSendTransaction(R.string.no_network_connection);
        }
    }

    /**
     * Runs from the network callback, so UI changes go through runOnUiThread while the device call
     * below blocks the current thread. The device reply must carry response.header.status
     * "success". Tokens return a ready signed transaction; native transfers return only v, r and
     * s, which are merged into a locally built transaction.
     */
    private void getSignTransaction(BigInteger nonce) {
        try {
            runOnUiThread(() -> {
                updateUi(TransactionStatus.CONFIRMED);
            });
            String txData = getSignedTransactionData(nonce);
            if (txData == null) {
                failSendTransaction(R.string.dcent_error_get_sign_transaction);
                return;
            }
            JSONObject txObj = new JSONObject(txData);
            JSONObject responseObj = txObj.getJSONObject("response");
            if (!responseObj.getJSONObject("header").getString("status").equals("success")) {
                failSendTransaction(R.string.dcent_error_get_sign_transaction);
                return;
            }

            if (mEthTransactionVO.getEthereumAccountVO().isTokenAccount()) {
                String signed = responseObj.getJSONObject("body").getJSONObject("parameter").getString("signed");
                encodeAndSendSignTransaction(signed);
            } else {
                RawTransaction rawTransaction = getRawTransaction(nonce);
                JSONObject paramsObj = responseObj.getJSONObject("body").getJSONObject("parameter");
                requestEthereumTransaction(rawTransaction, paramsObj);
            }
        } catch (Exception e) {
            failSendTransaction(R.string.dcent_error_get_sign_transaction);
        }
    }

    /**
     * Strips the sign byte that BigInteger.toByteArray adds when the top bit is set. For example,
     * 0x80 gives [0x00, 0x80], which becomes [0x80]. A value of zero gives an empty array.
     */
    private byte[] getUnsignedBigIntegerByteArray(BigInteger value) {
        byte[] valueByte = value.toByteArray();
        if (valueByte[0] == 0x00) {
            valueByte = Arrays.copyOfRange(valueByte, 1, valueByte.length);
        }
        return valueByte;
    }

    /**
     * Rebuilds the RLP-encoded signed transaction from the device's hex signature parts. Only the
     * first byte of v is passed on. The RawTransaction must carry the same nonce, gas, recipient,
     * value and data that the device signed, or the signature will not match.
     */
    private void requestEthereumTransaction(RawTransaction rawTransaction, JSONObject paramsObj) throws Exception {
        byte[] vByte = getUnsignedBigIntegerByteArray(new BigInteger(paramsObj.getString("sign_v").substring(2), 16));
        byte[] rValue = getUnsignedBigIntegerByteArray(new BigInteger(paramsObj.getString("sign_r").substring(2), 16));
        byte[] sValue = getUnsignedBigIntegerByteArray(new BigInteger(paramsObj.getString("sign_s").substring(2), 16));

        byte[] signedMessage = TransactionEncoder.encode(rawTransaction,
                TransactionEncoder.createEip155SignatureData(vByte[0], rValue, sValue));
        String signedTransactionData = Numeric.toHexString(signedMessage);

        encodeAndSendSignTransaction(signedTransactionData);
    }

    /**
     * Sends the same nonce, recipient, amount and gas values to the device, along with the chain
     * ID from the coin's API instance. These values must stay the same as those getRawTransaction
     * uses later. Token accounts also pass contract details, and native accounts pass the optional
     * data hex. The returned JSON string, or null, is parsed by getSignTransaction.
     */
    private String getSignedTransactionData(BigInteger nonce) {

        DcentManager dcentManager = MbwManager.getInstance(getApplicationContext()).getDcentManager();

        String to = mEthTransactionVO.getToAddr();
        String amount = mEthTransactionVO.getAmount();
        String gasLimit = mEthTransactionVO.getGasLimit();
        String gasPrice = mEthTransactionVO.getGasPrice();
        EthereumAccountVO ethereumAccountVO = mEthTransactionVO.getEthereumAccountVO();
        String chainId = String.valueOf(EtheApiManager.getApiInstance(ethereumAccountVO.getCoinType()).getChainId());

        String jsonResponse;
        if (ethereumAccountVO.isTokenAccount()) {
            Erc20AccountVO erc20AccountVO = (Erc20AccountVO) ethereumAccountVO;
            jsonResponse = dcentManager.getContractTransaction(HdKeyPath.valueOf(mEthTransactionVO.getEthereumAccountVO().getReceivingAddressPath()), nonce.toString(), to,
                    amount, gasLimit, gasPrice, erc20AccountVO.getTokenName(), erc20AccountVO.getContractAddress(),
                    String.valueOf(erc20AccountVO.getDecimals()), erc20AccountVO.getTokenSymbol(),chainId);
        } else {
            String dataHex = mEthTransactionVO.getTransactionData();
            jsonResponse = dcentManager.getEthereumSendTransaction(HdKeyPath.valueOf(mEthTransactionVO.getEthereumAccountVO().getReceivingAddressPath()),
                    nonce.toString(), to, amount, gasLimit, gasPrice, dataHex , chainId);
        }
        return jsonResponse;
    }

    /**
     * The amount and gas fields must be decimal integer strings, or the BigInteger constructor
     * throws; getSignTransaction then catches that as a signing error.
     */
    private RawTransaction getRawTransaction(BigInteger nonce) {

        String to = mEthTransactionVO.getToAddr();
        BigInteger amount = new BigInteger(mEthTransactionVO.getAmount());
        BigInteger gasLimit = new BigInteger(mEthTransactionVO.getGasLimit());
        BigInteger gasPrice = new BigInteger(mEthTransactionVO.getGasPrice());

        RawTransaction rawTransaction;
        if (!mEthTransactionVO.getEthereumAccountVO().isTokenAccount()) {
            String data = mEthTransactionVO.getTransactionData();
            rawTransaction = RawTransaction.createTransaction(nonce, gasPrice,
                    gasLimit, to, amount, data);
        } else {
            rawTransaction = RawTransaction.createContractTransaction(nonce, gasPrice,
                    gasLimit, amount, "");
        }
        return rawTransaction;
    }

    /**
     * Broadcasts the 0x-prefixed signed hex. A non-empty "result" is the transaction hash and
     * leads to COMPLETED. Otherwise the API's error.message is shown, or a generic API error if
     * that message is empty. A reply with no error object throws and also ends in the generic
     * error.
     */
    private void encodeAndSendSignTransaction(String signedTransactionData) throws IOException {
        runOnUiThread(() -> {updateUi(TransactionStatus.BROADCASTING);});

        Log.d("leminity", "check to send sign transaction : " + signedTransactionData);
        EtheApiManager.getApiInstance(mEthTransactionVO.getEthereumAccountVO().getCoinType())
                .forwardTransaction(signedTransactionData, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failSendTransaction(R.string.no_network_connection);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String postResponse = response.body().string();
                Log.d("leminity", "check to transaction response : " + postResponse);
                try {
                    JSONObject json = new JSONObject(postResponse);
                    String transactionHash = json.optString("result");
                    if (!DCentCommonUtil.isEmptyString(transactionHash)) {
                        transactionResult = transactionHash;

                        // Account balances are refreshed on the main handler after 3000 ms, for
                        // both native and token managers of this coin type.
                        WalletApplication.getInstance().getMainHandler().postDelayed(() -> {
                            EthereumAccountManager.getInstance(mEthTransactionVO.getEthereumAccountVO().getCoinType()).refreshAccountsBalance();
                            Erc20AccountManager.getInstance(mEthTransactionVO.getEthereumAccountVO().getCoinType()).refreshAccountsBalance();
                        }, 3000L);

                        runOnUiThread(() -> {updateUi(TransactionStatus.COMPLETED);});
                    } else {
                        String errorMessage = json.getJSONObject("error").optString("message");

                        if (DCentCommonUtil.isEmptyString(errorMessage)) {
                            errorMessage = getResources().getString(R.string.lt_error_api_occurred);
                        }
                        failSendTransaction(errorMessage);
                    }
                } catch (Exception e) {
                    failSendTransaction(R.string.lt_error_api_occurred);
                }
            }
        });
    }

    /**
     * Converts a string resource ID into text for the overload below.
     */
    private void failSendTransaction(int messageStringResId) {
        failSendTransaction(getResources().getString(messageStringResId));
    }

    /**
     * May be called from network threads, so the toast and finish are posted to the UI thread. The
     * activity closes without RESULT_OK and without storing any transaction metadata.
     */
    private void failSendTransaction(String message) {
        runOnUiThread(() -> {
            Dcent.showLongToast(DcentEthSignTransactionActivity.this, message);
            finish();
        });
    }
}
