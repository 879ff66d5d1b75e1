/*
 * Shows one card for each coin type that has at least one account, followed by a final "add
 * account" card; each account card holds a ViewPager whose pages are that coin's accounts.
 * buildAdapter fills mList and mPagerMap together, so every listed coin type has exactly one pager
 * adapter. The pager adapters are attached and detached along with the RecyclerView. The page each
 * card shows is saved by card position when its holder is recycled and restored on the next bind.
 * Tapping a card title opens a rename dialog, which sends the new label through the pager adapter
 * and updates the title on the main thread.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.WalletApplication;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dao.Erc20AccountDAO;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;
import com.zenmebex.dcent.wallet.util.DCentCommonUtil;
import com.zenmebex.dcent.wallet.util.EthereumUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CoinCardAdapter extends RecyclerView.Adapter<CoinCardViewHolder> {

    private static final String TAG = "CoinCardAdapter";
    /**
     * Card positions 0 to mList.size() - 1 use VIEWTYPE_ACCOUNT, and position mList.size() uses
     * VIEWTYPE_ADD_ACCOUNT.
     */
    private static final int VIEWTYPE_ACCOUNT = 0;
    private static final int VIEWTYPE_ADD_ACCOUNT = 1;

    private Context mAppContext;
    private FragmentManager mChildFragmentManager;
    private OnCoinCardAdapterDelegate mDelegate;
    /**
     * Coin types shown as cards, in the order of CoinType.availableValues(). The list index is the
     * card position, and every entry has a key in mPagerMap.
     */
    private List<CoinType> mList;
    private Map<CoinType, AbstractAccountPagerAdapter> mPagerMap;
    /**
     * Maps a card position to the pager page last shown there. The key is the position, not the
     * coin type, and buildAdapter does not clear this map.
     */
    private Map<Integer, Integer> mPagerStateMap;
    private MbwManager mMbwManager;

    /**
     * The host builds and shows the progress dialog and returns it, so the adapter can make it
     * non-cancelable and dismiss it when the rename result arrives.
     */
    public interface OnCoinCardAdapterDelegate {
        ProgressDialog showProgressDialog(String message);
    }

    public CoinCardAdapter(Context context, FragmentManager fm, OnCoinCardAdapterDelegate delegate) {
        mAppContext = context;
        mChildFragmentManager = fm;
        mDelegate = delegate;
        mList = new ArrayList<>();
        mPagerMap = new HashMap<>();
        mPagerStateMap = new HashMap<>();
        mMbwManager = MbwManager.getInstance(mAppContext);

        // Builds the list during construction, so getItemCount is correct before the first layout.
        buildAdapter();
    }

    /**
     * Only the pages inside each card are refreshed. The set of cards stays the same, so a coin
     * that gains its first account needs buildAdapter instead.
     */
    public void refreshAdapter() {
        for (CoinType key : mPagerMap.keySet()) {
            mPagerMap.get(key).notifyDataSetChanged();
        }
    }

    public void buildAdapter() {
        mList.clear();
        // The replaced pager adapters stop listening to the account managers, as on a detach.
        for (AbstractAccountPagerAdapter old : mPagerMap.values()) {
            old.detachFromWindowParentView();
        }
        mPagerMap.clear();
        // Each coin type is kept only if it passes the testnet check and has an account. Both
        // mList and mPagerMap are filled at the same step, which keeps them in step.
        for (CoinType coinType : CoinType.availableValues()) {
            if (coinType.equals(CoinType.UNKNOWN)) {
                continue;
            }

            if (coinType.equals(CoinType.MONACOIN) && !mMbwManager.isSupportedMonacoin()) {
                continue;
            }

            switch (coinType) {
                case BITCOIN:
                case BITCOIN_TESTNET:
                case MONACOIN:
                    // Example: with testnet off, BITCOIN_TESTNET leaves the switch here and gets
                    // no card, while BITCOIN and MONACOIN go on to the account check.
                    if (coinType == CoinType.BITCOIN_TESTNET && !mMbwManager.useTestnet()) {
                        break;
                    }

                    if (BitcoinAccountPagerAdapter.hasAccount(mAppContext, coinType)) {
                        mList.add(coinType);
                        mPagerMap.put(coinType, new BitcoinAccountPagerAdapter(mAppContext, mChildFragmentManager, coinType));
                    }
                    break;
                case ETHEREUM:
                case ETHEREUM_KOVAN:
                case RSK:
                case RSK_TESTNET:
                    if ((coinType == CoinType.ETHEREUM_KOVAN || coinType == CoinType.RSK_TESTNET) && !mMbwManager.useTestnet()) {
                        break;
                    }

                    // Ethereum and RSK types share EthereumAccountPagerAdapter, and their accounts
                    // are looked up through DongleAccountDAO.
                    if (DongleAccountDAO.hasAccount(mMbwManager.getDcentManager(), coinType)) {
                        mList.add(coinType);
                        mPagerMap.put(coinType, new EthereumAccountPagerAdapter(mAppContext, mChildFragmentManager, coinType));
                    }

                    break;
                case ERC20:
                case ERC20_KOVAN:
                case RRC20:
                case RRC20_TESTNET:
                    if ((coinType == CoinType.ERC20_KOVAN || coinType == CoinType.RRC20_TESTNET) && !mMbwManager.useTestnet()) {
                        break;
                    }

                    // Token types check Erc20AccountDAO instead of DongleAccountDAO, and they get
                    // the pager adapter that changeCardTitleView casts to Erc20AccountVO.
                    if (Erc20AccountDAO.hasAccount(mMbwManager.getDcentManager(), coinType)) {
                        mList.add(coinType);
                        mPagerMap.put(coinType, new Erc20AccountPagerAdapter(mAppContext, mChildFragmentManager, coinType));
                    }

                    break;
                case RIPPLE:
                case RIPPLE_TESTNET:
                    if (coinType == CoinType.RIPPLE_TESTNET && !mMbwManager.useTestnet()) {
                        break;
                    }

                    if (DongleAccountDAO.hasAccount(mMbwManager.getDcentManager(), coinType)) {
                        mList.add(coinType);
                        mPagerMap.put(coinType, new RippleAccountPagerAdapter(mAppContext, mChildFragmentManager, coinType));
                    }

                    break;
            }
        }

        // Rebinds every card, including the trailing add card, against the rebuilt list.
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Pager adapters follow the lifetime of the RecyclerView: they are attached here and
        // detached in onDetachedFromRecyclerView.
        for (CoinType key : mPagerMap.keySet()) {
            mPagerMap.get(key).attachFromWindowParentView();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (CoinType key : mPagerMap.keySet()) {
            mPagerMap.get(key).detachFromWindowParentView();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with three coins, positions 0 to 2 are account cards, position 3 is the add
        // card, and getItemCount returns 4.
        if (position == mList.size()) {
            return VIEWTYPE_ADD_ACCOUNT;
        }
        return VIEWTYPE_ACCOUNT;
    }

    @NonNull
    @Override
    public CoinCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CoinCardViewHolder holder;
        if (viewType == VIEWTYPE_ADD_ACCOUNT) {
            holder = AddAccountViewHolder.createViewHolder(parent, mAppContext);
        } else {
            holder = CoinCardViewHolder.createViewHolder(parent);
        }
        return holder;
    }

    @Override
    public void onViewRecycled(@NonNull CoinCardViewHolder holder) {
        if (!(holder instanceof AddAccountViewHolder)) {
            // Saves the current page before the holder is reused, so onBindViewHolder can restore
            // it for the same position.
            mPagerStateMap.put(holder.getAdapterPosition(), holder.vpCoinAccounts.getCurrentItem());
        }
        super.onViewRecycled(holder);
    }

    /**
     * Returns "<unit> : <label>" for the account at this page. If the coin has no pager adapter or
     * no accounts, it returns only the coin's current unit.
     */
    private String getTitle(CoinType coinType, int position) {
        AbstractAccountPagerAdapter adapter = mPagerMap.get(coinType);
        // No account: show the unit only
        if (adapter == null || adapter.getCount() == 0) {
            return coinType.getCurrentUnit();
        }
        return String.format("%s : %s", adapter.getCurrentUnit(position), adapter.getAccountLabel(position));
    }

    @Override
    public void onBindViewHolder(@NonNull CoinCardViewHolder holder, int position) {
        // The add-account card has no per-position data to bind.
        if (holder instanceof AddAccountViewHolder) {
            return;
        }

        Context context = holder.itemView.getContext();

        final CoinType coinType = mList.get(position);
        final AbstractAccountPagerAdapter adapter = mPagerMap.get(coinType);

        // set content of cardview here:
        holder.vpCoinAccounts.setId(position + 1);
        // The id set just above is position + 1, so each card's pager gets a distinct, non-zero
        // id.
        holder.vpCoinAccounts.setAdapter(adapter);

        // Restores the page saved by onViewRecycled for this position, if there is one.
        if (mPagerStateMap.containsKey(position)) {
            holder.vpCoinAccounts.setCurrentItem(mPagerStateMap.get(position));
        }

        // Retitles the card whenever the user swipes to another account.
        holder.vpCoinAccounts.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                changeCardTitleView(adapter, holder, coinType, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The dot indicator follows the pager's pages.
        holder.tlDots.setupWithViewPager(holder.vpCoinAccounts);

        // The title is set once for the current page here, because the page listener only runs
        // when the page changes.
        changeCardTitleView(adapter, holder, coinType, holder.vpCoinAccounts.getCurrentItem());

        // Renames the account on the page shown at the moment of the tap, not the page shown at
        // bind time.
        holder.tvCoinName.setOnClickListener(v -> {
            changeAccountLabel((TextView) v, adapter, holder.vpCoinAccounts.getCurrentItem());
        });
    }

    private void changeCardTitleView(AbstractAccountPagerAdapter adapter, CoinCardViewHolder holder, CoinType coinType, int position) {
        // No account at this position: show the coin group
        if (adapter.getCount() <= position) {
            EthereumUtils.loadTokenImage(holder.ivCoinIcon, coinType.getIconResourceId());
            holder.llCardTitle.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), coinType.getColorResourceId()));
            holder.tvCoinName.setText(coinType.getCoinGroup());
            return;
        }

        holder.tvCoinName.setText(getTitle(coinType, position));

        int paddingValue = 0;
        Context context = holder.itemView.getContext();
        // erc20
        if (coinType == CoinType.ERC20
                || coinType == CoinType.ERC20_KOVAN
                || coinType == CoinType.RRC20
                || coinType == CoinType.RRC20_TESTNET) {
            // This cast holds only because token types are given Erc20AccountPagerAdapter in
            // buildAdapter.
            Erc20AccountVO erc20AccountVO = (Erc20AccountVO) adapter.getSyncAccountVO(position);

            // Custom coin icon (RIF, TEMCO)
            if (erc20AccountVO.getTokenName().contains("RIF")) {
                EthereumUtils.loadTokenImage(holder.ivCoinIcon, R.drawable.ic_rif);
            } else if(erc20AccountVO.getTokenName().contains("TEMCO")) {
                EthereumUtils.loadTokenImage(holder.ivCoinIcon, R.drawable.ic_temco);
            } else {
                EthereumUtils.loadTokenImage(holder.ivCoinIcon, erc20AccountVO.getContractAddress());
            }

            // Converts 3 dp to pixels using the display density; for example, a density of 2.0
            // gives 6 px.
            paddingValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, context.getResources().getDisplayMetrics());
        }
        // ether, ripple, rsk, btc
        else {
            EthereumUtils.loadTokenImage(holder.ivCoinIcon, coinType.getIconResourceId());
        }

        // Padding is set on every bind, including back to 0, so a recycled holder that showed a
        // token does not keep its 3 dp padding.
        holder.ivCoinIcon.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);

        holder.llCardTitle.setBackgroundColor(ContextCompat.getColor(context, coinType.getColorResourceId()));
    }

    /**
     * Checks that an account exists and that the dongle is connected, then shows an edit dialog.
     * An OK press with a changed label sends it to the pager adapter, which reports back through a
     * boolean callback.
     */
    private void changeAccountLabel(TextView textView, AbstractAccountPagerAdapter adapter, int coinCardPosition) {
        Context context = textView.getContext().getApplicationContext();

        // No account to rename.
        if (adapter.getCount() <= 0 || coinCardPosition < 0) {
            Dcent.showToast(context, R.string.dcent_cannot_rename_account_label);
            return;
        }

        // Renaming needs a connected D'CENT dongle, and this is checked before the dialog opens.
        if (!MbwManager.getInstance(context).getDcentManager().isConnected()) {
            Dcent.showToast(context, R.string.please_connect_dcent_dongle);
            return;
        }

        FrameLayout container = new FrameLayout(mAppContext);
        final EditText edittext = new EditText(mAppContext);
        final String accountLabel = adapter.getAccountLabel(coinCardPosition);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        params.leftMargin = mAppContext.getResources().getDimensionPixelSize(R.dimen.margin_2xlarge);
        params.rightMargin = mAppContext.getResources().getDimensionPixelSize(R.dimen.margin_2xlarge);

        // Each inserted chunk (source) is tested as a whole. Returning null keeps the input as
        // typed, and returning "" drops the whole chunk.
        InputFilter accountNameFilter = (source, start, end, dest, dstart, dend) -> {
            // Accept only input matching the allowed character pattern.
            if (DCentCommonUtil.ALPHA_NUMBER_SPECIAL_CHAR_PATTERN.matcher(source).matches()) {
                return null;
            } else {
                return "";
            }
        };

        edittext.setLayoutParams(params);
        edittext.setText(accountLabel);
        // The label is capped at Dcent.MAX_ACCOUNT_LABEL_LENGTH characters, and that filter runs
        // before the character-pattern filter.
        edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Dcent.MAX_ACCOUNT_LABEL_LENGTH), accountNameFilter});
        edittext.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Selecting the existing label means the first keystroke replaces it.
        edittext.selectAll();

        container.addView(edittext);

        String coinName = adapter.getCoinName(coinCardPosition);
        // The account number is 1-based, so coinCardPosition 0 shows as account 1 in the title.
        String title = String.format(Locale.getDefault(), "%s %s %d %s",
                coinName, mAppContext.getString(R.string.account), coinCardPosition + 1, mAppContext.getString(R.string.label_lower));
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(mAppContext, R.style.MyAlertDialogStyle))
                .setCancelable(true)
                .setTitle(title)
                .setView(container)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, (dialog1, which) -> {

                    // The label is trimmed before comparison, so a label that only gained
                    // surrounding spaces counts as unchanged and closes the dialog without a
                    // dongle call.
                    String newAccountLabel = edittext.getText().toString().trim();

                    if (accountLabel.equals(newAccountLabel)) {
                        return;
                    }

                    String message = String.format(mAppContext.getString(R.string.dcent_progress_change_account_label), newAccountLabel);
                    ProgressDialog progressDialog = mDelegate.showProgressDialog(message);
                    // The progress dialog cannot be cancelled, so it stays up until the callback
                    // below dismisses it.
                    progressDialog.setCancelable(false);

                    adapter.setAccountLabel(mAppContext, coinCardPosition, newAccountLabel,
                            (result) -> {
                                // Posts to the main handler, so dismissing the dialog and updating
                                // the TextView run on the UI thread whichever thread delivers the
                                // result.
                                WalletApplication.getInstance().getMainHandler().post(() -> {
                                    progressDialog.dismiss();
                                    if (result) {
                                        // On success, only this TextView changes, and it shows the
                                        // new label.
                                        textView.setText(newAccountLabel);
                                    } else {
                                        String errorMessage = mAppContext.getString(R.string.fail_to_change_account_label);
                                        Dcent.showToast(mAppContext, errorMessage);
                                    }
                                });
                            });
                })
                .create();

        // Show the keyboard with the dialog
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    @Override
    public int getItemCount() {
        // The extra item is the add-account card, so the count is 1 even when no coin has an
        // account.
        return mList.size() + 1;
    }
}
