package com.zenmebex.dcent.wallet.dongle;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.base.Optional;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.event.AccountAdded;
import com.zenmebex.dcent.wallet.event.AccountNotSynced;
import com.zenmebex.dcent.wallet.event.DcentDongleChanged;
import com.zenmebex.dcent.wallet.event.ShowToast;
import com.zenmebex.dcent.wallet.util.DCentCommonUtil;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.hdpath.Bip44CoinType;
import com.mrd.bitlib.model.hdpath.HdKeyPath;
import com.gallelin.wapi.wallet.DcentAccountScanManager;
import com.gallelin.wapi.wallet.WalletAccount;
import com.gallelin.wapi.wallet.WalletManager;
import com.gallelin.wapi.wallet.bip44.Bip44AccountContext;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccount;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccountManager;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * D'CENT 지갑의 코인계정들과 Dongle 안에 있는 코인 계정들을 대응한다
 */
public abstract class AbstractDcentAccountScanManager implements DcentAccountScanManager {
    /**
     * Event bus posts from this class go through mMainThreadHandler, so subscribers run on the
     * main thread whichever thread calls setStatus() or showToast().
     */
    private static final String TAG = AbstractDcentAccountScanManager.class.getSimpleName();
    private final Handler mMainThreadHandler;
    protected final Context mContext;
    /**
     * Non-null while a scan task exists. It is cleared only by stopBackgroundScan(), which
     * setStatus() also calls when a scan reports done.
     */
    private AddressScanTask mScanTask;
    private final Bus mEventBus;
    private ScanStatus mCurrentScanState;

    /**
     * 계정 동기화 때문에 팝업창 한번만 뜨게 하는 용도
     */
    private static boolean bNofitySyncSyncedAccounts = false;

