/*
 * Keeps one process-wide instance, built lazily from the application context, that creates the
 * exchange rate manager, currency switcher, dongle manager and block explorer choice, and hands
 * them out along with wallet managers built on demand. Every observer it registers turns callbacks
 * into bus events through postEvent, which delivers them on the main thread. Activity lifecycle
 * callbacks track the main screen, and a balance change delivered while that screen was paused is
 * posted again when it resumes. Language, fiat currencies, testnet use, security type and PIN live
 * in shared preferences, while the unlock and fingerprint-block flags live only in memory. It also
 * runs the PIN dialogs and the per-coin account managers that cache and sync account balances.
 */
package com.zenmebex.dcent.wallet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gallelin.net.ServerEndpointType;
import com.gallelin.wapi.wallet.WalletAccount;
import com.gallelin.wapi.api.Wapi;
import com.gallelin.wapi.api.WapiClient;
import com.gallelin.wapi.api.WapiLogger;
import com.gallelin.wapi.wallet.SqliteWalletManagerBacking;
import com.gallelin.wapi.wallet.WalletManager;
import com.gallelin.wapi.wallet.WalletManagerBacking;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccount;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mrd.bitlib.StandardTransactionBuilder;
import com.mrd.bitlib.model.hdpath.Bip44CoinType;
import com.mrd.bitlib.model.hdpath.HdKeyPath;
import com.squareup.otto.Bus;
import com.zenmebex.dcent.wallet.activity.DcentMain;
import com.zenmebex.dcent.wallet.dialog.NewPinDialog;
import com.zenmebex.dcent.wallet.dialog.PinDialog;
import com.zenmebex.dcent.wallet.dongle.DcentManager;
import com.zenmebex.dcent.wallet.event.BalanceChanged;
import com.zenmebex.dcent.wallet.event.DcentDongleAttached;
import com.zenmebex.dcent.wallet.event.DcentDongleDetached;
import com.zenmebex.dcent.wallet.event.ExchangeRatesRefreshed;
import com.zenmebex.dcent.wallet.event.MarketExchangeRatesRefreshed;
import com.zenmebex.dcent.wallet.event.RefreshingExchangeRatesFailed;
import com.zenmebex.dcent.wallet.event.SyncFailed;
import com.zenmebex.dcent.wallet.event.SyncStarted;
import com.zenmebex.dcent.wallet.event.SyncStateChanged;
import com.zenmebex.dcent.wallet.event.SyncStopped;
import com.zenmebex.dcent.wallet.event.TransactionBroadcasted;
import com.zenmebex.dcent.wallet.event.SelectedCurrencyChanged;
import com.zenmebex.dcent.wallet.network.AccountManager;
import com.zenmebex.dcent.wallet.network.Erc20AccountManager;
import com.zenmebex.dcent.wallet.network.EthereumAccountManager;
import com.zenmebex.dcent.wallet.network.MbwMonaEnvironment;
import com.zenmebex.dcent.wallet.network.RippleAccountManager;
import com.zenmebex.dcent.wallet.persistence.MetadataStorage;
import com.zenmebex.dcent.wallet.util.BlockExplorer;
import com.zenmebex.dcent.wallet.util.Denomination;
import com.zenmebex.dcent.wallet.util.Pin;
import com.zenmebex.dcent.wallet.util.fee.MinerFee;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The one manager of the process: it creates and hands out the app's parts (dongle, wallets,
 * exchange rates, event bus, metadata) and keeps the user's settings and the unlock state.
 */
public class MbwManager {
    private static final String TAG = "MbwManager";
    /**
     * This is the name of the shared preferences file that every setting below is read from and
     * written to.
     */
    private static final String SETTINGS = "settings";
    private static final String LANGUAGE = "language";
    private static final String CURRENCY_LIST = "currencyList";
    private static final String SECURITY_TYPE = "securityType";
    private static final String PIN = "pin";
    private static final String USE_TESTNET = "useTestnet";
    /**
     * This is the only fiat currency in use until the user saves a list.
     */
    private static final String DEFAULT_CURRENCY = "USD";
    /**
     * This is the database file of the cold-storage wallet manager, separate from the main wallet
     * database.
     */
    private static final String COLD_STORAGE_DB = "coldstorage.db";

