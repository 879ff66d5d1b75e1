/*
 * Shows the ERC-20 token accounts of one coin type as pager pages, backed by a local list of
 * Erc20AccountVO. The list is filled from Erc20AccountManager when the adapter is built and
 * refilled whenever the manager reports a sync. The sync listener is registered in the constructor
 * and again on attach, and removed on detach, so updates arrive only while the parent view is
 * attached. Page titles, units and sync data are read by index from that list. A lazily built
 * delegate turns taps on a page into the account detail, send or receive screen.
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
import com.zenmebex.dcent.wallet.network.Erc20AccountManager;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;
import com.gallelin.wapi.wallet.currency.CurrencyValue;

import java.util.ArrayList;
import java.util.List;

public class Erc20AccountPagerAdapter extends AbstractAccountPagerAdapter {
    private AccountItemFragment.OnAccountItemFragmentDelegate mOnDelegate = null;
    private Context mAppCtx;
    /**
     * Every per-position lookup reads this list, and getCount is its size, so the guarded getters
     * treat any index at or past the size as out of range.
     */
    private List<Erc20AccountVO> mList;

    public Erc20AccountPagerAdapter(@NonNull Context appCtx, @NonNull FragmentManager fm, @NonNull CoinType coinType) {
        super(coinType, fm);
        mAppCtx = appCtx;
        mList = new ArrayList<>();
        // The list is loaded before the listener is registered, so the pager has rows even before
        // any sync arrives. balanceListener is already set here because field initializers run
        // before the constructor body.
        loadAccount();

        registerErc20AccountSyncListener();
    }

    @Override
    protected String getCoinName(int position) {
        // Returns an empty title instead of throwing when the pager asks past the end of the list,
        // e.g. position 3 with two accounts.
        if(getCount() <= position) {
            return "";
        }

        return mList.get(position).getTokenName();
    }

    @Override
    protected String getCurrentUnit(int position) {
        // Same bound as the title; an out-of-range page gets an empty unit instead of a token
        // symbol.
        if(getCount() <= position) {
            return "";
        }

        return mList.get(position).getTokenSymbol();
    }

    @Override
    protected SyncAccountVO getSyncAccountVO(int position) {
        // Null tells the base class that no account sits at this position; same bound as the
        // getters above, checked against the list size directly.
        if(mList.size() <= position) {
            return null;
        }
        return mList.get(position);
    }

    @Override
    public void attachFromWindowParentView() {
        // Registers again because detach removes the listener; the manager keys the registration
        // by this adapter.
        registerErc20AccountSyncListener();
        super.attachFromWindowParentView();
    }

    @Override
    public void detachFromWindowParentView() {
        unregisterErc20AccountSyncListener();
        super.detachFromWindowParentView();
    }

    private void loadAccount() {
        // Adopts the manager's current list for this coin type as mList, then has the pager
        // rebind.
        mList = Erc20AccountManager.getInstance(getCoinType()).getAccountList();
        this.notifyDataSetChanged();
    }

    private void registerErc20AccountSyncListener() {
        Erc20AccountManager.getInstance(getCoinType()).registerSyncAccountsListener(this, balanceListener);
    }

    private void unregisterErc20AccountSyncListener() {
        Erc20AccountManager.getInstance(getCoinType()).unregisterSyncAccountsListener(this);
    }

    /**
     * Kept in a field so that each registration passes the same listener instance.
     */
    private Erc20AccountManager.OnErc20SyncAccountListener balanceListener
            = (list, balanceChanged) -> refresh(list, balanceChanged);

    private void refresh(List<Erc20AccountVO> list, boolean balanceChanged) {
        if(mList == null) {
            mList = new ArrayList<>();
        }

        // The list is cleared and refilled in place rather than reassigned, so the delegate keeps
        // reading the same mList field.
        mList.clear();
        mList.addAll(list);

        // The pager rebinds after the refill so that its page count and titles match the new list.
        this.notifyDataSetChanged();

        // Only a sync that changed balances is forwarded to MbwManager, with the token manager
        // passed as the source.
        if(balanceChanged) {
            MbwManager.getInstance(mAppCtx).notifyBalanceChanged(Erc20AccountManager.getInstance(getCoinType()));
        }
    }

    @Override
    public AccountItemFragment.OnAccountItemFragmentDelegate getOnAccountItemFragmentDelegateImpl() {
        // The delegate is created once and then reused; its methods read mList at call time, so
        // they see the list as later syncs refilled it.
        if(mOnDelegate == null) {
            mOnDelegate = new AccountItemFragment.OnAccountItemFragmentDelegate() {
                @Override
                public String getBalance(int position) {
                    // Positions come from the fragment unchecked; an index past the list throws
                    // from List.get, unlike the guarded getters above.
                    return mList.get(position).getTokenBalance();
                }

                @Override
                public CurrencyValue getCurrencyValue(int position) {
                    return mList.get(position).getCurrencyValue();
                }

                @Override
                public void onClickAccount(int position) {
                    Erc20AccountVO erc20AccountVO = mList.get(position);
                        // The detail screen receives the coin type, the token account and its
                        // label; the token account travels under the ETH_ACCOUNT_VO key.
                        Intent intent = new Intent(mAppCtx, AccountDetailActivity.class);
                        intent.putExtra(Dcent.Argument.COIN_TYPE.name(), getCoinType());
                        intent.putExtra(Dcent.Argument.ETH_ACCOUNT_VO.name(), erc20AccountVO);
                        intent.putExtra(Dcent.Argument.ACCOUNT_LABEL.name(), mList.get(position).getLabel());
                        // Android requires a new-task flag when an activity is started from a
                        // context that is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mAppCtx.startActivity(intent);
                }

                @Override
                public void onClickSend(int position) {
                    Erc20AccountVO erc20AccountVO = mList.get(position);
                    // The send screen gets the same three extras as the detail screen.
                    Intent intent = new Intent(mAppCtx, SendActivity.class);
                    intent.putExtra(Dcent.Argument.COIN_TYPE.name(), getCoinType());
                    intent.putExtra(Dcent.Argument.ETH_ACCOUNT_VO.name(), erc20AccountVO);
                    intent.putExtra(Dcent.Argument.ACCOUNT_LABEL.name(), mList.get(position).getLabel());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mAppCtx.startActivity(intent);
                }

                @Override
                public void onClickReceive(int position) {
                    Erc20AccountVO erc20AccountVO = mList.get(position);
                    // The receive screen also gets the coin type, the account under ETH_ACCOUNT_VO
                    // and its label.
                    Intent intent = new Intent(mAppCtx, ReceiveActivity.class);
                    intent.putExtra(Dcent.Argument.COIN_TYPE.name(), getCoinType());
                    intent.putExtra(Dcent.Argument.ETH_ACCOUNT_VO.name(), erc20AccountVO);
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
        // Page count, and the bound that the guarded getters compare against.
        return mList.size();
    }
}
