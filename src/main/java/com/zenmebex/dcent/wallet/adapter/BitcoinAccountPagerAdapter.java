/*
 * Pager adapter for Bitcoin-family coins that reads the active Bip44DcentAccount accounts for its
 * coin type, sorts them by BIP44 account index and shows them as pages. A lazily built delegate
 * gives each AccountItemFragment its formatted balance and currency value, and starts the detail,
 * send or receive activity with the coin type, account id and label. Label changes run in
 * ChangeLabelTask, which applies the label, synchronizes the account with the dongle and reverts
 * on failure. Both label methods are overridden to read the account list, and getSyncAccountVO
 * throws.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.activity.AccountDetailActivity;
import com.zenmebex.dcent.wallet.activity.AccountItemFragment;
import com.zenmebex.dcent.wallet.activity.ReceiveActivity;
import com.zenmebex.dcent.wallet.activity.SendActivity;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.util.Utils;
import com.gallelin.wapi.wallet.WalletAccount;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccount;
import com.gallelin.wapi.wallet.currency.CurrencyBasedBalance;
import com.gallelin.wapi.wallet.currency.CurrencyValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BitcoinAccountPagerAdapter extends AbstractAccountPagerAdapter {
    private static final String TAG = "BitcoinAccountPagerAdapter";

    /**
     * Context used for MbwManager lookups and activity starts; activities are launched with
     * FLAG_ACTIVITY_NEW_TASK because this may not be an activity context.
     */
    private Context mAppCtx;
    private List<Bip44DcentAccount> mAccountList;
    /**
     * Cached so that repeated calls return the same delegate instance.
     */
    private AccountItemFragment.OnAccountItemFragmentDelegate mOnDelegate = null;

    BitcoinAccountPagerAdapter(Context context, FragmentManager fm, CoinType coinType) {
        super(coinType, fm);
        mAppCtx = context;
        refreshAccountList();
    }

    /**
     * True when the wallet manager has at least one active account for the coin's BIP44 index, of
     * any account class; refreshAccountList keeps only Bip44DcentAccount, so getCount can still be
     * 0.
     */
    static boolean hasAccount(Context context, CoinType coinType) {
        if (MbwManager.getInstance(context).getWalletManager().getActiveAccounts(coinType.getBip44CoinTypeIndex()).isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Builds a snapshot only when called, here from the constructor; later wallet changes are not
     * picked up automatically.
     */
    private void refreshAccountList() {
        if (mAccountList == null) {
            mAccountList = new ArrayList<>();
        }

        List<Bip44DcentAccount> tempAccounts = new ArrayList<>();
        List<WalletAccount> accounts = MbwManager.getInstance(mAppCtx).getWalletManager().getActiveAccounts(getCoinType().getBip44CoinTypeIndex());
        for (WalletAccount account: accounts) {
            if (account instanceof Bip44DcentAccount) {
                tempAccounts.add((Bip44DcentAccount) account);
            }
        }

        /* tempAccounts sort in BIP44 account index ascending order */
        Collections.sort(tempAccounts, (lhs, rhs) -> lhs.getAccountIndex() - rhs.getAccountIndex() );

        // Filtering and sorting happen in a temporary list first, so mAccountList changes in one
        // clear-and-fill step. The comparator subtracts indices: for indices 2 and 0 it returns 2,
        // which puts index 0 first.
        mAccountList.clear();
        mAccountList.addAll(tempAccounts);

        // Together with POSITION_NONE in the base class, this makes every page rebuild.
        notifyDataSetChanged();
    }


    @Override
    protected String getAccountLabel(int position) {
        // Unlike the base version there is no coin type check; an empty list or a position past
        // the end gives "".
        if (mAccountList.isEmpty()) {
            return "";
        }

        if (position > mAccountList.size()-1) {
            return "";
        }

        return mAccountList.get(position).getLabel();
    }


    @Override
    protected void setAccountLabel(Context context, int position, String label, OnSynchronizeListener listener) {
        if (mAccountList.isEmpty()) {
            listener.onComplete(false);
            return;
        }

        // Out-of-range positions fail at once: with 2 accounts, position 2 fails because 2 > 1.
        // The task gets mAppCtx, not the context passed in.
        if (position > mAccountList.size()-1) {
            listener.onComplete(false);
            return;
        }
        ChangeLabelTask task = new ChangeLabelTask(mAppCtx, mAccountList.get(position), listener);
        task.execute(label);
    }

    @Override
    protected SyncAccountVO getSyncAccountVO(int position) {
        // Throws because labels here come from Bip44DcentAccount, and both base methods that would
        // call this are overridden.
        throw new UnsupportedOperationException("Not supported operation on " + getCoinType().name());
    }

    @Override
    public AccountItemFragment.OnAccountItemFragmentDelegate getOnAccountItemFragmentDelegateImpl() {
        if (mOnDelegate != null) {
            return mOnDelegate;
        }
        mOnDelegate = new AccountItemFragment.OnAccountItemFragmentDelegate() {
            @Override
            public String getBalance(int position) {
                // The position indexes mAccountList directly, so it must be below getCount(); an
                // inactive account yields null.
                WalletAccount account = mAccountList.get(position);
                if (account.isActive()) {
                    CurrencyBasedBalance balance = account.getCurrencyBasedBalance();
                    return Utils.getFormattedValueWithUnit(
                            balance.confirmed,
                            MbwManager.getInstance(mAppCtx).getBitcoinDenomination());
                }
                return null;
            }

            @Override
            public CurrencyValue getCurrencyValue(int position) {
                WalletAccount account = mAccountList.get(position);
                if (account.isActive()) {
                    CurrencyBasedBalance balance = account.getCurrencyBasedBalance();
                    // Only the confirmed part of the balance is returned.
                    return balance.confirmed;
                }
                return null;
            }
            @Override
            public void onClickAccount(int position) {
                startActivity(AccountDetailActivity.class, position);
            }

            @Override
            public void onClickSend(int position) {
                startActivity(SendActivity.class, position);
            }

            @Override
            public void onClickReceive(int position) {
                startActivity(ReceiveActivity.class, position);
            }

            private void startActivity(Class<?> cls, int position) {
                // The account id and current label are sent as extras keyed by Dcent.Argument
                // names; FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity.
                Intent intent = new Intent(mAppCtx, cls)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Dcent.Argument.COIN_TYPE.name(), BitcoinAccountPagerAdapter.this.getCoinType())
                        .putExtra(Dcent.Argument.BTC_ACCOUNT_ID.name(), mAccountList.get(position).getId())
                        .putExtra(Dcent.Argument.ACCOUNT_LABEL.name(), BitcoinAccountPagerAdapter.this.getAccountLabel(position));
                mAppCtx.startActivity(intent);
            }
        };
        return mOnDelegate;
    }

    @Override
    public int getCount() {
        // Returns 0 while the list has not yet been built.
        if (mAccountList == null) {
            return 0;
        }
        return mAccountList.size();
    }

    private static class ChangeLabelTask extends AsyncTask<String, Void, Boolean> {
        Bip44DcentAccount mAccount;
        OnSynchronizeListener mListener;
        WeakReference<Context> mCtx;

        ChangeLabelTask(Context context, Bip44DcentAccount account, OnSynchronizeListener listener) {
            mCtx = new WeakReference<>(context);
            mAccount = account;
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The new label is set on the account before synchronizeWithDongle, which receives
            // only the id; the backup restores the old label if the context is gone or the sync
            // fails.
            String backup = mAccount.getLabel();
            mAccount.setLabel(strings[0]);
            Context context = mCtx.get();
            if (context == null) {
                mAccount.setLabel(backup);
                return false;
            }
            // Unlike SyncAccountTask, no local DAO update follows a successful sync here.
            boolean result = MbwManager.getInstance(context).synchronizeWithDongle(mAccount.getId());
            if (!result) {
                mAccount.setLabel(backup);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Delivered on the main thread, like the base task's result.
            mListener.onComplete(aBoolean);
        }
    }
}
