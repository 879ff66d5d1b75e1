/*
 * Drives the send screen for an Ethereum-family account (Ethereum, Kovan, RSK and their
 * ERC20/RRC20 token types), from input through a confirmation view to handing the transaction off
 * for signing. onCreate binds the views, registers text watchers and starts an asynchronous gas
 * price fetch. Each watcher re-validates its field and writes a shared boolean flag; the address,
 * amount and data flags enable Next, and the gas limit, gas price and total-cost flags enable
 * Send. Next swaps to the confirmation layout. Send builds an EthereumTransactionVO and starts
 * DcentEthSignTransactionActivity, and scan, address book and signing results return through
 * callbackActivityResult, keyed by request code.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.CurrencySwitcher;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.StringHandleConfig;
import com.zenmebex.dcent.wallet.activity.AddressbookActivity;
import com.zenmebex.dcent.wallet.activity.ScanActivity;
import com.zenmebex.dcent.wallet.activity.StringHandlerActivity;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.dongle.DcentEthSignTransactionActivity;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.network.EtheApiManager;
import com.zenmebex.dcent.wallet.network.EtherscanAPI;
import com.zenmebex.dcent.wallet.network.RskAPI;
import com.zenmebex.dcent.wallet.network.vo.ContractTransactionVO;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;
import com.zenmebex.dcent.wallet.network.vo.EthereumAccountVO;
import com.zenmebex.dcent.wallet.network.vo.EthereumTransactionVO;
import com.zenmebex.dcent.wallet.util.AfterTextChangedTextWatcher;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;
import com.zenmebex.dcent.wallet.util.DCentCommonUtil;
import com.zenmebex.dcent.wallet.util.EthereumUtils;
import com.zenmebex.dcent.wallet.util.NumberTextWatcher;
import com.zenmebex.dcent.wallet.util.Utils;
import com.mrd.bitlib.model.EthereumAddress;
import com.gallelin.wapi.wallet.currency.CurrencyValue;
import com.gallelin.wapi.wallet.currency.ExchangeBasedBitcoinValue;
import com.gallelin.wapi.wallet.currency.ExchangeBasedCurrencyValue;
import com.gallelin.wapi.wallet.currency.ExchangeBasedEthereumValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;
import org.web3j.utils.Convert;

/**
 * ButterKnife fills every view field in onCreate, so no other method here may run before onCreate
 * has bound the views.
 */
public class SendActivityEthereumLifecycleObserver extends SendActivityLifecycleObserver {


    public static final int REQUEST_CODE_SEND_ETH = 67;
    /**
     * callbackActivityResult switches on these request codes, so they must differ from each other
     * and from DcentEthSignTransactionActivity.REQUEST_CODE_SIGN_TRANSACTION_ETH; the camera code
     * is matched separately in callbackRequestPermissionsResult.
     */
    private static final int SCAN_RESULT_CODE = 2;
    private static final int ADDRESS_BOOK_RESULT_CODE = 3;
    private static final int CAMERA_PERMISSION_REQUEST = 11;

    /**
     * Used with matches(), so the whole string must be one or more hex digits and an empty string
     * never passes; the data watcher removes any 0x prefix before testing.
     */
    private final Pattern PATTERN_VERIFY_HEX = Pattern.compile("\\p{XDigit}+");
    /**
     * 21000 is the gas cost of a plain Ethereum value transfer; the gas limit field starts at this
     * value, and the gas limit watcher marks anything lower as invalid.
     */
    private final BigInteger MIN_GAS_LIMIT = new BigInteger("21000");
    private final BigInteger BIG_INT_ZERO = new BigInteger("0");
    private final BigDecimal BIG_DECIMAL_ZERO = new BigDecimal("0");

    /**
     * Flags written by the text watchers: bIsReadyDestAddr, bIsReadyAmount and bIsDataValid gate
     * Next, and the three bIsValid gas and cost flags gate Send. bIsDataValid starts true because
     * the data field starts empty, and empty data is accepted.
     */
    private boolean bIsReadyDestAddr;
    private boolean bIsReadyAmount;
    private boolean bIsValidGasPrice;
    private boolean bIsValidGasLimit;
    private boolean bIsValidTotalCost;
    private boolean bIsDataValid = true;

    // account
    private EthereumAccountVO mEthAccountVO;
    // bind view
    @BindView(R.id.et_dest_address) EditText et_dest_address;
    @BindView(R.id.et_amount) EditText et_amount;
    @BindView(R.id.et_fee) EditText et_fee;
    @BindView(R.id.et_GasPrice) EditText et_GasPrice;
    @BindView(R.id.et_GasLimit) EditText et_GasLimit;
    @BindView(R.id.et_transaction_data) EditText et_transaction_data;

