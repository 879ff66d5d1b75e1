/*
 * RecyclerView adapter that shows each active wallet account as a card with a title, confirmed
 * balance, fiat value, and send and receive buttons. updateData rebuilds the item list from the
 * wallet manager's active accounts in the order given by Utils.sortAccounts; the constructor runs
 * it once, and it must be called again for later changes to appear. Tapping a card moves the focus
 * to that account, refreshes the old and new rows, and then informs the select listener. Row
 * opacity follows MbwManager's selected account, not the focused one.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.activity.ReceiveActivity;
import com.zenmebex.dcent.wallet.activity.SendActivity;
import com.zenmebex.dcent.wallet.persistence.MetadataStorage;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;
import com.zenmebex.dcent.wallet.util.Utils;
import com.gallelin.wapi.wallet.WalletAccount;
import com.gallelin.wapi.wallet.WalletManager;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccount;
import com.gallelin.wapi.wallet.currency.CurrencyBasedBalance;
import com.gallelin.wapi.wallet.currency.CurrencySum;

import java.util.ArrayList;
import java.util.List;

public class AccountListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The only view type buildGroup produces, and the only one onCreateViewHolder and
     * onBindViewHolder handle.
     */
    private static final int TYPE_ACCOUNT = 1;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private MbwManager mMbwManager;
    private List<AccountItem> mItemList = new ArrayList<>();
    /**
     * Tracked apart from MbwManager's selected account; focus only decides which rows get
     * refreshed, while onBindViewHolder sets alpha from the selected account.
     */
    private WalletAccount mFocusedAccount;
    private AccountItemClickListener mItemClickListener;
    private AccountItemSelectListener mItemSelectListener;

    public AccountListAdapter(Context context, MbwManager mbwManager) {
        mMbwManager = mbwManager;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        updateData();
    }

    /**
     * A full rebuild followed by notifyDataSetChanged, so any row positions taken earlier no
     * longer hold afterwards.
     */
    public void updateData() {
        mItemList.clear();

        WalletManager walletManager = mMbwManager.getWalletManager();
        MetadataStorage metadataStorage = mMbwManager.getMetadataStorage();

        List<WalletAccount> accounts = walletManager.getActiveAccounts();
        mItemList.addAll(buildGroup(accounts, metadataStorage));

        notifyDataSetChanged();
    }

    /**
     * Sorts first, then wraps each account in a TYPE_ACCOUNT item in that order; an empty input
     * yields an empty list.
     */
    public List<AccountItem> buildGroup(List<WalletAccount> allAccounts, MetadataStorage metadataStorage) {
        allAccounts = Utils.sortAccounts(allAccounts, metadataStorage);
        List<AccountItem> list = new ArrayList<>();
        if (!allAccounts.isEmpty()) {
            for (WalletAccount w:allAccounts) {
                AccountItem item = new AccountItem(TYPE_ACCOUNT, w);
                list.add(item);
            }
        }
        return list;
    }

    public void setItemClickListener(AccountItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setItemSelectListener(AccountItemSelectListener listener) {
        mItemSelectListener = listener;
    }

    public WalletAccount getFocusedAccount() {
        return mFocusedAccount;
    }

    public void setFocusedAccount(WalletAccount account) {
        // The previous row is refreshed before the field changes and the new row after it, so both
        // redraw; findPosition returns -1 for an account not in the list, including null before
        // any focus is set.
        notifyItemChanged(findPosition(mFocusedAccount));
        mFocusedAccount = account;
        notifyItemChanged(findPosition(mFocusedAccount));
    }

    private int findPosition(WalletAccount account) {
        for (int i = 0; i < mItemList.size(); i++) {
            AccountItem item = mItemList.get(i);
            // Compares by reference, so a different WalletAccount instance for the same account is
            // not found.
            if (item.walletAccount == account) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the confirmed balance of each non-archived account into one CurrencySum.
     */
    private CurrencySum getSpendableBalance(List<WalletAccount> accounts) {
        CurrencySum result = new CurrencySum();
        for (WalletAccount a: accounts) {
            if (!a.isArchived()) {
                result.add(a.getCurrencyBasedBalance().confirmed);
            }
        }
        return result;
    }

    /**
     * Single-account form: an archived account gives an empty sum.
     */
    private CurrencySum getSpendableBalance(WalletAccount account) {
        CurrencySum result = new CurrencySum();
        if (!account.isArchived()) {
            result.add(account.getCurrencyBasedBalance().confirmed);
        }
        return result;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null for any viewType other than TYPE_ACCOUNT.
        AccountViewHolder holder = null;
        View view = null;
        if (viewType == TYPE_ACCOUNT) {
            view = mLayoutInflater.inflate(R.layout.new_account_item, viewGroup, false);
            holder = new AccountViewHolder(view);
            CurrencyDisplay fiatValue = view.findViewById(R.id.cd_fiat_value);
            // The fiat display is wired to the currency switcher and event bus once per created
            // view, not on each bind, because views are reused.
            fiatValue.setCurrencySwitcher(mMbwManager.getCurrencySwitcher());
            fiatValue.setEventBus(mMbwManager.getEventBus());
        }
        return holder;
    }

    /**
     * Orange covers the chars before the last space and gray covers the unit after it, so the
     * space between them stays unstyled. For example, "1.5 BTC": "1.5" is orange, the space is
     * plain, and "BTC" is gray. This assumes the unit follows the last space.
     */
    private SpannableString generateBtcSpannableText(String text) {
        SpannableString spannableString = new SpannableString(text);
        int separator = text.lastIndexOf(' ');
        spannableString.setSpan(new ForegroundColorSpan( Color.rgb( 246, 152, 34 )), 0, separator, 0);
        spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), separator + 1, spannableString.length(), 0);
        return spannableString;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AccountItem item = mItemList.get(position);
        if (item.type == TYPE_ACCOUNT) {
            AccountViewHolder h = (AccountViewHolder) holder;
            WalletAccount a = item.walletAccount;
            String title = item.title;

            View v = h.itemView;
            // Only the account MbwManager reports as selected is fully opaque; all other rows are
            // drawn at half alpha.
            v.setAlpha(mMbwManager.getSelectedAccount() == a ? 1f : 0.5f);
            // Tagging the row view with its account lets code that holds only the view find the
            // account it shows.
            v.setTag(a);

            h.mTitle.setText(title);

            // Balance text is set only for active accounts and is formatted in the user's bitcoin
            // denomination, then split into number and unit colors by generateBtcSpannableText.
            if (a.isActive()) {
                CurrencyBasedBalance balance = a.getCurrencyBasedBalance();
                v.findViewById(R.id.tv_coin_value).setVisibility(View.VISIBLE);
                String formattedText = Utils.getFormattedValueWithUnit(
                        balance.confirmed,
                        mMbwManager.getBitcoinDenomination());
                SpannableString spText = generateBtcSpannableText(formattedText);
                h.mCoinValue.setText(spText);
            }

            // The fiat value is built from the account's confirmed balance, or from an empty sum
            // when the account is archived.
            CurrencySum spendableBalance = getSpendableBalance(a);
            if (spendableBalance != null) {
                h.mFiatValue.setValue(spendableBalance);
                h.mFiatValue.setVisibility(View.VISIBLE);
            } else {
                h.mFiatValue.setVisibility(View.GONE);
            }
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Focus is set before the listener runs, so the listener already sees
                    // getFocusedAccount() equal to the tapped account.
                    setFocusedAccount(a);
                    if (mItemSelectListener != null) {
                        mItemSelectListener.onClick(a);
                    }
                }
            });

            h.mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The send and receive intents carry no extras, so they do not say which
                    // account was tapped.
                    Intent intent = new Intent(mContext, SendActivity.class);
                    mContext.startActivity(intent);
                }
            });

            h.mReceiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, ReceiveActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type becomes the viewType passed to onCreateViewHolder.
        return mItemList.get(position).type;
    }

    /**
     * Holds either one account, with a title built by getTitle, or a titled list of accounts
     * through the second constructor.
     */
    class AccountItem {
        int type;
        WalletAccount walletAccount;
        String title;
        List<WalletAccount> walletAccountList;

        public AccountItem(int type, WalletAccount walletAccount) {
            this.type = type;
            this.walletAccount = walletAccount;
            title = getTitle(walletAccount);
        }

        public AccountItem(int type, String title, List<WalletAccount> walletAccountList) {
            this.type = type;
            this.title = title;
            this.walletAccountList = walletAccountList;
        }

        private String getTitle(WalletAccount walletAccount) {
            // The coin type comes from the last index of the account's BIP44 coin type. The title
            // is the unit, a colon and the label: a Bip44DcentAccount labelled Savings gives
            // "<unit>: Savings", and any other account class gives "<unit>: ".
            CoinType coinType = CoinType.getCoinType(walletAccount.getBip44CoinType().getLastIndex());
            String contents = "";
            if (walletAccount instanceof Bip44DcentAccount) {
                contents = ((Bip44DcentAccount)walletAccount).getLabel();
            }
            return(coinType.getCurrentUnit() + ": " +  contents);
        }
    }

    public interface AccountItemClickListener {
        void onItemClick(WalletAccount account);
    }

    /**
     * Called after a card tap has already moved focus to the tapped account.
     */
    public interface AccountItemSelectListener {
        void onClick(WalletAccount account);
    }
}
