/*
 * Shows an account's receive details. From the coin type in the intent it picks one of three
 * lifecycle observers (Bitcoin family, Ethereum/RSK family, Ripple) and registers it, and that
 * observer fills the views. When the intent has no coin type, the screen falls back to
 * MbwManager's selected account and writes that account's id into the intent, so the Bitcoin
 * observer reads it just as it would from any caller. The observer is removed again in onDestroy.
 */
package com.zenmebex.dcent.wallet.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.activity.lifecycleimpl.ReceiveActivityBitcoinLifecycleObserver;
import com.zenmebex.dcent.wallet.activity.lifecycleimpl.ReceiveActivityEthereumLifecycleObserver;
import com.zenmebex.dcent.wallet.activity.lifecycleimpl.ReceiveActivityRippleLifecycleObserver;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.lifecycle.AbstractActivityLifecycle;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.network.vo.EthereumAccountVO;
import com.zenmebex.dcent.wallet.network.vo.RippleAccountVO;
import com.gallelin.wapi.wallet.WalletAccount;

import java.util.UUID;

/**
 * The receive screen: the account's address as QR code and text, with a share button
 * (receive_activity). The coin type in the intent decides the lifecycle observer that fills it.
 */
public class ReceiveActivity extends AppCompatActivity {

    private AbstractActivityLifecycle mLifecycleObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receive_activity);

        // Extras are keyed by the names of the Dcent.Argument constants, so callers must use the
        // same enum names.
        CoinType coinType = (CoinType) getIntent().getSerializableExtra(Dcent.Argument.COIN_TYPE.name());
        if (coinType == null) {
            // The account list's buttons start this screen without extras: they mean the
            // selected (Bitcoin-family) account.
            WalletAccount selected = MbwManager.getInstance(getApplicationContext()).getSelectedAccount();
            // With no selected account there is nothing to show. The return matters because a null
            // coinType would make the switch in registerLifecycleObserver throw a
            // NullPointerException.
            if (selected == null) {
                finish();
                return;
            }
            coinType = CoinType.getCoinType(selected.getBip44CoinType());
            // Written into the intent because registerLifecycleObserver reads the account id from
            // there, not from a local variable.
            getIntent().putExtra(Dcent.Argument.BTC_ACCOUNT_ID.name(), selected.getId());
        }

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            // The label is optional. For example, a label of "Savings" gives a title of the
            // title_receive text followed by ": Savings", and without a label the title is the
            // plain text.
            String label = getIntent().getStringExtra(Dcent.Argument.ACCOUNT_LABEL.name());
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setElevation(0);
            toolbar.setTitle(getString(R.string.title_receive) + (label == null ? "" : ": " + label));
        }

        // The observers fill the views on the lifecycle's ON_CREATE, which follows this method.
        registerLifecycleObserver(coinType);
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate finished early because no account was selected.
        if (mLifecycleObserver != null) {
            getLifecycle().removeObserver(mLifecycleObserver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gives the observers the activity itself, the application context (not the activity context)
     * and a way to post work to the UI thread, so they need no reference to ReceiveActivity.
     */
    private ActivityInteract createActivityInteract() {
        return new ActivityInteract() {
            @Override
            public Activity getActivity() {
                return ReceiveActivity.this;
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

        // Each group reads a different extra. Bitcoin-family coins use an account UUID, while the
        // Ethereum/RSK and Ripple families use a parcelable account object.
        switch (coinType) {
            case BITCOIN:
            case BITCOIN_TESTNET:
            case MONACOIN: {
                // Passed on as read; it is null if the caller set a Bitcoin-family coin type but
                // no account id.
                UUID accountId = (UUID) getIntent().getSerializableExtra(Dcent.Argument.BTC_ACCOUNT_ID.name());
                mLifecycleObserver = new ReceiveActivityBitcoinLifecycleObserver(activityInteract, accountId);
                break;
            }

            case RSK:
            case ETHEREUM:
            case ETHEREUM_KOVAN:
            case ERC20:
            case ERC20_KOVAN:
            case RSK_TESTNET:
            case RRC20:
            case RRC20_TESTNET: {
                EthereumAccountVO ethereumAccountVO = getIntent().getParcelableExtra(Dcent.Argument.ETH_ACCOUNT_VO.name());
                mLifecycleObserver = new ReceiveActivityEthereumLifecycleObserver(activityInteract, ethereumAccountVO);
                break;
            }

            case RIPPLE:
            case RIPPLE_TESTNET: {
                RippleAccountVO rippleAccountVO = getIntent().getParcelableExtra(Dcent.Argument.RIPPLE_ACCOUNT_VO.name());
                mLifecycleObserver = new ReceiveActivityRippleLifecycleObserver(activityInteract, rippleAccountVO);
                break;
            }

            // Any coin type not listed above makes onCreate fail with this exception instead of
            // showing an empty screen.
            default:
                throw new RuntimeException(String.format("%s required to coinType.", ReceiveActivity.class.getName()));
        }

        getLifecycle().addObserver(mLifecycleObserver);
    }
}
