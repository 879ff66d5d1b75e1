/*
 * Shows a full-screen progress dialog for a device sync, with one bar and "NN / NN" counter for
 * accounts and a second pair for addresses. Callers may set a title before the view is built, then
 * push scan events through updateFirstScanStatus, which switches rows on and off and moves both
 * bars. updateIndeterminateMode and updateAddressScanMode instead reshape the layout for other
 * kinds of work. Every update method writes to bound views directly, so it must run after
 * onCreateView has bound them. The dialog cannot be cancelled by the user, so callers must dismiss
 * it themselves.
 */
package com.zenmebex.dcent.wallet.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenmebex.dcent.wallet.R;
import com.gallelin.wapi.wallet.DcentAccountScanManager;

import java.util.Locale;

public class DcentProgressDialog extends AppCompatDialogFragment {
    @BindView(R.id.tv_dialog_title)
    TextView tvTitle;
    @BindView(R.id.tv_message)
    TextView tvMessage;
    @BindView(R.id.tv_account)
    TextView tvAccount;
    @BindView(R.id.tv_account_status)
    TextView tvAccountStatus;
    @BindView(R.id.pb_account_progress)
    ProgressBar pbAccountProgress;
    @BindView(R.id.tv_address)
    TextView tvAddress;
    @BindView(R.id.tv_address_status)
    TextView tvAddressStatus;
    @BindView(R.id.pb_address_progress)
    ProgressBar pbAddressProgress;

    private String mTitle;
    /**
     * Caller-owned number, stored and returned through setDialogTag and getDialogTag; no other
     * code here reads it.
     */
    private int mTag;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mTitle and mTag across configuration changes. The view is
        // still rebuilt each time, which is why onCreateView applies mTitle again.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, R.style.DcentProgressDialogStyle);
    }

    @Override
    public void onResume() {
        // The window is stretched to match its parent in both directions and given a transparent
        // background, so the inflated layout supplies all visible framing.
        ViewGroup.LayoutParams accessParams = getDialog().getWindow().getAttributes();
        accessParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        accessParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) accessParams);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onResume();
    }

    /**
     * Adds the dialog with commitAllowingStateLoss, so calling it after the host has saved its
     * state does not throw. The add may then be lost if that saved state is later restored.
     * Returns the commit's id.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        transaction.add(this, tag);
        return transaction.commitAllowingStateLoss();
    }

    @Override
    public void showNow(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitNowAllowingStateLoss();
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDialogTag(int tag) {
        mTag = tag;
    }

    public int getDialogTag() {
        return mTag;
    }

    /**
     * INVISIBLE hides the account label and counter but keeps their space, so the layout does not
     * shift. The account bar then animates with no fixed value.
     */
    public void updateIndeterminateMode(String message) {
        tvMessage.setText(message);
        tvAccount.setVisibility(View.INVISIBLE);
        tvAccountStatus.setVisibility(View.INVISIBLE);
        pbAccountProgress.setIndeterminate(true);
    }

    /**
     * GONE drops the whole account row from the layout and makes the address row visible in its
     * place.
     */
    public void updateAddressScanMode(String message) {
        tvMessage.setText(message);
        tvAccount.setVisibility(View.GONE);
        tvAccountStatus.setVisibility(View.GONE);
        pbAccountProgress.setVisibility(View.GONE);
        tvAddress.setVisibility(View.VISIBLE);
        tvAddressStatus.setVisibility(View.VISIBLE);
        pbAddressProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Updates only the address counter and bar. It does not change any row's visibility.
     */
    public void updateAddressScanStatus(int currentAddress, int numberOfAddress) {
        setAddressProgress(currentAddress, numberOfAddress);
    }

    /**
     * Handles one scan event. SCAN_START resets the title, the message and both bars to zero.
     * ACCOUNT_SCAN_READY sizes the account bar and shows "00 / NN". ACCOUNT_SCANNING hides and
     * clears the address row, because each new account starts its own address scan.
     * ADDRESS_SCANNING shows that row with the current count. Any other status leaves the views
     * unchanged.
     */
    public void updateFirstScanStatus(Context context, DcentAccountScanManager.OnFirstScanStatusChanged status) {
        switch (status.mStatus) {
            case SCAN_START:
                tvTitle.setText(R.string.progressbar_title_dcent_sync);
                tvMessage.setText(R.string.progressbar_message_sync_start);
                pbAccountProgress.setProgress(0);
                pbAddressProgress.setProgress(0);
                break;
            case ACCOUNT_SCAN_READY:
                pbAccountProgress.setMax(status.mNumberOfAccount);
                tvAccountStatus.setVisibility(View.VISIBLE);
                setAccountProgress(0, status.mNumberOfAccount);
                break;
            case ACCOUNT_SCANNING:
                // Builds a message such as the coin name, then the account label, then the
                // synchronizing string and three dots, all separated by spaces.
                tvMessage.setText(String.format("%s %s %s...", status.mCoinName, status.mAccountLabel,
                        context.getString(R.string.synchronizing)));
                pbAccountProgress.setProgress(status.mCurrentAccount);
                pbAddressProgress.setVisibility(View.GONE);
                pbAddressProgress.setProgress(0);
                tvAddressStatus.setVisibility(View.GONE);
                tvAddressStatus.setText("");
                tvAddress.setVisibility(View.GONE);
                setAccountProgress(status.mCurrentAccount, status.mNumberOfAccount);
                break;
            case ADDRESS_SCANNING:
                pbAddressProgress.setVisibility(View.VISIBLE);
                pbAddressProgress.setMax(status.mNumberOfAddress);
                pbAddressProgress.setProgress(status.mCurrentAddress);
                tvAddressStatus.setVisibility(View.VISIBLE);
                tvAddress.setVisibility(View.VISIBLE);
                setAddressProgress(status.mCurrentAddress, status.mNumberOfAddress);
                break;
            default:
                break;
        }
    }

    /**
     * The max is set before the progress because ProgressBar clamps progress to its current max.
     * With a stale smaller max, the new value would be cut down. Example: 3 of 12 shows "03 / 12".
     * Values of 100 or more print in full.
     */
    public void setAccountProgress(int currentAccount, int numberOfAccount) {
        tvAccountStatus.setText(String.format(Locale.getDefault(),"%02d / %02d", currentAccount, numberOfAccount));
        pbAccountProgress.setMax(numberOfAccount);
        pbAccountProgress.setProgress(currentAccount);
    }

    public void setAddressProgress(int currentAddress, int numberOfAddress) {
        tvAddressStatus.setText(String.format(Locale.getDefault(),"%02d / %02d", currentAddress, numberOfAddress));
        pbAddressProgress.setMax(numberOfAddress);
        pbAddressProgress.setProgress(currentAddress);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are bound before the title is applied. When no title was set, the layout's own
        // text stays. setCancelable(false) stops back presses and outside taps from closing the
        // dialog.
        View v = inflater.inflate(R.layout.dcent_progress_dialog, container, false);
        ButterKnife.bind(this, v);
        setCancelable(false);

        if (mTitle != null) {
            tvTitle.setText(mTitle);
        }
        return v;
    }
}