    /**
     * This is only assigned in getInstance, so once built it lasts as long as the process.
     */
    private static MbwManager _instance;

    /**
     * It is synchronized so that two threads calling at once still share one instance, and the
     * application context is stored instead of the caller's, so an activity passed in is not kept
     * alive.
     */
    public static synchronized MbwManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new MbwManager(context.getApplicationContext());
        }
        return _instance;
    }

    /**
     * Tor is not part of this app's setup, so nothing ever reports its start-up state.
     */
    public interface TorManager {
        int getInitState();
    }

    /**
     * The block explorer links are opened with; the first of the environment's list.
     */
    public static class BlockExplorerManager {
        private final List<BlockExplorer> _explorers;

        /**
         * The list is kept as passed and must hold at least one explorer, because getBlockExplorer
         * reads index 0.
         */
        BlockExplorerManager(List<BlockExplorer> explorers) {
            _explorers = explorers;
        }

        public BlockExplorer getBlockExplorer() {
            return _explorers.get(0);
        }
    }

    private final Context _applicationContext;
    private final SharedPreferences _preferences;
    /**
     * The handler is bound to the main looper no matter which thread first calls getInstance.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    /**
     * An Otto Bus built with defaults insists on being posted to from the main thread, which
     * postEvent guarantees.
     */
    private final Bus _eventBus = new Bus();
    private final MetadataStorage _storage;
    private final ExchangeRateManager _exchangeRateManager;
    private final CurrencySwitcher _currencySwitcher;
    private final DcentManager _dcentManager;
    /**
     * Both wallet managers are created lazily by getWalletManager under the instance lock: this
     * one for dongle accounts, the temp one for cold storage.
     */
    private WalletManager _walletManager;
    private WalletManager _tempWalletManager;
    public final BlockExplorerManager _blockExplorerManager;
    /**
     * Entries expire one hour after their last read or write.
     */
    private final Cache<String, Object> _backgroundObjectsCache =
            CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();
    /**
     * This is volatile because unlocking and checking can happen on different threads, and it
     * starts false on each process start.
     */
    private volatile boolean _startUpPinUnlocked;
    /**
     * The flag is kept in memory only, so a fingerprint block lasts until it is reset or the
     * process ends.
     */
    private volatile boolean _blockedFingerprint;
    /** The main screen, whose lifetime bounds the balance sync daemons. */
    private WeakReference<AppCompatActivity> _mainActivity = new WeakReference<>(null);
    /** Whether the main screen is paused: it and its balance cards hear the bus only while it is resumed. */
    private boolean _mainPaused;
    /** A balance changed while the main screen was paused; it hears of it again when it resumes. */
    private boolean _balanceChangedWhileMainPaused;

    private MbwManager(Context context) {
        _applicationContext = context;
        _preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        _storage = new MetadataStorage(context);

        // The list is copied out of the preferences set before it is handed to the switcher and
        // the rate manager.
        List<String> currencies = new ArrayList<>(getCurrencyList());
        _exchangeRateManager = new ExchangeRateManager(context, _storage);
        // The switcher sorts the list and starts on its first entry; for example, {USD, EUR}
        // starts on EUR.
        _currencySwitcher = new CurrencySwitcher(_exchangeRateManager, currencies);
        // The observer is subscribed before the currency list is handed over, so the outcome of
        // any refresh that follows reaches the bus.
        _exchangeRateManager.subscribe(new ExchangeRateManager.Observer() {
            @Override
            public void refreshingExchangeRatesSucceeded() {
                postEvent(new ExchangeRatesRefreshed());
            }

            @Override
            public void refreshingExchangeRatesFailed() {
                postEvent(new RefreshingExchangeRatesFailed());
            }

            @Override
            public void refreshingMarketExchangeRatesSucceeded() {
                postEvent(new MarketExchangeRatesRefreshed());
            }
        });
        _exchangeRateManager.setCurrencyList(new HashSet<>(currencies));

        // The dongle manager also gets the bus itself, besides reporting attach and detach through
        // the observer below.
        _dcentManager = new DcentManager(context, _eventBus);
        _dcentManager.subscribe(new DcentManager.Observer() {
            @Override
            public void dcentDongleConnected() {
                postEvent(new DcentDongleAttached());
            }

            @Override
            public void dcentDongleDisconnected() {
                postEvent(new DcentDongleDetached());
            }
        });

        // The environment is verified once here, and the explorer manager keeps that environment's
        // list.
        _blockExplorerManager = new BlockExplorerManager(MbwEnvironment.verifyEnvironment().getBlockExplorerList());

        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Only the main screen is tracked, and it is held weakly so that a destroyed main
                // activity can still be collected.
                if (activity instanceof DcentMain) {
                    _mainActivity = new WeakReference<>((AppCompatActivity) activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof DcentMain) {
                    // The pause is cleared before the replay, so the BalanceChanged posted below
                    // is not flagged as missed again.
                    _mainPaused = false;
                    // Any number of balance changes missed during a pause turn into a single
                    // BalanceChanged without an account; three changes, for example, give one
                    // repost.
                    if (_balanceChangedWhileMainPaused) {
                        _balanceChangedWhileMainPaused = false;
                        postEvent(new BalanceChanged());
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Pausing any other activity leaves the flag unchanged, and only a resume of the
                // main screen clears it.
                _mainPaused |= activity instanceof DcentMain;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Subscribers touch views, so every event reaches them on the main thread.
     */
    private void postEvent(final Object event) {
        _mainHandler.post(() -> {
            // The pause state is checked when the event is delivered on the main thread, not when
            // it is posted, and the event still goes to the bus either way. The lifecycle
            // callbacks also run on the main thread, so these flags are only touched there.
            _balanceChangedWhileMainPaused |= _mainPaused && event instanceof BalanceChanged;
            _eventBus.post(event);
        });
    }

    public Bus getEventBus() {
        return _eventBus;
    }

    public DcentManager getDcentManager() {
        return _dcentManager;
    }

    public WalletManager getWalletManager() {
        return getWalletManager(false);
    }

    /**
     * The cold-storage wallet manager holds the accounts of keys only scanned in, apart from the
     * dongle's accounts.
     */
    public synchronized WalletManager getWalletManager(boolean isColdStorage) {
        // Cold storage gets its own database file and no dongle id.
        if (isColdStorage) {
            if (_tempWalletManager == null) {
                _tempWalletManager = createWalletManager(new SqliteWalletManagerBacking(_applicationContext, COLD_STORAGE_DB), null);
            }
            return _tempWalletManager;
        }
        if (_walletManager == null) {
            // A dongle id is passed only after a sync with a dongle has happened, and it is read
            // only when this manager is first built.
            String dongleId = _dcentManager.isNeverSyncedWithDongle() ? null : _dcentManager.getLastSyncedDongleId();
            _walletManager = createWalletManager(new SqliteWalletManagerBacking(_applicationContext), dongleId);
        }
        return _walletManager;
    }

    private WalletManager createWalletManager(WalletManagerBacking backing, String dongleId) {
        // The map is keyed by the last index of each coin's BIP44 path, and the linked map keeps
        // the order prodnet, testnet, Monacoin.
        Map<Integer, Wapi> wapis = new LinkedHashMap<>();
        wapis.put(HdKeyPath.BIP44_BTC_PRODNET.getLastIndex(), new WapiClient(new MbwProdEnvironment().getWapiEndpoints(), WapiLogger.DEFAULT));
        wapis.put(HdKeyPath.BIP44_BTC_TESTNET.getLastIndex(), new WapiClient(new MbwTestEnvironment().getWapiEndpoints(), WapiLogger.DEFAULT));
        wapis.put(HdKeyPath.BIP44_MONA.getLastIndex(), new WapiClient(new MbwMonaEnvironment().getWapiEndpoints(), WapiLogger.DEFAULT));
        // Both wallet managers share the one dongle manager.
        WalletManager walletManager = new WalletManager(backing, wapis, _dcentManager, dongleId);
        walletManager.addObserver(new WalletManager.Observer() {
            @Override
            public void onWalletStateChanged(WalletManager wallet, WalletManager.State state) {
                // Every state change posts SyncStateChanged first. SYNCHRONIZING also posts
                // SyncStarted and READY also posts SyncStopped, while any other state posts
                // nothing more.
                postEvent(new SyncStateChanged(state));
                if (state == WalletManager.State.SYNCHRONIZING) {
                    postEvent(new SyncStarted());
                } else if (state == WalletManager.State.READY) {
                    postEvent(new SyncStopped());
                }
            }

            @Override
            public void onAccountEvent(WalletManager wallet, UUID accountId, WalletManager.Event event) {
                // Only these three account events become bus events; all others are dropped.
                switch (event) {
                    case SERVER_CONNECTION_ERROR:
                        postEvent(new SyncFailed());
                        break;
                    case BALANCE_CHANGED:
                        // This event carries the account id, unlike the replay after a pause,
                        // which carries none.
                        postEvent(new BalanceChanged(accountId));
                        break;
                    case TRANSACTION_BROADCASTED:
                        postEvent(new TransactionBroadcasted());
                        break;
                    default:
                        break;
                }
            }
        });
        return walletManager;
    }

    public MetadataStorage getMetadataStorage() {
        return _storage;
    }

    public ExchangeRateManager getExchangeRateManager() {
        return _exchangeRateManager;
    }

    public CurrencySwitcher getCurrencySwitcher() {
        return _currencySwitcher;
    }

    public Cache<String, Object> getBackgroundObjectsCache() {
        return _backgroundObjectsCache;
    }

    // Settings

    public String getLanguage() {
        // It falls back to the device's language until one is saved.
        return _preferences.getString(LANGUAGE, Locale.getDefault().getLanguage());
    }

    public void setLanguage(String language) {
        _preferences.edit().putString(LANGUAGE, language).apply();
    }

    public Set<String> getCurrencyList() {
        // With no saved list, the result is a set holding only USD.
        return _preferences.getStringSet(CURRENCY_LIST, new HashSet<>(Arrays.asList(DEFAULT_CURRENCY)));
    }

    /**
     * The rates of the new currencies are fetched at once; every amount shown follows.
     */
    public void setCurrencyList(Set<String> currencies) {
        // The order is: save, then update the switcher, which moves the current currency to the
        // first of the sorted list if the old one was removed, then update the rate manager, and
        // finally post the event.
        _preferences.edit().putStringSet(CURRENCY_LIST, new HashSet<>(currencies)).apply();
        _currencySwitcher.setFiatCurrencies(new ArrayList<>(currencies));
        _exchangeRateManager.setCurrencyList(currencies);
        postEvent(new SelectedCurrencyChanged());
    }

    public boolean hasFiatCurrency() {
        // Without a saved list the USD default counts, so this is false only for a saved empty
        // list.
        return !getCurrencyList().isEmpty();
    }

    public String getFiatCurrency() {
        return _currencySwitcher.getCurrentFiatCurrency();
    }

    public boolean useTestnet() {
        return _preferences.getBoolean(USE_TESTNET, false);
    }

    public void setUseTestnet(boolean useTestnet) {
        _preferences.edit().putBoolean(USE_TESTNET, useTestnet).apply();
    }

    /**
     * Monacoin accounts are offered on the main network.
     */
    public boolean isSupportedMonacoin() {
        return true;
    }

    public ServerEndpointType.Types getTorMode() {
        return ServerEndpointType.Types.ONLY_HTTPS;
    }

    public TorManager getTorManager() {
        return null;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) _applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public Denomination getBitcoinDenomination() {
        return Denomination.BTC;
    }

    public Denomination getDenomination(Bip44CoinType coinType) {
        // Only the Monacoin coin type gets the MONA denomination; every other coin type is shown
        // as BTC.
        return coinType.equals(HdKeyPath.BIP44_MONA) ? Denomination.MONA : Denomination.BTC;
    }

    /**
     * For example 150000 satoshis give "0.0015", or "0.0015 BTC" with the unit.
     */
    public String getBtcValueString(long satoshis, boolean withUnit) {
        // stripTrailingZeros alone would turn 1000000000 satoshis, 10.00000000, into 1E+1;
        // toPlainString writes it as "10".
        String value = BigDecimal.valueOf(satoshis, getBitcoinDenomination().getDecimalPlaces())
                .stripTrailingZeros().toPlainString();
        return withUnit ? value + " BTC" : value;
    }

    public MinerFee getMinerFee() {
        return MinerFee.NORMAL;
    }

    public BlockExplorer getBlockExplorer(Bip44CoinType coinType, boolean addTxParam) {
        // The environment of the given coin type is used instead of the one verified at start-up,
        // and its first explorer is returned.
        return MbwEnvironment.getEnvironment(coinType).getBlockExplorerList().get(0);
    }

    /**
     * The account lists select nothing, so the first active account stands for the selection.
     */
    public WalletAccount getSelectedAccount() {
        List<WalletAccount> accounts = getWalletManager().getActiveAccounts();
        // The result is null when there is no active account.
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    public void reportIgnoredException(RuntimeException e) {
        // The exception is only logged and never rethrown.
        Log.e(TAG, "Ignored exception", e);
    }

    public void reportIgnoredException(String message, StandardTransactionBuilder.UnableToBuildTransactionException e) {
        Log.e(TAG, message, e);
    }

    // Security

    public SecurityType getSecurityType() {
        // The enum is stored by ordinal, so reordering SecurityType's constants changes what saved
        // settings mean; UNDEFINED is used while nothing is saved.
        return SecurityType.values()[_preferences.getInt(SECURITY_TYPE, SecurityType.UNDEFINED.ordinal())];
    }

    public void setSecurityType(SecurityType securityType) {
        _preferences.edit().putInt(SECURITY_TYPE, securityType.ordinal()).apply();
    }

    public Pin getPin() {
        // The PIN is read from preferences on every call, so a PIN that showNewPinDialog has just
        // saved is matched at once.
        return new Pin(_preferences.getString(PIN, ""), true);
    }

    /**
     * Each start of the process, and each exit from the main screen, needs an unlock.
     */
    public boolean isUnlockPinRequired() {
        return !_startUpPinUnlocked;
    }

    public void setStartUpPinUnlocked(boolean unlocked) {
        _startUpPinUnlocked = unlocked;
    }

    public boolean isBlockedFingerprint() {
        return _blockedFingerprint;
    }

    public void setBlockFingerprint() {
        _blockedFingerprint = true;
    }

    public void resetBlockFingerprint() {
        _blockedFingerprint = false;
    }

    /**
     * Asks for the new PIN twice and saves it when both match. A PIN already set must be entered
     * first. afterDialogClosed runs once the new PIN is saved.
     */
    public void showSetPinDialog(final Activity activity, final Optional<Runnable> afterDialogClosed) {
        // The new-PIN dialog opens only after the current PIN has been entered correctly.
        if (getPin().isSet()) {
            runPinProtectedFunction(activity, () -> showNewPinDialog(activity, afterDialogClosed));
        } else {
            showNewPinDialog(activity, afterDialogClosed);
        }
    }

    private void showNewPinDialog(final Activity activity, final Optional<Runnable> afterDialogClosed) {
        final NewPinDialog dialog = new NewPinDialog(activity, true);
        dialog.setOnPinEntered(new PinDialog.OnPinEntered() {
            // This is per-dialog state: null while waiting for the first entry, then the entry
            // that the confirmation must match.
            private Pin firstEntry;

            @Override
            public void pinEntered(PinDialog pinDialog, Pin pin) {
                if (firstEntry == null) {
                    firstEntry = pin;
                    // The same dialog is reused for the confirmation, cleared and retitled.
                    dialog.clearPin();
                    dialog.updateTitle(R.string.pin_confirm_pin);
                } else if (firstEntry.matches(pin)) {
                    // The PIN is saved before the dialog is dismissed and the callback runs, so
                    // the callback already sees the new PIN through getPin.
                    _preferences.edit().putString(PIN, pin.getPin()).apply();
                    dialog.dismiss();
                    if (afterDialogClosed.isPresent()) {
                        afterDialogClosed.get().run();
                    }
                } else {
                    // A mismatch discards the first entry, so the user starts over with two fresh
                    // entries instead of retrying only the confirmation.
                    firstEntry = null;
                    dialog.updateTitle(R.string.pin_enter_new_pin);
                    dialog.showPinError(R.string.pin_codes_dont_match);
                }
            }
        });
        dialog.show();
    }

    public void runPinProtectedFunction(Activity activity, Runnable fun) {
        runPinProtectedFunction(activity, fun, true);
    }

    /**
     * Runs fun once the saved PIN is entered; a wrong PIN is refused and asked for again.
     */
    public PinDialog runPinProtectedFunction(Activity activity, final Runnable fun, boolean cancelable) {
        PinDialog dialog = new PinDialog(activity, cancelable, true);
        dialog.setOnPinEntered((pinDialog, pin) -> {
            // On a wrong PIN the dialog stays open and fun does not run; on a match the dialog is
            // dismissed before fun runs.
            if (getPin().matches(pin)) {
                pinDialog.dismiss();
                fun.run();
            } else {
                pinDialog.showPinError(R.string.pin_invalid);
            }
        });
        dialog.show();
        return dialog;
    }

    // Account sync

    private static AccountManager getAccountManager(CoinType coinType) {
        // Only Ethereum-like, token and Ripple coin types have account managers here; any other
        // type gives null, and every caller skips it.
        switch (coinType) {
            case ETHEREUM:
            case ETHEREUM_KOVAN:
            case RSK:
            case RSK_TESTNET:
                return EthereumAccountManager.getInstance(coinType);
            case ERC20:
            case ERC20_KOVAN:
            case RRC20:
            case RRC20_TESTNET:
                return Erc20AccountManager.getInstance(coinType);
            case RIPPLE:
            case RIPPLE_TESTNET:
                return RippleAccountManager.getInstance(coinType);
            default:
                return null;
        }
    }

    /**
     * Loads the accounts of each coin type from the database, fetches their balances and keeps
     * them fresh while the main screen lives.
     */
    public void startSyncAccount(CoinType[] coinTypes) {
        // This is read once before the loop. If the main screen is gone or not yet created,
        // accounts are still cached but no sync starts.
        AppCompatActivity mainActivity = _mainActivity.get();
        for (CoinType coinType : coinTypes) {
            AccountManager manager = getAccountManager(coinType);
            if (manager == null) {
                continue;
            }
            // Accounts are cached before syncing starts, so the sync works on the stored accounts.
            manager.cacheAccounts(_applicationContext);
            if (mainActivity != null) {
                manager.startSyncInfomation(mainActivity);
            }
        }
    }

    public void refreshSyncAccountBalance() {
        // This covers every available coin type, including ones never started here; types without
        // a manager are skipped.
        for (CoinType coinType : CoinType.availableValues()) {
            AccountManager manager = getAccountManager(coinType);
            if (manager != null) {
                manager.refreshAccountsBalance();
            }
        }
    }

    public void clearSyncAccount() {
        for (CoinType coinType : CoinType.availableValues()) {
            AccountManager manager = getAccountManager(coinType);
            if (manager != null) {
                manager.clearAccounts();
            }
        }
    }

    public void notifyBalanceChanged(AccountManager accountManager) {
        // It goes through postEvent, so it can be called from any thread and is marked for replay
        // if the main screen is paused, just like wallet balance events.
        postEvent(new BalanceChanged(accountManager));
    }

    /**
     * Shows the Bitcoin-family accounts not yet on the dongle's screen there, off the main thread.
     */
    public void synchronizeWithDongle() {
        // A new thread is started on each call, so the caller returns at once.
        new Thread(() -> {
            List<Bip44DcentAccount> accounts = new ArrayList<>();
            for (WalletAccount account : getWalletManager().getActiveAccounts()) {
                if (account instanceof Bip44DcentAccount) {
                    accounts.add((Bip44DcentAccount) account);
                }
            }
            // The dongle is contacted only when there is at least one dongle account.
            if (!accounts.isEmpty()) {
                _dcentManager.synchronizeAccount(accounts);
            }
        }).start();
    }

    /**
     * Sends one account's label and balance to the dongle; false when it is no dongle account
     * or the dongle refused.
     */
    public boolean synchronizeWithDongle(UUID accountId) {
        // Unlike the overload above, this runs on the caller's thread and returns the dongle's
        // answer.
        WalletAccount account = getWalletManager().getAccount(accountId);
        // An unknown id that gives null also fails this check, so the method returns false.
        if (!(account instanceof Bip44DcentAccount)) {
            return false;
        }
        return _dcentManager.synchronizeAccount((Bip44DcentAccount) account);
    }
}
