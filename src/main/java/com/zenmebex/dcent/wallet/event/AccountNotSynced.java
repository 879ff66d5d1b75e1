/*
 * Wraps a list of accounts not yet synced; the getter returns the same list reference the
 * constructor received, not a copy.
 */
package com.zenmebex.dcent.wallet.event;

import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;

import java.util.List;

public class AccountNotSynced {

    List<SyncAccountVO> mNotSyncedAccounts = null;

    public AccountNotSynced(List<SyncAccountVO> notSyncedAccounts) {
        mNotSyncedAccounts = notSyncedAccounts;
    }

    public List<SyncAccountVO> getAccountsList() {
        return mNotSyncedAccounts;
    }
}