    @BindView(R.id.tv_max_fee) TextView tv_max_fee;
    @BindView(R.id.et_desc) EditText et_desc;
    @BindView(R.id.btn_send_confirm) Button btn_send_next;
    @BindView(R.id.btn_send_eth) Button btn_send_eth;

    @BindView(R.id.cd_fiat_value) CurrencyDisplay cd_fiat_value;
    @BindView(R.id.cd_amount_fiat_value) CurrencyDisplay cd_amount_fiat_value;
    @BindView(R.id.cd_fee_fiat_value) CurrencyDisplay cd_fee_fiat_value;
    @BindView(R.id.cd_max_fee_fiat_value) CurrencyDisplay cd_max_fee_fiat_value;


    @BindView(R.id.btn_camera) ImageButton btn_camera;
    @BindView(R.id.btn_send) Button btn_send;
    @BindView(R.id.btn_paste) Button btn_paste;
    @BindView(R.id.btn_receive) Button btn_receive;
    @BindView(R.id.btn_favorite) ImageButton btn_favorite;
    // spinner fee
    @BindView(R.id.sp_fee) AppCompatSpinner sp_fee;
    // balance
    @BindView(R.id.tv_coin_value) TextView tv_coin_value;
    @BindView(R.id.tv_title) TextView tv_title;
    @BindView(R.id.tv_btc) TextView tv_btc;
    // fee
    @BindView(R.id.tv_LabelGasPrice) TextView tv_LabelGasPrice;
    @BindView(R.id.tv_LabelGasLimit) TextView tv_LabelGasLimit;

    // confirmation layout
    @BindView(R.id.svSendLayoutInput) ScrollView svSendLayoutInput;
    @BindView(R.id.svSendLayoutCerity) ScrollView svSendLayoutCerity;
    @BindView(R.id.tv_Cerifytitle) TextView tv_Cerifytitle;
    @BindView(R.id.linearLayout) LinearLayout linearLayout;
    @BindView(R.id.tv_etherRcpntsAddr) TextView tv_etherRcpntsAddr;
    @BindView(R.id.tv_etherSendAmount) TextView tv_etherSendAmount;

    private Map<String, BigDecimal> mExchangeMap = new HashMap<>();


    /**
     * The account decides every coin-specific branch: isTokenAccount() selects the token or native
     * flow, and getCoinType() selects Ethereum or RSK chain handling.
     */
    public SendActivityEthereumLifecycleObserver(EthereumAccountVO accountVO, ActivityInteract activityInteract) {
        super(activityInteract);
        mEthAccountVO = accountVO;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Binding must come first because every later step here touches the bound views.
        ButterKnife.bind(this, getActivity());
        CurrencySwitcher currencySwitcher = MbwManager.getInstance(getActivityInteract().getContext()).getCurrencySwitcher();
        cd_fiat_value.setCurrencySwitcher(currencySwitcher);
        cd_amount_fiat_value.setCurrencySwitcher(currencySwitcher);
        cd_max_fee_fiat_value.setCurrencySwitcher(currencySwitcher);

        bindBalanceInfo();
        // The fee field and fee spinner are hidden; on this screen the fee is derived from gas
        // price times gas limit and shown in tv_max_fee.
        cd_fee_fiat_value.setVisibility(View.GONE);
        et_fee.setVisibility(View.GONE);
        sp_fee.setVisibility(View.GONE);

        // Free-form call data is offered only for native-coin sends; a token send is built from
        // the contract details in createTransactionVO instead.
        et_transaction_data.setVisibility(isTokenAccount() ? View.GONE : View.VISIBLE);
        btn_send_next.setText(R.string.fragment_send_button_label_next);
        addDecimalFormatWather();
        addTextWatcherForValidation();

        // Setting this text fires the gas limit watchers registered just above, which is how
        // bIsValidGasLimit gets computed for the default value, so the watchers must be added
        // before this line.
        et_GasLimit.setText(MIN_GAS_LIMIT.toString());

        if(isTokenAccount()){
            // Caps the digits typed after the separator at the token's decimals; with 6 decimals,
            // 1.123456 is accepted but a seventh fraction digit is refused.
            et_amount.setFilters(new InputFilter[]{new SendActivityEthereumLifecycleObserver.DecimalDigitsInputFilter(getErc20AccountVO().getDecimals())});
        }

        // gas price
        getAverageGasPrice(0);
        updateSendAmountToCurrency();

    }



