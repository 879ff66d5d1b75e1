/*
 * Shows a transaction detail screen and hands its behaviour to a lifecycle observer chosen by the
 * coin type in the launching intent. onCreate sets the layout and toolbar, then reads the
 * COIN_TYPE extra. Bitcoin, its testnet and Monacoin get an observer built from the whole intent,
 * while other coins get one built from a TransactionDetailVO extra. Each observer receives an
 * ActivityInteract that exposes this activity, its base context and UI-thread posting. The
 * observer is added to the activity lifecycle and removed again in onDestroy.
 */
package com.zenmebex.dcent.wallet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.activity.lifecycleimpl.TransactionDetailBitcoinLifecycleObserver;
import com.zenmebex.dcent.wallet.activity.lifecycleimpl.TransactionDetailCommonLifecycleObserver;
import com.zenmebex.dcent.wallet.dongle.Dcent;
import com.zenmebex.dcent.wallet.lifecycle.AbstractActivityLifecycle;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;
import com.zenmebex.dcent.wallet.network.vo.TransactionDetailVO;

public class TransactionDetailsActivity extends AppCompatActivity {
    /**
     * Assigned once in registerLifecycleObserver during onCreate; onDestroy removes this same
     * instance.
     */
    private AbstractActivityLifecycle mAbstractActivityLifecycle;
    private ActionBar mToolbar;

    @SuppressLint("ShowToast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_transaction_details_activity);
        mToolbar = getSupportActionBar();
        if (mToolbar != null) {
            mToolbar.setDisplayHomeAsUpEnabled(true);
            mToolbar.setElevation(0);
            mToolbar.setTitle(R.string.title_transaction_details);
        }
        registerLifecycleObserver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getLifecycle().removeObserver(mAbstractActivityLifecycle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Only the toolbar's up arrow is acted on, and it closes the screen.
            finish();
        }
        // Returning true marks every item as consumed, including ones not handled here.
        return true;
    }

    private void registerLifecycleObserver() {
        Intent intent = getIntent();
        // COIN_TYPE must be present, because a null value makes the switch below throw a
        // NullPointerException.
        CoinType coinType = (CoinType) intent.getSerializableExtra(Dcent.Argument.COIN_TYPE.name());
        final ActivityInteract activityInteract = createActivityInteract();
        switch (coinType) {
            case BITCOIN:
            case BITCOIN_TESTNET:
            case MONACOIN:
                // This observer receives the whole intent and reads whatever extras it needs
                // itself.
                mAbstractActivityLifecycle = new TransactionDetailBitcoinLifecycleObserver(activityInteract, intent);
                break;
            default:
                // The common observer is given only the TRANSACTION_DETAIL_VO extra.
                TransactionDetailVO transactionDetailVO = intent.getParcelableExtra(Dcent.Argument.TRANSACTION_DETAIL_VO.name());
                mAbstractActivityLifecycle = new TransactionDetailCommonLifecycleObserver(activityInteract, transactionDetailVO);
                break;
        }
        getLifecycle().addObserver(mAbstractActivityLifecycle);
    }

    private ActivityInteract createActivityInteract() {
        return new ActivityInteract() {
            @Override
            public Context getContext() {
                // Returns the base context, not the activity; callers that need the Activity use
                // getActivity.
                return TransactionDetailsActivity.this.getBaseContext();
            }

            @Override
            public Activity getActivity() {
                return TransactionDetailsActivity.this;
            }

            @Override
            public void runUiThread(Runnable action) {
                TransactionDetailsActivity.this.runOnUiThread(action);
            }
        };
    }

}
