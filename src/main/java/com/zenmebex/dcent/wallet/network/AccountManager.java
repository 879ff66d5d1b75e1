/*
 * Base class for the per-coin account managers. It holds the coin type, a main-thread Handler that
 * all managers share for posting listener callbacks, and a process-wide context getter set by
 * init. It also holds the first-scan flag and the lock that guards a subclass's account list. It
 * pushes locally flagged accounts to the dongle and checks connectivity through MbwManager.
 */
package com.zenmebex.dcent.wallet.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.IContextGetter;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dongle.DcentManager;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;

import java.util.List;

public abstract class AccountManager {
    protected CoinType mCoinType;
    protected static final Handler sHandler = new Handler(Looper.getMainLooper());
    protected static IContextGetter sIContextGetter;
    protected boolean bIsFirstScanComplete = false;
    protected final Object mutexAccounts = new Object();

    /**
     * Must be called before syncBalanceToDongle or isNetworkConnected, because both dereference
     * sIContextGetter.
     */
    public static void init(IContextGetter iContextGetter){
        sIContextGetter = iContextGetter;
    }

    public CoinType getCoinType(){
        return this.mCoinType;
    }

    public AccountManager(CoinType coinType){
        super();
        this.mCoinType = coinType;
    }

    abstract public void cacheAccounts(Context context);
    abstract public void refreshAccountsBalance();
    abstract public void startSyncInfomation(AppCompatActivity activity);
    abstract public void clearAccounts();

    /**
     * Synchronized on the manager instance, not on mutexAccounts. Sends the accounts the DAO
     * reports as needing sync for the last synced dongle, and marks each one synced only when the
     * send returns true. The loop body ends in break, so it runs at most once. A false result
     * leaves the flags set for a later call.
     */
    protected synchronized void syncBalanceToDongle() {
        DcentManager dcentManager = MbwManager.getInstance(sIContextGetter.getApplicationContext()).getDcentManager();
        String dongleId = dcentManager.getLastSyncedDongleId();
        DongleAccountDAO dongleAccountDAO = DongleAccountDAO.getInstance();
        List<SyncAccountVO> accountList = DongleAccountDAO.getInstance().retrieveAccountsRequiredToSync(dongleId);
        while(dcentManager.syncAccountToDongle(accountList) == true) {
            for(SyncAccountVO syncAccountVO : accountList) {
                dongleAccountDAO.updateAccountSyncFlag(dongleId, syncAccountVO.getCoinGroup(), syncAccountVO.getCoinName(), syncAccountVO.getReceivingAddressPath(), true);
            }
            break;
        }
    }

    boolean isNetworkConnected(){
        return MbwManager.getInstance(sIContextGetter.getApplicationContext()).isNetworkConnected();
    }
}
