/*
 * Polls balance refreshes on a java.util.Timer thread while an activity is alive: the first run
 * comes after one second, then one every sixty seconds. Each run reads the activity's lifecycle
 * state and calls the Ethereum, Ripple or token account manager that matches the stored coin type.
 * Once the activity is destroyed, the task cancels itself and its timer. startDeamon cancels any
 * earlier timer before starting a new one.
 */
package com.zenmebex.dcent.wallet.network;

import android.support.v7.app.AppCompatActivity;

import com.zenmebex.dcent.wallet.CoinType;

import java.util.Timer;
import java.util.TimerTask;

public class AccountSyncDeamon {
    protected Timer mTimer = null;
    protected TimerTask mTimerTask = null;
    protected CoinType mCoinType;

    public CoinType getCoinType(){
        return this.mCoinType;
    }
    public void startDeamon(final AppCompatActivity activity, CoinType coinType) {
        this.mCoinType = coinType;

        // This must come before the new Timer is created, or the old one keeps firing. A cancelled
        // Timer cannot be scheduled again, so each start builds a new one.
        stopDeamon();

        mTimer = new Timer();
        mTimerTask = new ImmediateStopableTimerTask(mTimer, activity);
        mTimer.scheduleAtFixedRate(mTimerTask, 1000, 60000);
    }

    public void stopDeamon() {
        if (mTimer != null)
            mTimer.cancel();
        if (mTimerTask != null)
            mTimerTask.cancel();
    }

    private class ImmediateStopableTimerTask extends TimerTask {

        /**
         * Set by cancel, so that a run starting after cancellation returns at once without
         * refreshing.
         */
        boolean bIsCancel = false;
        Timer timer;
        AppCompatActivity monitorActivity;

        public ImmediateStopableTimerTask(Timer timer, AppCompatActivity monitorActivity) {
            this.timer = timer;
            this.monitorActivity = monitorActivity;
        }

        @Override
        public void run() {

            if (bIsCancel)
                return;

            // INITIALIZED does nothing, and a coin type missing from the inner switch does nothing
            // on every tick. The timer keeps firing until the activity reaches DESTROYED.
            switch (this.monitorActivity.getLifecycle().getCurrentState()){
                case STARTED:
                case RESUMED:
                case CREATED:
                    switch (mCoinType){

                        case ETHEREUM:
                        case ETHEREUM_KOVAN:
                        case RSK:
                        case RSK_TESTNET:
                            EthereumAccountManager.getInstance(mCoinType).refreshAccountsBalance();
                            break;
                        case RIPPLE:
                        case RIPPLE_TESTNET:
                            RippleAccountManager.getInstance(mCoinType).refreshAccountsBalance();
                            break;
                        case ERC20:
                        case ERC20_KOVAN:
                        case RRC20:
                        case RRC20_TESTNET:
                            Erc20AccountManager.getInstance(mCoinType).refreshAccountsBalance();
                            break;
                    }
                    break;
                case DESTROYED:
                    // Cancelling the Timer discards all future runs scheduled on it, not just this
                    // task's.
                    timer.cancel();
                    this.cancel();
                    break;
            }
        }

        @Override
        public boolean cancel() {
            bIsCancel = true;
            return super.cancel();
        }
    }
}
