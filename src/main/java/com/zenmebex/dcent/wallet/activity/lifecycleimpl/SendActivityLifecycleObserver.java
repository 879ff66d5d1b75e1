/*
 * Declares the callbacks that every send-screen observer must supply on top of
 * AbstractActivityLifecycle. These are creation with an optional saved state, permission results,
 * activity results, back presses and setup of a menu item's refresh animation. A hosting activity
 * can forward these events to a subclass without knowing its coin type.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.zenmebex.dcent.wallet.lifecycle.AbstractActivityLifecycle;
import com.zenmebex.dcent.wallet.lifecycle.ActivityInteract;

import javax.annotation.Nullable;

public abstract class SendActivityLifecycleObserver extends AbstractActivityLifecycle {

    public SendActivityLifecycleObserver(ActivityInteract activityInteract) {
        super(activityInteract);
    }

    public abstract void onCreate(@Nullable Bundle savedInstanceState);
    public abstract void callbackRequestPermissionsResult(int requestCode, @NonNull String[]permissions, @NonNull int[] grantResults);
    @Override
    public abstract void callbackActivityResult( int requestCode, int resultCode, Intent data);
    /**
     * Returns a boolean, so a subclass can report back to its caller whether it handled the back
     * press.
     */
    public abstract boolean onBackPressed();
    public abstract void setRefreshAnimation(MenuItem item);
}
