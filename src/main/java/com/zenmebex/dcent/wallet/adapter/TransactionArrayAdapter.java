package com.zenmebex.dcent.wallet.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.activity.TransactionDetailsActivity;
import com.zenmebex.dcent.wallet.activity.lifecycleimpl.TransactionDetailBitcoinLifecycleObserver;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.dongle.DcentResignTransactionActivity;
import com.zenmebex.dcent.wallet.persistence.MetadataStorage;
import com.zenmebex.dcent.wallet.util.Utils;
import com.gallelin.wapi.model.TransactionSummary;
import com.gallelin.wapi.wallet.WalletAccount;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The history rows of a Bitcoin-family account (new_transaction_row): date header when the day
 * changes, sent or received, time, amount and the stored label or the counterparty address. A tap
 * opens the transaction's details; on an outgoing transaction that is not confirmed yet it offers
 * to rebroadcast it or send it again with a higher fee.
 */
public class TransactionArrayAdapter extends ArrayAdapter<TransactionSummary> {
    private static final float UNCONFIRMED_TRANSACTION_ALPHA = 0.5f;

    private final UUID mAccountId;
    private final MbwManager mMbwManager;
    private final MetadataStorage mStorage;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    public TransactionArrayAdapter(@NonNull Context context, @NonNull List<TransactionSummary> objects, UUID accountId) {
        super(context, R.layout.new_transaction_row, objects);
        mAccountId = accountId;
        mMbwManager = MbwManager.getInstance(context);
        mStorage = mMbwManager.getMetadataStorage();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = Preconditions.checkNotNull(LayoutInflater.from(getContext())
                    .inflate(R.layout.new_transaction_row, parent, false));
        }
        TransactionSummary item = Preconditions.checkNotNull(getItem(position));

        TextView tvDate = row.findViewById(R.id.tv_date);
        TextView tvSendOrReceive = row.findViewById(R.id.tv_send_or_receive);
        TextView tvTime = row.findViewById(R.id.tv_time);
        TextView tvValue = row.findViewById(R.id.tv_value);
        TextView tvLabel = row.findViewById(R.id.tv_label);

        Date date = new Date(item.time * 1000L);
        String dateText = mDateFormat.format(date);
        // The list is ordered newest first, so a day header goes where the day changes.
        boolean showDate = position == 0
                || !dateText.equals(mDateFormat.format(new Date(getItem(position - 1).time * 1000L)));
        tvDate.setText(dateText);
        tvDate.setVisibility(showDate ? View.VISIBLE : View.GONE);
        tvTime.setText(mTimeFormat.format(date));

        int color = item.isIncoming ? R.color.receive : R.color.send;
        tvSendOrReceive.setText(item.isIncoming ? R.string.transaction_status_receive : R.string.transaction_status_send);
        tvSendOrReceive.setTextColor(ContextCompat.getColor(getContext(), color));
        tvValue.setTextColor(ContextCompat.getColor(getContext(), color));
        tvValue.setText(Utils.getFormattedValueWithUnit(item.value, mMbwManager.getBitcoinDenomination()));

        String label = mStorage.getLabelByTransaction(item.txid.toString());
        if ((label == null || label.isEmpty()) && item.destinationAddress != null && item.destinationAddress.isPresent()) {
            label = item.destinationAddress.get().toString();
        }
        tvLabel.setText(label);

        float alpha = item.confirmations > 0 ? 1f : UNCONFIRMED_TRANSACTION_ALPHA;
        tvSendOrReceive.setAlpha(alpha);
        tvTime.setAlpha(alpha);
        tvValue.setAlpha(alpha);
        tvLabel.setAlpha(alpha);

        row.setOnClickListener(v -> openTransaction(item));
        return row;
    }

    private void openTransaction(TransactionSummary item) {
        Context context = getContext();
        Intent intent;
        if (!item.isIncoming && item.confirmations == 0) {
            intent = new Intent(context, DcentResignTransactionActivity.class)
                    .putExtra("transaction", item.txid)
                    .putExtra("account", mAccountId);
        } else {
            WalletAccount account = mMbwManager.getWalletManager().getAccount(mAccountId);
            intent = new Intent(context, TransactionDetailsActivity.class)
                    .putExtra(Dcent.Argument.COIN_TYPE.name(), CoinType.getCoinType(account.getBip44CoinType()))
                    .putExtra(Dcent.Argument.BTC_ACCOUNT_ID.name(), mAccountId)
                    .putExtra(TransactionDetailBitcoinLifecycleObserver.TRANSACTION, item.txid);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
