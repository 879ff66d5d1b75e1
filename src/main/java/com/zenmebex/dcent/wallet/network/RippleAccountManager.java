/*
 * Keeps the Ripple account list for one network and refreshes its balances. cacheAccounts loads
 * the stored accounts on a background thread, stores them, and immediately fetches balances
 * through RippleAccountBalanceLoader. The balance callback converts drops to XRP, saves the values
 * through DongleAccountDAO, pushes them to the dongle, and notifies registered listeners through
 * sHandler. The account list is guarded by the inherited mutexAccounts lock, and the listener map
 * by its own monitor.
 */
package com.zenmebex.dcent.wallet.network;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.network.vo.RippleAccountVO;
import com.zenmebex.dcent.wallet.util.RippleUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RippleAccountManager extends AccountManager {

    public interface OnRippleSyncAccountListener {
        void onSyncAccounts(List<RippleAccountVO> accountList, boolean fromSync);
    }

    private static RippleAccountManager sInstanceTestNet;
    private static RippleAccountManager sInstanceProduct;

    /**
     * Both instances are created together on the first call, whichever network is asked for; the
     * coin type only selects which one is returned.
     */
    public static RippleAccountManager getInstance(CoinType coinType) {
        if (sInstanceTestNet == null) {
            sInstanceTestNet = new RippleAccountManager(CoinType.RIPPLE_TESTNET);
            sInstanceProduct = new RippleAccountManager(CoinType.RIPPLE);
        }
        return coinType.isTestnet() ? sInstanceTestNet : sInstanceProduct;
    }

    private AccountSyncDeamon mSyncDeamon = null;
    private List<RippleAccountVO> mAccountList = new ArrayList<>();
    private Map<Object, RippleAccountManager.OnRippleSyncAccountListener> mListenerSyncAccountsMap = new HashMap<>();

    private RippleAccountManager(CoinType coinType) {
        super(coinType);
    }

    @Override
    public void clearAccounts() {
        mAccountList.clear();
    }

    @Override
    public void cacheAccounts(Context appCtx) {
        RippleAccountScanner scanner = new RippleAccountScanner();
        // The callback runs on the scanner's thread, so the list swap and the balance refresh that
        // follows both happen there.
        scanner.startCacheRippleAccount(appCtx, getCoinType(), (List<RippleAccountVO> accounts) -> {
            synchronized (mutexAccounts) {
                mAccountList = accounts;
                refreshAccountsBalance();
            }
        });
    }

    /**
     * Balance requests are synchronous, so the whole load, with every batch and retry, runs on the
     * calling thread while mutexAccounts is held, and getAccountList waits until it ends. The
     * nested lock in the listener succeeds because Java monitors are re-entrant on the same
     * thread.
     */
    @Override
    public void refreshAccountsBalance() {
        if (mAccountList == null || mAccountList.size() == 0)
            return;

        if (!isNetworkConnected())
            return;

        synchronized (mutexAccounts) {
            RippleAccountBalanceLoader loader = new RippleAccountBalanceLoader();
            List<String> addresses = new ArrayList<>();
            for (SyncAccountVO accountVO : mAccountList) {
                addresses.add(accountVO.getAddress());
            }

            RippleAccountBalanceLoader.OnRippleAccountBalanceLoaderListener listener = (Map<String, String> balanceMap) -> {
                synchronized (mutexAccounts) {
                    boolean isChanged = false;
                    DongleAccountDAO accountDAO = DongleAccountDAO.getInstance();
                    BigDecimal xrp;
                    for (RippleAccountVO accountVO : mAccountList) {
                        String accountBalance = balanceMap.get(accountVO.getAddress());

                        // An address whose request failed is absent from the map and keeps its
                        // previous balance.
                        if (accountBalance == null)
                            continue;

                        // 잔액은 drop 단위로 오므로 XRP로 변환한다.
                        xrp = RippleUtils.dropToXrp(Long.parseLong(accountBalance));
                        // For example, "25000000" drops is 25 XRP, because one XRP is 1,000,000
                        // drops; it is stored as that amount followed by the RIPPLE unit.
                        accountVO.setBalance(xrp.toPlainString() +" "+ CoinType.RIPPLE.getCurrentUnit());

                        // A true return from the DAO marks the list as changed.
                        if (accountDAO.updateAccountBalance(accountVO)) {
                            isChanged = true;
                        }
                    }
                    // Balances are pushed to the dongle after every load. Listeners are notified
                    // after the first load and when the DAO reports a change.
                    syncBalanceToDongle();
                    if (!bIsFirstScanComplete) {
                        bIsFirstScanComplete = true;
                        isChanged = true;
                    }

                    if (isChanged) {
                        notifySyncAccounts();
                    }
                }
            };

            loader.getAccountsBalance(addresses, getCoinType().isTestnet(), listener);
        }
    }

    @Override
    public void startSyncInfomation(AppCompatActivity activity) {
        // Stops any running daemon first, so one manager never drives two daemons at once.
        if (mSyncDeamon != null) {
            mSyncDeamon.stopDeamon();
        }

        mSyncDeamon = new AccountSyncDeamon();
        mSyncDeamon.startDeamon(activity, getCoinType());
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while balances are being
     * updated.
     */
    public List<RippleAccountVO> getAccountList() {
        synchronized (mutexAccounts) {
            return new ArrayList<>(mAccountList);
        }
    }

    /**
     * Registering again with the same key replaces the earlier listener. If the first balance load
     * has already finished, the new listener also receives the current accounts at once, posted to
     * sHandler with fromSync set to false.
     */
    public void registerSyncAccountsListener(Object registerKey, OnRippleSyncAccountListener listener) {
        synchronized (mListenerSyncAccountsMap) {
            mListenerSyncAccountsMap.put(registerKey, listener);
        }
        if (bIsFirstScanComplete) {
            sHandler.post(() -> {
                List<RippleAccountVO> accountList = new ArrayList<>(mAccountList);
                listener.onSyncAccounts(accountList, false);
            });
        }
    }

    public void unregisterSyncAccountsListener(Object registerKey) {
        synchronized (mListenerSyncAccountsMap) {
            mListenerSyncAccountsMap.remove(registerKey);
        }
    }

    /**
     * Every listener receives the same snapshot, taken before the posts, with fromSync set to
     * true; the callbacks run later through sHandler, outside this lock.
     */
    private void notifySyncAccounts() {
        if (mListenerSyncAccountsMap.size() <= 0)
            return;

        List<RippleAccountVO> accountList = new ArrayList<>(mAccountList);
        synchronized (mListenerSyncAccountsMap) {
            Set<Object> keys = mListenerSyncAccountsMap.keySet();
            for (Object registerKey : keys) {
                final OnRippleSyncAccountListener listener = mListenerSyncAccountsMap.get(registerKey);
                if (listener != null) {
                    sHandler.post(() -> listener.onSyncAccounts(accountList, true));
                }
            }
        }
    }
}
