/*
 * Keeps one token-account manager for each token network, caching the token accounts of the last
 * synced dongle and refreshing their balances. cacheAccounts loads accounts on a scanner thread
 * and then calls refreshAccountsBalance. That method fetches token balances through
 * Erc20AccountBalanceLoader, writes them to both DAOs, pushes pending accounts to the dongle,
 * marks the first scan complete and notifies listeners on the main thread. Each manager also
 * listens to EthereumAccountManager, so after an Ethereum refresh it copies native balances into
 * its accounts and notifies again. mAccountList is guarded by mutexAccounts.
 */
package com.zenmebex.dcent.wallet.network;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dao.Erc20AccountDAO;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Erc20AccountManager extends AccountManager {

    /**
     * Built on the first getInstance call with one manager for each of the four token types, and
     * never reassigned afterwards.
     */
    private static Map<CoinType, Erc20AccountManager> sInstanceMap;

    /**
     * Replaced as a whole by each cache load and passed directly to the balance loader, while
     * outside callers get copies.
     */
    private List<Erc20AccountVO> mAccountList = new ArrayList<>();

    AccountSyncDeamon mSyncDeamon = null;
    /**
     * Keyed by an object the caller chooses, and guarded by synchronizing on the map itself rather
     * than on mutexAccounts.
     */
    private Map<Object, OnErc20SyncAccountListener> mListenerSyncAccountsMap = new HashMap<>();

    private Erc20AccountManager(CoinType coinType){
        super(coinType);
    }

    public static Erc20AccountManager getInstance(CoinType coinType){
        if(sInstanceMap == null){
            sInstanceMap = new HashMap<>();
            sInstanceMap.put(CoinType.ERC20_KOVAN, new Erc20AccountManager(CoinType.ERC20_KOVAN));
            sInstanceMap.put(CoinType.ERC20, new Erc20AccountManager(CoinType.ERC20));
            sInstanceMap.put(CoinType.RRC20_TESTNET, new Erc20AccountManager(CoinType.RRC20_TESTNET));
            sInstanceMap.put(CoinType.RRC20, new Erc20AccountManager(CoinType.RRC20));

            // Each manager subscribes to Ethereum refreshes once, when the map is built, using
            // itself as the registration key.
            Iterator iterator = sInstanceMap.keySet().iterator();
            while(iterator.hasNext()){
                Erc20AccountManager erc20AccountManager = sInstanceMap.get(iterator.next());
                erc20AccountManager.observeEthereumAccountRefresh();
            }
        }

        // map Ethereum-family coin types to their token types
        if (coinType == CoinType.ETHEREUM) {
            coinType = CoinType.ERC20;
        } else if (coinType == CoinType.ETHEREUM_KOVAN) {
            coinType = CoinType.ERC20_KOVAN;
        } else if (coinType == CoinType.RSK) {
            coinType = CoinType.RRC20;
        } else if (coinType == CoinType.RSK_TESTNET) {
            coinType = CoinType.RRC20_TESTNET;
        }

        return sInstanceMap.get(coinType);
    }

    private void observeEthereumAccountRefresh() {
        EthereumAccountManager.getInstance(this.mCoinType).registerSyncAccountsListener(this, (accountList, balanceChanged) -> {
            // Ethereum updates are dropped until this manager's first token refresh has completed.
            // After that, native balances are reloaded and listeners get the Ethereum side's
            // balanceChanged flag.
            if(!bIsFirstScanComplete)
                return;

            synchronized (mutexAccounts) {
                this.syncEthereumBalance();
                this.notifySyncAccounts(balanceChanged);
            }
        });
    }

    @Override
    public void cacheAccounts(Context context) {
        Erc20AccountScanner erc20AccountScanner = new Erc20AccountScanner();
        // The callback runs on the scanner thread. refreshAccountsBalance enters mutexAccounts
        // again, which Java monitors allow for the same thread.
        erc20AccountScanner.startCacheErc20Account(context, this.getCoinType(), accountList -> {
            synchronized (mutexAccounts) {
                this.mAccountList = accountList;
                refreshAccountsBalance();
            }
        });
    }

    @Override
    public void clearAccounts() {
        synchronized (mutexAccounts) {
            // This empties the same list object a running balance load is using, so that load's
            // completion then writes nothing to the DAOs.
            this.mAccountList.clear();
        }
    }

    /**
     * Callers hold mutexAccounts. Each token type maps to its base chain type (ERC20 to ETHEREUM,
     * RRC20 to RSK, and likewise for the test networks), and that chain account's balance is
     * copied from DongleAccountDAO by dongle id and receiving path. Any other type throws
     * InvalidParameterException.
     */
    private void syncEthereumBalance(){
        if (mAccountList == null || mAccountList.size() < 0)
            return;

        DongleAccountDAO dongleAccountDAO = DongleAccountDAO.getInstance();
        for (Erc20AccountVO erc20AccountVO : mAccountList) {
            CoinType ethereumCoinType = null;
            switch (erc20AccountVO.getCoinType()){
                case ERC20:
                    ethereumCoinType = CoinType.ETHEREUM;
                    break;
                case ERC20_KOVAN:
                    ethereumCoinType = CoinType.ETHEREUM_KOVAN;
                    break;
                case RRC20:
                    ethereumCoinType = CoinType.RSK;
                    break;
                case RRC20_TESTNET:
                    ethereumCoinType = CoinType.RSK_TESTNET;
                    break;
                default:
                    throw new InvalidParameterException("Invalid ERC20Account CoinType");
            }

            String ethereumBalance = dongleAccountDAO.retrieveAccount(erc20AccountVO.getDongleId(), ethereumCoinType.getCoinGroup(), ethereumCoinType.getCoinName(), erc20AccountVO.getReceivingAddressPath()).getBalance();
            erc20AccountVO.setBalance(ethereumBalance);
        }
    }

    @Override
    public void refreshAccountsBalance() {
        if (this.mAccountList == null || this.mAccountList.size() < 0)
            return;

        if (isNetworkConnected() == false)
            return;

        synchronized (mutexAccounts) {
            if (this.mAccountList.size() > 0) {
                Erc20AccountBalanceLoader balanceLoader = new Erc20AccountBalanceLoader();
                // Captures the list reference, so the completion writes back exactly the accounts
                // that were loaded even if cacheAccounts swaps mAccountList in the meantime.
                final List<Erc20AccountVO> loadingList = this.mAccountList;
                // This may run on an OkHttp callback thread, or synchronously on this thread when
                // every attempt throws before sending. Either way it takes mutexAccounts.
                balanceLoader.loadAccountsTokenBalance(this.mAccountList, () -> {
                    synchronized (mutexAccounts) {
                        DongleAccountDAO dongleAccountDAO = DongleAccountDAO.getInstance();
                        Erc20AccountDAO erc20AccountDAO = Erc20AccountDAO.getInstance();

                        boolean bIsAccountListChanged = false;
                        for (int i=0;i<loadingList.size();i++) {
                            Erc20AccountVO erc20AccountVO = loadingList.get(i);

                            // Accounts whose load failed write back whatever token balance the
                            // object already held. The contract address is part of the token row's
                            // key.
                            erc20AccountDAO.updateAccountBalance(erc20AccountVO.getDongleId(),
                                    erc20AccountVO.getCoinGroup(),
                                    erc20AccountVO.getCoinName(),
                                    erc20AccountVO.getReceivingAddressPath(),
                                    erc20AccountVO.getContractAddress(),
                                    erc20AccountVO.getTokenBalance());

                            // The token balance is also written to the dongle account table.
                            // bIsAccountListChanged becomes true if any of these updates reports
                            // success.
                            boolean bIsUpdateSuccess = dongleAccountDAO.updateAccountBalance(
                                    new SyncAccountVO(
                                            erc20AccountVO.getDongleId(),
                                            erc20AccountVO.getCoinGroup(),
                                            erc20AccountVO.getCoinName(),
                                            erc20AccountVO.getLabel(),
                                            erc20AccountVO.getTokenBalance(),
                                            erc20AccountVO.getReceivingAddressPath()));
                            if(bIsUpdateSuccess)
                                bIsAccountListChanged = true;
                        }

                        // The dongle is synced after the DAO writes. Only after that is the first
                        // scan marked complete and listeners notified.
                        this.syncBalanceToDongle();
                        this.bIsFirstScanComplete = true;
                        this.notifySyncAccounts(bIsAccountListChanged);
                    }
                });
            }
        }
    }

    @Override
    public void startSyncInfomation(AppCompatActivity activity) {
        // 스캔 타이머 중지
        if (this.mSyncDeamon != null)
            this.mSyncDeamon.stopDeamon();

        // Replaces any earlier daemon, so each manager has at most one timer polling
        // refreshAccountsBalance.
        this.mSyncDeamon = new AccountSyncDeamon();
        this.mSyncDeamon.startDeamon(activity, this.mCoinType);
    }

    public List<Erc20AccountVO> getAccountList(){
        // Empty until the first refresh completes. After that it returns a copy of the list, but
        // the account objects inside it are shared.
        if(!bIsFirstScanComplete)
            return new ArrayList<>();

        return new ArrayList<>(this.mAccountList);
    }

    /**
     * The same key replaces an earlier listener. Registering after the first load posts the
     * current list immediately with balanceChanged false, so a late listener need not wait for the next
     * refresh.
     */
    public void registerSyncAccountsListener(Object registerKey, OnErc20SyncAccountListener listener){
        synchronized (mListenerSyncAccountsMap) {
            this.mListenerSyncAccountsMap.put(registerKey, listener);
        }

        if(bIsFirstScanComplete){
            // The snapshot is taken when the runnable runs on the main thread, not at registration
            // time.
            sHandler.post(() -> listener.onSyncAccounts(new ArrayList<>(mAccountList), false));
        }
    }

    public void unregisterSyncAccountsListener(Object registerKey){
        synchronized (mListenerSyncAccountsMap) {
            this.mListenerSyncAccountsMap.remove(registerKey);
        }
    }

    /**
     * Copies the listener map under its lock and posts each callback to the main thread after
     * releasing it. All listeners get the same snapshot list.
     */
    private void notifySyncAccounts(boolean balanceChanged){
        Map<Object, OnErc20SyncAccountListener> listenerMap;
        synchronized (mListenerSyncAccountsMap) {
            if(this.mListenerSyncAccountsMap.size() <= 0)
                return;
            listenerMap = new HashMap<Object, OnErc20SyncAccountListener>(this.mListenerSyncAccountsMap);
        }

        // Both callers hold mutexAccounts here, so the snapshot is consistent with the latest
        // write.
        final List<Erc20AccountVO> erc20AccountList = new ArrayList<>(this.mAccountList);

        for (Object registeredKey : listenerMap.keySet()) {
            final OnErc20SyncAccountListener onErc20AccountSyncListener =
                    listenerMap.get(registeredKey);
            if (onErc20AccountSyncListener != null)
                sHandler.post(() -> onErc20AccountSyncListener.onSyncAccounts(erc20AccountList, balanceChanged));
        }
    }

    public interface OnErc20SyncAccountListener {
        /**
         * balanceChanged is false for the catch-up post made at registration. Otherwise it comes
         * from a refresh or from the Ethereum manager.
         */
        void onSyncAccounts(List<Erc20AccountVO> accountList, boolean balanceChanged);
    }
}