    @Override
    public boolean onBackPressed() {
        // While the confirmation layout is shown, back returns to the input layout and reports the
        // event as handled; returning false leaves normal back handling to the caller.
        if(svSendLayoutInput.getVisibility() == View.GONE){
            svSendLayoutInput.setVisibility(View.VISIBLE);
            svSendLayoutCerity.setVisibility(View.GONE);
            return true;
        }
        return false;
    }


    private boolean isTokenAccount(){
        return mEthAccountVO.isTokenAccount();
    }

    /**
     * Returns null for native accounts, so every caller checks isTokenAccount() first or runs only
     * on token paths.
     */
    private Erc20AccountVO getErc20AccountVO(){
        if(isTokenAccount()){
            return (Erc20AccountVO)mEthAccountVO;
        }
        return null;
    }



    private void bindBalanceInfo() {
        if(mEthAccountVO.isTokenAccount()){ // Erc20
            tv_coin_value.setText(getErc20AccountVO().getTokenBalance());
            tv_btc.setText(getErc20AccountVO().getTokenSymbol());
        }else{ // Ethereum
            tv_coin_value.setText(mEthAccountVO.getBalance());
        }
        cd_fiat_value.setValue(mEthAccountVO.getCurrencyValue());
    }


    /**
     * Only native-coin amounts count as spent value; token accounts and unparsable text yield
     * zero, so for tokens the total-cost check covers gas alone.
     */
    private BigDecimal getSendEthAmount(){
        try {
            if(!isTokenAccount()){
                return new BigDecimal(et_amount.getText().toString());
            }
        }catch(Exception e){}
        return BIG_DECIMAL_ZERO;
    }


    /**
     * Empty or non-numeric text is read as zero instead of throwing; whether zero is acceptable
     * depends on the coin type in validationAvaliableSendEth.
     */
    private BigDecimal getGasPriceValueToGwei(){
        BigDecimal gasPrice;
        try {
            gasPrice = new BigDecimal(et_GasPrice.getText().toString());
        }catch(Exception e){
            gasPrice = new BigDecimal("0");
        }
        return gasPrice;
    }
    /**
     * Removes the commas that NumberTextWatcher inserts, so "21,000" parses to 21000; the result
     * is a plain gas unit count, and unparsable text gives zero.
     */
    private BigInteger getGasLimitValueToWei(){
        BigInteger gasLimit;
        try {
            gasLimit = new BigInteger(et_GasLimit.getText().toString().replace(",",""));
        }catch(Exception e){
            gasLimit = new BigInteger("0");
        }
        return gasLimit;
    }


