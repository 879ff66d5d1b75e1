/*
 * Reads the Ripple accounts stored for the last synced dongle and hands them to a listener, doing
 * the database work on a new thread started for each call. The coin group and name are lowercased
 * before the DAO lookup. Each stored SyncAccountVO is copied field by field into a new
 * RippleAccountVO. The listener runs on that background thread, not on the caller's thread.
 */
package com.zenmebex.dcent.wallet.network;

import android.content.Context;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dongle.DcentManager;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.network.vo.RippleAccountVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class RippleAccountScanner {
    /**
     * Holds the context, coin type and listener for one scan; each instance is run once, by its
     * own thread.
     */
    private class RippleAccountScan implements Runnable {
        private Context mAppCtx;
        private CoinType mCoinType;
        private OnAccountScanListener<RippleAccountVO> mlistener;

        RippleAccountScan(Context appCtx, CoinType coinType, OnAccountScanListener<RippleAccountVO> listener) {
            mAppCtx = appCtx;
            mCoinType = coinType;
            mlistener = listener;
        }

        @Override
        public void run() {

            // Any exception hands the listener an empty list. The listener is called once, after
            // the try block.
            List<RippleAccountVO> rippleAccounts = new ArrayList<>();
            try {
                MbwManager mbwManager = MbwManager.getInstance(mAppCtx);
                DcentManager dcentManager = mbwManager.getDcentManager();

                // The lookup key combines this dongle id with the lowercased coin group and name.
                String lastSyncedDongleId = dcentManager.getLastSyncedDongleId();
                String coinTypeGroup = mCoinType.getCoinGroup().toLowerCase(Locale.getDefault());
                String coinTypeName = mCoinType.getCoinName().toLowerCase(Locale.getDefault());

                List<SyncAccountVO> accounts = DongleAccountDAO.getInstance().retrieveAccounts(lastSyncedDongleId, coinTypeGroup, coinTypeName);

                for (SyncAccountVO account : accounts) {
                    RippleAccountVO rippleAccount = new RippleAccountVO();
                    rippleAccount.setDongleId(account.getDongleId());
                    rippleAccount.setCoinGroup(account.getCoinGroup());
                    rippleAccount.setCoinName(account.getCoinName());
                    rippleAccount.setLabel(account.getLabel());
                    rippleAccount.setBalance(account.getBalance());
                    rippleAccount.setReceivingAddressPath(account.getReceivingAddressPath());
                    rippleAccount.setAddress(account.getAddress());
                    rippleAccounts.add(rippleAccount);
                }

            } catch (Exception e) {
                // A fresh list drops any accounts copied before the failure, so the listener never
                // receives a partial list.
                rippleAccounts = new ArrayList<>();
            }
            mlistener.onLoadComplete(rippleAccounts);
        }
    }

    /**
     * Returns immediately; the results arrive only through the listener.
     */
    void startCacheRippleAccount(Context appCtx, CoinType coinType, OnAccountScanListener<RippleAccountVO> listener) {
        RippleAccountScan accountScan = new RippleAccountScan(appCtx, coinType, listener);
        new Thread(accountScan).start();
    }
}
