/*
 * Drives a Bitcoin receive screen. onCreate binds the views, looks up the wallet account by id and
 * wires the share button to send the receiving address as plain text; onResume redraws the QR code
 * and the address text. The share button's state is fixed at creation from whether an address
 * existed then, while the QR code and text are refreshed on every resume.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Optional;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.customview.QrImageView;
import com.zenmebex.dcent.wallet.lifecycle.AbstractActivityLifecycle;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.util.BitcoinUriWithAddress;
import com.mrd.bitlib.model.Address;
import com.gallelin.wapi.wallet.WalletAccount;

import java.util.UUID;

public class ReceiveActivityBitcoinLifecycleObserver extends AbstractActivityLifecycle {
    private WalletAccount mAccount;
    private MbwManager _mbwManager;
    private UUID mAccountId;

    @BindView(R.id.iv_qr)
    QrImageView mQrButton;

    @BindView(R.id.tv_address)
    TextView mAddress;

    @BindView(R.id.btn_share)
    Button mShareButton;

    public ReceiveActivityBitcoinLifecycleObserver(ActivityInteract activityInteract, UUID accountId) {
        super(activityInteract);
        mAccountId = accountId;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        ActivityInteract activityInteract = getActivityInteract();
        Activity activity = activityInteract.getActivity();
        Context context = activityInteract.getContext();

        ButterKnife.bind(this, activity);

        _mbwManager = MbwManager.getInstance(context);
        // The account is resolved once by id, and onResume reuses this object.
        mAccount = _mbwManager.getWalletManager().getAccount(mAccountId);
        mQrButton.setTapToCycleBrightness(false);
        // Final so the share lambda can capture it; sharing sends the address read here at
        // creation, not one read at click time.
        final Optional<Address> receivingAddress = mAccount.getReceivingAddress();
        // Without an address the share button is disabled and gets no listener.
        if (receivingAddress.isPresent()) {
            mShareButton.setEnabled(true);
            mShareButton.setOnClickListener(v -> {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        context.getResources().getString(R.string.bitcoin_address_title));
                shareIntent.putExtra(Intent.EXTRA_TEXT, receivingAddress.get().toString());
                activity.startActivity(Intent.createChooser(shareIntent,
                        context.getResources().getString(R.string.share_bitcoin_address)));
            });
        } else {
            mShareButton.setEnabled(false);
        }


    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        updateUi();
    }

    private void updateUi() {
        // For archived accounts the update is skipped entirely, leaving visibility and text as
        // they already are.
        if (mAccount.isArchived()) {
            return;
        }
        Optional<Address> receivingAddress = mAccount.getReceivingAddress();
        if (receivingAddress.isPresent()) {
            mQrButton.setVisibility(View.VISIBLE);
            mAddress.setVisibility(View.VISIBLE);

            // The QR code encodes a Bitcoin URI built from the address, while the text view shows
            // the bare address.
            mQrButton.setQrCode(BitcoinUriWithAddress.fromAddress(receivingAddress.get()).toString());
            mAddress.setText(receivingAddress.get().toString());
        } else {
            // INVISIBLE rather than GONE, so the two views keep their layout space when there is
            // no address.
            mQrButton.setVisibility(View.INVISIBLE);
            mAddress.setVisibility(View.INVISIBLE);
        }
    }


}
