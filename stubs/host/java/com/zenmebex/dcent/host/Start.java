package com.zenmebex.dcent.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gallelin.wapi.wallet.DcentAccountScanManager;
import com.squareup.otto.Subscribe;
import com.zenmebex.dcent.host.server.Servers;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.StartupActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a phone starting the app: WalletApplication and the launcher StartupActivity run in Robolectric with the
 * server stand-in started and the dongle stand-in plugged in over USB (holding a Bitcoin, an Ethereum and a Ripple
 * account of TestSeed); it goes through the PIN set-up (PIN 1234) to the main screen and its first sync with the
 * dongle, printing the visible texts of every screen and dialog on the way. Not a test. Run it with
 * mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.zenmebex.dcent.host.Start
 * and add -Ddongle.link=ble to bond the dongle over Bluetooth LE instead of plugging it in.
 */
public class Start {
    static final String PIN = "1234";
    static final String LINK = "dongle.link";
    private static final long MAX_MILLIS = 120_000;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("START FAILED: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone: one Robolectric run of the app from its launcher. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w411dp-h914dp-xxhdpi", shadows = {DongleUsbRequestShadow.class, DongleUsbManagerShadow.class, DongleGattShadow.class, QrCameraShadow.class})
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public static class Phone {
        private final List<DcentAccountScanManager.ScanStatus> scans = new ArrayList<>();
        private String shown = "";

        @Test
        public void run() throws Exception {
            // The server stand-in sets the URL properties the app's API classes read when they load.
            System.out.println("(server stand-in at " + Servers.start() + ")");
            Application app = RuntimeEnvironment.getApplication();
            Dongle dongle = new Dongle().hold("bitcoin", "bitcoin", "Bitcoin 1", "m/44'/0'/0'/0/0")
                    .hold("ethereum", "ethereum", "Ether 1", "m/44'/60'/0'/0/0")
                    .hold("ripple", "ripple", "Ripple 1", "m/44'/144'/0'/0/0");
            if ("ble".equals(System.getProperty(LINK))) {
                DongleGattShadow.bond(app, dongle);
            } else {
                DongleUsbRequestShadow.plugIn(app, dongle);
            }
            MbwManager.getInstance(app).getEventBus().register(this);

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, StartupActivity.class.getName());
            ActivityController<? extends Activity> current = Robolectric.buildActivity(StartupActivity.class, launcher).setup();
            long quietSince = 0;
            for (long t = 0; t < MAX_MILLIS; t += 100) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Activity activity = current.get();
                if (print(activity)) {
                    quietSince = t;
                }
                if (typePin()) {
                    continue;
                }
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, next);
                    if (activity.isFinishing()) {
                        current.pause().stop();
                        started.setup();
                        current.destroy();
                    } else {
                        current.pause();
                        started.setup();
                        current.stop();
                    }
                    current = started;
                    continue;
                }
                boolean synced = scans.contains(DcentAccountScanManager.ScanStatus.ADDRESS_SCAN_DONE);
                if (synced && t - quietSince >= 3000) {
                    System.out.println("== first sync with the dongle done (dongle label \"" + dongle.getLabel() + "\", "
                            + dongle.getAccounts().size() + " accounts on it)");
                    return;
                }
            }
            throw new AssertionError("The main screen's first sync did not finish in " + MAX_MILLIS / 1000 + " s (app time)");
        }

        @Subscribe
        public void onScan(DcentAccountScanManager.OnScanStatusChanged event) {
            scans.add(event.mScanStatus);
        }

        /** Prints the activity and its showing dialogs when what they show has changed; true if it printed. */
        private boolean print(Activity activity) {
            StringBuilder sb = new StringBuilder();
            sb.append("== ").append(activity.getClass().getSimpleName()).append('\n');
            texts(activity.getWindow().getDecorView(), sb);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.getWindow() != null) {
                    sb.append("  -- dialog ").append(dialog.getClass().getSimpleName()).append('\n');
                    texts(dialog.getWindow().getDecorView(), sb);
                }
            }
            String now = sb.toString();
            if (now.equals(shown)) {
                return false;
            }
            shown = now;
            System.out.print(now);
            return true;
        }

        private static void texts(View view, StringBuilder sb) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                CharSequence text = tv.getText();
                if (text.length() == 0 && view instanceof EditText && tv.getHint() != null) {
                    text = "[" + tv.getHint() + "]";
                }
                if (text.length() > 0) {
                    sb.append("    ").append(view.getClass().getSimpleName()).append(": ")
                            .append(text.toString().replace('\n', ' ')).append('\n');
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    texts(group.getChildAt(i), sb);
                }
            }
        }

        /** Types the PIN into a showing PIN dialog and presses its OK button; true if it did. */
        private static boolean typePin() {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing()) {
                    continue;
                }
                EditText pin = dialog.findViewById(R.id.et_pin);
                View ok = dialog.findViewById(R.id.btn_pin_ok);
                if (pin != null && ok != null) {
                    System.out.println("   (types " + PIN + " and presses OK)");
                    pin.setText(PIN);
                    ok.performClick();
                    return true;
                }
            }
            return false;
        }
    }
}
