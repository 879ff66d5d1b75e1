/*
 * Shows the Ethereum accounts of one coin type as pager pages, backed by a list of
 * EthereumAccountVO taken from EthereumAccountManager. When the manager reports a sync, refresh
 * refills that list and the pager rebinds. A balance change is also reported to MbwManager. The
 * listener is registered in the constructor and on attach and removed on detach, keyed by this
 * adapter. A cached delegate supplies per-page balance and currency value and opens the detail,
 * send or receive screen for a tapped page.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.zenmebex.dcent.wallet.network.EthereumAccountManager;
import com.zenmebex.dcent.wallet.network.vo.EthereumAccountVO;
import com.gallelin.wapi.wallet.currency.CurrencyValue;

import java.util.ArrayList;
import java.util.List;

public class EthereumAccountPagerAdapter extends AbstractAccountPagerAdapter {
    private AccountItemFragment.OnAccountItemFragmentDelegate mOnDelegate = null;
    private Context mAppCtx;
    /**
     * The list behind getCount, getSyncAccountVO and every delegate call.
     */
    private List<EthereumAccountVO> mList;

    public EthereumAccountPagerAdapter(@NonNull Context appCtx, @NonNull FragmentManager fm, @NonNull CoinType coinType) {
        super(coinType, fm);
        mAppCtx = appCtx;
        mList = new ArrayList<>();
        // Accounts are loaded before the listener is registered; balanceListener is non-null here
        // because field initializers run before the constructor body.
        loadAccount();

        registerEthereumInfomationListener();
    }

    @Override
    protected SyncAccountVO getSyncAccountVO(int position) {
        // A position at or past the list size yields null, e.g. position 2 with two accounts,
        // rather than an IndexOutOfBoundsException.
        if(mList.size() <= position) {
            return null;
        }

        return mList.get(position);
    }

    @Override
    public void attachFromWindowParentView() {
        // Re-registers the listener that detach removed; the registration is keyed by this
        // adapter.
        registerEthereumInfomationListener();
        super.attachFromWindowParentView();
    }

    @Override
    public void detachFromWindowParentView() {
        unregisterEthereumInfomationListener();
        // Listener removal comes first, so syncs stop reaching refresh before the base class
        // detaches.
        super.detachFromWindowParentView();
    }

    private void loadAccount() {
        // Takes the manager's current list for this coin type as mList and asks the pager to
        // rebind.
        mList = EthereumAccountManager.getInstance(getCoinType()).getAccountList();
        this.notifyDataSetChanged();
    }

    private void registerEthereumInfomationListener() {
        EthereumAccountManager.getInstance(getCoinType()).registerSyncAccountsListener(this, balanceListener);
    }

    private void unregisterEthereumInfomationListener() {
        EthereumAccountManager.getInstance(getCoinType()).unregisterSyncAccountsListener(this);
    }

    /**
     * A single listener instance is kept in a field so that every registration passes the same
     * object.
     */
    private EthereumAccountManager.OnEthereumSyncAccountListener balanceListener
            = (list, balanceChanged) -> refresh(list, balanceChanged);

    private void refresh(List<EthereumAccountVO> list, boolean balanceChanged) {
        if(mList == null) {
            mList = new ArrayList<>();
        }

        // Refills mList in place, so the delegate's calls see the new accounts without rebinding a
        // field.
        mList.clear();
        mList.addAll(list);

        this.notifyDataSetChanged();

        // MbwManager hears only about syncs that changed balances, with the Ethereum manager
        // passed as the source.
        if(balanceChanged) {
            MbwManager.getInstance(mAppCtx).notifyBalanceChanged(EthereumAccountManager.getInstance(getCoinType()));
        }
    }

    @Override
    public AccountItemFragment.OnAccountItemFragmentDelegate getOnAccountItemFragmentDelegateImpl() {
        // The delegate is created on first request and reused afterwards; each method reads mList
        // when called, not when created.
        if(mOnDelegate == null) {
            mOnDelegate = new AccountItemFragment.OnAccountItemFragmentDelegate() {
                @Override
                public String getBalance(int position) {
                    // There is no bounds check here, so a position past the list throws from
                    // List.get.
                    return mList.get(position).getBalance();
                }

                @Override
                public CurrencyValue getCurrencyValue(int position) {
                    return mList.get(position).getCurrencyValue();
                }

                @Override
                public void onClickAccount(int position) {
                    EthereumAccountVO ethereumAccountVO = mList.get(position);
                    // Each tap screen receives the coin type, the account under ETH_ACCOUNT_VO and
                    // the account's label.
                    Intent intent = new Intent(mAppCtx, AccountDetailActivity.class);
                    intent.putExtra(Dcent.Argument.COIN_TYPE.name(), getCoinType());
                    intent.putExtra(Dcent.Argument.ETH_ACCOUNT_VO.name(), ethereumAccountVO);
                    intent.putExtra(Dcent.Argument.ACCOUNT_LABEL.name(), mList.get(position).getLabel());
                    // Android requires a new-task flag when an activity is started from a context
                    // that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mAppCtx.startActivity(intent);
                }

                @Override
                public void onClickSend(int position) {
                    EthereumAccountVO ethereumAccountVO = mList.get(position);
                    // The send screen is started with the same extras and flag as the detail
                    // screen.
                    Intent intent = new Intent(mAppCtx, SendActivity.class);
                    intent.putExtra(Dcent.Argument.COIN_TYPE.name(), getCoinType());
                    intent.putExtra(Dcent.Argument.ETH_ACCOUNT_VO.name(), ethereumAccountVO);
                    intent.putExtra(Dcent.Argument.ACCOUNT_LABEL.name(), mList.get(position).getLabel());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mAppCtx.startActivity(intent);
                }

                @Override
                public void onClickReceive(int position) {
                    EthereumAccountVO ethereumAccountVO = mList.get(position);
                    // The receive screen is started with the same extras and flag.
                    Intent intent = new Intent(mAppCtx, ReceiveActivity.class);
                    intent.putExtra(Dcent.Argument.COIN_TYPE.name(), getCoinType());
                    intent.putExtra(Dcent.Argument.ETH_ACCOUNT_VO.name(), ethereumAccountVO);
                    intent.putExtra(Dcent.Argument.ACCOUNT_LABEL.name(), mList.get(position).getLabel());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mAppCtx.startActivity(intent);
                }
            };
        }

        return mOnDelegate;
    }

    @Override
    public int getCount() {
        // Page count, and the bound that getSyncAccountVO checks.
        return mList.size();
    }
}
