/*
 * Base pager adapter that shows one AccountItemFragment page per account of a single coin type,
 * with subclasses supplying the account data. Each constructor stores the subclass's delegate in a
 * static map keyed by coin type and registers a shared lifecycle callback on the FragmentManager.
 * When a fragment is created, that callback hands it the delegate for its coin type, and it clears
 * the delegate when the fragment is destroyed. Label edits run on a background AsyncTask that
 * writes the label to the dongle, stores it locally on success, restores the old label on failure,
 * and reports to the listener on the main thread.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.WalletApplication;
import com.zenmebex.dcent.wallet.activity.AccountItemFragment;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractAccountPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "AbstractAccountPagerAdapter";

    /**
     * Main-thread handler taken once when the class loads and shared by every adapter through
     * postUIThread.
     */
    private static final Handler sHandler = WalletApplication.getInstance().getMainHandler();
    /**
     * Static and keyed by coin type, so it outlives adapter instances; a later constructor for the
     * same coin type replaces the delegate an earlier one stored, and new fragments get the latest
     * one.
     */
    private static final Map<CoinType, AccountItemFragment.OnAccountItemFragmentDelegate> sDelegateMap = new HashMap<>();
    /**
     * One callback object shared by all adapters; any fragment created on a FragmentManager where
     * it is registered must be an AccountItemFragment, or creation throws.
     */
    private static FragmentManager.FragmentLifecycleCallbacks sFragmentLifeCycleCallback = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
            super.onFragmentCreated(fm, f, savedInstanceState);
            if (!(f instanceof AccountItemFragment)) {
                throw new RuntimeException("AbstractAccountPagerAdapter's only support AccountItemFragment.");
            }
            AccountItemFragment fragment = AccountItemFragment.class.cast(f);
            // The lookup uses the fragment's own coin type, not this adapter's, so pages of
            // several coin types on one FragmentManager each get their matching delegate; a coin
            // type with no entry yields null.
            fragment.setOnAccountItemFragmentDelegate(sDelegateMap.get(fragment.getCoinType()));
        }

        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            super.onFragmentDestroyed(fm, f);
            // Clearing the delegate on destruction drops the fragment's reference to the adapter's
            // delegate object.
            AccountItemFragment.class.cast(f).setOnAccountItemFragmentDelegate(null);
        }
    };

    private CoinType mCoinType;

    AbstractAccountPagerAdapter(CoinType coinType, FragmentManager fm) {
        super(fm);
        mCoinType = coinType;
        // Called from the base constructor, so the subclass implementation runs before the
        // subclass constructor body and its field initializers.
        sDelegateMap.put(coinType, getOnAccountItemFragmentDelegateImpl());
        // Registered non-recursively, so only fragments owned directly by fm receive delegates,
        // not nested child fragments.
        initDelegateRegisterSupport(fm);
    }


    abstract public AccountItemFragment.OnAccountItemFragmentDelegate getOnAccountItemFragmentDelegateImpl();
    abstract protected SyncAccountVO getSyncAccountVO(int position);

    public CoinType getCoinType() {
        return mCoinType;
    }

    /**
     * Returns "" for BITCOIN, BITCOIN_TESTNET and MONACOIN without calling getSyncAccountVO; for
     * other coin types it reads the label from the subclass's VO, or returns "" when that VO is
     * null.
     */
    protected String getAccountLabel(int position) {
        switch (getCoinType()) {
            case BITCOIN:
            case BITCOIN_TESTNET:
            case MONACOIN: {
                return "";
            }
        }

        SyncAccountVO vo = getSyncAccountVO(position);
        if (vo == null) {
            return "";
        }
        return vo.getLabel();
    }

    /**
     * For the same three coin types this returns without calling the listener. For others, a
     * position at or past getCount() completes false at once: with getCount() of 3, position 3
     * gives 3 + 1 > 3.
     */
    protected void setAccountLabel(Context context, int position, String label, OnSynchronizeListener listener) {
        switch (getCoinType()) {
            case BITCOIN:
            case BITCOIN_TESTNET:
            case MONACOIN: {
                return;
            }
        }
        if (position + 1 > getCount()) {
            listener.onComplete(false);
        } else {
            SyncAccountTask task = new SyncAccountTask(context, getSyncAccountVO(position), listener);
            task.execute(label);
        }
    }

    protected String getCoinName(int position) {
        return mCoinType.getCoinName();
    }

    protected String getCurrentUnit(int position) {
        return mCoinType.getCurrentUnit();
    }

    @Override
    public Fragment getItem(int position) {
        // Each page is a new fragment that carries only the coin type and position; its data
        // arrives later through the delegate.
        return AccountItemFragment.newInstance(mCoinType, position);
    }



    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes notifyDataSetChanged recreate every page instead of keeping existing
        // fragments, so pages reflect reordered or removed accounts.
        return POSITION_NONE;
    }

    public void postUIThread(Runnable runnable) {
        sHandler.post(runnable);
    }

    public void attachFromWindowParentView() {

    }
    public void detachFromWindowParentView() {

    }

    private void initDelegateRegisterSupport(FragmentManager fm) {
        fm.registerFragmentLifecycleCallbacks(sFragmentLifeCycleCallback, false);
    }

    /**
     * Static nested class that holds the context weakly, so a pending task does not keep it alive.
     */
    private static class SyncAccountTask extends AsyncTask<String, Void, Boolean> {
        SyncAccountVO mSyncAccountVO;
        OnSynchronizeListener mListener;
        WeakReference<Context> mCtx;

        SyncAccountTask(Context context, SyncAccountVO syncAccountVO, OnSynchronizeListener listener) {
            mCtx = new WeakReference<>(context);
            mSyncAccountVO = syncAccountVO;
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The new label is written into the VO before syncAccountToDongle receives it, and the
            // backup lets each failure path restore the previous value.
            String backup = mSyncAccountVO.getLabel();
            String newLabel = strings[0];
            mSyncAccountVO.setLabel(newLabel);
            Context context = mCtx.get();
            if (context == null) {
                mSyncAccountVO.setLabel(backup);
                return false;
            }
            // Runs off the main thread; on success the label is also stored through
            // DongleAccountDAO, keyed by dongle id, coin group, coin name and receiving address
            // path.
            boolean result = MbwManager.getInstance(context).getDcentManager().syncAccountToDongle(mSyncAccountVO);
            if (result) {
                DongleAccountDAO.getInstance().updateAccountLabel(mSyncAccountVO.getDongleId(), mSyncAccountVO.getCoinGroup(), mSyncAccountVO.getCoinName(), mSyncAccountVO.getReceivingAddressPath(), newLabel);
            } else {
                mSyncAccountVO.setLabel(backup);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the main thread, so listeners may update views.
            mListener.onComplete(aBoolean);
        }
    }

    public interface OnSynchronizeListener {
        void onComplete(boolean success);
    }
}
