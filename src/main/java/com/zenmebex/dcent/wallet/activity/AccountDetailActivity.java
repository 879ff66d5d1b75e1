/*
 * Shows one account's detail screen. onCreate reads the coin type, label and account data from
 * intent extras keyed by Dcent.Argument names, then sets the toolbar title, the coin icon and the
 * refresh spinner color. All further behaviour is delegated to a lifecycle observer chosen per
 * coin family. The observer is added to the activity lifecycle, receives every activity result,
 * and is removed in onDestroy.
 */
package com.zenmebex.dcent.wallet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.activity.lifecycleimpl.DetailActivityBitcoinLifeCycleObserver;
import com.zenmebex.dcent.wallet.activity.lifecycleimpl.DetailActivityEthereumLifecycleObserver;
import com.zenmebex.dcent.wallet.activity.lifecycleimpl.DetailActivityRippleLifecycleObserver;
import com.zenmebex.dcent.wallet.customview.QrImageView;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.lifecycle.AbstractActivityLifecycle;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;
import com.zenmebex.dcent.wallet.network.vo.EthereumAccountVO;
import com.zenmebex.dcent.wallet.network.vo.RippleAccountVO;
import com.zenmebex.dcent.wallet.util.EthereumUtils;

import java.util.UUID;

public class AccountDetailActivity extends AppCompatActivity {

	/**
	 * Set once in registerLifecycleObserver. Which subclass it holds depends on the coin type.
	 */
	private AbstractActivityLifecycle mLifecycleObserver;

	@BindView(R.id.tv_coin_value)
	TextView mCoinValue;

	@BindView(R.id.iv_qr)
	QrImageView mQrButton;

	@BindView(R.id.srl_transaction)
	SwipeRefreshLayout mSrlTransaction;

	private ActionBar toolbar;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_detail_fragment);
		ButterKnife.bind(this);

		// A COIN_TYPE extra is required: without it coinType is null and the icon lookup below
		// throws.
		CoinType coinType = (CoinType) getIntent().getSerializableExtra(Dcent.Argument.COIN_TYPE.name());
		String label = getIntent().getStringExtra(Dcent.Argument.ACCOUNT_LABEL.name());

		mCoinValue.setCompoundDrawablesWithIntrinsicBounds(coinType.getIconResourceId(), 0, 0, 0);

		mQrButton.setTapToCycleBrightness(false);

		toolbar = getSupportActionBar();
		if (toolbar != null) {
			toolbar.setDisplayHomeAsUpEnabled(true);
			toolbar.setElevation(0);
			// A label of "Savings" gives "<unit>: Savings", and a null label gives just the unit.
			toolbar.setTitle(coinType.getCurrentUnit() + (label == null ? "" : ": " + label));
		}
		// For token types, the ETH_ACCOUNT_VO extra is read as an Erc20AccountVO. Its token name
		// replaces the title, and the icon is chosen by substring: names containing "RIF" or
		// "TEMCO" use bundled drawables, and any other token's image is loaded by contract
		// address.
		if (coinType == CoinType.ERC20 || coinType == CoinType.ERC20_KOVAN||coinType==CoinType.RRC20 || coinType==CoinType.RRC20_TESTNET) {
			Erc20AccountVO accountVO = getIntent().getParcelableExtra(Dcent.Argument.ETH_ACCOUNT_VO.name());
			toolbar.setTitle(accountVO.getTokenName() + (label == null ? "" : ": " + label));
			if (accountVO.getTokenName().contains("RIF")) {
				mCoinValue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_rif, 0, 0, 0);
			} else if (accountVO.getTokenName().contains("TEMCO")) {
				mCoinValue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_temco, 0, 0, 0);
			}else{
				EthereumUtils.loadTokenImageToTextView(mCoinValue,accountVO.getContractAddress());
				// This padding is applied only to images loaded by contract address, not to the
				// bundled ones.
				mCoinValue.setPadding(30,30,30,30);
			}
		}
		mSrlTransaction.setColorSchemeColors(ContextCompat.getColor(getApplicationContext(), coinType.getColorResourceId()));

		// Runs last, after the views are configured, so the observer starts with a fully set-up
		// screen.
		registerLifecycleObserver(coinType);
	}

	@Override
	protected void onDestroy() {
		// Removes the same observer that registerLifecycleObserver added.
		getLifecycle().removeObserver(mLifecycleObserver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Only the home button closes the screen. Every item is reported as handled, including the
		// ones that are ignored.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The observer is null only if registration did not complete, so results are dropped in
		// that case.
		if (mLifecycleObserver != null) {
			mLifecycleObserver.callbackActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Gives the observer the activity itself, the application context rather than the activity,
	 * and a way to run code on the UI thread.
	 */
	private ActivityInteract createActivityInteract() {
		return new ActivityInteract() {
			@Override
			public Activity getActivity() {
				return AccountDetailActivity.this;
			}

			@Override
			public Context getContext() {
				return getApplicationContext();
			}

			@Override
			public void runUiThread(Runnable runnable) {
				runOnUiThread(runnable);
			}
		};
	}

	private void registerLifecycleObserver(CoinType coinType) {
		ActivityInteract activityInteract = createActivityInteract();

		// Bitcoin, its testnet and Monacoin are found by a UUID account id. Every Ethereum-style
		// type, including RSK and the tokens, reads ETH_ACCOUNT_VO as an EthereumAccountVO, and
		// the Ripple types read RIPPLE_ACCOUNT_VO.
		switch (coinType) {
			case BITCOIN:
			case BITCOIN_TESTNET:
			case MONACOIN: {
				UUID mSelectedAccountId = (UUID) getIntent().getSerializableExtra(Dcent.Argument.BTC_ACCOUNT_ID.name());
				mLifecycleObserver = new DetailActivityBitcoinLifeCycleObserver(activityInteract, mSelectedAccountId);
				break;
			}

			case RSK:
			case ETHEREUM:
			case ETHEREUM_KOVAN:
			case ERC20:
			case ERC20_KOVAN:
			case RSK_TESTNET:
			case RRC20:
			case RRC20_TESTNET:
			{
				EthereumAccountVO ethereumAccountVO = getIntent().getParcelableExtra(Dcent.Argument.ETH_ACCOUNT_VO.name());
				mLifecycleObserver = new DetailActivityEthereumLifecycleObserver(activityInteract, ethereumAccountVO);
				break;
			}

			case RIPPLE:
			case RIPPLE_TESTNET: {
				RippleAccountVO rippleAccountVO = getIntent().getParcelableExtra(Dcent.Argument.RIPPLE_ACCOUNT_VO.name());
				mLifecycleObserver = new DetailActivityRippleLifecycleObserver(activityInteract, rippleAccountVO);
				break;
			}

			default:
				// Any coin type without a branch above stops the screen from opening.
				throw new RuntimeException(String.format("%s required to coinType.", AccountDetailActivity.class.getName()));
		}

		getLifecycle().addObserver(mLifecycleObserver);
	}
}
