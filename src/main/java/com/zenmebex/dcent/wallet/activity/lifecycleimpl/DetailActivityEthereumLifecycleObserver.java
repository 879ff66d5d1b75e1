/*
 * Runs the account detail screen for an Ethereum-family account (plain coin or token, on Ethereum
 * or RSK networks) as a lifecycle observer tied to the hosting activity. On create it binds the
 * views, shows the balance and QR code, and registers a sync listener that swaps in fresh account
 * data. Then it loads the transaction list from Etherscan or from locally stored transaction ids
 * plus RSK lookups, chosen by coin type. Each load ends in onComplete, which stores, normalizes,
 * de-duplicates and sorts the rows before the inner adapter renders them, or in failProcess. The
 * account object is shared state: the sync listener replaces it, and the buttons, the refresh code
 * and the adapter read it.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.WalletApplication;
import com.zenmebex.dcent.wallet.activity.ReceiveActivity;
import com.zenmebex.dcent.wallet.activity.SendActivity;
import com.zenmebex.dcent.wallet.activity.TransactionDetailsActivity;
import com.zenmebex.dcent.wallet.customview.QrImageView;
import com.zenmebex.dcent.wallet.dao.TransactionAddressDAO;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.lifecycle.AbstractActivityLifecycle;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.network.Erc20AccountManager;
import com.zenmebex.dcent.wallet.network.EtheApiManager;
import com.zenmebex.dcent.wallet.network.EthereumAccountManager;
import com.zenmebex.dcent.wallet.network.EtherscanAPI;
import com.zenmebex.dcent.wallet.network.ResponseParser;
import com.zenmebex.dcent.wallet.network.RskAPI;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;
import com.zenmebex.dcent.wallet.network.vo.Erc20TransactionDisplayVO;
import com.zenmebex.dcent.wallet.network.vo.EthereumAccountVO;
import com.zenmebex.dcent.wallet.network.vo.EthereumTransactionDisplayVO;
import com.zenmebex.dcent.wallet.network.vo.TransactionDetailVO;
import com.zenmebex.dcent.wallet.network.vo.TransactionDisplayVO;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;
import com.zenmebex.dcent.wallet.util.EthereumUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;
import org.web3j.utils.Convert;

public class DetailActivityEthereumLifecycleObserver extends AbstractActivityLifecycle {

    /**
     * Account currently shown. The sync listeners replace it with a newer object for the same
     * account, so every later read sees fresh data. For token accounts the code casts it to
     * Erc20AccountVO.
     */
    private EthereumAccountVO mEthAccountVO;

    @BindView(R.id.srl_transaction)
    SwipeRefreshLayout mSrlTransaction;

    @BindView(R.id.lv_transaction)
    ListView mTransactionList;

    @BindView(R.id.tv_coin_value)
    TextView mCoinValue;

    @BindView(R.id.iv_qr)
    QrImageView mQrButton;

    @BindView(R.id.tv_transaction_history_link)
    TextView mTxHistoryLink;

    @BindView(R.id.cd_fiat_value)
    CurrencyDisplay cdFiatValue;


    /**
     * Built in onCreate with the activity context. The fetch paths refill it only through
     * onComplete, on the UI thread.
     */
    private EthereumTransactionAdapter mAdapter;
    private static final float QUEUED_OUTGOING_TRANSACTION_ALPHA = 0.3f;


    /**
     * Only stores its arguments. Views and network work wait for the ON_CREATE event.
     */
    public DetailActivityEthereumLifecycleObserver(ActivityInteract interact, EthereumAccountVO ethAccountVO) {
        super(interact);
        mEthAccountVO = ethAccountVO;
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate(){
        ActivityInteract activityInteract = getActivityInteract();

        // Must come first, because every step below reads a bound view.
        ButterKnife.bind(this, activityInteract.getActivity());

        mAdapter = new EthereumTransactionAdapter(activityInteract.getContext());

        // The currency switcher is installed before bindBalanceAndCurrency sets the value, so the
        // first fiat value is shown with it. The listener is registered only after the initial
        // bind.
        initializeCurrencyDisplay();
        bindBalanceAndCurrency();
        registerChangeAccountBalanceListener();

        mTransactionList.setAdapter(mAdapter);
        // The QR code encodes the bare account address, with no URI prefix.
        mQrButton.setQrCode(mEthAccountVO.getAddress());

        // Initial load. The refresh listener below reruns the same request, which first turns the
        // spinner on again.
        requestTransactionList();




        mSrlTransaction.setOnRefreshListener(() -> requestTransactionList() );


        // The regex comes from a string resource and is matched against the link text. Each
        // transform filter below returns "", so Linkify builds the link as the given URL plus
        // nothing, which makes every match open the explorer URL itself.
        String urlRegex = getString(R.string.transaction_history_detail_link);
        String texplorerURL="";
        // Only RSK and RRC20 coin types make the link visible. Other types leave the view's layout
        // visibility unchanged.
        switch(mEthAccountVO.getCoinType()) {
            case RSK:
            case RSK_TESTNET:
                mTxHistoryLink.setVisibility(View.VISIBLE);
                Linkify.TransformFilter mTransformFilterOfRSK = (matcher, url) -> "";
                // Example: an explorer base of E and an address A give the link E/address/A.
                texplorerURL= EtheApiManager.getApiInstance(mEthAccountVO.getCoinType()).getExplorerURI().concat("/address/").concat(mEthAccountVO.getAddress());
                mTxHistoryLink.setLinkTextColor(ContextCompat.getColor(activityInteract.getContext(), R.color.brightblue));
                Linkify.addLinks(mTxHistoryLink, Pattern.compile(urlRegex), texplorerURL,null, mTransformFilterOfRSK);
                break;
            case RRC20:
            case RRC20_TESTNET:
                mTxHistoryLink.setVisibility(View.VISIBLE);
                Linkify.TransformFilter mTransformFilterOfRRC20 = (matcher, url) -> "";
                // For tokens the link is E/token/<contract>/account/<address>, using the contract
                // address of the current token account.
                texplorerURL= EtheApiManager.getApiInstance(mEthAccountVO.getCoinType()).getExplorerURI().concat("/token/").concat(getErc20AccountVO().getContractAddress()).concat("/account/").concat(mEthAccountVO.getAddress());
                mTxHistoryLink.setLinkTextColor(ContextCompat.getColor(activityInteract.getContext(), R.color.brightblue));
                Linkify.addLinks(mTxHistoryLink, Pattern.compile(urlRegex), texplorerURL,null, mTransformFilterOfRRC20);
                break;
            default:
                break;
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {

        // Unregisters from the same manager that registerChangeAccountBalanceListener picked,
        // using the same isTokenAccount test and coin type. The listener is keyed by this
        // observer.
        CoinType coinType = mEthAccountVO.getCoinType();
        if( mEthAccountVO.isTokenAccount() ) {
            Erc20AccountManager.getInstance(coinType).unregisterSyncAccountsListener(this);
        } else {
            EthereumAccountManager.getInstance(coinType).unregisterSyncAccountsListener(this);
        }
    }

    private boolean isTokenAccount() {
        return mEthAccountVO.isTokenAccount();
    }

    /**
     * Returns null for plain coin accounts. Every caller in this class reaches it only on token
     * paths.
     */
    private Erc20AccountVO getErc20AccountVO () {
        if( isTokenAccount() ) {
            return ((Erc20AccountVO) mEthAccountVO);
        } else {
            return null;
        }
    }

    /**
     * Token accounts show the token balance and coin accounts show the native balance. Both show
     * the account's fiat value. This is called again whenever the sync listener replaces the
     * account.
     */
    private void bindBalanceAndCurrency() {
        String balance = isTokenAccount() ? getErc20AccountVO().getTokenBalance() : mEthAccountVO.getBalance();
        mCoinValue.setText( balance );
        cdFiatValue.setValue( mEthAccountVO.getCurrencyValue() );
    }

    private void initializeCurrencyDisplay() {
        Context ctx = getActivityInteract().getContext();
        MbwManager mbwManager = MbwManager.getInstance(ctx);
        cdFiatValue.setCurrencySwitcher(mbwManager.getCurrencySwitcher());
    }

    /**
     * Token accounts match on receiving address path and contract address, both compared
     * case-insensitively. Coin accounts match on exact address equality. The first match replaces
     * mEthAccountVO and rebinds the balance. The withTxSync flag is not read, so a sync never
     * reloads the transaction list.
     */
    private void registerChangeAccountBalanceListener() {

        if( isTokenAccount() ) {
            Erc20AccountManager.getInstance(mEthAccountVO.getCoinType())
                    .registerSyncAccountsListener(this, (List<Erc20AccountVO> newAccounts, boolean withTxSync) -> {
                        String currentPath = mEthAccountVO.getReceivingAddressPath();
                        String currentContractAddress = getErc20AccountVO().getContractAddress();

                        int size = newAccounts.size();
                        for (int i = 0; i < size; i++) {
                            Erc20AccountVO erc20AccountVO = newAccounts.get(i);
                            if( currentPath.equalsIgnoreCase(erc20AccountVO.getReceivingAddressPath())
                                    && currentContractAddress.equalsIgnoreCase(erc20AccountVO.getContractAddress())) {
                                mEthAccountVO = erc20AccountVO;
                                bindBalanceAndCurrency();
                                break;
                            }
                        }
                    });
        } else {
            EthereumAccountManager.getInstance(mEthAccountVO.getCoinType())
                    .registerSyncAccountsListener(this, (newAccounts, withTxSync) -> {
                        String currentAddress = mEthAccountVO.getAddress();
                        int size = newAccounts.size();
                        for (int i = 0; i < size; i++) {
                            EthereumAccountVO ethereumAccountVO = newAccounts.get(i);
                            if( currentAddress.equals(ethereumAccountVO.getAddress())) {
                                mEthAccountVO = ethereumAccountVO;
                                bindBalanceAndCurrency();
                                break;
                            }
                        }
                    });
        }
    }



    /**
     * The request code is SendActivityEthereumLifecycleObserver.REQUEST_CODE_SEND_ETH, the one
     * onClickSendButton starts SendActivity with. After a successful send the list is reloaded
     * after 3000 ms rather than at once.
     */
    @Override
    public void callbackActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == SendActivityEthereumLifecycleObserver.REQUEST_CODE_SEND_ETH){
            getActivityInteract().getActivity();
            if (resultCode == Activity.RESULT_OK) {
                WalletApplication.getInstance().getMainHandler().postDelayed(() -> {
                    requestTransactionList();
                }, 3000);

            }
        }
    }

    /**
     * The intent carries the coin type, the whole account object and its label. It is started for
     * result with REQUEST_CODE_SEND_ETH, so callbackActivityResult can recognize the return.
     */
    @OnClick(R.id.btn_send)
    void onClickSendButton(View view) {
        Context context = view.getContext();
        Intent intent = new Intent(context, SendActivity.class)
                .putExtra( Dcent.Argument.COIN_TYPE.name(),        mEthAccountVO.getCoinType() )
                .putExtra( Dcent.Argument.ETH_ACCOUNT_VO.name(),   mEthAccountVO )
                .putExtra( Dcent.Argument.ACCOUNT_LABEL.name(),    mEthAccountVO.getLabel() );

        getActivityInteract().getActivity().startActivityForResult(intent, SendActivityEthereumLifecycleObserver.REQUEST_CODE_SEND_ETH);
    }

    /**
     * Receive needs no result, so it starts a plain activity with FLAG_ACTIVITY_NEW_TASK from the
     * clicked view's context.
     */
    @OnClick(R.id.btn_receive)
    void OnClickReceiveButton(View view){
        Context context = view.getContext();
        Intent intent = new Intent(context, ReceiveActivity.class)
                .putExtra( Dcent.Argument.COIN_TYPE.name(),        mEthAccountVO.getCoinType() )
                .putExtra( Dcent.Argument.ETH_ACCOUNT_VO.name(),   mEthAccountVO )
                .putExtra( Dcent.Argument.ACCOUNT_LABEL.name(),    mEthAccountVO.getLabel() )
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * The spinner is turned on before dispatch. The fetch paths end in onComplete or failProcess,
     * and both clear the spinner through onProgressComplete.
     */
    private void requestTransactionList() {
        mSrlTransaction.setRefreshing(true);
        if (mEthAccountVO.isTokenAccount()) {
            refreshTokenTransactions();
            return;
        }
        refreshEthereumTransactions();
    }

    /**
     * Sends two Etherscan requests, one for normal and one for internal transactions, and merges
     * both results into a synchronized list. Callbacks from the two requests may add to the list
     * at the same time. A distinct type byte is passed to the parser for each request.
     */
    private void refreshTransactions_ETH() {

        final AtomicInteger responseCnt = new AtomicInteger(0);
        final List<EthereumTransactionDisplayVO> transactionList = Collections.synchronizedList(new ArrayList<>());
        String address = mEthAccountVO.getAddress();

        try {
            EtherscanAPI.getInstance(mEthAccountVO.isTestNet()).getNormalTransactions(address, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    failProcess();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    List<EthereumTransactionDisplayVO> list = ResponseParser.parseTransactions(EthereumTransactionDisplayVO.class, response.body().string(), (byte) 0);
                    transactionList.addAll(list);

                    // API를 2번 호출하는데 일반 거래, 내부 거래 두 request의 response가 왔을 때, 리스트를 갱신 시킨다.
                    int count = responseCnt.incrementAndGet();
                    // The counter reaches 2 only when both responses have arrived, in either
                    // order, so onComplete runs once with the merged list. If one request fails,
                    // the count stays at 1 and only the failure toast appears.
                    if (count >= 2) {
                        onComplete(transactionList);
                    }
                }
            });

            EtherscanAPI.getInstance(mEthAccountVO.isTestNet()).getInternalTransactions(address, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    failProcess();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    List<EthereumTransactionDisplayVO> list = ResponseParser.parseTransactions(EthereumTransactionDisplayVO.class, response.body().string(), (byte) 1);
                    transactionList.addAll(list);

                    // API를 2번 호출하는데 일반 거래, 내부 거래 두 request의 response가 왔을 때, 리스트를 갱신 시킨다.
                    int count = responseCnt.incrementAndGet();
                    if (count >= 2) {
                        onComplete(transactionList);
                    }
                }
            });
        } catch (IOException e) {
            failProcess();
        }
    }

    /**
     * RSK has no history request here. The code reads stored transaction metadata for the address:
     * a map from txid to a slash-separated string. It filters the ids, fetches the current block
     * number, then fetches each transaction by id and parses it with that block number.
     */
    private void refreshTransactions_RSK() {
        try {
            Map<String, String> allTxids = MbwManager.getInstance(getActivityInteract().getContext()).getMetadataStorage().getAllTransactionsByAccount(mEthAccountVO.getAddress());
            List<EthereumTransactionDisplayVO> transactionList = new ArrayList<>();
            List<String> txids = new ArrayList<String>();
            for (String txid : allTxids.keySet()) {
                // Keeps ids whose index-5 field is "0". For example "a/b/c/d/e/0" is kept. A value
                // with fewer than six fields throws, and the outer catch then reports failure.
                if (allTxids.get(txid).split("/")[5].equals("0")) {  // find in my wallet
                    txids.add(txid);
                }
            }

            // With no matching ids the list is cleared at once, with no network call.
            if (txids.size() == 0) {
                onComplete(new ArrayList<>());
                return;
            }

            // A one-element array lets the anonymous callback store the block number in a local
            // captured by the later lambda.
            Integer blockNumber[] = new Integer[1];
            RskAPI.getInstance(mEthAccountVO.getCoinType().isTestnet()).getBlockNumber(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    failProcess();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json_result = new JSONObject(response.body().string());
                        // The hex result loses its "0x" prefix and is parsed in base 16. For
                        // example "0x1a" becomes 26.
                        blockNumber[0] = Integer.parseInt(json_result.getString("result").replace("0x", ""), 16);
                        List<EthereumTransactionDisplayVO> list= new ArrayList<>();
                        RskAPI.getInstance(mEthAccountVO.getCoinType().isTestnet()).getTransactions(txids, (List<String> results) -> {
                            // Parsing and onComplete are posted to the main handler, so the result
                            // list is built on one thread.
                            WalletApplication.getInstance().getMainHandler().post(()-> {
                                for(String transactionJson : results) {
                                    Log.d(this.getClass().getName(), "result : "+transactionJson);
                                    EthereumTransactionDisplayVO eVo = null;
                                    try {
                                        // A transaction that fails to parse or parses to null is
                                        // skipped without notice. Its date is the index-1 field of
                                        // its stored metadata, parsed as a long. The unit is
                                        // always taken from CoinType.RSK, even on testnet.
                                        eVo = ResponseParser.parseTransaction(EthereumTransactionDisplayVO.class, transactionJson, (byte) 1,blockNumber[0]);
                                        if ( eVo != null ) {
                                            eVo.setDate(Long.parseLong(allTxids.get(eVo.getTxHash()).split("/")[1]));
                                            eVo.setCurrentUint(CoinType.RSK.getCurrentUnit());
                                            list.add(eVo);
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                                onComplete(list);
                            });
                        });
                    } catch (Exception e) {
                        failProcess();
                    }
                }
            });
        } catch (Exception e) {
            failProcess();
        }
    }

    /**
     * Dispatches coin accounts by network. Any other coin type fails at once with the toast.
     */
    private void refreshEthereumTransactions() {
        try {
            switch (mEthAccountVO.getCoinType()) {
                case ETHEREUM:
                case ETHEREUM_KOVAN:
                    refreshTransactions_ETH();
                    break;
                case RSK:
                case RSK_TESTNET:
                    refreshTransactions_RSK();
                    break;
                default:
                    failProcess();
                    break;
            }
        } catch (Exception e) {
            failProcess();
        }
    }

    /**
     * One Etherscan request fetches this address's transfers for the token contract. The testnet
     * flag comes from the coin type.
     */
    private void refreshTokenTransactions_ERC20() {
        try {
            EtherscanAPI.getInstance( mEthAccountVO.getCoinType().isTestnet() )
                    .getTokenContractTransactions(mEthAccountVO.getAddress(), getErc20AccountVO().getContractAddress() , new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            failProcess();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Copies the parsed result into a new ArrayList, which onComplete then
                            // sorts and may shrink.
                            List<Erc20TransactionDisplayVO> list = new ArrayList<>(ResponseParser.parseTransactions(Erc20TransactionDisplayVO.class, response.body().string(), (byte) 1));
                            onComplete(list);
                        }
                    });
        } catch (Exception e) {
            failProcess();
        }
    }

    private void refreshTokenTransactions_RRC20() {
        try {
            Map<String, String> allTxids = MbwManager.getInstance(getActivityInteract().getContext()).getMetadataStorage().getAllTransactionsByAccount(mEthAccountVO.getAddress());

            List<String> txids = new ArrayList<String>();
            for(String txid : allTxids.keySet()) {
                String [] st = allTxids.get(txid).split("/");
                // An entry counts only if it has exactly seven fields, its index-5 field is "1",
                // and its index-6 field equals this token's contract address (case-sensitive). For
                // example "a/b/c/d/e/1/C" is kept for contract C.
                if ( st.length == 7 && st[5].equals("1") && st[6].equals(((Erc20AccountVO)mEthAccountVO).getContractAddress())) { //find in my wallet
                    txids.add(txid);
                }
            }

            if( txids.size() == 0 ) {
                onComplete(new ArrayList<>());
                return;
            }

            Integer blockNumber[] = new Integer[1];
            RskAPI.getInstance(mEthAccountVO.getCoinType().isTestnet()).getBlockNumber(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    failProcess();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json_result = new JSONObject(response.body().string());
                        blockNumber[0] = Integer.parseInt(json_result.getString("result").replace("0x",""),16);
                        List<Erc20TransactionDisplayVO> list= new ArrayList<>();
                        RskAPI.getInstance(mEthAccountVO.getCoinType().isTestnet()).getTransactions(txids, (List<String> results) -> {
                            WalletApplication.getInstance().getMainHandler().post(()-> {
                                for(String transactionJson : results) {
                                    Log.d(this.getClass().getName(), "result : "+transactionJson);
                                    Erc20TransactionDisplayVO eVo = null;
                                    try {

                                        eVo = ResponseParser.parseTransaction(Erc20TransactionDisplayVO.class, transactionJson,  (byte) 1,blockNumber[0]);
                                        if ( eVo != null ) {
                                            // Symbol and decimals are copied from the account
                                            // because getAmount and createTransactionDetailVO
                                            // format token amounts with them.
                                            eVo.setDate(Long.parseLong(allTxids.get(eVo.getTxHash()).split("/")[1]));
                                            eVo.setTokenSymbol(((Erc20AccountVO)mEthAccountVO).getTokenSymbol());
                                            eVo.setDecimals(((Erc20AccountVO)mEthAccountVO).getDecimals());
                                            list.add(eVo);
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                                onComplete(list);
                            });
                        });
                    }
                    catch ( Exception e) {
                        failProcess();
                    }
                }
            });
        } catch (Exception e) {
            failProcess();
        }
    }

    /**
     * Dispatches token accounts by network. Any other coin type fails at once with the toast.
     */
    private void refreshTokenTransactions() {
        try {
            switch (mEthAccountVO.getCoinType()) {
                case ERC20:
                case ERC20_KOVAN: // ERC20
                    refreshTokenTransactions_ERC20();
                    break;
                case RRC20:
                case RRC20_TESTNET: // RRC20
                    refreshTokenTransactions_RRC20();
                    break;
                default:
                    failProcess();
                    break;
            }
        } catch (Exception e) {
            failProcess();
        }
    }

    /**
     * Transaction 요청 실패 시
     */
    private void failProcess() {
        // Runs on the UI thread because callers include network callbacks. It stops the spinner
        // and shows a long toast.
        getActivityInteract().runUiThread(() -> {
            onProgressComplete();

            final Context context = getActivityInteract().getContext();
            Toast.makeText(context, R.string.ethereum_exception_retrieve_transaction, Toast.LENGTH_LONG).show();
        });
    }


    void onProgressComplete(){
        // The spinner stays visible for 500 ms more before it is turned off.
        mSrlTransaction.postDelayed(() -> mSrlTransaction.setRefreshing(false), 500);
    }


    /**
     * The DAO write, address normalization, de-duplication and sort run on the calling thread, and
     * only the adapter swap goes to the UI thread. The DAO stores the list before
     * replaceAddressCase runs. replaceAddressCase must run before checkSelfTransaction, whose
     * to/from test is case-sensitive. The sort uses the items' own compareTo.
     */
    private <T extends TransactionDisplayVO>  void onComplete(final List<T> transactionList) {

        TransactionAddressDAO dao = TransactionAddressDAO.getInstance();
        dao.createTransactionAddress(mEthAccountVO.getCoinGroup(), mEthAccountVO.getCoinName(), mEthAccountVO.getAddress(), transactionList);
        replaceAddressCase(transactionList);
        checkSelfTransaction(transactionList);

        Collections.sort(transactionList, (T p1, T p2) -> p1.compareTo(p2) );

        getActivityInteract().runUiThread(() -> {
            onProgressComplete();
            // Clearing before addAll replaces the whole list rather than appending to the previous
            // load.
            mAdapter.clear();
            mAdapter.addAll(transactionList);
            mAdapter.notifyDataSetChanged(); // Refresh
        });

    }



    // 받은 toAddress, fromAddress 가 Wallet의 주소와 다를 수 있다.
    // 주소 내 문자열의 대소문자가 다를수 있기 때문
    private <T extends TransactionDisplayVO> void replaceAddressCase(final List<T> transactionList) {

        // Example: for account "0xAbC" and a row whose to address is "0xabc", the row gets
        // "0xAbC". The adapter's exact receive test and the self-transfer test then match.
        String accountAddress = mEthAccountVO.getAddress();
        for(int i = 0, len = transactionList.size(); i < len; i ++) {
            T transactionDisplayVO = transactionList.get(i);
            if ( transactionDisplayVO.getToAddress().equalsIgnoreCase(accountAddress) ) {
                transactionDisplayVO.setToAddress(accountAddress);
            }
            if ( transactionDisplayVO.getFromAddress().equalsIgnoreCase(accountAddress) ) {
                transactionDisplayVO.setFromAddress(accountAddress);
            }
        }
    }

    // TO와 FROM이 모두 WALLET의 주소인 경우
    private <T extends TransactionDisplayVO> void checkSelfTransaction(final List<T> transactionList) {

        // The copy is the outer loop's stable source while the inner loop removes from the real
        // list. For each hash, the first entry whose to equals its from is marked self, and later
        // such entries are removed. j is stepped back and the size re-read after each removal.
        // Example: the same self-transfer returned by both the normal and internal requests leaves
        // one row. Entries whose addresses differ are never touched.
        List<T> txHashList = new ArrayList<T>(transactionList);

        for(int i = 0, listSize = txHashList.size(); i < listSize; i ++) {

            String txHash = txHashList.get(i).getTxHash();

            boolean isChecked = false;
            for(int j = 0, transListSize = transactionList.size(); j < transListSize; j ++ ) {

                T transactionDisplayVO = transactionList.get(j);
                if ( txHash.equals(transactionDisplayVO.getTxHash()) ){
                    if ( transactionDisplayVO.getToAddress().equals(transactionDisplayVO.getFromAddress())) {
                       if ( !isChecked ) {
                            transactionDisplayVO.setSelfTransaction(true);
                            isChecked = true;
                       }
                       else{
                            transactionList.remove(j);
                            j --;
                            transListSize = transactionList.size();
                       }
                    }
                }
            }
        }
    }


    /**
     * Adapter Class
     */
    private class EthereumTransactionAdapter extends ArrayAdapter<TransactionDisplayVO> {
        // Format the date in the current Locale
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        /**
         * The formatters use the default locale. The one Date object is reused by parseDateFormat
         * for every call.
         */
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Date date = new Date();


        public EthereumTransactionAdapter(@NonNull Context context) {
            // The layout id passed to super is not relied on, because getView inflates the row
            // itself.
            super(context, R.layout.new_transaction_row);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused as is. Only a missing one is inflated.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.new_transaction_row, parent, false);
                convertView = Preconditions.checkNotNull(convertView);
            }

            TransactionDisplayVO transactionDisplayVO = getItem(position);
            String fromAddress      = transactionDisplayVO.getFromAddress();
            String toAddress        = transactionDisplayVO.getToAddress();
            long   rawDate          = transactionDisplayVO.getDate();


            TextView dateTextView   = convertView.findViewById(R.id.tv_date);
            TextView statusTextView = convertView.findViewById(R.id.tv_send_or_receive);
            TextView timeTextView   = convertView.findViewById(R.id.tv_time);
            TextView valueTextView  = convertView.findViewById(R.id.tv_value);
            TextView confirmsTextView  = convertView.findViewById(R.id.tv_label);


            // Show the date header only when the date differs from the previous row
            String dateFormat = parseDateFormat(sdfDate, rawDate);
            boolean nextSection;
            // The date header shows for the first row, or when the day differs from the previous
            // row. This relies on onComplete's sort. Example: rows 0 and 1 on the same day show
            // the header on row 0 only.
            if (getCount() > 1 && position > 0) {
                String nextDateFormat = parseDateFormat(sdfDate, getItem(position -1).getDate());
                nextSection = !dateFormat.equals(nextDateFormat);
            } else {
                nextSection = true;
            }

            if (nextSection) {
                dateTextView.setText(dateFormat);
                dateTextView.setVisibility(View.VISIBLE);
            } else {
                dateTextView.setVisibility(View.GONE);
            }

            timeTextView.setText(parseDateFormat(sdfTime, rawDate));

            int colorId;
            // Self transfer wins first. Otherwise the row is a receive if its to address exactly
            // equals the account address, and a send otherwise. An error later overrides the color
            // but not the label.
            if (transactionDisplayVO.isSelfTransaction()) {
                colorId = R.color.self;
                statusTextView.setText(R.string.transaction_status_self);
            } else {
                if(mEthAccountVO.getAddress().equals(toAddress)) { //Receive
                    colorId = R.color.receive;
                    statusTextView.setText(R.string.transaction_status_receive);
                } else { // Send
                    colorId = R.color.send;
                    statusTextView.setText(R.string.transaction_status_send);
                }
            }

            if (isErrorTransaction(transactionDisplayVO)) {
                colorId = android.R.color.holo_red_light;
            }

            statusTextView.setTextColor(ContextCompat.getColor(convertView.getContext(), colorId));
            valueTextView.setTextColor(ContextCompat.getColor(convertView.getContext(), colorId));

            valueTextView.setText( getAmount(transactionDisplayVO) );

            // Shows the confirmation count as a plain integer.
            String confirms = Integer.toString(transactionDisplayVO.getConfirmationStatus());
            confirmsTextView.setText(confirms);


            // Every row is drawn fully opaque. Setting alpha on each bind keeps a recycled view
            // from carrying another value.
            final float alpha = 1.0f;
            statusTextView.setAlpha(alpha);
            confirmsTextView.setAlpha(alpha);
            timeTextView.setAlpha(alpha);
            valueTextView.setAlpha(alpha);

            // The click builds the detail object from this row's item only when tapped.
            convertView.setOnClickListener( view -> startTransactionDetailActivity( createTransactionDetailVO(transactionDisplayVO) ));

            return convertView;
        }

        /**
         * Only Ethereum coin rows carry an error flag, so token rows are never colored red.
         */
        private boolean isErrorTransaction( TransactionDisplayVO vo ) {
            if( vo instanceof EthereumTransactionDisplayVO ) {
                return ((EthereumTransactionDisplayVO) vo).isError() ;
            }
            return false;
        }

        /**
         * Tokens apply the token's decimals and append its symbol. Coin amounts convert wei to
         * ether. For example 1500000000000000000 wei becomes "1.5" followed by the row's unit.
         */
        private String getAmount( TransactionDisplayVO vo ) {
            final String amount = vo.getAmountNative().toString();
            if( vo.isTokenTransaction() ) {
                final Erc20TransactionDisplayVO erc20Vo = (Erc20TransactionDisplayVO) vo;
                return String.format("%s %s", EthereumUtils.applyTokenDecimal( amount, erc20Vo.getDecimals()), erc20Vo.getTokenSymbol() );
            } else {
                return String.format("%s %s", Convert.fromWei( amount, Convert.Unit.ETHER ).toPlainString(), vo.getCurrentUnit() );
            }
        }

        /**
         * Overwrites the shared Date before formatting, so each call's result depends only on its
         * timestamp argument.
         */
        private String parseDateFormat(SimpleDateFormat format, long timestamp) {
            date.setTime(timestamp);
            return format.format(date);
        }

        /**
         * The application context is used only to build the intent. The activity itself starts it.
         */
        private void startTransactionDetailActivity(TransactionDetailVO transactionDetailVO) {
            final Activity activity = getActivityInteract().getActivity();

            Context context = activity.getApplicationContext();
            Intent detailIntent = new Intent(context, TransactionDetailsActivity.class)
                    .putExtra( Dcent.Argument.COIN_TYPE.name(),  mEthAccountVO.getCoinType() )
                    .putExtra( Dcent.Argument.TRANSACTION_DETAIL_VO.name(), transactionDetailVO );

            activity.startActivity(detailIntent);
        }

        /**
         * Each link is the explorer base for the current coin type plus /tx/<hash> or
         * /address/<address>. The amount is formatted the same way as getAmount, except that the
         * coin amount is joined with a space.
         */
        private TransactionDetailVO createTransactionDetailVO(TransactionDisplayVO vo) {
            TransactionDetailVO transactionDetailVO = new TransactionDetailVO();
            String amount;

            String explorerURI = EtheApiManager.getApiInstance(mEthAccountVO.getCoinType()).getExplorerURI();

            // Confirmations
            transactionDetailVO.setConfirmations( String.valueOf(vo.getConfirmationStatus()) );
            transactionDetailVO.setTxId(vo.getTxHash());
            transactionDetailVO.setTransactionLink( explorerURI.concat("/tx/").concat(vo.getTxHash()) );

            // Date
            transactionDetailVO.setDateMillis(String.valueOf(vo.getDate()));

            // From Address
            transactionDetailVO.setFrom(vo.getFromAddress());
            transactionDetailVO.setFromLink( explorerURI.concat("/address/").concat(vo.getFromAddress()) );

            // To Address
            transactionDetailVO.setTo(vo.getToAddress());
            transactionDetailVO.setToLink( explorerURI.concat("/address/").concat(vo.getToAddress()) );

            // Amount
            final String amountUnit = String.valueOf(vo.getAmountNative());
            if( vo.isTokenTransaction() ) {
                final Erc20TransactionDisplayVO erc20Vo = (Erc20TransactionDisplayVO) vo;
                amount = String.format("%s %s", EthereumUtils.applyTokenDecimal(amountUnit, erc20Vo.getDecimals()), erc20Vo.getTokenSymbol() );
            } else {
                amount = String.valueOf( Convert.fromWei( amountUnit, Convert.Unit.ETHER ).toPlainString() ).concat(" ").concat(vo.getCurrentUnit());
            }
            transactionDetailVO.setAmount(amount);

            // Fee
            String gasFee = new BigInteger(String.valueOf(vo.getGasUsed())).multiply( new BigInteger( String.valueOf(vo.getGasprice()))).toString();
            String gasEth = Convert.fromWei(gasFee, Convert.Unit.ETHER).toPlainString();
            String gasGwei = Convert.fromWei(gasFee, Convert.Unit.GWEI).toPlainString();
            // Fees on the four RSK-family types are labeled RBTC, with no gwei figure. Every other
            // type shows ETH followed by gwei in parentheses.
            switch (mEthAccountVO.getCoinType())
            {
                case RSK:
                case RSK_TESTNET:
                case RRC20:
                case RRC20_TESTNET:
                    transactionDetailVO.setFee( String.format("%s RBTC", gasEth));
                    break;
                default:
                    transactionDetailVO.setFee( String.format("%s ETH (%s GWEI)", gasEth, gasGwei));
            }

            return transactionDetailVO;
        }
    }

}
