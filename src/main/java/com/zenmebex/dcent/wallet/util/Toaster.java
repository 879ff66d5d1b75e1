package com.zenmebex.dcent.wallet.util;

import android.app.Activity;
import android.widget.Toast;

import com.zenmebex.dcent.wallet.R;

/**
 * Shows toasts for an activity; callers may be on any thread, the toast is shown on the UI
 * thread.
 */
public class Toaster {
    private final Activity activity;

    public Toaster(Activity activity) {
        this.activity = activity;
    }

    public void toast(int resId, boolean shortDuration) {
        toast(activity.getString(resId), shortDuration);
    }

    public void toast(String message, boolean shortDuration) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message,
                shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show());
    }

    public void toastConnectionError() {
        toast(R.string.no_server_connection, false);
    }
}
