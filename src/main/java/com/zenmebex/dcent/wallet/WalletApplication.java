/*
 * Sets up the whole process at startup. It installs Spongy Castle as the most preferred security
 * provider, publishes this object as a static singleton, then initializes the DAO layer and the
 * Ethereum, ERC20 and Ripple account managers. Both at startup and on every configuration change,
 * it applies the language stored by MbwManager to the default Locale and the resource
 * configuration.
 */
package com.zenmebex.dcent.wallet;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.zenmebex.dcent.wallet.dao.BaseDAO;
import com.zenmebex.dcent.wallet.network.Erc20AccountManager;
import com.zenmebex.dcent.wallet.network.EthereumAccountManager;
import com.zenmebex.dcent.wallet.network.RippleAccountManager;

import java.security.Security;
import java.util.Locale;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class WalletApplication extends MultiDexApplication {
    static {
        // Runs once when the class loads, before any instance or activity exists.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread.
     */
    private final Handler sHandler = new Handler(Looper.getMainLooper());

    private static WalletApplication INSTANCE;
    /**
     * Throws until onCreate has stored the instance, so it must not be called before application
     * startup.
     */
    public static WalletApplication getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException();
        }
        return INSTANCE;
    }
    /**
     * Reads through the static INSTANCE rather than this, so it returns the handler of the
     * registered instance.
     */
    public Handler getMainHandler() {
        return INSTANCE.sHandler;
    }

    @Override
    public void onCreate() {
        // Register spongy castle as the preferred security provider
        int insertedAt = Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // Security.insertProviderAt returns -1 when a provider with the same name is already
        // installed. Startup continues either way.
        if (insertedAt == -1) {
            Log.e("WalletApplication", "Failed to insert spongy castle provider");
        } else {
            Log.d("WalletApplication", "Inserted spongy castle provider");
        }

        // Stored before any of the initialization calls below, so from this point getInstance no
        // longer throws.
        INSTANCE = this;
        BaseDAO.init(this);
        super.onCreate();

        MbwManager mbwManager = MbwManager.getInstance(this);
        // The lambda calls getApplicationContext each time it is used instead of capturing one
        // context now.
        IContextGetter contextGetter = () -> getApplicationContext();

        EthereumAccountManager.init(contextGetter);
        Erc20AccountManager.init(contextGetter);
        RippleAccountManager.init(contextGetter);

        // Applies the saved language once the managers are set up, overriding the system locale
        // when one is saved.
        applyLanguageChange(getBaseContext(), mbwManager.getLanguage());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        String lang = MbwManager.getInstance(this).getLanguage();
        String defaultLang = Locale.getDefault().getLanguage();
        // A system configuration change can reset the locale, so the saved language is applied
        // again whenever the current default language differs. For example, with "ko" saved and
        // the device switching to English, "en" differs from "ko" and Korean is applied again.
        if (!defaultLang.equals(lang)) {
            applyLanguageChange(getBaseContext(), lang);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * An empty language leaves the system locale alone. Otherwise the default Locale and the
     * resources change only when the configured locale differs, so applying the same language
     * twice does nothing the second time.
     */
    public static void applyLanguageChange(Context context, String language) {
        Log.i("D'CENT Wallet", "switching to lang " + language);

        Configuration cfg = context.getResources().getConfiguration();
        if(!"".equals(language)) {
            Locale locale = stringToLocale(language);
            if(!cfg.locale.equals(locale)) {
                Locale.setDefault(locale);
                cfg.setLocale(locale);

                // Update resources to use the new locale
                context.getResources().updateConfiguration(cfg,  context.getResources().getDisplayMetrics());
            }
        }
    }

    /**
     * "zh", "zh-CN" and "cn" (the code the settings save for Chinese) map to simplified and
     * "zh-TW" to traditional Chinese. Any other string becomes a language-only Locale with no
     * region split.
     */
    private static Locale stringToLocale(String language) {
        Locale ret;

        switch(language){
            case "zh-CN":
            case "zh":
            case "cn":
                ret = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh-TW":
                ret = Locale.TRADITIONAL_CHINESE;
                break;
            default:
                ret = new Locale(language);
                break;
        }

        return ret;
    }
}
