package com.gallelin.wapi.wallet;

import com.mrd.bitlib.model.Address;

import java.io.Serializable;

/**
 * How much a synchronization looks at: every address (FULL_SYNC), those around the current
 * indexes (NORMAL_SYNC), the next few (FAST_SYNC) or one address; whether all accounts take part
 * or only the one asked for; and whether it runs even right after another one (forced).
 */
public class SyncMode implements Serializable {
    public enum Mode {
        FULL_SYNC,
        NORMAL_SYNC,
        FAST_SYNC,
        ONE_ADDRESS
    }

    public static final SyncMode FULL_SYNC_ALL_ACCOUNTS = new SyncMode(Mode.FULL_SYNC, true, false, null);
    public static final SyncMode FULL_SYNC_ALL_ACCOUNTS_FORCED = new SyncMode(Mode.FULL_SYNC, true, true, null);
    public static final SyncMode FULL_SYNC_CURRENT_ACCOUNT_FORCED = new SyncMode(Mode.FULL_SYNC, false, true, null);
    public static final SyncMode NORMAL_ALL_ACCOUNTS = new SyncMode(Mode.NORMAL_SYNC, true, false, null);
    public static final SyncMode NORMAL_ALL_ACCOUNTS_FORCED = new SyncMode(Mode.NORMAL_SYNC, true, true, null);
    public static final SyncMode NORMAL_CURRENT_ACCOUNT_FORCED = new SyncMode(Mode.NORMAL_SYNC, false, true, null);

    public final Mode mode;
    public final boolean syncAllAccounts;
    public final boolean forced;
    public final Address addressToSync;

    private SyncMode(Mode mode, boolean syncAllAccounts, boolean forced, Address addressToSync) {
        this.mode = mode;
        this.syncAllAccounts = syncAllAccounts;
        this.forced = forced;
        this.addressToSync = addressToSync;
    }

    @Override
    public String toString() {
        return mode + (syncAllAccounts ? " all accounts" : " one account") + (forced ? " forced" : "");
    }
}
