/*
 * Robolectric tests drive the settings screen of DcentMain. Each test starts from a fresh process
 * using the shared StartupActivityTest helpers, opens the main screen with the startup PIN marked
 * unlocked, and clicks the settings menu item. Setting rows are found in the settings list by
 * their title text and tapped. A tapped row can open a choice fragment tagged with that title,
 * whose rows are matched by text and clicked. Results are checked on MbwManager state, row
 * summaries, dialogs, toasts and started intents. openSettings must run first, because it sets
 * mbw, controller and main, which every other helper reads.
 */
package com.zenmebex.dcent.wallet.activity;

import static com.zenmebex.dcent.wallet.StartupActivityTest.enterPin;
import static com.zenmebex.dcent.wallet.StartupActivityTest.fingerprintDialog;
import static com.zenmebex.dcent.wallet.StartupActivityTest.idle;
import static com.zenmebex.dcent.wallet.StartupActivityTest.nextStarted;
import static com.zenmebex.dcent.wallet.StartupActivityTest.savedState;
import static com.zenmebex.dcent.wallet.StartupActivityTest.sensor;
import static com.zenmebex.dcent.wallet.StartupActivityTest.shownDialog;
import static com.zenmebex.dcent.wallet.StartupActivityTest.text;
import static com.zenmebex.dcent.wallet.StartupActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.StartupActivityTest;
import com.zenmebex.dcent.wallet.SecurityType;
import com.zenmebex.dcent.wallet.util.Pin;

