/*
 * Drives the detail screen of one Bitcoin account. On create it binds the views, resolves the
 * account from its id and fills the transaction list. On resume it registers on the event bus,
 * reloads the list if the wallet manager is ready, and redraws the QR code and balances. The list
 * is rebuilt from the account's first 20 history entries on create, on swipe, on resume and on
 * each SyncStopped event, and a nested endless adapter then pages further entries in chunks of 20.
 * The send and receive buttons start their activities with the account's coin type, id and label
 * as extras.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.activity.ReceiveActivity;
import com.zenmebex.dcent.wallet.activity.SendActivity;
import com.zenmebex.dcent.wallet.adapter.TransactionArrayAdapter;
import com.zenmebex.dcent.wallet.customview.QrImageView;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.event.SyncStopped;
import com.zenmebex.dcent.wallet.lifecycle.AbstractActivityLifecycle;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.util.BitcoinUriWithAddress;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;
import com.zenmebex.dcent.wallet.util.Utils;
import com.mrd.bitlib.model.Address;
import com.gallelin.wapi.model.TransactionSummary;
import com.gallelin.wapi.wallet.WalletAccount;
import com.gallelin.wapi.wallet.WalletManager;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccount;
import com.gallelin.wapi.wallet.currency.CurrencyBasedBalance;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DetailActivityBitcoinLifeCycleObserver extends AbstractActivityLifecycle {

    @BindView(R.id.iv_qr)
    QrImageView mQrButton;
    @BindView(R.id.tv_coin_value)
    TextView mCoinValue;
    @BindView(R.id.lv_transaction)
    ListView mTransactionList;
    @BindView(R.id.cd_fiat_value)
    CurrencyDisplay cdFiatValue;
    @BindView(R.id.srl_transaction)
    SwipeRefreshLayout mSrlTransaction;


    private MbwManager _mbwManager;
    private WalletManager.State commonSyncState;
    private WalletAccount mAccount;
    private UUID mAccountId;


    /**
     * Only stores the id; the account itself is resolved in onCreate.
     */
    public DetailActivityBitcoinLifeCycleObserver(ActivityInteract interact, UUID accountId) {
        super(interact);
        mAccountId = accountId;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        final Context context = getActivityInteract().getContext();
        ButterKnife.bind(this, getActivityInteract().getActivity());
        _mbwManager = MbwManager.getInstance(context);
        mAccount = _mbwManager.getWalletManager().getAccount(mAccountId);
        updateTransactionHistory();
        mSrlTransaction.setOnRefreshListener(this::updateTransactionHistory);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        getEventBus().register(this);
        // Make sure we heard the last from our wallet manager
        if (_mbwManager.getWalletManager(false).getState() ==  WalletManager.State.READY) {
            updateTransactionHistory();
        }

        // hook the fiat value display up to the currency switcher and event bus
        cdFiatValue.setCurrencySwitcher(_mbwManager.getCurrencySwitcher());
        cdFiatValue.setEventBus(_mbwManager.getEventBus());

        // update the currently visible panel
        updateUi();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        getEventBus().unregister(this);
    }

    @Subscribe
    public void syncStopped(SyncStopped event) {
        updateTransactionHistory();
    }

    @OnClick(R.id.btn_send)
    void onClickSendButton(View view) {
        final Context context = view.getContext();
        Intent intent = new Intent(context, SendActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Dcent.Argument.COIN_TYPE.name(), CoinType.getCoinType(mAccount.getBip44CoinType().getLastIndex()));
        intent.putExtra(Dcent.Argument.BTC_ACCOUNT_ID.name(), mAccountId);
        intent.putExtra(Dcent.Argument.ACCOUNT_LABEL.name(), ((Bip44DcentAccount) mAccount).getLabel());
        context.startActivity(intent);
    }

    @OnClick(R.id.btn_receive)
    void OnClickReceiveButton(View view) {
        final Context context = view.getContext();
        Intent intent = new Intent(context, ReceiveActivity.class);
        intent.putExtra(Dcent.Argument.COIN_TYPE.name(), CoinType.getCoinType(mAccount.getBip44CoinType().getLastIndex()));
        intent.putExtra(Dcent.Argument.BTC_ACCOUNT_ID.name(), mAccountId);
        intent.putExtra(Dcent.Argument.ACCOUNT_LABEL.name(), ((Bip44DcentAccount) mAccount).getLabel());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private Bus getEventBus() {
        return _mbwManager.getEventBus();
    }

    /**
     * Replaces the adapter instead of updating it, so paging restarts at offset 20 each time.
     * Entries are sorted by TransactionSummary's natural order and then reversed. The load runs
     * synchronously here, so the spinner is cleared on a 500 ms delay to stay visible.
     */
    private void updateTransactionHistory() {
        mSrlTransaction.setRefreshing(true);
        Context context = getActivityInteract().getContext();
        List<TransactionSummary> history = mAccount.getTransactionHistory(0, 20);
        Collections.sort(history);
        Collections.reverse(history);
        TransactionAdapter adapter = new TransactionAdapter(context, history, mAccount);
        mTransactionList.setAdapter(adapter);
        mTransactionList.invalidateViews();
        mSrlTransaction.postDelayed(()->{
            mSrlTransaction.setRefreshing(false);
        }, 500);

    }

    /**
     * Archived accounts keep whatever the views showed before. When there is no receiving address
     * the QR view is made invisible, so it still holds its space in the layout.
     */
    private void updateUi() {
        // ignore if archived account
        if (mAccount.isArchived()) {
            return;
        }

        // Show the QR code of the receiving address, if there is one
        Optional<Address> receivingAddress = mAccount.getReceivingAddress();
        if (receivingAddress.isPresent()) {
            mQrButton.setVisibility(View.VISIBLE);
            mQrButton.setQrCode(BitcoinUriWithAddress.fromAddress(receivingAddress.get()).toString());
        } else {
            mQrButton.setVisibility(View.INVISIBLE);
        }

        // Fall back to a zero balance if the account has none
        CurrencyBasedBalance balance;
        // A null balance makes checkNotNull throw NullPointerException; it is reported and a zero
        // bitcoin balance is shown instead.
        try {
            balance = Preconditions.checkNotNull(mAccount.getCurrencyBasedBalance());
        } catch (IllegalArgumentException | NullPointerException ex) {
            _mbwManager.reportIgnoredException(ex);
            balance = CurrencyBasedBalance.ZERO_BITCOIN_BALANCE;
        }

        updateUiKnownBalance(balance);

    }

    /**
     * Only the confirmed amount is shown, as text in the user's bitcoin denomination and as fiat
     * through the currency display.
     */
    private void updateUiKnownBalance(CurrencyBasedBalance balance) {
        String valueString = Utils.getFormattedValueWithUnit(balance.confirmed, _mbwManager.getBitcoinDenomination());

        mCoinValue.setText(valueString);

        cdFiatValue.setValue(balance.confirmed);
    }

    /**
     * Wraps a TransactionArrayAdapter and loads more entries when the list is scrolled to its end.
     * cacheInBackground fills _toAdd and appendCachedData moves it into the wrapped adapter; the
     * lock keeps the two from using _toAdd at once.
     */
    private class TransactionAdapter extends EndlessAdapter {

        private final Object _toAddLock = new Object();
        private WalletAccount mAccount;
        private List<TransactionSummary> _toAdd = new ArrayList<>();
        /**
         * Grows by chunkSize before each fetch, so the first extra page asks for 20 entries from
         * offset 20, just past the 20 loaded up front.
         */
        private int lastOffset = 0;
        private int chunkSize = 20;


        private TransactionAdapter(Context context, List<TransactionSummary> list, WalletAccount account) {
            super(new TransactionArrayAdapter(context, list, account.getId()));
            mAccount = account;

        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_history_fetching, null);
        }

        @Override
        protected boolean cacheInBackground() {
            synchronized (_toAddLock) {
                lastOffset += chunkSize;
                _toAdd = mAccount.getTransactionHistory(lastOffset, chunkSize);
            }
            return _toAdd.size() == chunkSize;
        }

        @Override
        protected void appendCachedData() {
            synchronized (_toAddLock) {
                TransactionArrayAdapter a = (TransactionArrayAdapter) getWrappedAdapter();
                for (TransactionSummary t : _toAdd) {
                    a.add(t);
                }
                _toAdd.clear();
            }
        }
    }
}
