/*
 * Shows one Ripple account's detail screen: balance with fiat value, a QR code of its address, and
 * a pull-to-refresh list of its transactions. onCreate binds the views first, because every later
 * step writes to them, then registers a sync listener with the per-coin RippleAccountManager; that
 * listener swaps in the refreshed account and rebinds the balance, and onDestroy removes it.
 * Transactions are fetched off the UI thread by TransactionListFetchTask, stored through
 * TransactionAddressDAO and handed to RippleTransactionAdapter, whose rows open a details screen
 * built from each record. The send and receive buttons forward this activity's intent extras to
 * the next screen.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.activity.ReceiveActivity;
import com.zenmebex.dcent.wallet.activity.SendActivity;
import com.zenmebex.dcent.wallet.activity.TransactionDetailsActivity;
import com.zenmebex.dcent.wallet.customview.QrImageView;
import com.zenmebex.dcent.wallet.dao.TransactionAddressDAO;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.lifecycle.AbstractActivityLifecycle;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.network.RippleAPI;
import com.zenmebex.dcent.wallet.network.RippleAccountManager;
import com.zenmebex.dcent.wallet.network.vo.RippleAccountVO;
import com.zenmebex.dcent.wallet.network.vo.RippleTransactionDisplayVO;
import com.zenmebex.dcent.wallet.network.vo.TransactionDetailVO;
import com.zenmebex.dcent.wallet.network.vo.TransactionDisplayVO;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DetailActivityRippleLifecycleObserver extends AbstractActivityLifecycle {


    /**
     * Alpha given to every text in a row whose confirmation status is 0, so unvalidated
     * transactions appear faded; 0.3f means 30% opacity.
     */
    private static final float QUEUED_OUTGOING_TRANSACTION_ALPHA = 0.3f;

    /**
     * Current account snapshot. The sync listener replaces the whole object when a matching
     * address arrives, so code should read it fresh rather than keep its fields.
     */
    private RippleAccountVO mAccount;
    private RippleTransactionAdapter mAdapter;

    @BindView(R.id.cd_fiat_value)
    CurrencyDisplay cdFiatValue;

    @BindView(R.id.tv_coin_value)
    TextView mCoinValue;

    @BindView(R.id.lv_transaction)
    ListView mTransactionList;

    @BindView(R.id.iv_qr)
    QrImageView mQrButton;

    @BindView(R.id.srl_transaction)
    SwipeRefreshLayout mSrlTransaction;


    /**
     * Only stores the account; no view is touched until ON_CREATE, after binding has happened.
     */
    public DetailActivityRippleLifecycleObserver(ActivityInteract activityInteract, RippleAccountVO accountVO) {
        super(activityInteract);
        this.mAccount = accountVO;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        ActivityInteract activityInteract = getActivityInteract();
        // Must run before any @BindView field is read; it fills the fields and wires the @OnClick
        // methods from the activity's view tree.
        ButterKnife.bind(this, activityInteract.getActivity());
        // The adapter has to exist before refreshRippleTransactions runs, because the fetch task
        // receives it when it is constructed.
        mAdapter = new RippleTransactionAdapter(activityInteract.getContext());

        // Runs before bindBalanceAndCurrency so the display already has its currency switcher when
        // the first value is set.
        initializeCurrencyDisplay();
        bindBalanceAndCurrency();

        registerChangeAccountBalanceListener();
        mTransactionList.setAdapter(mAdapter);
        mQrButton.setQrCode(mAccount.getAddress());
        // Initial load; the same method is the swipe handler below, so the first load and manual
        // refreshes share one path.
        refreshRippleTransactions();

        mSrlTransaction.setOnRefreshListener(this::refreshRippleTransactions);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        RippleAccountManager rippleAccountManager = RippleAccountManager.getInstance(mAccount.getCoinType());
        // Unregistering is keyed by this observer, the same key passed at registration.
        rippleAccountManager.unregisterSyncAccountsListener(this);
    }

    private void initializeCurrencyDisplay() {
        MbwManager mbwManager = MbwManager.getInstance(getActivityInteract().getContext());
        cdFiatValue.setCurrencySwitcher(mbwManager.getCurrencySwitcher());
    }

    /**
     * Re-run whenever mAccount is replaced, so both the coin text and the fiat display show the
     * latest snapshot.
     */
    private void bindBalanceAndCurrency() {
        mCoinValue.setText(mAccount.getBalance());
        cdFiatValue.setValue(mAccount.getCurrencyValue());
    }

    private void registerChangeAccountBalanceListener() {
        RippleAccountManager rippleAccountManager = RippleAccountManager.getInstance(mAccount.getCoinType());
        // The callback ignores isSuccess and searches by address. The first matching account
        // replaces mAccount and the loop exits; a list with no match leaves the screen unchanged.
        rippleAccountManager.registerSyncAccountsListener(this, (accountList, isSuccess) -> {
            String accountAddress = mAccount.getAddress();
            for (RippleAccountVO accountVO : accountList) {
                if (accountAddress.equals(accountVO.getAddress())) {
                    mAccount = accountVO;
                    bindBalanceAndCurrency();
                    return;
                }
            }
        });
    }

    /**
     * Opens the send screen with every extra of this activity's intent copied over, so it receives
     * the same account arguments this screen was started with; the launch goes through the clicked
     * view's context with FLAG_ACTIVITY_NEW_TASK added.
     */
    @OnClick(R.id.btn_send)
    void onClickSendButton(View view) {
        Context context = view.getContext();
        Intent intent = new Intent(context, SendActivity.class);
        view.getContext().startActivity(
                intent.putExtras(getActivity().getIntent())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Mirrors onClickSendButton for the receive screen, forwarding the same extras and flag.
     */
    @OnClick(R.id.btn_receive)
    void OnClickReceiveButton(View view) {
        Context context = view.getContext();
        Intent intent = new Intent(context, ReceiveActivity.class);
        view.getContext().startActivity(
                intent.putExtras(getActivity().getIntent())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void refreshRippleTransactions() {
        MbwManager mbwManager = MbwManager.getInstance(getActivity());
        // Offline, no task starts. The spinner is switched off here because a swipe gesture has
        // already turned it on, and no onPostExecute will run to clear it.
        if (mbwManager.isNetworkConnected()) {
            // A new task is created for each refresh, since an AsyncTask can execute only once. It
            // captures the current mAccount, so a later swap by the sync listener does not affect
            // a fetch that is already running.
            new TransactionListFetchTask(mSrlTransaction, mAdapter, mAccount).execute(mAccount.getAddress());
        } else {
            mSrlTransaction.setRefreshing(false);
        }
    }

    /**
     * Items are added as TransactionDisplayVO but read back as RippleTransactionDisplayVO by
     * getItem's cast, so only that subtype may be put in this adapter.
     */
    private class RippleTransactionAdapter extends ArrayAdapter<TransactionDisplayVO> {
        /**
         * These formatters and the reusable Date below are shared by every row and used from
         * getView.
         */
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        Date date = new Date();

        public RippleTransactionAdapter(@NonNull Context context) {
            super(context, R.layout.new_transaction_row);
        }

        @Override
        @Nullable
        public RippleTransactionDisplayVO getItem(int position) {
            return (RippleTransactionDisplayVO) super.getItem(position);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;
            // convertView is reused when available, so each view property set below has to be set
            // in every branch; otherwise a recycled row would keep values from the row it last
            // showed.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = Preconditions.checkNotNull(inflater.inflate(R.layout.new_transaction_row, parent, false));
            }

            RippleTransactionDisplayVO record = getItem(position);

            TextView tvDate = rowView.findViewById(R.id.tv_date);
            TextView tvSendOrReceive = rowView.findViewById(R.id.tv_send_or_receive);
            TextView tvTime = rowView.findViewById(R.id.tv_time);
            TextView tvValue = rowView.findViewById(R.id.tv_value);
            TextView tvLabel = rowView.findViewById(R.id.tv_label);

            long recordDate = record.getDate();
            String dateStr = parseDateFormat(sdfDate, recordDate);
            boolean showDate = true;
            // A day header shows only when this row's day differs from the previous row's.
            // Example: rows 0 and 1 on the same day, row 2 on a later day: row 0 shows it
            // (position 0), row 1 hides it, row 2 shows it again.
            if (getCount() > 1 && position > 0) {
                String prevDate = parseDateFormat(sdfDate, getItem(position - 1).getDate());
                showDate = !dateStr.equals(prevDate);
            }
            if (showDate) {
                tvDate.setText(dateStr);
                tvDate.setVisibility(View.VISIBLE);
            } else {
                tvDate.setVisibility(View.GONE);
            }

            tvTime.setText(parseDateFormat(sdfTime, recordDate));
            String toAddress = record.getToAddress();
            String fromAddress = record.getFromAddress();

            // handle send ,receive status color
            int textColor;
            // Direction sets colour, caption and label. Self-transfers and outgoing rows are
            // labelled with the destination, incoming rows with the sender; a row counts as
            // incoming when its destination equals this account's address.
            if (record.isSelfTransaction()) {
                textColor = R.color.self;
                tvSendOrReceive.setText(R.string.transaction_status_self);
                tvLabel.setText(toAddress);
            } else if (mAccount.getAddress().equals(toAddress)) {
                tvSendOrReceive.setText(R.string.transaction_status_receive);
                tvLabel.setText(fromAddress);
                textColor = R.color.receive;
            } else {
                textColor = R.color.send;
                tvSendOrReceive.setText(R.string.transaction_status_send);
                tvLabel.setText(toAddress);
            }

            if (isErrorTransaction(record)) {
                textColor = android.R.color.holo_red_light;
            }
            tvSendOrReceive.setTextColor(ContextCompat.getColor(rowView.getContext(), textColor));
            tvValue.setTextColor(ContextCompat.getColor(rowView.getContext(), textColor));


            // handle TextView's content
            tvValue.setText(record.getAmountText());
            // Unvalidated records (status 0) are faded. The else branch restores full opacity
            // because a recycled row may still carry the faded value. The date header is not faded
            // in either case.
            if (record.getConfirmationStatus() == 0) {
                tvSendOrReceive.setAlpha(QUEUED_OUTGOING_TRANSACTION_ALPHA);
                tvLabel.setAlpha(QUEUED_OUTGOING_TRANSACTION_ALPHA);
                tvTime.setAlpha(QUEUED_OUTGOING_TRANSACTION_ALPHA);
                tvValue.setAlpha(QUEUED_OUTGOING_TRANSACTION_ALPHA);
            } else {
                tvSendOrReceive.setAlpha(1.0f);
                tvLabel.setAlpha(1.0f);
                tvTime.setAlpha(1.0f);
                tvValue.setAlpha(1.0f);
            }

            // The listener is replaced on every bind and captures this position's record, so a
            // recycled row opens the transaction it now shows.
            rowView.setOnClickListener(v -> startTransactionDetailActivity(createTransactionDetailVO(record)));
            return rowView;
        }

        /**
         * Reuses the single Date field instead of allocating one per call; each call overwrites
         * it, so the returned string must be taken before the next call.
         */
        private String parseDateFormat(SimpleDateFormat dateFormat, long date) {
            this.date.setTime(date);
            return dateFormat.format(this.date);
        }

        private void startTransactionDetailActivity(TransactionDetailVO transactionDetailVO) {
            Activity activity = getActivityInteract().getActivity();
            Intent intent = new Intent(activity.getApplicationContext(), TransactionDetailsActivity.class);
            // Coin type and the built detail object are passed as extras keyed by the
            // Dcent.Argument enum names.
            intent.putExtra(Dcent.Argument.COIN_TYPE.name(), mAccount.getCoinType());
            intent.putExtra(Dcent.Argument.TRANSACTION_DETAIL_VO.name(), transactionDetailVO);
            activity.startActivity(intent);
        }

        private TransactionDetailVO createTransactionDetailVO(RippleTransactionDisplayVO transactionDisplayVO) {
            TransactionDetailVO transactionDetailVO = new TransactionDetailVO();

            // Status 0 gives the "not yet validated" text and any other value gives "validated",
            // the same split that drives the fading in getView.
            transactionDetailVO.setConfirmations(getActivityInteract().getActivity().getString(transactionDisplayVO.getConfirmationStatus() == 0 ? R.string.not_yet_validated : R.string.validated));
            String txHash = transactionDisplayVO.getTxHash();
            transactionDetailVO.setTxId(txHash);
            // Explorer links for the transaction, sender and recipient are set only for records
            // that are not on testnet; on testnet those fields stay unset.
            if (!transactionDisplayVO.isTestnet()) {
                transactionDetailVO.setTransactionLink("https://xrpcharts.ripple.com/#/transactions/" + txHash);
            }

            // Stored as the millisecond value written as a string, e.g. 1500 becomes "1500".
            transactionDetailVO.setDateMillis(String.valueOf(transactionDisplayVO.getDate()));

            String fromAddress = transactionDisplayVO.getFromAddress();
            transactionDetailVO.setFrom(fromAddress);
            if (!transactionDisplayVO.isTestnet()) {
                transactionDetailVO.setFromLink("https://bithomp.com/explorer/?r=" + fromAddress);
            }

            String toAddress = transactionDisplayVO.getToAddress();
            transactionDetailVO.setTo(toAddress);
            if (!transactionDisplayVO.isTestnet()) {
                transactionDetailVO.setToLink("https://bithomp.com/explorer/?r=" + toAddress);
            }

            transactionDetailVO.setAmount(transactionDisplayVO.getAmountText());
            transactionDetailVO.setFee(transactionDisplayVO.getFeeText());


            return transactionDetailVO;
        }

        private boolean isErrorTransaction(TransactionDisplayVO transactionDisplayVO) {
            return false;
        }
    }

    /**
     * Static, so it holds no reference to the observer. The refresh layout is held weakly and
     * checked for null at each UI step, while the adapter and account are held directly.
     */
    private static class TransactionListFetchTask extends AsyncTask<String, Void, List<RippleTransactionDisplayVO>> {
        private WeakReference<SwipeRefreshLayout> mWeakSrl;
        private RippleTransactionAdapter mAdapter;
        RippleAccountVO mAccountVO;

        TransactionListFetchTask(SwipeRefreshLayout srl, RippleTransactionAdapter adapter, RippleAccountVO accountVO) {
            this.mWeakSrl = new WeakReference<>(srl);
            this.mAdapter = adapter;
            this.mAccountVO = accountVO;
        }

        @Override
        protected void onPreExecute() {
            SwipeRefreshLayout swipeRefreshLayout = mWeakSrl.get();
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected List<RippleTransactionDisplayVO> doInBackground(String... params) {
            // Runs off the UI thread. It fetches the list for the address passed to execute,
            // picking the network from the account's testnet flag, and stores the list through the
            // DAO before handing it to onPostExecute.
            List<RippleTransactionDisplayVO> transactionDisplayVOList = RippleAPI.getTransactionList(params[0], mAccountVO.isTestNet());
            TransactionAddressDAO.getInstance().createTransactionAddress(mAccountVO.getCoinGroup(), mAccountVO.getCoinName(), mAccountVO.getAddress(), transactionDisplayVOList);

            return transactionDisplayVOList;
        }

        @Override
        protected void onPostExecute(List<RippleTransactionDisplayVO> transactionDisplayVOList) {
            // Replaces the list contents entirely rather than merging, so after a refresh the
            // adapter holds exactly the latest response.
            mAdapter.clear();
            mAdapter.addAll(transactionDisplayVOList);
            mAdapter.notifyDataSetChanged();

            // The spinner stops only after the list is updated; this is skipped if the layout has
            // already been collected.
            SwipeRefreshLayout swipeRefreshLayout = mWeakSrl.get();
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}
