/*
 * Checks what the app does when its process starts: the application instance is registered, a
 * security provider named "SC" is installed, and the language saved through MbwManager is applied
 * to the resources' configuration. Each test runs between two simulated fresh processes. The first
 * test saves a language, restarts and then changes the system configuration. The second feeds
 * language codes straight to applyLanguageChange and reads back the locale it sets.
 */
package com.zenmebex.dcent.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.res.Configuration;

import java.security.Security;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/** The process start and the saved language. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WalletApplicationTest {

    /**
     * Runs both before and after each test, so state left by one test's process reaches neither
     * the next test nor the next test class.
     */
    @Before
    @After
    public void newProcess() {
        StartupActivityTest.freshProcess();
    }

    private static Locale locale(Application app) {
        // Every assertion here compares against this configuration locale field, the value
        // applyLanguageChange is checked by.
        return app.getResources().getConfiguration().locale;
    }

    @Test
    public void processStartInstallsTheProviderAndAppliesTheSavedLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, WalletApplication.getInstance());
        assertNotNull(Security.getProvider("SC"));
        // With nothing saved yet, the manager reports English.
        assertEquals("en", MbwManager.getInstance(app).getLanguage());

        MbwManager.getInstance(app).setLanguage("ko");
        // A new process plus onCreate stands for a restart with "ko" saved, so the check below
        // shows that startup applies the stored choice.
        newProcess();
        app.onCreate();
        assertEquals(new Locale("ko"), locale(app));

        // A configuration change of the system puts the saved language back.
        Configuration system = new Configuration(app.getResources().getConfiguration());
        system.setLocale(Locale.GERMAN);
        app.getResources().updateConfiguration(system, null);
        // German goes into both the resources and the JVM default, so after the callback only the
        // saved setting can have brought Korean back.
        Locale.setDefault(Locale.GERMAN);
        app.onConfigurationChanged(system);
        assertEquals(new Locale("ko"), locale(app));
    }

    @Test
    public void languageCodesBecomeLocales() {
        Application app = RuntimeEnvironment.getApplication();
        WalletApplication.applyLanguageChange(app, "zh");
        // A bare "zh" maps to Simplified Chinese, as "zh-CN" does below; only "zh-TW" gives
        // Traditional.
        assertEquals(Locale.SIMPLIFIED_CHINESE, locale(app));
        WalletApplication.applyLanguageChange(app, "zh-TW");
        assertEquals(Locale.TRADITIONAL_CHINESE, locale(app));
        // The change also reaches the JVM default locale, not only the resources.
        assertEquals(Locale.TRADITIONAL_CHINESE, Locale.getDefault());
        WalletApplication.applyLanguageChange(app, "zh-CN");
        assertEquals(Locale.SIMPLIFIED_CHINESE, locale(app));
        WalletApplication.applyLanguageChange(app, "ja");
        assertEquals(Locale.JAPANESE, locale(app));
        // No saved choice keeps the locale in place.
        WalletApplication.applyLanguageChange(app, "");
        assertEquals(Locale.JAPANESE, locale(app));
    }
}
