/*
 * Declares a background account scanner and the event objects that report its progress. ScanStatus
 * gives coarse phases, while OnFirstScanStatusChanged always reports FIRST_ACCOUNT_SCANNING as its
 * coarse status and adds a finer FirstScanStatus with counters. In those counters, -1 marks a
 * value that does not apply to that stage. Callers start a scan with a wallet manager and two
 * flags, can stop it, and can synchronize one account or a list.
 */
package com.gallelin.wapi.wallet;

import com.gallelin.wapi.wallet.bip44.Bip44DcentAccount;

import java.util.List;

public interface DcentAccountScanManager {

    enum ScanStatus {
        IDLE,
        ACCOUNT_SCANNING,
        FIRST_ACCOUNT_SCANNING,
        ADDRESS_SCANNING,
        ACCOUNT_SCAN_DONE,
        FIRST_ACCOUNT_SCANNING_DONE,
        ADDRESS_SCAN_DONE,
        ADDED_ACCOUNT,
        DONGLE_CHANGED,
        DONGLE_MASTERSEED_CHANGED;
    }

    enum FirstScanStatus {
        SCAN_START,
        ACCOUNT_SCAN_READY,
        ACCOUNT_SCANNING,
        ADDRESS_SCANNING;
    }

    /**
     * Immutable event holding one coarse scan status, set once in the constructor.
     */
    class OnScanStatusChanged {
        public final ScanStatus mScanStatus;

        public OnScanStatusChanged(ScanStatus scanStatus) {
            mScanStatus = scanStatus;
        }
    }

    class OnFirstScanStatusChanged extends OnScanStatusChanged {

        /**
         * Stage of the first scan; fixed by which constructor built the event.
         */
        public final FirstScanStatus mStatus;

        public final int mNumberOfAccount;
        public final int mCurrentAccount;

        public final int mNumberOfAddress;
        public final int mCurrentAddress;

        public final String mCoinName;
        public final String mAccountLabel;
        public final String mMessage;

        /**
         * Scan start: nothing is known yet, so every counter is -1 and every string is null.
         */
        public OnFirstScanStatusChanged() {
            super(ScanStatus.FIRST_ACCOUNT_SCANNING);
            mStatus = FirstScanStatus.SCAN_START;
            mNumberOfAccount = -1;
            mCurrentAccount = -1;
            mNumberOfAddress = -1;
            mCurrentAddress = -1;
            mCoinName = null;
            mAccountLabel = null;
            mMessage = null;
        }

        /**
         * Account total is known but none is scanned yet; for example, argument 3 gives account 0
         * of 3 with address counters -1.
         */
        public OnFirstScanStatusChanged(int numberOfAccount) {
            super(ScanStatus.FIRST_ACCOUNT_SCANNING);
            mStatus = FirstScanStatus.ACCOUNT_SCAN_READY;
            mNumberOfAccount = numberOfAccount;
            mCurrentAccount = 0;
            mNumberOfAddress = -1;
            mCurrentAddress = -1;
            mCoinName = null;
            mAccountLabel = null;
            mMessage = null;
        }

        /**
         * Takes the current account index before the total; address counters stay -1.
         */
        public OnFirstScanStatusChanged(String coinName, String accountLabel, int mCurrentAccount, int mNumberOfAccount) {
            super(ScanStatus.FIRST_ACCOUNT_SCANNING);
            mStatus = FirstScanStatus.ACCOUNT_SCANNING;
            this.mNumberOfAccount =mNumberOfAccount;
            this.mCurrentAccount = mCurrentAccount;
            mNumberOfAddress = -1;
            mCurrentAddress = -1;
            mCoinName = coinName;
            mAccountLabel = accountLabel;
            mMessage = null;
        }

        /**
         * Two ints mean address progress as (current, total), so (5, 20) is address 5 of 20;
         * account counters reset to -1.
         */
        public OnFirstScanStatusChanged(int currentAddress, int numberOfAddress) {
            super(ScanStatus.FIRST_ACCOUNT_SCANNING);
            mStatus = FirstScanStatus.ADDRESS_SCANNING;
            mNumberOfAccount = -1;
            mCurrentAccount = -1;
            mNumberOfAddress = numberOfAddress;
            mCurrentAddress = currentAddress;
            mCoinName = null;
            mAccountLabel = null;
            mMessage = null;
        }
    }

    void startBackgroundScan(WalletManager manager, boolean isHDAccount, boolean testnet);
    void stopBackgroundScan();
    /**
     * Overloads for one account or a list; each returns a boolean outcome.
     */
    boolean synchronizeAccount(Bip44DcentAccount account);
    boolean synchronizeAccount(List<Bip44DcentAccount> accountList);
}