    // gas price
    private void getAverageGasPrice(int retryCnt){
        try {
            if(retryCnt >= 3){
                Log.e(SendActivityLifecycleObserver.class.getSimpleName(), "Fail to load gas average price");
                return;
            }
            EtheApiManager.getApiInstance(mEthAccountVO.getCoinType()).getGasPrice(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    getAverageGasPrice(retryCnt+1);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try{
                        JSONObject json = new JSONObject(response.body().string());
                        float gasPrice = 0.0f;
                        switch (mEthAccountVO.getCoinType()){
                            case ETHEREUM:
                            case ETHEREUM_KOVAN:
                            case ERC20:
                            case ERC20_KOVAN:
                                // For the Ethereum family the "average" field is scaled by 0.1
                                // before it is shown as the gas price; for example "200" becomes
                                // 20.0.
                                gasPrice = Float.valueOf(json.optString("average")) * 0.1f;
                                break;
                            case RSK:
                            case RSK_TESTNET:
                            case RRC20:
                            case RRC20_TESTNET:
                                // For the RSK family, "result" holds a hex wei value; it is parsed
                                // in base 16 and divided by 1e9 to give gwei, so 0x3b9aca00
                                // (1000000000 wei) becomes 1.0.
                                gasPrice = new BigInteger(json.getString("result").replace("0x",""), 16).floatValue() / 1e9f;
                                break;
                            default:break;
                        }
                        // Copied into an effectively final local so the lambda can capture it.
                        float price = gasPrice;
                        // Views may only be touched on the UI thread. Setting the text also fires
                        // the gas price watcher, which recomputes the fee and the Send flags.
                        getActivity().runOnUiThread(()->{
                            et_GasPrice.setText(String.valueOf(price));
                            updateMaxTransactionFee();
                        });

                    }catch(Exception e){
                        getAverageGasPrice(retryCnt+1);
                    }
                }
            });

        } catch (IOException e) {
            getAverageGasPrice(retryCnt+1);
        }
    }


    @OnClick(R.id.btn_send_confirm)
    public void onClickNext(View v){
        // Only swaps layouts and copies values for display. Nothing is validated here, so this
        // relies on Next being enabled only while the address, amount and data flags are all true.
        svSendLayoutInput.setVisibility(View.GONE);
        svSendLayoutCerity.setVisibility(View.VISIBLE);

        tv_etherRcpntsAddr.setText(et_dest_address.getText().toString());
        
        CoinType coinType = mEthAccountVO.getCoinType();
        String symbol = coinType.getCurrentUnit();

        // Token coin types show the token's own symbol instead of the chain unit.
        if( (coinType == CoinType.ERC20 || coinType == CoinType.ERC20_KOVAN || coinType == CoinType.RRC20 || coinType == CoinType.RRC20_TESTNET))
        {
            symbol = getErc20AccountVO().getTokenSymbol();
        }
        
        tv_etherSendAmount.setText(String.format("%s %s", et_amount.getText().toString(),symbol));
    }


    @OnClick(R.id.btn_send_eth)
    public void onClickSend(View v) {
        Activity activity = getActivity();
        final MbwManager mbw = MbwManager.getInstance(activity);

        // Signing needs a connected device; without one a toast is shown and nothing else happens.
        if (!mbw.getDcentManager().isConnected()) {
            Dcent.showConnectPleaseToast(activity);
            return;
        }
        
        Activity sendActivity = getActivity();
        Intent intent = new Intent(sendActivity, DcentEthSignTransactionActivity.class);
        intent.putExtra("args_transaction_vo", createTransactionVO());
        // Request code REQUEST_CODE_SIGN_TRANSACTION_ETH is matched in callbackActivityResult,
        // which finishes this screen on success.
        sendActivity.startActivityForResult(intent, DcentEthSignTransactionActivity.REQUEST_CODE_SIGN_TRANSACTION_ETH);

    }


    /**
     * Gwei and ether strings are converted to wei, and splitting on "." keeps only the integer
     * part, so fractions of a wei are dropped; for example 1.5000000005 gwei gives "1500000000".
     * toPlainString keeps the result out of exponent notation.
     */
    private EthereumTransactionVO createTransactionVO(){
        final String gasPriceWei	= Convert.toWei(et_GasPrice.getText().toString(), Convert.Unit.GWEI).toPlainString().split("\\.")[0];
        final String gasLimitWei	= getGasLimitValueToWei().toString();

        String recipientsAddress	= et_dest_address.getText().toString();
        String amount	= et_amount.getText().toString();
        String desc	= et_desc.getText().toString();

        if(!isTokenAccount()){

            final String amountWei 	= Convert.toWei(amount, Convert.Unit.ETHER).toPlainString().split("\\.")[0];

            String data    = et_transaction_data.getText().toString();
            // Ethereum and Kovan data always gets a 0x prefix, so empty data becomes "0x". RSK
            // data is prefixed only when non-empty, so empty data stays an empty string, and other
            // coin types keep the text as typed.
            if (!isStartHexPrefix(data)){
                switch (mEthAccountVO.getCoinType()){
                    case ETHEREUM:
                    case ETHEREUM_KOVAN:
                        data = "0x".concat(data);
                        break;
                    case RSK:
                    case RSK_TESTNET:
                    	if(data != null && data.length() > 0)
                    	{
                    		data = "0x".concat(data);
                    	}
                        break;
                    default:break;
                }
            }
            return new EthereumTransactionVO(
                mEthAccountVO,
                recipientsAddress,
                amountWei,
                gasPriceWei,
                gasLimitWei,
                data,
                desc
            );
        }else{
            // The token amount is scaled by 10^decimals into base units; 1.5 with 18 decimals
            // gives 1500000000000000000. stripTrailingZeros removes the leftover ".0" scale, and
            // toPlainString prints the digits without exponent notation.
            BigDecimal tokenAmount = new BigDecimal(amount);
            BigDecimal convert 	= new BigDecimal(10);
            BigDecimal sendAmount 	= tokenAmount.multiply(convert.pow(getErc20AccountVO().getDecimals()));
            String amountWei 	= sendAmount.stripTrailingZeros().toPlainString();
            ///convert values
            ContractTransactionVO contractTransactionVO = new ContractTransactionVO(
                getErc20AccountVO().getTokenName(),
                getErc20AccountVO().getContractAddress(),
                String.valueOf(getErc20AccountVO().getDecimals()),
                getErc20AccountVO().getTokenSymbol()
            );
            return new EthereumTransactionVO (
                mEthAccountVO,
                recipientsAddress,
                amountWei,
                gasPriceWei,
                gasLimitWei,
                contractTransactionVO);
        }
    }

    // onClickCamera - Eth
    @OnClick(R.id.btn_camera)
    void onClickCamera() {
        final Activity activity = getActivity();
        // Without camera permission, a toast explains the need when the platform asks for a
        // rationale, and then the permission is requested. Once it is granted, the scan starts
        // from callbackRequestPermissionsResult rather than here.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                Toast.makeText(activity, R.string.need_camera_permission, Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        } else {
            runScan();
        }
    }


    // onClickPaste - Eth
    @OnClick(R.id.btn_paste)
    void onClickPaste() {
        // Pasted text is trimmed and written to the address field only if it passes the
        // chain-specific address check, so invalid clipboard contents are ignored without
        // feedback.
        String clipboardString = Utils.getClipboardString(getActivity());
        if (clipboardString == null || clipboardString.length() == 0) {
            return;
        }
        final String address = clipboardString.trim();
        boolean isRskChain = false;
        int chainId = 0;

        CoinType coinType = mEthAccountVO.getCoinType();
        // RSK-family types take their chain id from RskAPI and set the RSK flag, and every other
        // type uses EtherscanAPI; both honour the testnet flag, and the chain id reaches
        // isCheckedAddress as a string.
        switch (coinType){
            case RSK:
            case RSK_TESTNET:
            case RRC20:
            case RRC20_TESTNET:
                chainId = RskAPI.getInstance(coinType.isTestnet()).getChainId();
                isRskChain = true;
                break;
            default:
                chainId = EtherscanAPI.getInstance(coinType.isTestnet()).getChainId();
                break;
        }
        if(EthereumUtils.isCheckedAddress(address, isRskChain, String.valueOf(chainId))){
             et_dest_address.setText(address);
        }
    }

    // onClickFavorite - Eth
    @OnClick(R.id.btn_favorite)
    void onClickFavorite() {
        final Activity activity = getActivity();
        // The account is passed along, and the chosen address comes back under
        // ADDRESS_BOOK_RESULT_CODE in callbackActivityResult.
        Intent addresses = new Intent(activity, AddressbookActivity.class)
                .putExtra("account", mEthAccountVO);
        activity.startActivityForResult(addresses, ADDRESS_BOOK_RESULT_CODE);
    }

    /*** callback ***/
    @Override
    public void callbackRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode){
            case CAMERA_PERMISSION_REQUEST:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, is treated the same as a rejection.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runScan();
                } else {
                    Toast.makeText(getActivity(), R.string.camera_permission_rejected, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void callbackActivityResult(int requestCode, int resultCode, Intent intent) {
        final Activity activity = getActivityInteract().getActivity();
        switch (requestCode) {
            case SCAN_RESULT_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Only ADDRESS results fill the field. The cast to EthereumAddress relies on
                    // runScan configuring the scanner for an Ethereum or RSK address action.
                    StringHandlerActivity.ResultType type = (StringHandlerActivity.ResultType) intent.getSerializableExtra("type");
                    if(type == StringHandlerActivity.ResultType.ADDRESS){
                        EthereumAddress address = (EthereumAddress) StringHandlerActivity.getAddress(intent);
                        et_dest_address.setText(address.getAddress());
                    }
                } else if (intent != null) {
                    // On cancel or failure, any error string carried by the result is shown as a
                    // toast.
                    String error = intent.getStringExtra("error");
                    if (error != null) {
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case ADDRESS_BOOK_RESULT_CODE:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }

                // An OK result must carry an address, and checkNotNull throws NullPointerException
                // otherwise. The address then goes through the same chain-specific check as pasted
                // text.
                String addressString = Preconditions.checkNotNull(intent.getStringExtra("address"));
                boolean isRskChain = false;
                int chainId = 0;
                CoinType coinType = mEthAccountVO.getCoinType();
                switch (coinType){
                    case RSK:
                    case RSK_TESTNET:
                    case RRC20:
                    case RRC20_TESTNET:
                        chainId = RskAPI.getInstance(coinType.isTestnet()).getChainId();
                        isRskChain = true;
                        break;
                    default:
                        chainId = EtherscanAPI.getInstance(coinType.isTestnet()).getChainId();
                        break;
                }
                if(EthereumUtils.isCheckedAddress(addressString, isRskChain, String.valueOf(chainId))){
                    et_dest_address.setText(addressString);
                }
                break;
            case DcentEthSignTransactionActivity.REQUEST_CODE_SIGN_TRANSACTION_ETH: // signing activity started from onClickSend
                if (resultCode == Activity.RESULT_OK) {
                    // Reports success to whatever started this screen, then closes it.
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
                break;
        }
    }


    /**
     * Picks the address format the scanner accepts: RSK mainnet, RSK testnet, or Ethereum for all
     * remaining coin types, Kovan and ERC20 included.
     */
    private void runScan(){
        StringHandleConfig config = StringHandleConfig.noHandling();
        switch (mEthAccountVO.getCoinType()){
            case RSK:
            case RRC20:
                config.addressAction = StringHandleConfig.CoinAddrAction.RSK;
                break;
            case RSK_TESTNET:
            case RRC20_TESTNET:
                config.addressAction = StringHandleConfig.CoinAddrAction.RSK_TESTNET;
                break;
            default:
                config.addressAction = StringHandleConfig.CoinAddrAction.ETHEREUM;
                break;
        }
        ScanActivity.callMe(getActivity(), SCAN_RESULT_CODE, config); // SCAN_RESULT_CODE : 2
    }


    /**
     * add decimal format WATCHER
     */
    private void addDecimalFormatWather() {
        // gasLimit
        et_GasLimit.addTextChangedListener(new NumberTextWatcher(et_GasLimit));

    }



    //amount validation
    private boolean isAvailableTokenBalance(String sendAmountString){
        // True only when 0 < amount <= token balance, so a balance of 10 allows exactly 10. Any
        // parse failure, including empty text, gives false.
        try {
            BigDecimal balance      = getErc20AccountVO().getBigDecimalTokenBalance();
            BigDecimal sendAmount   = new BigDecimal(sendAmountString);
            return balance.compareTo(sendAmount) >= 0 && sendAmount.compareTo(BigDecimal.valueOf(0)) > 0 ? true : false;
        }catch(Exception e){
            return false;
        }
    }


    /**
     * The balance is converted through wei back to a plain ether BigDecimal and must be strictly
     * greater than the amount; balance 1.0 with amount 1.0 gives false. Parse failures give false.
     */
    private boolean isAvailableEthereumBalance(String sendAmountString){
        try {
            BigDecimal balance              = new BigDecimal(Convert.fromWei(EthereumUtils.getBalanceWeiFromEth(mEthAccountVO.getBalance()).toString(), Convert.Unit.ETHER).toPlainString());
            BigDecimal sendAmount           = new BigDecimal(sendAmountString);

            Log.d(getClass().getName(), "address :  "+ mEthAccountVO.getAddress() );
            Log.d(getClass().getName(), "account balance: "+ balance +  "  sendAmount : " + sendAmount);

            return balance.compareTo(sendAmount) > 0 && sendAmount.compareTo(BigDecimal.valueOf(0)) > 0 ? true : false;
        }catch(Exception e){
            return false;
        }
    }


    private void addTextWatcherForValidation() {
        // Destination Address
        et_dest_address.addTextChangedListener(new AfterTextChangedTextWatcher(text->{
            // Every edit re-checks the address against the chain id and the RSK flag, turns the
            // text red when it fails, and refreshes Next.
            int chainId = EtheApiManager.getApiInstance(mEthAccountVO.getCoinType()).getChainId();
            boolean isRskChain = false;
            switch (mEthAccountVO.getCoinType()){
                case RSK:
                case RSK_TESTNET:
                case RRC20:
                case RRC20_TESTNET:
                    isRskChain = true;
                    break;
                default:break;
            }

            bIsReadyDestAddr = EthereumUtils.isCheckedAddress(text, isRskChain, String.valueOf(chainId));
            et_dest_address.setTextColor(bIsReadyDestAddr ? Color.BLACK : Color.RED);
            updateNextButton();
        }));

        // amount
        et_amount.addTextChangedListener(new AfterTextChangedTextWatcher(text->{
            // An amount change affects both buttons: it sets bIsReadyAmount for Next and, through
            // validationAvaliableSendEth, bIsValidTotalCost for Send.
            bIsReadyAmount = this.isTokenAccount() ? isAvailableTokenBalance(text) :  isAvailableEthereumBalance(text);
            et_amount.setTextColor(bIsReadyAmount ? Color.BLACK : Color.RED);
            updateSendAmountToCurrency();
            updateNextButton();
            validationAvaliableSendEth();
            updateSendButton();
        }));

        // gas limit
        et_GasLimit.addTextChangedListener(new AfterTextChangedTextWatcher(text->{
            try {
                // A dot is removed by rewriting the text, which fires this watcher again with the
                // cleaned value, so returning here skips validating the intermediate text.
                if(text.contains(".")){
                    et_GasLimit.setText(text.replace(".",""));
                    return;
                }
                // Limits below 21000 fail; "20,999" parses to 20999 and is invalid.
                bIsValidGasLimit = getGasLimitValueToWei().compareTo(MIN_GAS_LIMIT) >= 0;
                updateMaxTransactionFee();
            } catch (Exception e) {
                bIsValidGasLimit = false;
            }
            // validationAvaliableSendEth, called right after this, colors the same view again from
            // the balance check, so its result is the one that stays visible.
            tv_max_fee.setTextColor(bIsValidGasLimit ? Color.WHITE : Color.RED);
            validationAvaliableSendEth();
            updateSendButton();
        }));

        // gas price
        et_GasPrice.addTextChangedListener(new AfterTextChangedTextWatcher(text->{
            try {
                // The numeric range of the price is checked later by validationAvaliableSendEth
                // through bIsValidTotalCost, not by this flag.
                updateMaxTransactionFee();
                bIsValidGasPrice = true;
            } catch (Exception e) {
                bIsValidGasPrice = false;
            }
            validationAvaliableSendEth();
            updateSendButton();
        }));

        et_transaction_data.addTextChangedListener(new AfterTextChangedTextWatcher(text->{
            // Starts invalid and becomes valid only for empty text, or for hex digits after an
            // optional 0x within the length limit. The limit drops by two when the prefix is
            // removed, so prefixed and bare input allow the same number of hex digits; "0x" alone
            // is tested whole and fails because 'x' is not hex.
            bIsDataValid = false;
            if(text.length() > 0){
                int maxLen	= 7800; //max length of input
                if(text.length() > 2 && isStartHexPrefix(text)){
                    maxLen = 7798; //2 is prefix string length(0x)
                    text = text.substring(2);
                }
                if(PATTERN_VERIFY_HEX.matcher(text).matches() && text.getBytes().length <= maxLen){
                    bIsDataValid = true;
                }
            }else{
                bIsDataValid = true;
            }
            updateNextButton();
        }));
    }

    /**
     * Needs at least two characters after trimming but tests the untrimmed value, so " 0x12" with
     * a leading space does not count as prefixed.
     */
    private boolean isStartHexPrefix(String value){
        if(DCentCommonUtil.isEmptyString(value)){
            return false;
        }
        if(value.trim().length() < 2){
            return false;
        }
        return value.startsWith("0x");
    }

    /**
     * The fee text falls back to "0" when the calculation throws. Its fiat value is priced as ETH
     * by default, and as BTC for RSK-family coins, whose fee is labelled RBTC.
     */
    private void updateMaxTransactionFee(){
        String txFee = "0";
        try {
            Log.d(getClass().getName(), "et_GasPrice.getText().toString()"+ et_GasPrice.getText().toString());
            txFee = EthereumUtils.calcMaxTransactionFee(et_GasPrice.getText().toString(), getGasLimitValueToWei());
        } catch (Exception e) {}

        CurrencyValue etherValue = ExchangeBasedEthereumValue.from(new BigDecimal(txFee), "ETH");
        switch (mEthAccountVO.getCoinType()){
            case RSK:
            case RSK_TESTNET:
            case RRC20:
            case RRC20_TESTNET:
                tv_max_fee.setText(txFee.concat(" RBTC"));
                etherValue = ExchangeBasedBitcoinValue.from(new BigDecimal(txFee), "BTC");
                break;
            default:
                tv_max_fee.setText(txFee.concat(" ETH"));
                break;
        }

        cd_max_fee_fiat_value.setValue(etherValue);
    }


    /**
     * Builds the total cost in wei as gasLimit times the gas price converted from gwei, plus the
     * amount converted from ether, and requires the balance to be strictly greater. For example,
     * limit 21000 at 20 gwei costs 420000000000000 wei, so sending 1 ether needs more than 1.00042
     * ether.
     */
    private void validationAvaliableSendEth(){
        boolean bValidGasPrice = false;
        boolean bValidGasLimit = false;

        BigDecimal gasPrice = getGasPriceValueToGwei();
        BigInteger gasLimit = getGasLimitValueToWei();
        BigDecimal sendAmount = getSendEthAmount();


        // RSK-family coins accept a zero gas price, while the others require it to be strictly
        // positive; every type needs a positive gas limit.
        switch (mEthAccountVO.getCoinType()){
            case RSK:
            case RSK_TESTNET:
            case RRC20:
            case RRC20_TESTNET:
                bValidGasLimit = gasLimit.compareTo(BIG_INT_ZERO) > 0;
                bValidGasPrice = gasPrice.compareTo(BIG_DECIMAL_ZERO) >= 0;
                break;
            default:
                bValidGasLimit = gasLimit.compareTo(BIG_INT_ZERO) > 0;
                bValidGasPrice = gasPrice.compareTo(BIG_DECIMAL_ZERO) > 0;
                break;
        }

        // toBigInteger drops any fraction of a wei left by the conversions.
        BigInteger bGasPrice	= Convert.toWei(gasPrice.toPlainString(), Convert.Unit.GWEI).toBigInteger();
        BigInteger bSendAmount	= Convert.toWei(sendAmount.toPlainString(), Convert.Unit.ETHER).toBigInteger();
        BigInteger totalCost	= gasLimit.multiply(bGasPrice).add(bSendAmount);
        boolean bValidAmount = false;

        Log.d(getClass().getName(), "mEthAccountVO.getBalance :"+ mEthAccountVO.getBalance());

        // This reads getBalance(), not the token balance shown by bindBalanceInfo, and since
        // getSendEthAmount gives zero for tokens, only gas is weighed against it there.
        BigInteger myCurrentBalance	= EthereumUtils.getBalanceWeiFromEth(mEthAccountVO.getBalance());
        bValidAmount	= myCurrentBalance.compareTo(totalCost) > 0;

        tv_max_fee.setTextColor(bValidAmount ? Color.WHITE : Color.RED);
        cd_max_fee_fiat_value.setTextColor(bValidAmount ? Color.WHITE : Color.RED);

        // All three checks must hold; this flag and the two watcher flags together decide whether
        // Send is enabled.
        bIsValidTotalCost = bValidGasPrice && bValidGasLimit && bValidAmount ? true : false;
        Log.d("SendEthDebug", "check to update send button 1 : "+ myCurrentBalance +", "+ totalCost +", "+myCurrentBalance.compareTo(totalCost));
        Log.d("SendEthDebug", "check to update send button 1 : "+ bValidGasLimit +", "+ bValidGasPrice +", "+ bValidAmount);
    }


    /**
     * An unparsable amount is shown as zero. Token accounts are priced by their symbol, native RSK
     * by "BTC", and everything else by "ETH", which also stays if reading the symbol throws.
     */
    private void updateSendAmountToCurrency(){
        BigDecimal amount = null;
        try {
            amount = new BigDecimal(et_amount.getText().toString());
        } catch (Exception e) {
            amount = BigDecimal.ZERO;
        }
        String currency = "ETH";
        try {
            if(isTokenAccount()){
                currency = getErc20AccountVO().getTokenSymbol();
            }else if(
                mEthAccountVO.getCoinType() == CoinType.RSK ||
                mEthAccountVO.getCoinType() == CoinType.RSK_TESTNET
            ){
                currency = "BTC";
            }
        } catch (Exception e) {}
        cd_amount_fiat_value.setValue(ExchangeBasedCurrencyValue.from(amount, currency));
    }


    private void updateNextButton() {
        // Next requires a valid address, an affordable amount and valid data at the same time.
        btn_send_next.setEnabled(bIsReadyAmount && bIsReadyDestAddr && bIsDataValid);
    }


    private void updateSendButton() {
        Log.d("SendEthDebug", "check to update send button 2 : "+ bIsValidGasLimit +", "+ bIsValidGasPrice +", "+ bIsValidTotalCost);
        // Send stays disabled until the gas limit, gas price and total-cost checks all pass.
        btn_send_eth.setEnabled(bIsValidGasLimit && bIsValidGasPrice && bIsValidTotalCost);
    }

    @Override
    public void setRefreshAnimation(MenuItem refresh) {
    }

    /**
     * Returning null accepts an edit as typed, and "" rejects it. Only the existing text is
     * scanned, and its first '.' or ',' marks where the fraction starts. A second separator is
     * refused, edits before the separator are always allowed, and edits after it are refused once
     * the fraction already holds decimalDigits digits.
     */
    public class DecimalDigitsInputFilter implements InputFilter {

        private final int decimalDigits;

        /**
         * Constructor.
         *
         * @param decimalDigits maximum decimal digits
         */
        public DecimalDigitsInputFilter(int decimalDigits) {
            this.decimalDigits = decimalDigits;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {


            // Find the position of the decimal .
            int dotPos = -1;
            int len = dest.length();
            for (int i = 0; i < len; i++) {
                char c = dest.charAt(i);
                if (c == '.' || c == ',') {
                    dotPos = i;
                    break;
                }
            }
            if (dotPos >= 0) {

                // protects against many dots
                if (source.equals(".") || source.equals(",")) {
                    return "";
                }
                // if the text is entered before the dot
                if (dend <= dotPos) {
                    return null;
                }
                // With 2 decimals, "1.23" gives len 4 and dotPos 1; 4 - 1 = 3 > 2, so typing is
                // refused. "1.2" gives 3 - 1 = 2, so one more digit is accepted.
                if (len - dotPos > decimalDigits) {
                    return "";
                }
            }

            return null;
        }
    }

}