import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingFragmentTest {
    /**
     * Taken from the application by openSettings; the tests read saved settings such as language,
     * currencies, PIN and security type from it.
     */
    private MbwManager mbw;
    /**
     * Kept so the main screen can be paused afterwards, and so the activity rebuilt after a
     * language change can be fetched again.
     */
    private ActivityController<DcentMain> controller;
    private DcentMain main;

    /**
     * Runs both before and after each test. JUnit gives each test a new instance, so controller is
     * still null in the before-run, and only the after-run of a test that opened the screen pauses
     * it.
     */
    @Before
    @After
    public void newProcess() {
        // A resumed main screen keeps refreshing rates.
        if (controller != null) {
            controller.pause();
        }
        StartupActivityTest.freshProcess();
    }

    private void openSettings() {
        mbw = MbwManager.getInstance(RuntimeEnvironment.getApplication());
        // Set before setup() so it is already in place when the main screen is created and
        // resumed.
        mbw.setStartUpPinUnlocked(true);
        controller = Robolectric.buildActivity(DcentMain.class).setup();
        main = controller.get();
        // Each idle(100) between steps lets queued work run before the next click or lookup.
        idle(100);
        shadowOf(main).clickMenuItem(R.id.miSettings);
        idle(100);
    }

    private ListView settings() {
        // If the settings were never opened this is null, and getView() throws.
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(SettingFragment.TAG);
        return fragment.getView().findViewById(R.id.lv_list);
    }

    /** The shown row holding this text in the view of the given id; the list is scrolled down when it is lower. */
    private static View row(ListView list, int textViewId, String text) {
        // A ListView only has child views for rows on screen. The first pass checks those, then
        // the list jumps to its last item and a second pass checks again. Text on neither pass
        // fails the test.
        for (int scrolled = 0; scrolled < 2; scrolled++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Every child is assumed to hold a TextView under textViewId.
                if (text.equals(((TextView) row.findViewById(textViewId)).getText().toString())) {
                    return row;
                }
            }
            list.setSelection(list.getCount() - 1);
            idle(100);
        }
        fail("No row " + text);
        // Never reached, since fail throws; it is only there for the compiler.
        return null;
    }

    private View setting(int titleId) {
        // Idles first so that a summary changed by the previous step is drawn before the row is
        // read.
        idle(100);
        return row(settings(), android.R.id.title, text(titleId));
    }

    private String summary(int titleId) {
        return ((TextView) setting(titleId).findViewById(android.R.id.summary)).getText().toString();
    }

    /** Taps a setting row; returns the rows of the choice it opens, if any. */
    private ListView tap(int titleId) {
        ListView list = settings();
        View row = setting(titleId);
        // The position and id come from the row view itself, so the list's item-click listener
        // gets the same arguments as a real tap.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(100);
        // Choices are tagged with the tapped title's text. Rows that open no choice, such as
        // contact and about, give null here.
        Fragment choice = main.getSupportFragmentManager().findFragmentByTag(text(titleId));
        return choice == null ? null : (ListView) choice.getView().findViewById(R.id.lv_list);
    }

    private void choose(ListView choices, String shown) {
        // Choice rows are matched by tv_item text and clicked as whole rows.
        row(choices, R.id.tv_item, shown).performClick();
        idle(100);
    }

    @Test
    public void languageIsSavedAndTheScreenRebuiltInIt() {
        openSettings();
        assertEquals("English", summary(R.string.dcent_setting_change_language));
        choose(tap(R.string.dcent_setting_change_language), "Chinese");

        // Choosing Chinese stores "cn" and recreates the activity. controller.get() then returns a
        // new instance, which main must be pointed at before the helpers use it again.
        assertEquals("cn", mbw.getLanguage());
        assertTrue(main != controller.get());
        main = controller.get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, main.getResources().getConfiguration().locale);
        // The rebuilt main screen shows its first tab in Chinese; the settings show the new language.
        idle(100);
        assertEquals("我的钱包", main.getSupportActionBar().getTitle());
        shadowOf(main).clickMenuItem(R.id.miSettings);
        idle(100);
        // The language label reads the same before and after the switch.
        assertEquals("Chinese", summary(R.string.dcent_setting_change_language));
    }

    @Test
    public void localCurrencyReplacesTheCurrencyList() {
        openSettings();
        assertEquals("USD", summary(R.string.dcent_setting_local_currency));
        choose(tap(R.string.dcent_setting_local_currency), "EUR(Euro)");

        // The chosen currency replaces the whole list instead of being added to it, and it becomes
        // the current fiat currency.
        assertEquals(Collections.singleton("EUR"), mbw.getCurrencyList());
        assertEquals("EUR", mbw.getCurrencySwitcher().getCurrentFiatCurrency());
        assertEquals("EUR", summary(R.string.dcent_setting_local_currency));
    }

    @Test
    public void securityChangesThePinAndSwitchesToFingerprintAndBack() {
        // A sensor with hardware and one enrolled finger, so the fingerprint switch can succeed
        // later.
        ShadowFingerprintManager sensor = sensor(true, 1);
        savedState("1234", SecurityType.PIN);
        openSettings();
        assertEquals(text(R.string.dcent_setting_security_PIN), summary(R.string.dcent_setting_change_security));

        // Change PIN: the old one first, then the new one twice.
        choose(tap(R.string.dcent_setting_change_security), text(R.string.dcent_setting_security_change_PIN));
        Dialog dialog = shownDialog();
        assertEquals(text(R.string.pin_enter_pin), title(dialog));
        enterPin(dialog, "1234");
        // After the old PIN is accepted a new dialog appears, so it is fetched again; that one
        // dialog takes both entries of the new PIN.
        dialog = shownDialog();
        assertEquals(text(R.string.pin_enter_new_pin), title(dialog));
        enterPin(dialog, "5678");
        enterPin(dialog, "5678");
        assertFalse(dialog.isShowing());
        assertTrue(mbw.getPin().matches(new Pin("5678", false)));

        // To fingerprint after the PIN.
        choose(tap(R.string.dcent_setting_change_security), text(R.string.dcent_setting_security_switch_to_Fingerprint));
        // Switching to fingerprint first asks for the current PIN, now 5678.
        enterPin(shownDialog(), "5678");
        assertEquals(SecurityType.FINGERPRINT, mbw.getSecurityType());
        assertEquals(text(R.string.dcent_setting_security_fingerprint), summary(R.string.dcent_setting_change_security));

        // Back to the PIN after the fingerprint.
        choose(tap(R.string.dcent_setting_change_security), text(R.string.dcent_setting_security_switch_to_PIN));
        fingerprintDialog(main);
        sensor.authenticationSucceeds();
        // The longer idle leaves time for the authentication result to be handled before the type
        // is checked.
        idle(1000);
        assertEquals(SecurityType.PIN, mbw.getSecurityType());
        assertEquals(text(R.string.dcent_setting_security_PIN), summary(R.string.dcent_setting_change_security));
    }

    @Test
    public void securityFallsBackToThePinWithoutAUsableFingerprint() {
        // An unknown saved type reads as the PIN.
        assertEquals(SecurityType.PIN, SecurityType.get(7));
        assertEquals(SecurityType.PIN, SecurityType.get("Face"));

        sensor(false, 0);
        savedState("1234", SecurityType.PIN);
        openSettings();
        // Without a sensor only the PIN is offered.
        ListView choices = tap(R.string.dcent_setting_change_security);
        assertEquals(1, choices.getCount());
        // The open choice is closed so that the next tap opens a fresh one.
        choices.getRootView().findViewById(R.id.btn_close).performClick();

        // A sensor without an enrolled finger is refused.
        sensor(true, 0);
        choose(tap(R.string.dcent_setting_change_security), text(R.string.dcent_setting_security_switch_to_Fingerprint));
        assertEquals(text(R.string.no_fingerprint_found_message), ShadowToast.getTextOfLatestToast());
        assertEquals(SecurityType.PIN, mbw.getSecurityType());
        assertEquals(text(R.string.dcent_setting_security_PIN), summary(R.string.dcent_setting_change_security));
    }

    @Test
    public void testnetSwitchContactAndAbout() {
        openSettings();
        SwitchCompat testnet = setting(R.string.dcent_setting_testnet).findViewById(R.id.scSwitch);
        assertFalse(testnet.isChecked());
        // Toggling the switch writes to mbw at once.
        testnet.performClick();
        assertTrue(mbw.useTestnet());

        tap(R.string.dcent_setting_contact_us);
        Intent browser = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(text(R.string.setting_contact_us_url_en), browser.getDataString());
        // Only mbw's language is changed, without rebuilding the screen. The next contact tap
        // still opens the Korean URL, so the link follows the stored language at tap time.
        mbw.setLanguage("ko");
        tap(R.string.dcent_setting_contact_us);
        assertEquals(text(R.string.setting_contact_us_url_ko), nextStarted(main).getDataString());

        // The About row summary and the About page show the same version line.
        String version = text(R.string.dcent_setting_version) + " : 1.1.0";
        assertEquals(version, summary(R.string.dcent_setting_about));
        tap(R.string.dcent_setting_about);
        Intent about = nextStarted(main);
        // AboutActivity is built from the intent the settings started, so the page receives
        // whatever that intent carries.
        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals(version, ((TextView) page.findViewById(R.id.tv_version)).getText().toString());
    }
}
