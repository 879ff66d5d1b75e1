/*
 * Shows a Ripple account's address on a receive screen as text and as a QR code, and lets the user
 * share it through a system chooser. When ON_CREATE fires, the observer binds its annotated view
 * fields to the activity supplied by ActivityInteract, so onCreate must run before onClickShare.
 * Both methods read the address from the account object given to the constructor.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.customview.QrImageView;
import com.zenmebex.dcent.wallet.lifecycle.AbstractActivityLifecycle;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.network.vo.RippleAccountVO;

public class ReceiveActivityRippleLifecycleObserver extends AbstractActivityLifecycle  {

    /**
     * Source of the address for both display and sharing; it is set once in the constructor and
     * only read afterwards.
     */
    private RippleAccountVO mAccountVO;
    @BindView(R.id.iv_qr)
    QrImageView mQrButton;
    @BindView(R.id.tv_address)
    TextView mTvAddress;
    @BindView(R.id.btn_share)
    Button mShareButton;

    public ReceiveActivityRippleLifecycleObserver(ActivityInteract activityInteract, RippleAccountVO account) {
        super(activityInteract);
        mAccountVO = account;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate(){

        // Fills mQrButton, mTvAddress and mShareButton from the activity's views; the calls below
        // on those fields depend on this running first.
        ButterKnife.bind(this, getActivityInteract().getActivity());

        String address = mAccountVO.getAddress();
        mTvAddress.setText(address);
        mQrButton.setTapToCycleBrightness(false);
        // The QR image and the text view both get the same address string, so the scanned code and
        // the visible text always match.
        mQrButton.setQrCode(address);

        mShareButton.setEnabled(true);

    }

    @OnClick(R.id.btn_share)
    public void onClickShare(View v){

        // The plain-text SEND intent carries a localized title as the subject and the address as
        // the body; createChooser makes the system show an app picker every time.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.ripple_address_title));
        share.putExtra(Intent.EXTRA_TEXT, mAccountVO.getAddress());

        getActivityInteract().getActivity().startActivity(Intent.createChooser(share, getActivity().getString(R.string.share_ripple_address)));
    }
}
