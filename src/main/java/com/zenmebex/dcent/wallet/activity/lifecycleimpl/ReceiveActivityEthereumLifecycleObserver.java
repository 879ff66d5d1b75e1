/*
 * Drives an Ethereum-style receive screen. onCreate binds the views and shows the account address
 * both as text and as a QR code. The share button, wired through @OnClick, sends that address in a
 * plain-text share chooser. RSK coin types reuse this screen and get their own subject and chooser
 * titles.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.customview.QrImageView;
import com.zenmebex.dcent.wallet.lifecycle.AbstractActivityLifecycle;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.network.vo.EthereumAccountVO;

public class ReceiveActivityEthereumLifecycleObserver extends AbstractActivityLifecycle {

    private EthereumAccountVO mEthAccountVO;

    @BindView(R.id.tv_address)
    TextView mTvAddress;

    @BindView(R.id.iv_qr)
    QrImageView mQrButton;

    @BindView(R.id.btn_share)
    Button mShareButton;

    public ReceiveActivityEthereumLifecycleObserver(ActivityInteract activityInteract, EthereumAccountVO ethAccountVO) {
        super(activityInteract);
        this.mEthAccountVO = ethAccountVO;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        ButterKnife.bind(this, getActivityInteract().getActivity());

        String ethAddress = mEthAccountVO.getAddress();
        mTvAddress.setText(ethAddress);
        // Tapping the QR code here does not cycle the screen brightness.
        mQrButton.setTapToCycleBrightness(false);
        mQrButton.setQrCode(ethAddress);
        // Always enabled, because the address comes straight from the account object given to the
        // constructor.
        mShareButton.setEnabled(true);

    }

    @OnClick(R.id.btn_share)
    public void onClickShare(View view) {
        Resources resources = view.getResources();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        int addressTitleResourceId = R.string.ethereum_address_title;
        int shareAddressResourceId = R.string.share_ethereum_address;
        CoinType coinType = mEthAccountVO.getCoinType();
        // The four RSK variants (main and test network, plain and RRC20) switch both the share
        // subject and the chooser title; every other coin type keeps the Ethereum strings.
        if (coinType == CoinType.RSK ||
                coinType == CoinType.RSK_TESTNET ||
                coinType == CoinType.RRC20 ||
                coinType == CoinType.RRC20_TESTNET) {
            addressTitleResourceId = R.string.rsk_address_title;
            shareAddressResourceId = R.string.share_rsk_address;
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                resources.getString(addressTitleResourceId));
        shareIntent.putExtra(Intent.EXTRA_TEXT, mEthAccountVO.getAddress());
        getActivityInteract().getActivity().startActivity(Intent.createChooser(shareIntent,
                resources.getString(shareAddressResourceId)));

    }

}
