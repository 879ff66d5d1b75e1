/*
 * Base lifecycle observer that keeps an ActivityInteract and forwards activity lookups and
 * string-resource lookups to it.
 */
package com.zenmebex.dcent.wallet.lifecycle;

import android.app.Activity;
import android.arch.lifecycle.LifecycleObserver;
import android.content.Intent;

public class AbstractActivityLifecycle implements LifecycleObserver{
    private ActivityInteract mInteract;

    public AbstractActivityLifecycle(ActivityInteract mInteract) {
        this.mInteract = mInteract;
    }

    public ActivityInteract getActivityInteract(){
        return this.mInteract;
    }
    public Activity getActivity(){
        return this.mInteract.getActivity();
    }

    public String getString(int id){
        return this.mInteract.getContext().getString(id);
    }

    /**
     * Empty by default; subclasses may override it to handle activity results.
     */
    public void callbackActivityResult(final int requestCode, final int resultCode, final Intent intent){

    }
}
