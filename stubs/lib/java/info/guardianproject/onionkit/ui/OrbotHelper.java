// Stand-in for onionkit's OrbotHelper: Tor (Orbot) is not on these machines, so Orbot is never reported running;
// requestOrbotStart asks the user and then asks Orbot, if it is installed after all, to start.
package info.guardianproject.onionkit.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OrbotHelper {
    private static final String ORBOT_PACKAGE = "org.torproject.android";
    private static final String ACTION_START_TOR = "org.torproject.android.START_TOR";

    public OrbotHelper(Context context) {
    }

    public boolean isOrbotRunning(Context context) {
        return false;
    }

    public void requestOrbotStart(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Orbot")
                .setMessage("Orbot is not running. Start Orbot to connect through Tor?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(ACTION_START_TOR).setPackage(ORBOT_PACKAGE));
                    } catch (ActivityNotFoundException e) {
                        Log.w("OrbotHelper", "Orbot is not installed");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
