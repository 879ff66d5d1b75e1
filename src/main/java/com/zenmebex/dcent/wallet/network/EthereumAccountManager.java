/*
 * Keeps one account manager per chain (Ethereum, Kovan, RSK, RSK testnet), with token types served
 * by their main chain's instance. cacheAccounts reads stored accounts through
 * EthereumAccountScanner on a background thread, replaces mAccountList and then calls
 * refreshAccountsBalance. That method fetches balances through EthereumAccountBalanceLoader,
 * converts wei to ether, writes changes through DongleAccountDAO and notifies the registered
 * listeners on sHandler with copies of the list. mAccountList is guarded by mutexAccounts and the
 * listener map by its own monitor. getAccountList stays empty until the first balance callback has
 * run.
 */
package com.zenmebex.dcent.wallet.network;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.network.vo.EthereumAccountVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.web3j.utils.Convert;

/**
 * AccountManager
 * Ethereum, RSK 계열 계정을 관리하는 AccountManager 구현
 *
 * */
public class EthereumAccountManager extends AccountManager{

    public interface OnEthereumSyncAccountListener {
        void onSyncAccounts(List<EthereumAccountVO> syncedAccountList, boolean bOnlyUpdateBalance);
    }

    private static Map<CoinType, EthereumAccountManager> sInstanceMap;

    /**
     * Builds all four chain instances on the first call, whatever type is asked for. Token types
     * are then mapped to their chain, so ERC20 gets the same object as ETHEREUM. Any other type
     * that is not a key of the map yields null from HashMap.get.
     */
    public static EthereumAccountManager getInstance(CoinType _coinType) {
        // Ethereum, EthereumKovan, Rsk, RskTestnet
        // 항상 이 네 가지 인스턴스를 초기화시킴
        if( sInstanceMap == null ) {
            sInstanceMap = new HashMap<>();
            sInstanceMap.put(CoinType.ETHEREUM_KOVAN, new EthereumAccountManager(CoinType.ETHEREUM_KOVAN));
            sInstanceMap.put(CoinType.ETHEREUM, new EthereumAccountManager(CoinType.ETHEREUM));
            sInstanceMap.put(CoinType.RSK_TESTNET, new EthereumAccountManager(CoinType.RSK_TESTNET));
            sInstanceMap.put(CoinType.RSK, new EthereumAccountManager(CoinType.RSK));
        }
        // 토큰 타입은 해당 메인 체인의 인스턴스를 사용
        if (_coinType == CoinType.ERC20) {
            _coinType = CoinType.ETHEREUM;
        } else if (_coinType == CoinType.ERC20_KOVAN) {
            _coinType = CoinType.ETHEREUM_KOVAN;
        } else if (_coinType == CoinType.RRC20) {
            _coinType = CoinType.RSK;
        } else if (_coinType == CoinType.RRC20_TESTNET) {
            _coinType = CoinType.RSK_TESTNET;
        }
        return sInstanceMap.get(_coinType);
    }


    /**
     * Holds at most the daemon started last by startSyncInfomation, which stops the previous one
     * before replacing it.
     */
    AccountSyncDeamon mSyncDeamon = null;

    private List<EthereumAccountVO> mAccountList = new ArrayList<>();
    /**
     * Set only inside the balance-loader callback, not when the scan finishes. Callers of
     * getAccountList therefore see an empty list until balances have been loaded once.
     */
    private boolean bIsFirstScanComplete = false;               // 한번 이상 Sync 됐는가?

    /**
     * Keyed by the listening object, so registering the same object again replaces its callback.
     */
    private Map<Object, OnEthereumSyncAccountListener> mListenerSyncAccountsMap =
            new HashMap<>();    // Listeners


    private EthereumAccountManager(CoinType coinType) {
        super(coinType);
    }


    /* interface AccountManager */
    @Override
    public void cacheAccounts(Context appCtx) {
        EthereumAccountScanner ethereumAccountScanner = new EthereumAccountScanner();
        // The scanner calls back on its own thread. The list is swapped and the refresh started
        // while holding mutexAccounts; the nested synchronized block in refreshAccountsBalance
        // re-enters the same monitor.
        ethereumAccountScanner.startCacheEthereumAccount(appCtx, getCoinType(), new OnAccountScanListener<EthereumAccountVO>() {
            @Override
            public void onLoadComplete(List<EthereumAccountVO> scannedAccountList) {
                synchronized (mutexAccounts) {
                    mAccountList = scannedAccountList;
                    refreshAccountsBalance();
                }
            }
        });
    }



    @Override
    public void clearAccounts() {
        synchronized (mutexAccounts) {
            mAccountList.clear();
        }
    }



