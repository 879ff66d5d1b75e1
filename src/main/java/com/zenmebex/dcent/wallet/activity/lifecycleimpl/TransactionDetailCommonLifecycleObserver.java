/*
 * Fills a transaction detail screen from one TransactionDetailVO when the activity reaches
 * ON_CREATE. The constructor only stores the value object. onCreate binds the annotated view
 * fields to the activity, hides the confirmations display and hash label, then calls
 * bindTransactionInfomation. That method writes confirmations, transaction id, date, time, sender,
 * recipient, amount, fee and a stored label into those views. The id, sender and recipient become
 * tappable links only when the value object has a non-empty link for them, and each run adds one
 * new row to the input list and one to the output list.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.customview.TransactionConfirmationsDisplay;
import com.zenmebex.dcent.wallet.customview.TransactionDetailsLabel;
import com.zenmebex.dcent.wallet.lifecycle.AbstractActivityLifecycle;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.network.vo.TransactionDetailVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class TransactionDetailCommonLifecycleObserver extends AbstractActivityLifecycle {
    /**
     * Set once in the constructor and read only when ON_CREATE fires.
     */
    private TransactionDetailVO mTransDetailVO;

    @BindView(R.id.tvConfirmations)
    TextView tvConfirmations;
    @BindView(R.id.tcdConfirmations)
    TransactionConfirmationsDisplay tcdConfirmations;
    @BindView(R.id.tvTxId)
    TextView tvTxId;
    @BindView(R.id.tvHash)
    TransactionDetailsLabel tvHash;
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
    @BindView(R.id.tvConfirmed)
    TextView tvConfirmed;


    /**
     * Reads nothing from the value object and touches no view, so it is safe to call before the
     * layout exists.
     */
    public TransactionDetailCommonLifecycleObserver(ActivityInteract activityInteract,
                                                    TransactionDetailVO transactionDetailVO) {
        super(activityInteract);
        mTransDetailVO = transactionDetailVO;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // Must come first, since the visibility calls and bindTransactionInfomation use fields
        // that are null until bound.
        ButterKnife.bind(this, getActivity());
        // Nothing in this class makes these two views visible again.
        tcdConfirmations.setVisibility(View.GONE);
        tvHash.setVisibility(View.GONE);

        bindTransactionInfomation(mTransDetailVO);
    }

    private void bindTransactionInfomation(TransactionDetailVO transactionDetailVO) {
        // Used for the link colour and for reaching the metadata storage.
        Context context = getActivityInteract().getContext();

        // Linkify builds each URL as its scheme argument plus this filter's result. Returning ""
        // makes the URL exactly the link string passed in, so a link L gives URL L whatever text
        // matched.
        Linkify.TransformFilter noTransform = (match, url) -> url = "";


        tvConfirmations.setText(transactionDetailVO.getConfirmations());
        String txId = transactionDetailVO.getTxId();
        tvTxId.setText(txId);
        // Without a non-empty link, the id is shown as plain text.
        if (transactionDetailVO.getTransactionLink() != null  && !transactionDetailVO.getTransactionLink().isEmpty()) {
            tvTxId.setLinkTextColor(ContextCompat.getColor(context, R.color.brightblue));
            // The id itself is the pattern, so only text that matches it becomes the link.
            Linkify.addLinks(tvTxId, Pattern.compile(txId), transactionDetailVO.getTransactionLink(), null, noTransform);
        }


        // Four M letters give the full month name. The time is 12-hour with AM/PM and zone, both
        // in the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a z", Locale.getDefault());
        // getDateMillis must hold epoch milliseconds as a string. A non-numeric value makes
        // parseLong throw NumberFormatException, which stops binding before the date, addresses,
        // amount, fee and label are set.
        long timeMillis = Long.parseLong(transactionDetailVO.getDateMillis());
        Date date = new Date(timeMillis);
        tvDate.setText(dateFormat.format(date));
        tvTime.setText(timeFormat.format(date));

        String from = transactionDetailVO.getFrom();
        // Full width with weight 1 lets the row span the input list.
        LinearLayout.LayoutParams fromParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        TextView fromView = new TextView(getActivity());
        fromView.setLayoutParams(fromParams);
        fromView.setText(from);
        if (transactionDetailVO.getFromLink() != null  && !transactionDetailVO.getFromLink().isEmpty()) {
            fromView.setLinkTextColor(ContextCompat.getColor(context, R.color.brightblue));
            Linkify.addLinks(fromView, Pattern.compile(from), transactionDetailVO.getFromLink(), null, noTransform);
        }
        // Appended, not replacing, so the list gains one row per binding.
        llInputs.addView(fromView);

        String to = transactionDetailVO.getTo();
        LinearLayout.LayoutParams toParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        TextView toView = new TextView(getActivity());
        toView.setLayoutParams(toParams);
        toView.setText(to);
        // Same rule as the sender: the recipient becomes a link only with a non-empty link string.
        if (transactionDetailVO.getToLink() != null  && !transactionDetailVO.getToLink().isEmpty()) {
            toView.setLinkTextColor(ContextCompat.getColor(context, R.color.brightblue));
            Linkify.addLinks(toView, Pattern.compile(to), transactionDetailVO.getToLink(), null, noTransform);
        }
        llOutputs.addView(toView);

        tvAmount.setText(transactionDetailVO.getAmount());
        tvFee.setText(transactionDetailVO.getFee());

        Log.d("zenmebex-test", "get label from storage with TXID " + txId);
        // The label is found in metadata storage by transaction id and shown exactly as returned.
        String label = MbwManager.getInstance(context).getMetadataStorage().getLabelByTransaction(txId);
        tvDesc.setText(label);
    }


}
