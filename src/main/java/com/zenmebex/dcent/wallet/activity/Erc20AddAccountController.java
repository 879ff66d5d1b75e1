/*
 * Runs the ERC-20 section of an add-account form: it checks a typed contract address, fetches
 * token details for it, and records the token and account the user picks from dialogs. Token data
 * reaches bindTokenInfo either from the network lookup, posted back to the main handler, or from
 * the search dialog. Every change is reported through the delegate's onChangeInputValue, so the
 * host can call isValidInputValue again. The delegate also supplies the coin type, which selects
 * dialogs, API instance and hint, and the activity used to show the dialogs.
 */
package com.zenmebex.dcent.wallet.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.WalletApplication;
import com.zenmebex.dcent.wallet.dialog.Erc20TokenSearchDialog;
import com.zenmebex.dcent.wallet.dialog.EthereumAccountSelectDialog;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.network.EtheApiManager;
import com.zenmebex.dcent.wallet.network.vo.Erc20TokenVO;
import com.zenmebex.dcent.wallet.util.EthereumUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class Erc20AddAccountController {

    @BindView(R.id.ll_erc20)
    LinearLayout ll_erc20;
    @BindView(R.id.pb_contactAddressValidate)
    ProgressBar pb_contactAddressValidate;
    @BindView(R.id.et_contractAddress)
    EditText et_contractAddress;

    @BindView(R.id.tv_tokenSymbol)
    TextView tv_tokenSymbol;
    @BindView(R.id.btn_searchSymbol)
    Button btn_searchSymbol;

    @BindView(R.id.tv_tokenDecimal)
    TextView tv_tokenDecimal;

    @BindView(R.id.tv_ethAccount)
    TextView tv_ethAccount;
    @BindView(R.id.btn_ethAccount)
    Button btn_ethAccount;

    private final Handler HANDLER = WalletApplication.getInstance().getMainHandler();

    private Context mAppCtx;

    private OnErc20AccountDelegate mDelegate;

    private Erc20TokenVO mSelectTokenVO;
    private SyncAccountVO mSelectEthAccount;

    public Erc20AddAccountController(View content_erc20, OnErc20AccountDelegate delegate) {
        // Views must be bound before the watcher is attached below, because et_contractAddress
        // stays null until then.
        ButterKnife.bind(this,content_erc20);
        mAppCtx = content_erc20.getContext().getApplicationContext();
        mDelegate = delegate;
        et_contractAddress.addTextChangedListener(mTextWatcherTokenValidator);
    }

    /**
     * Every visibility change, showing or hiding, also discards the current token and account
     * selection.
     */
    public void setVisibility(int visibility) {
        ll_erc20.setVisibility(visibility);
        resetSelectInfomation();
    }
    public SyncAccountVO getSelectEthSyncAccountVO() {
        return mSelectEthAccount;
    }
    public Erc20TokenVO getSelectErc20TokenVO() {
        return mSelectTokenVO;
    }
    public void resetSelectInfomation() {
        mSelectEthAccount = null;
        mSelectTokenVO = null;

        // The watcher is still attached, so clearing the address field runs afterTextChanged,
        // which resets isValidContractAddress and notifies the delegate.
        et_contractAddress.setText("");
        tv_tokenSymbol.setText("");
        tv_tokenDecimal.setText("");
        tv_ethAccount.setText("");

        // Both RRC20 coin types get the RSK account hint; every other type gets the Ethereum one.
        if(mDelegate.getCoinType() == CoinType.RRC20 || mDelegate.getCoinType() == CoinType.RRC20_TESTNET ){
            tv_ethAccount.setHint(mAppCtx.getString(R.string.fragment_add_account_hint_rsk_account));
        } else {
            tv_ethAccount.setHint(mAppCtx.getString(R.string.fragment_add_account_hint_eth_account));
        }
    }
    public boolean isValidInputValue() {

        boolean isValid = true;
        boolean isRegisterSelectToken = mSelectTokenVO != null;
        boolean isRegisterSelectEthAccount = mSelectEthAccount != null;

        Log.d("leminity", "check to isValidInputValue : " + isValidContractAddress + ", " + isRegisterSelectToken + ", " + isRegisterSelectEthAccount);

        // True only when a token lookup was applied, a token object is held and an account was
        // chosen; losing any one of these gives false.
        if (isValidContractAddress && isRegisterSelectToken && isRegisterSelectEthAccount) {
            isValid = true;
        } else {
            isValid = false;
        }

        return isValid;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * onClick set
     */
    @OnClick(R.id.btn_ethAccount)
    public void onClickLoadEthereumAccountList() {
        EthereumAccountSelectDialog dialog = EthereumAccountSelectDialog.newInstance(mDelegate.getCoinType());
        // The lambda parameter shadows the field, so the assignment goes through this to store the
        // chosen account.
        dialog.setOnEthereumAccountSelectListener(mSelectEthAccount -> {
            this.mSelectEthAccount = mSelectEthAccount;
            tv_ethAccount.setText(mSelectEthAccount.getLabel());
            mDelegate.onChangeInputValue();
        });
        // The cast requires the delegate's activity to be an AppCompatActivity.
        dialog.show(((AppCompatActivity)mDelegate.getActivity()).getSupportFragmentManager(), "EthereumAccountSelectDialog");
    }
    @OnClick({R.id.tv_tokenSymbol, R.id.btn_searchSymbol})
    public void requestTokenList(){
        Erc20TokenSearchDialog dialog = Erc20TokenSearchDialog.newInstance(mDelegate.getCoinType());
        dialog.setOnTokenSelectListener(vo -> bindTokenInfo(vo));
        dialog.show(((AppCompatActivity)mDelegate.getActivity()).getSupportFragmentManager(), "Erc20TokenSearchDialog");
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    boolean isValidContractAddress = false;
    private TextWatcher mTextWatcherTokenValidator = new TextWatcher() {
        // Cancellation flag for the latest lookup; it is replaced rather than reset, so an older
        // response keeps its own flag.
        AtomicBoolean isCancelRequest = new AtomicBoolean(false);
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable userInput) {

            isValidContractAddress = false;
            String address = userInput.toString().trim();
            if (EthereumUtils.isCheckedAddress(address)) {

                // Setting the previous flag makes a still-pending response for an earlier address
                // return without effect, and a fresh flag is made for this request. Example:
                // typing address A and then B leaves A's callback seeing true, and only B's result
                // is applied.
                isCancelRequest.set(true);
                isCancelRequest = new AtomicBoolean(false);

                final boolean isTestnet = mDelegate.getCoinType().isTestnet();
                requestTokenInfomation(address,isTestnet, isCancelRequest);

            }

            // The delegate hears of every edit, valid or not, so it can check the input again.
            mDelegate.onChangeInputValue();

        }
    };
    private void requestTokenInfomation(String contractAddress, boolean isTestnet, AtomicBoolean isCancelRequest) {

        pb_contactAddressValidate.setVisibility(View.VISIBLE);
        // The result arrives through a callback and is posted to the main handler before any view
        // is touched; a null result shows a toast and leaves the address marked invalid.
        EtheApiManager.getApiInstance(mDelegate.getCoinType()).getTokenInfomation(contractAddress, erc20TokenVO -> postRunnable(()-> {

            if (isCancelRequest.get()) {
                return;
            }
            pb_contactAddressValidate.setVisibility(View.GONE);
            if (erc20TokenVO == null) {
                String message = mAppCtx.getString(R.string.fragment_add_account_fail_get_token_info);
                Dcent.showToast(mAppCtx, message);
                return;
            }

            bindTokenInfo(erc20TokenVO);

        }));
    }
    private void bindTokenInfo(Erc20TokenVO erc20TokenVO) {
        // Detaching the watcher around setText keeps this programmatic write from clearing
        // isValidContractAddress and starting another lookup for the same address.
        et_contractAddress.removeTextChangedListener(mTextWatcherTokenValidator);
        et_contractAddress.setText(erc20TokenVO.getTokenContractAddress());
        et_contractAddress.addTextChangedListener(mTextWatcherTokenValidator);
        tv_tokenSymbol.setText(erc20TokenVO.getSymbol());
        tv_tokenDecimal.setText(String.valueOf(erc20TokenVO.getDecimals()));

        isValidContractAddress = true;
        mSelectTokenVO = erc20TokenVO;

        mDelegate.onChangeInputValue();
    }
    /**
     * Queues the work on the handler from WalletApplication.getMainHandler, so views are changed
     * on that handler's thread.
     */
    private void postRunnable(Runnable runnable) {
        HANDLER.post(()-> runnable.run());
    }

    /**
     * Host hooks: the activity used to show dialogs, the coin type that selects API, dialogs and
     * hint, and a callback invoked after each input change.
     */
    public interface OnErc20AccountDelegate{
        Activity getActivity();
        CoinType getCoinType();
        void onChangeInputValue();
    }
}