    AbstractDcentAccountScanManager(final Context context, final Bus eventBus) {
        mContext = context;
        mEventBus = eventBus;
        mCurrentScanState = ScanStatus.IDLE;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    protected abstract boolean addSyncedDongleId();

    protected abstract String getDongleId();

    /**
     * Dongle에서 계정 정보를 읽어 들인다.
     * @param coinTypes
     * @return DcentAccountInfoParameter의 paramsList목록을 return 한다
     */
    protected abstract List<DcentResponseParam.DcentAccountInfoParameter> verifyDongle(final CoinType... coinTypes);

    /**
     * 지정된 Path의 Address를 가져온다
     *
     * @param keyPath Bip32 Path
     * @return Address
     */
    public abstract String getAddress(final HdKeyPath keyPath);

    protected abstract Bip44DcentAccount getDcentAccount(final Bip44CoinType coinType, final String label,
                                                         final int accountIndex);

    /**
     * Dongle이 DcentManager와 Connection 되어 있는지 확인함
     * @return Connection 여부
     */
    protected abstract boolean isConnected();

    /**
     * 처음으로 D'CENT와 연결인지 여부
     * @return boolean
     */
    protected abstract boolean isFirstSync();

    /**
     * 처음으로 D'CENT와 동기화 된 정보인지 확인
     * @return boolean
     */
    protected abstract boolean isSyncedDongleId();

    /**
     * Prodnet/Testnet의 계좌들을 생성/조회/동기화 하는 작업을 시작함
     * @param walletManager Wallet manager holding the accounts
     * @param isHDAccount true: address scan only, false: account scan
     * @param testnet scan environment
     */
    @Override
    public void startBackgroundScan(final WalletManager walletManager, final boolean isHDAccount, final boolean testnet) {
        // A call made while a task exists is ignored. A new scan can start only after the previous
        // task has reported done or been stopped.
        if (mScanTask == null) {
            // AccountScanTask extends AddressScanTask. It first reads the account list from the
            // dongle and then scans addresses per account.
            mScanTask = isHDAccount ? new AddressScanTask(this, walletManager, testnet)
                    : new AccountScanTask(this, walletManager, testnet);
            mScanTask.execute();
        }
    }

    @Override
    public void stopBackgroundScan() {
        if (mScanTask != null) {
            // cancel(true) only ends the scan early because doInBackground checks isCancelled()
            // between addresses and between accounts.
            mScanTask.cancel(true);
            mScanTask = null;
        }

        // The state resets to IDLE even when no task was running.
        mCurrentScanState = ScanStatus.IDLE;
    }

    public boolean isAddressScanning() {
        return mCurrentScanState == ScanStatus.ADDRESS_SCANNING;
    }

    public boolean isAccountScanning() {
        return mCurrentScanState == ScanStatus.ACCOUNT_SCANNING;
    }


    synchronized void showToast(final String message, final boolean isLong) {
        mMainThreadHandler.post(() -> mEventBus.post(new ShowToast(message, isLong)));
    }

    /**
     * Only the *_SCANNING and *_DONE statuses change mCurrentScanState. ADDED_ACCOUNT and the two
     * dongle-change statuses only post events.
     */
    protected synchronized void setStatus(final ScanStatus status) {
        switch (status) {
            case ADDED_ACCOUNT: {
                mMainThreadHandler.post(() -> mEventBus.post(new AccountAdded()));
            }
            break;
            case DONGLE_CHANGED: {
                mMainThreadHandler.post(() -> mEventBus.post(new DcentDongleChanged()));
                showToast(mContext.getString(R.string.dcent_dongle_changed), true);
            }
            break;
            case DONGLE_MASTERSEED_CHANGED: {
                mMainThreadHandler.post(() -> mEventBus.post(new DcentDongleChanged()));
                showToast(mContext.getString(R.string.dcent_dongle_master_seed_seems_to_be_changed), true);
            }
            break;
            case ACCOUNT_SCAN_DONE:
            case ADDRESS_SCAN_DONE:
            case FIRST_ACCOUNT_SCANNING_DONE: {
                // This clears the task so startBackgroundScan() can run again.
                // stopBackgroundScan() sets IDLE, and the fall-through then overwrites it with the
                // done status, so both isXxxScanning() checks return false.
                stopBackgroundScan();
            }
            // fall through: record and post the new status
            case ACCOUNT_SCANNING:
            case ADDRESS_SCANNING: {
                mCurrentScanState = status;
                mMainThreadHandler.post(() -> mEventBus.post(new OnScanStatusChanged(status)));
            }
            break;
            // IDLE and any other status are dropped, with no state change and no event.
            default:
                ;
        }
    }

    /**
     * First sync status changes are posted directly, others go through setStatus(ScanStatus)
     * @param status
     */
    synchronized void setStatus(final OnScanStatusChanged status) {
        // First-sync progress events are posted as they are and never touch mCurrentScanState.
        if (status instanceof OnFirstScanStatusChanged)
            mMainThreadHandler.post(() -> mEventBus.post(status));
        else
            setStatus(status.mScanStatus);
    }

    protected void notifyNotSyncedAccounts(final List<SyncAccountVO> notSyncedAccounts) {
        if (bNofitySyncSyncedAccounts) {
            return;
        }

        bNofitySyncSyncedAccounts = true;
        mMainThreadHandler.post(() -> mEventBus.post(new AccountNotSynced(notSyncedAccounts)));
    }

    /**
     * Task that scans the address The task publishes progress by means of
     * setStatus() calls
     */
    private static class AddressScanTask extends AsyncTask<Void, OnScanStatusChanged, Void> {
        AbstractDcentAccountScanManager mScanManager;
        WalletManager mWalletManager;
        private List<Bip44DcentAccount> mActiveAccounts;
        /**
         * We do not include testnet addresses when doing a production scan.
         */
        boolean mTestnet;
        /**
         * AccountScanTask may switch this to true in doInBackground when the dongle id is not yet
         * recorded.
         */
        boolean mFirstSync;

        AddressScanTask(final AbstractDcentAccountScanManager scanManager, final WalletManager walletManager,
                        final boolean testnet) {
            mScanManager = scanManager;
            mWalletManager = walletManager;
            mActiveAccounts = new ArrayList<>();
            mTestnet = testnet;
            // First invocation?
            mFirstSync = mScanManager.isFirstSync();

            // A testnet scan takes every active account. A production scan takes only prodnet
            // accounts and also skips testnet accounts in doInBackground.
            for (WalletAccount wAccount : (testnet ? mWalletManager.getActiveAccounts() : mWalletManager
                    .getActiveProdnetAccounts())) {
                // only D'CENT accounts are scanned
                if (wAccount instanceof Bip44DcentAccount) {
                    mActiveAccounts.add((Bip44DcentAccount) wAccount);
                }
            }
        }

        @Override
        protected void onProgressUpdate(final OnScanStatusChanged... status) {
            for (OnScanStatusChanged stat : status) {
                mScanManager.setStatus(stat);
            }
        }

        /**
         * 최초 동기화라면 진행 상태와 총 주소 갯수를 넘김
         * @param progress
         * @param max
         */
        void updateScanStatusIfNeed(final int progress, final int max) {
            // 최초 동기화 시에만 프로그레스바를 실행하기 위함
            if (mFirstSync) {
                publishProgress(new OnFirstScanStatusChanged(progress, max));
            }
        }

        /**
         * Progress counts across both chains. For example, 3 external and 2 internal indices
         * publish 1/5 through 5/5. A null address from the dongle, or a cancel, stops this account
         * and leaves its remaining indices unpersisted.
         */
        void scanAddress(final Bip44DcentAccount account) {
            if (account == null) {
                return;
            }

            int curProgress = 0;
            final HdKeyPath rootPath = account.getAccountPath();
            final Bip44DcentAccountManager bip44DcentAccountManager = account.getBip44DcentAccountManager();
            final Bip44AccountContext bip44AccountContext = account.getBip44AccountContext();
            final List<Integer> externalScanIndices = account.getExternalScanIndices();
            final List<Integer> internalScanIndices = account.getInternalScanIndices();

            Address newAddress;

            final boolean externalAddressAlreadySynced = externalScanIndices.isEmpty();
            final boolean internalAddressAlreadySynced = internalScanIndices.isEmpty();
            final int nAllAddress = externalScanIndices.size() + internalScanIndices.size();

            // external addresses
            for (final Integer addrIndex : externalScanIndices) {
                curProgress++;
                updateScanStatusIfNeed(curProgress, nAllAddress);

                // Receive chain (change = 0). For an account path m/44'/0'/0' and index 5, this
                // yields m/44'/0'/0'/0/5.
                final HdKeyPath nextPath = rootPath.getNonHardenedChild(0).getNonHardenedChild(addrIndex);

                // 실제 Address getter
                final String addressStr = mScanManager.getAddress(nextPath);
                if (isCancelled() || (addressStr == null))
                    return;

                if (!mTestnet && account.isTestnet()) {
                    return;
                }
                // false: 외부 주소에 넣겠다는 뜻
                newAddress = Address.fromString(addressStr);
                mWalletManager.persistAddresses(bip44DcentAccountManager, bip44AccountContext, addrIndex, newAddress,
                        false);
            }

            // internal change addresses
            for (final Integer addrIndex : internalScanIndices) {
                curProgress++;
                updateScanStatusIfNeed(curProgress, nAllAddress);

                // Change chain (change = 1), for example m/44'/0'/0'/1/5.
                final HdKeyPath nextPath = rootPath.getNonHardenedChild(1).getNonHardenedChild(addrIndex);

                // 실제 Address getter
                final String addressStr = mScanManager.getAddress(nextPath);
                if (isCancelled() || (addressStr == null))
                    return;

                if (!mTestnet && account.isTestnet()) {
                    return;
                }
                // true: 내부 주소에 넣겠다는 뜻
                newAddress = Address.fromString(addressStr);
                mWalletManager.persistAddresses(bip44DcentAccountManager, bip44AccountContext, addrIndex, newAddress,
                        true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no connection this returns at once. onPostExecute still reports
            // ADDRESS_SCAN_DONE, which frees the task slot.
            if (!mScanManager.isConnected()) {
                return null;
            }
            // 1. Notify the caller that we are scanning, to update the ui
            publishProgress(new OnScanStatusChanged(ScanStatus.ADDRESS_SCANNING));

            // 2. Scan the addresses of each active account
            for (Bip44DcentAccount account : mActiveAccounts) {
                if (!mTestnet && account.isTestnet()) {
                    continue;
                }

                // External 지갑 주소 + Internal(change) 주소를 조회하는 task 수행
                scanAddress(account);

                if (isCancelled()) {
                    return null;
                }
            }
            return null;
        }

        /**
         * This runs on the main thread. The done status goes through setStatus(), which clears
         * mScanTask.
         */
        @Override
        protected void onPostExecute(final Void result) {
            // 3. Report that we are done
            publishProgress(new OnScanStatusChanged(ScanStatus.ADDRESS_SCAN_DONE));
        }
    }

    /**
     * Task that will scan for HD accounts and scan their addresses.
     * The task publishes progress by means of setStatus() calls
     */
    private static class AccountScanTask extends AddressScanTask {
        /**
         * 실제 D'CENT Dongle과 Sync 되지 않은 토큰 계정들 목록 (ERC20, RRC20)
         * Background Task 완료 후 한번만 알림 설정(팝업)
         */
        private List<SyncAccountVO> mNotSyncedAccounts = new ArrayList<>();

        AccountScanTask(AbstractDcentAccountScanManager scanManager, WalletManager walletManager, boolean testnet) {
            super(scanManager, walletManager, testnet);
        }

        /**
         * 기존 account의 Label 변경 후 주소 조회
         * @param keyPath
         * @param label
         */
        private void syncAccount(String keyPath, String label) {
            // keyPath is a receive-address path. Its parent's parent is the account node, for
            // example m/44'/0'/2'/0/0 becomes m/44'/0'/2'.
            HdKeyPath hdKeyPath = HdKeyPath.valueOf(keyPath);
            Optional<Bip44CoinType> opt = hdKeyPath.findPartOf(Bip44CoinType.class);

            // A path without a BIP44 coin type is logged and skipped, and the scan moves on to the
            // next dongle account.
            if (!opt.isPresent()) {
                Log.e(TAG, "syncAccount: Unknown bip44 coin type - " + hdKeyPath);
                return;
            }

            final Bip44DcentAccount account = mScanManager.getDcentAccount(opt.get(), label,
                    hdKeyPath.getParent().getParent().getLastIndex());

            // getDcentAccount() may return null; scanAddress() then does nothing.
            if (account != null && !label.equals(account.getLabel())) {
                account.setLabel(label);
            }
            scanAddress(account);
        }

        @Override
        protected void onPreExecute() {
            if (mFirstSync) {
                // 최초 동기화 시에는 Dongle에서 정보를 긁어오기 전에 프로그레스바를 실행함
                publishProgress(new OnFirstScanStatusChanged());
            } else {
                publishProgress(new OnScanStatusChanged(ScanStatus.ACCOUNT_SCANNING));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!mScanManager.isConnected()) {
                return null;
            }
            // 첫번째 Task로 D'CENT Dongle 내부 정보 조회
            List<DcentResponseParam.DcentAccountInfoParameter> accountInfoParamList = mScanManager.verifyDongle(CoinType.values());
            // A null list from the dongle ends the task. onPostExecute still reports done.
            if (accountInfoParamList == null) {
                return null;
            }

            // A dongle whose id is not yet recorded is treated as a first sync even when
            // isFirstSync() was false. The id is recorded in onPostExecute.
            if (!mScanManager.isSyncedDongleId()) {
                mFirstSync = true;
                publishProgress(new OnFirstScanStatusChanged());
            }
            int localTotal = accountInfoParamList.size();

            // The total is sent first, then each account is reported as n/total. For example, 4
            // accounts give 1/4 through 4/4.
            if (mFirstSync) // dongle 계정 갯수 publish
                publishProgress(new OnFirstScanStatusChanged(localTotal));

            int localProgress = 0;
            // 여기서부터는 내 D'CENT Dongle 안의 계정 정보를 조회한 리스트가 됨
            for (DcentResponseParam.DcentAccountInfoParameter accountInfoParam : accountInfoParamList) {
                // Dongle에 저장되어 있는(추가해 놓은) 계좌 리스트를 긁어 들인다
                final String coinName = DCentCommonUtil.nullToEmptyString(accountInfoParam.getCoinName());

                if (mFirstSync) {
                    publishProgress(new OnFirstScanStatusChanged(coinName, accountInfoParam.getLabel(),
                            ++localProgress, localTotal));
                }

                // Bitcoin, Bitcoin testnet and Monacoin go through HD accounts and address
                // scanning. All other coins and tokens are kept in DongleAccountDAO.
                if (CoinType.BITCOIN.isMine(coinName) || CoinType.BITCOIN_TESTNET.isMine(coinName) ||
                        CoinType.MONACOIN.isMine(coinName)) {
                    // 비트코인/모나코인
                    syncAccount(accountInfoParam.getReceiveAddressPath(), accountInfoParam.getLabel());
                } else {
                    // 그 외 코인 및 토큰들
                    DongleAccountDAO dao = DongleAccountDAO.getInstance();
                    String dongleId = mScanManager.getDongleId();

                    // The coin group and coin name are lowercased with the default locale before
                    // the DAO lookup.
                    final String coinGroup = accountInfoParam.getCoinGroup().toLowerCase(Locale.getDefault());

                    // 기존 계정이 없어서 label 변경이 안 되면 새로 등록한다
                    if (!dao.updateAccountLabel(dongleId, coinGroup, coinName.toLowerCase(Locale.getDefault()), accountInfoParam.getReceiveAddressPath(), accountInfoParam.getLabel())) {
                        final SyncAccountVO accountVo = new SyncAccountVO(dongleId, coinGroup, coinName,
                                accountInfoParam.getLabel(), "0", accountInfoParam.getReceiveAddressPath(), null, false);

                        // ERC20 and RRC20 tokens, including test networks, are not inserted here.
                        // They are collected for the one-time not-synced popup.
                        switch (accountVo.getCoinType()) {
                            case ERC20:
                            case ERC20_KOVAN:
                            case RRC20_TESTNET:
                            case RRC20: {
                                mNotSyncedAccounts.add(accountVo);
                            }
                            break;
                            default: {
                                String address = mScanManager.getAddress(HdKeyPath.valueOf(
                                        accountVo.getReceivingAddressPath()));
                                // If the dongle returns no address, no row is inserted for this
                                // account in this run.
                                if (address != null) {
                                    accountVo.setAddress(address);
                                    // 신규 계정에 대한 database 동기화는 여기서 수행함
                                    dao.insertAccount(accountVo);
                                }
                            }
                            break;
                        }
                    }
                }

                // Cancellation is checked once per dongle account, after that account has been
                // processed.
                if (isCancelled()) {
                    Log.w(TAG, "AccountScanTask Canceled.");
                    return null;
                }
            }

            return null;
        }

        /**
         * The done status is published first. The dongle id is then recorded only on a first sync,
         * so the next run is not treated as a first sync.
         */
        @Override
        protected void onPostExecute(final Void result) {
            // Report that we are done
            publishProgress(new OnScanStatusChanged(mFirstSync ? ScanStatus.FIRST_ACCOUNT_SCANNING_DONE
                    : ScanStatus.ACCOUNT_SCAN_DONE));

            if (mFirstSync) {
                mScanManager.addSyncedDongleId();
            }

            // Notify accounts which are not synced with the dcent dongle
            if (mNotSyncedAccounts.size() > 0) {
                mScanManager.notifyNotSyncedAccounts(mNotSyncedAccounts);
            }
        }
    }
}
