/*
 * Supplies lifecycle observers with the host activity, its context and a way to run code on the UI
 * thread.
 */
package com.zenmebex.dcent.wallet.lifecycle;

import android.app.Activity;
import android.content.Context;

public interface ActivityInteract {
    Activity getActivity();

    void runUiThread(Runnable r);

    Context getContext();
}
