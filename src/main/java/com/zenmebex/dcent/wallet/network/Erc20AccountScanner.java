/*
 * Loads the token accounts of the last synced dongle for one coin group on a new background thread
 * and passes the list to a listener. Each token account is filled in with the label, native
 * balance, receiving path and address of its matching dongle account. On mainnet, the account's
 * price flag is checked over the network and saved when found.
 */
package com.zenmebex.dcent.wallet.network;

import android.content.Context;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dao.Erc20AccountDAO;
import com.zenmebex.dcent.wallet.dongle.DcentManager;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;
import com.zenmebex.dcent.wallet.util.DCentCommonUtil;

import java.util.ArrayList;
import java.util.List;

class Erc20AccountScanner {
    /**
     * Each call starts its own thread, so concurrent calls run in parallel and each one reports to
     * its own listener.
     */
    void startCacheErc20Account(Context context, CoinType coinType, OnAccountScanListener<Erc20AccountVO> listener) {
        Erc20AccountScan erc20AccountScan = new Erc20AccountScan(context, coinType, listener);
        Thread scanThread = new Thread(erc20AccountScan);
        scanThread.start();
    }

    private class Erc20AccountScan implements Runnable {

        DongleAccountDAO dongleAccountDAO = DongleAccountDAO.getInstance();
        Erc20AccountDAO erc20AccountDAO = Erc20AccountDAO.getInstance();

        private Context mAppCtx;
        private CoinType mCoinType;
        OnAccountScanListener<Erc20AccountVO> mListener;

        public Erc20AccountScan(Context appCtx, CoinType coinType, OnAccountScanListener<Erc20AccountVO> listener){
            this.mAppCtx = appCtx;
            this.mCoinType = coinType;
            mListener = listener;
        }

        @Override
        public void run() {
            List<Erc20AccountVO> erc20AccountList;
            try {
                DcentManager dcentManager = MbwManager.getInstance(this.mAppCtx).getDcentManager();
                String lastSyncedDongleId = dcentManager.getLastSyncedDongleId();
                String dongleIdToRetrieve = lastSyncedDongleId;
                if (dcentManager.isConnected() && DCentCommonUtil.isEmptyString(lastSyncedDongleId) == false) {
                    dongleIdToRetrieve = dcentManager.getLastSyncedDongleId();
                }

                // Accounts are selected by dongle id and the coin type's group.
                erc20AccountList = this.erc20AccountDAO.retrieveAccounts(dongleIdToRetrieve, this.mCoinType.getCoinGroup());

                for (Erc20AccountVO erc20AccountVO : erc20AccountList) {
                    // Each token account takes these fields from the dongle account with the same
                    // dongle id, group, name and receiving path.
                    SyncAccountVO syncAccountVO = this.dongleAccountDAO.retrieveAccount(
                            erc20AccountVO.getDongleId(),
                            erc20AccountVO.getCoinGroup(),
                            erc20AccountVO.getCoinName(),
                            erc20AccountVO.getReceivingAddressPath());

                    erc20AccountVO.setLabel(syncAccountVO.getLabel());
                    erc20AccountVO.setBalance(syncAccountVO.getBalance());
                    erc20AccountVO.setReceivingAddressPath(syncAccountVO.getReceivingAddressPath());
                    erc20AccountVO.setAddress(syncAccountVO.getAddress());

                    // The network lookups run on this thread, so the listener call waits for every
                    // account's price check.
                    updateExistPriceColumn(erc20AccountVO);
                }
            } catch (Exception e) {
                erc20AccountList = new ArrayList<Erc20AccountVO>();
            }
            // The listener is called once. If anything above throws, it receives an empty list,
            // which replaces the manager's cached accounts.
            mListener.onLoadComplete(erc20AccountList);
        }

        /**
         * Skips testnets and tokens already flagged. Otherwise it asks the backend whether the
         * contract has a price and, failing that, whether it appears on the official site. A true
         * answer from either is saved to Erc20AccountDAO and to the object. A false answer saves
         * nothing, so the token is checked again on the next scan.
         */
        private void updateExistPriceColumn(Erc20AccountVO erc20AccountVO) {
            if(this.mCoinType.isTestnet())
                return;

            if(erc20AccountVO.isTokenExistPrice() == true)
                return;

            EtheAPI ethApi = EtheApiManager.getApiInstance(this.mCoinType);

            boolean isTokenExistPrice = ethApi.isTokenExistPrice(erc20AccountVO.getContractAddress());
            if(isTokenExistPrice == false){
                isTokenExistPrice = ethApi.isTokenExistOfficialSite(erc20AccountVO.getContractAddress());
            }
            if(isTokenExistPrice == true) {
                this.erc20AccountDAO.updateAccountExistPrice(
                        erc20AccountVO.getDongleId(),
                        erc20AccountVO.getCoinGroup(),
                        erc20AccountVO.getCoinName(),
                        erc20AccountVO.getReceivingAddressPath(),
                        erc20AccountVO.getContractAddress(),
                        true);

                erc20AccountVO.setTokenExistPrice(true);
            }
        }
    }
}
