/*
 * Loads the stored accounts of one chain on a new background thread and hands them to a listener
 * on that thread. The run reads the dongle id of the last sync, asks DongleAccountDAO for that
 * dongle's accounts in the chain's coin group and name, and copies each SyncAccountVO into an
 * EthereumAccountVO. If any step throws, the partial list is dropped and the listener receives an
 * empty list.
 */
package com.zenmebex.dcent.wallet.network;

import android.content.Context;
import android.util.Log;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dongle.DcentManager;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.network.vo.EthereumAccountVO;
import com.zenmebex.dcent.wallet.util.DCentCommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *  Class is to get account list of ethereum account from stored dongle accounts
 *
 * */
class EthereumAccountScanner {

    /**
     * Returns at once; every call starts its own thread, so overlapping calls can deliver results
     * in any order.
     */
    void startCacheEthereumAccount(Context appCtx, CoinType coinType,
                                   OnAccountScanListener<EthereumAccountVO> listener) {
        EthereumAccountScan accountScan = new EthereumAccountScan(appCtx, coinType, listener);
        Thread scanThread = new Thread(accountScan);
        scanThread.start();
    }


    private class EthereumAccountScan implements Runnable {
        private Context mAppCtx;
        private CoinType mCoinType;
        private OnAccountScanListener<EthereumAccountVO> mListener;

        public EthereumAccountScan(Context appCtx, CoinType coinType,
                                    OnAccountScanListener<EthereumAccountVO> mListener) {
            this.mAppCtx = appCtx;
            this.mCoinType = coinType;
            this.mListener = mListener;
        }

        @Override
        public void run() {
            List<EthereumAccountVO> ethereumAccountList = new ArrayList<>();
            try {
                DcentManager dcentManager = MbwManager.getInstance(mAppCtx).getDcentManager();
                // This id is the filter for the DAO query below, so only accounts from the last
                // synced dongle are loaded.
                String _lastSyncedDongleId = dcentManager.getLastSyncedDongleId();

                if( dcentManager.isConnected() && !DCentCommonUtil.isEmptyString(_lastSyncedDongleId) ) {
                    _lastSyncedDongleId = dcentManager.getLastSyncedDongleId();
                }



                // Get Dongle Account list
                List<SyncAccountVO> dcentAccountList = DongleAccountDAO.getInstance().retrieveAccounts(
                        _lastSyncedDongleId,
                        mCoinType.getCoinGroup(),
                        mCoinType.getCoinName());
                // The stored balance is copied along with the other fields, so accounts show their
                // last known value before the network refresh replaces it.
                for (SyncAccountVO syncAccountVO : dcentAccountList) {
                    // convert SyncAccountVO to EthereumAccountVO
                    EthereumAccountVO ethereumAccountVO = new EthereumAccountVO();

                    ethereumAccountVO.setDongleId(syncAccountVO.getDongleId());
                    ethereumAccountVO.setCoinGroup(syncAccountVO.getCoinGroup());
                    ethereumAccountVO.setCoinName(syncAccountVO.getCoinName());
                    ethereumAccountVO.setLabel(syncAccountVO.getLabel());
                    ethereumAccountVO.setBalance(syncAccountVO.getBalance());
                    ethereumAccountVO.setReceivingAddressPath(syncAccountVO.getReceivingAddressPath());
                    ethereumAccountVO.setAddress(syncAccountVO.getAddress());
                    ethereumAccountList.add(ethereumAccountVO);
                }
            } catch(Exception e) {
                // The partly filled list is replaced, so the listener never gets a partial result.
                Log.e("EthereumAccountScanner", "Failed to load stored accounts", e);
                ethereumAccountList = new ArrayList<>();
            }
            // The listener is called exactly once per scan, after the try block.
            mListener.onLoadComplete(ethereumAccountList);
        }
    }
}