    @Override
    public void refreshAccountsBalance() {
        if (mAccountList == null || mAccountList.size() < 0 ) return;
        // Returning here leaves bIsFirstScanComplete unchanged, so with no network an account list
        // that was never loaded stays hidden from getAccountList.
        if( !isNetworkConnected() ) {
            return;
        }
        synchronized (mutexAccounts) {
            int sz = mAccountList.size();
            if( sz > 0 ) {
                // Addresses are passed in list order. The loader sends them in batches of 20, or
                // one at a time for RSK chains, and calls back once with the merged map.
                EthereumAccountBalanceLoader balanceLoader = new EthereumAccountBalanceLoader();
                List<String> EthereumAddressList = new ArrayList<>();
                for (int i = 0; i < sz; i++) {
                    EthereumAddressList.add(mAccountList.get(i).getAddress());
                }

                balanceLoader.getAccountsBalance(EthereumAddressList, getCoinType(),
                        new EthereumAccountBalanceLoader.OnEthereumAccountBalanceLoaderListener() {
                            @Override
                            public void onLoadComplete(Map<String, String> updatedAccountsBalance) {
                                // The callback arrives asynchronously, so it takes the lock again.
                                // mAccountList may have been replaced by a newer scan meanwhile,
                                // which is why balances are matched by address rather than by
                                // position.
                                synchronized (mutexAccounts) {
                                    DongleAccountDAO dao = DongleAccountDAO.getInstance();
                                    boolean bDataModified = false;
                                    for (EthereumAccountVO account : mAccountList) {
                                        // get balance
                                        String address = account.getAddress();
                                        String balance = updatedAccountsBalance.get(address);
                                        // An address is missing from the map when its batch failed
                                        // every retry, so that account keeps its previous balance.
                                        if (balance == null) {
                                            continue;
                                        }
                                        // fromWei divides by 10^18, so "1500000000000000000"
                                        // becomes "1.5". toPlainString keeps large or tiny values
                                        // out of exponent notation before the unit is appended.
                                        String balanceInEther = Convert.fromWei(balance, Convert.Unit.ETHER).toPlainString(); //컨버트
                                        // set balance
                                        account.setBalance(balanceInEther.concat(" ").concat(mCoinType.getCurrentUnit()));

                                        Log.d(getClass().getName(), "account address: " + address + "  balance : " + balanceInEther);
                                        // update balance
                                        if (dao.updateAccountBalance(account)) {
                                            bDataModified = true;
                                        }
                                    }
                                    // Runs on every completed load, even when the DAO reported no
                                    // change.
                                    syncBalanceToDongle();
                                    // The first completed load always notifies listeners, even if
                                    // no stored balance changed.
                                    if (!bIsFirstScanComplete) {
                                        bIsFirstScanComplete = true;
                                        bDataModified = true;
                                    }
                                    // Listeners are notified after the first load and when the
                                    // DAO reports a change.
                                    if( bDataModified ) {
                                        notifySyncAccounts();
                                    }
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void startSyncInfomation(AppCompatActivity appCompatActivity) {
        if( mSyncDeamon != null) {
            mSyncDeamon.stopDeamon();
        }
        mSyncDeamon = new AccountSyncDeamon();
        mSyncDeamon.startDeamon(appCompatActivity, getCoinType());
    }

    public List<EthereumAccountVO> getAccountList() {
        // Returns a new list holding the same account objects, so callers can reorder or drop
        // entries without affecting mAccountList.
        if (!bIsFirstScanComplete ) {
            return new ArrayList<>();
        }
        List<EthereumAccountVO> syncedAccountList;
        synchronized (mutexAccounts) {
            syncedAccountList = new ArrayList<>(mAccountList);
        }
        return syncedAccountList;
    }

    public void registerSyncAccountsListener(Object listeningObj, OnEthereumSyncAccountListener callback) {
        synchronized (mListenerSyncAccountsMap) {
            mListenerSyncAccountsMap.put(listeningObj, callback);
        }
        // A listener registered after the first load gets an immediate snapshot with
        // bOnlyUpdateBalance false, posted through sHandler.
        if( bIsFirstScanComplete ) {
            sHandler.post(()-> {
                callback.onSyncAccounts(new ArrayList<>(mAccountList), false);
            });
        }
    }

    public void unregisterSyncAccountsListener(Object listeningObj) {
        synchronized (mListenerSyncAccountsMap) {
            mListenerSyncAccountsMap.remove(listeningObj);
        }
    }

    private void notifySyncAccounts() {
        if( mListenerSyncAccountsMap.size() <= 0 )
            return;
        // Called from the balance callback while mutexAccounts is held. The listener map is copied
        // so that registrations made during delivery do not disturb the loop, and each listener
        // receives the same snapshot with bOnlyUpdateBalance true.
        final List<EthereumAccountVO> accountListCopy = new ArrayList<>(mAccountList);
        final Map<Object, OnEthereumSyncAccountListener> listenerMapCopy;
        synchronized (mListenerSyncAccountsMap) {
            listenerMapCopy = new HashMap<>(mListenerSyncAccountsMap);
        }
        for( Object listeningObj : listenerMapCopy.keySet() ) {
            OnEthereumSyncAccountListener listener = listenerMapCopy.get(listeningObj);
            if( listener != null ) {
                sHandler.post(()-> {
                    listener.onSyncAccounts(accountListCopy, true);
                });
            }
        }
    }
}
