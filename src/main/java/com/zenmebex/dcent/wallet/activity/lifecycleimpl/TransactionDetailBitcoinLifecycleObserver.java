package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.customview.AddressLabel;
import com.zenmebex.dcent.wallet.customview.TransactionConfirmationsDisplay;
import com.zenmebex.dcent.wallet.customview.TransactionDetailsLabel;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.lifecycle.AbstractActivityLifecycle;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.util.Utils;
import com.mrd.bitlib.model.hdpath.Bip44CoinType;
import com.mrd.bitlib.util.Sha256Hash;
import com.gallelin.wapi.model.TransactionDetails;
import com.gallelin.wapi.model.TransactionSummary;
import com.gallelin.wapi.wallet.WalletAccount;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Fills the transaction detail screen of a Bitcoin-family account once, on activity create: the
 * intent names the account (BTC_ACCOUNT_ID) and the transaction (TRANSACTION), whose summary and
 * inputs/outputs come from the wallet account.
 */
public class TransactionDetailBitcoinLifecycleObserver extends AbstractActivityLifecycle {
    public static final String TRANSACTION = "transaction";

    private final UUID mAccountId;
    private final Sha256Hash mTxid;

    @BindView(R.id.tvHash)
    TransactionDetailsLabel tvHash;
    @BindView(R.id.tcdConfirmations)
    TransactionConfirmationsDisplay transactionConfirmationsDisplay;
    @BindView(R.id.tvConfirmations)
    TextView tvConfirmations;
    @BindView(R.id.tvConfirmed)
    TextView tvConfirmed;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvTime)
    TextView tvTime;
    @BindView(R.id.llInputs)
    LinearLayout llInputs;
    @BindView(R.id.llOutputs)
    LinearLayout llOutputs;
    @BindView(R.id.tvAmount)
    TextView tvAmount;
    @BindView(R.id.tvFee)
    TextView tvFee;
    @BindView(R.id.tvDesc)
    TextView tvDesc;

    public TransactionDetailBitcoinLifecycleObserver(ActivityInteract activityInteract, Intent intent) {
        super(activityInteract);
        mAccountId = (UUID) intent.getSerializableExtra(Dcent.Argument.BTC_ACCOUNT_ID.name());
        mTxid = (Sha256Hash) intent.getSerializableExtra(TRANSACTION);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        ButterKnife.bind(this, getActivity());
        Context context = getActivityInteract().getContext();
        MbwManager mbwManager = MbwManager.getInstance(context);
        WalletAccount account = mbwManager.getWalletManager().getAccount(mAccountId);
        TransactionSummary summary = account.getTransactionSummary(mTxid);
        TransactionDetails details = account.getTransactionDetails(mTxid);
        Bip44CoinType coinType = account.getBip44CoinType();
        String unit = CoinType.getCoinType(coinType).getCurrentUnit();

        tvHash.setTransaction(coinType, mTxid);

        int confirmations = summary == null ? 0 : summary.confirmations;
        transactionConfirmationsDisplay.setConfirmations(confirmations);
        tvConfirmations.setText(String.valueOf(confirmations));
        int height = details == null ? -1 : details.height;
        tvConfirmed.setText(height >= 0 ? context.getString(R.string.transaction_confirmed_in_block, height)
                : getString(R.string.transaction_title_unconfirmed));

        if (summary != null) {
            Date date = new Date(summary.time * 1000L);
            tvDate.setText(new SimpleDateFormat("MMMMM dd, yyyy", Locale.getDefault()).format(date));
            tvTime.setText(new SimpleDateFormat("hh:mm:ss a z", Locale.getDefault()).format(date));
            tvAmount.setText(Utils.getFormattedValueWithUnit(summary.value, mbwManager.getBitcoinDenomination()));
        }

        if (details != null) {
            long inputTotal = 0;
            boolean inputsKnown = true;
            for (TransactionDetails.Item item : details.inputs) {
                addItem(llInputs, coinType, item, unit);
                inputTotal += item.value;
                inputsKnown &= item.address != null;
            }
            long outputTotal = 0;
            for (TransactionDetails.Item item : details.outputs) {
                addItem(llOutputs, coinType, item, unit);
                outputTotal += item.value;
            }
            // The fee is only known when every funding output is; a coinbase pays none.
            if (inputsKnown && inputTotal >= outputTotal) {
                tvFee.setText(toCoins(inputTotal - outputTotal, unit));
            }
        }

        tvDesc.setText(mbwManager.getMetadataStorage().getLabelByTransaction(mTxid.toString()));
    }

    /**
     * One input or output: its address, linked to the block explorer, and its value below.
     */
    private void addItem(LinearLayout list, Bip44CoinType coinType, TransactionDetails.Item item, String unit) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (item.address != null) {
            AddressLabel addressLabel = new AddressLabel(getActivity());
            addressLabel.setLayoutParams(params);
            addressLabel.setAddress(coinType, item.address, false);
            list.addView(addressLabel);
        }
        TextView value = new TextView(getActivity());
        value.setLayoutParams(params);
        value.setText(toCoins(item.value, unit));
        value.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        list.addView(value);
    }

    private static String toCoins(long satoshis, String unit) {
        return BigDecimal.valueOf(satoshis, 8).stripTrailingZeros().toPlainString() + " " + unit;
    }
}
