/*
 * Shows the Ripple accounts of one coin type as pager pages, backed by a list of RippleAccountVO
 * from a RippleAccountManager that is looked up once and cached. Syncs from that manager refill
 * the list and rebind the pager, and a balance change is also reported to MbwManager. The listener
 * is registered in the constructor and on attach and removed on detach. A cached delegate answers
 * per-page balance and currency value and routes all three taps through one helper that builds the
 * intent.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.activity.AccountDetailActivity;
import com.zenmebex.dcent.wallet.activity.AccountItemFragment;
import com.zenmebex.dcent.wallet.activity.ReceiveActivity;
import com.zenmebex.dcent.wallet.activity.SendActivity;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.network.RippleAccountManager;
import com.zenmebex.dcent.wallet.network.vo.RippleAccountVO;
import com.gallelin.wapi.wallet.currency.CurrencyValue;

import java.util.ArrayList;
import java.util.List;

public class RippleAccountPagerAdapter extends AbstractAccountPagerAdapter {
    private AccountItemFragment.OnAccountItemFragmentDelegate mOnDelegate = null;
    private Context mAppCtx;
    private List<RippleAccountVO> mList;
    /**
     * Looked up once and reused for loading, registering and unregistering the listener, and
     * balance notices.
     */
    private RippleAccountManager mManager;

    /**
     * Package-private, so only code in this package can build it. Accounts load before the
     * listener is registered, and balanceListener is already set because field initializers run
     * before the constructor body.
     */
    RippleAccountPagerAdapter(@NonNull Context appCtx,
                              @NonNull FragmentManager manager,
                              @NonNull final CoinType coinType) {
        super(coinType, manager);

        mAppCtx = appCtx;
        mList = new ArrayList<>();
        mManager = RippleAccountManager.getInstance(coinType);

        loadAccount();

        registerRippleInfomationListener();
    }

    @Override
    protected SyncAccountVO getSyncAccountVO(int position) {
        // A position at or past the list size returns null to the base class instead of throwing.
        if(mList.size() <= position) {
            return null;
        }

        return mList.get(position);
    }

    /**
     * A static check that needs no adapter instance; it is true when the manager for this coin
     * type lists at least one account.
     */
    public static boolean hasAccount(@NonNull final CoinType coinType) {
        return !RippleAccountManager.getInstance(coinType).getAccountList().isEmpty();
    }

    @Override
    public void attachFromWindowParentView() {
        // Re-registers the listener that detach removed; the manager keys it by this adapter.
        registerRippleInfomationListener();
        super.attachFromWindowParentView();
    }

    @Override
    public void detachFromWindowParentView() {
        unregisterRippleInfomationListener();
        super.detachFromWindowParentView();
    }

    private void loadAccount() {
        // Adopts the cached manager's current list as mList, then rebinds.
        mList = mManager.getAccountList();
        this.notifyDataSetChanged();
    }

    private void registerRippleInfomationListener() {
        mManager.registerSyncAccountsListener(this, balanceListener);
    }

    private void unregisterRippleInfomationListener() {
        mManager.unregisterSyncAccountsListener(this);
    }

    /**
     * Kept as a single instance so that every registration passes the same object.
     */
    private RippleAccountManager.OnRippleSyncAccountListener balanceListener
            = (list, balanceChanged) -> refresh(list, balanceChanged);

    private void refresh(@NonNull final List<RippleAccountVO> list,
                         boolean balanceChanged) {
        if(mList == null) {
            mList = new ArrayList<>();
        }

        // The list is refilled in place, so the delegate sees the new accounts through the same
        // field.
        mList.clear();
        mList.addAll(list);

        this.notifyDataSetChanged();

        // Only a sync that changed balances is forwarded, with the cached manager passed as the
        // source.
        if(balanceChanged) {
            MbwManager.getInstance(mAppCtx).notifyBalanceChanged(mManager);
        }
    }

    @Override
    public AccountItemFragment.OnAccountItemFragmentDelegate getOnAccountItemFragmentDelegateImpl() {
        // After the first call the cached delegate is returned, and its methods read mList at call
        // time.
        if (mOnDelegate != null) {
            return mOnDelegate;
        }

        mOnDelegate = new AccountItemFragment.OnAccountItemFragmentDelegate() {
            @Override
            public String getBalance(int position) {
                // There is no bounds check, so a position past the list throws from List.get.
                return mList.get(position).getBalance();
            }

            @Override
            public CurrencyValue getCurrencyValue(int position) {
                return mList.get(position).getCurrencyValue();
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

            // Shared by detail, send and receive. The Parcelable cast selects the Parcelable
            // putExtra overload and throws ClassCastException if the account is not Parcelable.
            // The new-task flag is required when the context is not an Activity.
            private void startActivity(@NonNull Class<?> activityClass, int position) {
                mAppCtx.startActivity(
                            new Intent(mAppCtx, activityClass)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra(Dcent.Argument.COIN_TYPE.name(),
                                            getCoinType())
                                .putExtra(Dcent.Argument.RIPPLE_ACCOUNT_VO.name(),
                                                (Parcelable) mList.get(position))
                                .putExtra(Dcent.Argument.ACCOUNT_LABEL.name(),
                                            getAccountLabel(position)));
            }
        };
        return mOnDelegate;
    }

    @Override
    public int getCount() {
        // Page count, and the bound that getSyncAccountVO checks.
        return mList.size();
    }
}
