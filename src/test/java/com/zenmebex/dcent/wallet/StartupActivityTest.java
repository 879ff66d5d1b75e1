/*
 * Runs StartupActivity from launch under Robolectric, with process-wide state reset by
 * freshProcess before and after each test. The public static helpers seed saved preferences and
 * the fingerprint sensor, answer PIN dialogs, and read which activity was started after idling the
 * main looper. The tests cover the first start, from PIN set-up and confirmation through unlock
 * and the pairing guide to the main screen. They also cover later PIN and fingerprint unlocks, the
 * fallback to the PIN on sensor lockout, a missing sensor or finger, and starts by link.
 */
package com.zenmebex.dcent.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmebex.dcent.host.AndroidKeyStoreProvider;
import com.zenmebex.dcent.host.server.Servers;
import com.zenmebex.dcent.wallet.activity.DcentMain;
import com.zenmebex.dcent.wallet.dialog.FingerprintDialog;
import com.zenmebex.dcent.wallet.dialog.NewPinDialog;
import com.zenmebex.dcent.wallet.dialog.PinDialog;
import com.zenmebex.dcent.wallet.dongle.DcentDonglePairingGuideActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start of the app from the launcher: PIN set-up and unlock, pairing guide, main screen, the dcent link. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartupActivityTest {

    @Before
    @After
    public void newProcess() {
        freshProcess();
    }

    /**
     * Each test is a new process: the rate fetches the last one started end (they reach for the per-process manager),
     * then that manager goes, to be made again from the next test's application. The server stand-in runs before the
     * app's API classes load, as they read its URLs then.
     */
    public static void freshProcess() {
        Servers.start();
        // Scans every live thread's stack. A thread with any frame whose class name starts with
        // ExchangeRateManager's, which includes its nested and anonymous classes, is joined for up
        // to 10 s. The inner loop then breaks, so each thread is joined at most once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(ExchangeRateManager.class.getName())) {
                    try {
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        // Interruption is rethrown as an unchecked exception, so callers need no
                        // throws clause.
                        throw new IllegalStateException(e);
                    }
                    break;
                }
            }
        }
        // Clears the private singleton field, so the next MbwManager.getInstance call builds a new
        // manager from that test's application.
        ReflectionHelpers.setStaticField(MbwManager.class, "_instance", null);
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by the given span, running every task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the most recent dialog exists and is still showing.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    public static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString();
    }

    /** Types the PIN and presses OK; returns the error the field then shows, or null. */
    public static CharSequence enterPin(Dialog dialog, String pin) {
        EditText field = dialog.findViewById(R.id.et_pin);
        field.setText(pin);
        dialog.findViewById(R.id.btn_pin_ok).performClick();
        // Reads the error after the click, so it reflects the dialog's own check of this entry.
        // Null means no error is set.
        return field.getError();
    }

    public static Intent nextStarted(Activity activity) {
        // Idles two seconds first, so a start that is posted or delayed has happened.
        // getNextStartedActivity then removes the intent it returns.
        idle(2000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** What a previous run left: a PIN, the unlock type and a dongle synced once. */
    public static void savedState(String pin, SecurityType type) {
        Application app = RuntimeEnvironment.getApplication();
        // Both preference writes use commit(), so they are on disk before the activity under test
        // reads them.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("pin", pin).commit();
        // This call creates the MbwManager singleton for the test's application and stores the
        // unlock type in it.
        MbwManager.getInstance(app).setSecurityType(type);
        app.getSharedPreferences("dcent_hardware", Context.MODE_PRIVATE).edit()
                .putString("dcent_last_synced_dongle_id", "0123456789").commit();
    }

    /** The phone's fingerprint sensor, if any, with the number of enrolled fingers. */
    public static ShadowFingerprintManager sensor(boolean hardware, int fingers) {
        // Installs the test key store provider before the sensor is set up.
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        // Sets both the package-manager feature and the shadow's hardware flag, so the app sees
        // the same answer whichever check it uses.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, hardware);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(hardware);
        sensor.setDefaultFingerprints(fingers);
        return sensor;
    }

    public static FingerprintDialog fingerprintDialog(FragmentActivity activity) {
        // Looks up the fingerprint fragment by its tag "authdialogwithfingerprint" and fails
        // unless its dialog is showing.
        FingerprintDialog dialog = (FingerprintDialog) activity.getSupportFragmentManager().findFragmentByTag("authdialogwithfingerprint");
        assertTrue(dialog != null && dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void firstStartSetsThePinAndGuidesToPairingBeforeTheMainScreen() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        idle(500);

        Dialog dialog = shownDialog();
        assertTrue(dialog instanceof NewPinDialog);
        assertEquals(text(R.string.pin_enter_new_pin), title(dialog));
        // "12" is refused as too short and the dialog stays on the first step. "1234" then returns
        // no error and moves the dialog to the confirm title.
        assertEquals(text(R.string.pin_too_short), String.valueOf(enterPin(dialog, "12")));
        assertNull(enterPin(dialog, "1234"));
        assertEquals(text(R.string.pin_confirm_pin), title(dialog));
        // A mismatched confirmation returns the dialog to the first step, so the two calls below
        // need to enter the PIN twice more: once as a new PIN and once to confirm it.
        assertEquals(text(R.string.pin_codes_dont_match), String.valueOf(enterPin(dialog, "5678")));
        assertEquals(text(R.string.pin_enter_new_pin), title(dialog));
        enterPin(dialog, "1234");
        enterPin(dialog, "1234");
        assertFalse(dialog.isShowing());
        assertEquals(SecurityType.PIN, MbwManager.getInstance(startup).getSecurityType());

        // The new PIN is asked for at once; a wrong one is refused.
        dialog = shownDialog();
        assertTrue(dialog instanceof PinDialog && !(dialog instanceof NewPinDialog));
        assertEquals(text(R.string.pin_enter_pin), title(dialog));
        assertEquals(text(R.string.pin_invalid), String.valueOf(enterPin(dialog, "4321")));
        assertTrue(dialog.isShowing());
        // peekNextStartedActivity leaves the queue untouched. Null shows that a wrong PIN starts
        // nothing.
        assertNull(shadowOf(startup).peekNextStartedActivity());
        enterPin(dialog, "1234");
        assertFalse(dialog.isShowing());

        // No dongle was ever synced: the pairing guide comes first and closes on OK.
        Intent guideIntent = nextStarted(startup);
        assertEquals(DcentDonglePairingGuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        DcentDonglePairingGuideActivity guide = Robolectric.buildActivity(DcentDonglePairingGuideActivity.class, guideIntent).setup().get();
        assertTrue(((TextView) guide.findViewById(R.id.tv_pairing_guide)).getText().length() > 0);
        guide.findViewById(R.id.btn_ok).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());

        // Hands the guide's OK back to StartupActivity, which only then starts the main screen and
        // finishes.
        shadowOf(startup).receiveResult(guideIntent, Activity.RESULT_OK, null);
        assertEquals(DcentMain.class.getName(), nextStarted(startup).getComponent().getClassName());
        assertTrue(startup.isFinishing());
        // The successful unlock clears the PIN requirement for the rest of this process.
        assertFalse(MbwManager.getInstance(startup).isUnlockPinRequired());
    }

    @Test
    public void laterStartAsksForThePinAndOpensTheMainScreenOnceADongleWasSynced() {
        // The saved synced-dongle id is what lets this start skip the pairing guide.
        savedState("1234", SecurityType.PIN);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        idle(500);

        Dialog dialog = shownDialog();
        assertEquals(text(R.string.pin_enter_pin), title(dialog));
        enterPin(dialog, "1234");
        assertEquals(DcentMain.class.getName(), nextStarted(startup).getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }

    @Test
    public void fingerprintUnlocks() {
        ShadowFingerprintManager sensor = sensor(true, 1);
        savedState("1234", SecurityType.FINGERPRINT);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        idle(500);

        TextView status = fingerprintDialog(startup).getDialog().findViewById(R.id.fingerprint_status);
        assertEquals(text(R.string.fingerprint_touch_sensor), status.getText().toString());
        // Each call completes the authentication the dialog started, which updates the status text
        // before the next assertion.
        sensor.authenticationFails();
        assertEquals(text(R.string.fingerprint_not_recognized), status.getText().toString());
        sensor.authenticationSucceeds();
        assertEquals(text(R.string.fingerprint_recognized), status.getText().toString());
        assertEquals(DcentMain.class.getName(), nextStarted(startup).getComponent().getClassName());
    }

    @Test
    public void aBlockedFingerprintFallsBackToThePin() {
        sensor(true, 1);
        savedState("1234", SecurityType.FINGERPRINT);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        idle(500);
        FingerprintDialog fingerprint = fingerprintDialog(startup);

        // Too many failed touches: the sensor locks out.
        FingerprintManager.AuthenticationCallback callback =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        // Reads the callback the shadow stored and invokes a lockout error on it directly; the
        // error text is then expected verbatim in a toast.
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        idle(1000);
        assertEquals("Too many attempts", ShadowToast.getTextOfLatestToast());
        // The fingerprint fragment is removed, and the PIN dialog that follows is the only way in.
        assertFalse(fingerprint.isAdded());

        Dialog dialog = shownDialog();
        assertEquals(text(R.string.pin_enter_pin), title(dialog));
        enterPin(dialog, "1234");
        assertEquals(DcentMain.class.getName(), nextStarted(startup).getComponent().getClassName());
    }

    @Test
    public void fingerprintNeedsASensorAndAnEnrolledFinger() {
        savedState("1234", SecurityType.FINGERPRINT);
        sensor(false, 0);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        idle(500);
        assertEquals(text(R.string.no_fingerprint_hardware), ShadowToast.getTextOfLatestToast());
        // With no hardware, only a toast is shown and no activity is started.
        assertNull(nextStarted(startup));

        // The second start has a sensor but no enrolled finger. It shows an alert whose positive
        // button opens the security settings.
        sensor(true, 0);
        startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        idle(500);
        AlertDialog dialog = (AlertDialog) shownDialog();
        assertEquals(text(R.string.no_fingerprint_found_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextStarted(startup).getAction());
    }

    @Test
    public void theDcentLinkOpensTheMainScreenAndOtherLinksStartAsUsual() {
        savedState("1234", SecurityType.PIN);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dcent://open"));
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, link).setup().get();
        idle(500);
        // The dcent link still needs the PIN before it leads to the main screen.
        enterPin(shownDialog(), "1234");
        assertEquals(DcentMain.class.getName(), nextStarted(startup).getComponent().getClassName());
        assertTrue(startup.isFinishing());

        link = new Intent(Intent.ACTION_VIEW, Uri.parse("bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT"));
        startup = Robolectric.buildActivity(StartupActivity.class, link).setup().get();
        idle(500);
        // No PIN is entered for this second start. The unlock done earlier in the same process
        // still holds, and the bitcoin: link goes to the main screen like a normal start.
        assertEquals(DcentMain.class.getName(), nextStarted(startup).getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }
}
