package com.zenmebex.dcent.wallet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallelin.wapi.wallet.DcentAccountScanManager;
import com.gallelin.wapi.wallet.WalletManager;
import com.squareup.otto.Subscribe;
import com.zenmebex.dcent.host.Dongle;
import com.zenmebex.dcent.host.DongleGattShadow;
import com.zenmebex.dcent.host.DongleUsbManagerShadow;
import com.zenmebex.dcent.host.DongleUsbRequestShadow;
import com.zenmebex.dcent.host.QrCameraShadow;
import com.zenmebex.dcent.host.server.Servers;
import com.zenmebex.dcent.wallet.activity.DcentMain;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.adapter.AbstractAccountPagerAdapter;
import com.zenmebex.dcent.wallet.network.AccountSyncDeamon;
import com.zenmebex.dcent.wallet.network.Erc20AccountManager;
import com.zenmebex.dcent.wallet.network.EthereumAccountManager;
import com.zenmebex.dcent.wallet.network.RippleAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Predicate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: the app from its launcher with the server stand-in running and the dongle stand-in plugged in
 * over USB. Each test gets a fresh app: cleanup() resets the process-wide singletons that
 * Robolectric keeps across the tests of one sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp-xxhdpi", shadows = {DongleUsbRequestShadow.class, DongleUsbManagerShadow.class, DongleGattShadow.class, QrCameraShadow.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {
    protected static final String PIN = "1234";
    /** App time one step of idling covers; each step also gives the background threads 10 ms of real time. */
    private static final long STEP_MILLIS = 100;

    protected Application app;
    protected Dongle dongle;
    protected UsbDevice device;
    /** The activity on screen: the last one built by unlockToMain/startNext. */
    protected ActivityController<? extends Activity> current;
    /** Scan statuses the app posted, in order. */
    protected final List<DcentAccountScanManager.ScanStatus> scans = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> built = new ArrayList<>();
    private final Object scanListener = new Object() {
        @Subscribe
        public void onScan(DcentAccountScanManager.OnScanStatusChanged event) {
            scans.add(event.mScanStatus);
        }
    };

    /** The dongle plugged in before the app starts; override to hold other accounts. */
    protected Dongle newDongle() {
        return new Dongle().hold("bitcoin", "bitcoin", "Bitcoin 1", "m/44'/0'/0'/0/0")
                .hold("ethereum", "ethereum", "Ether 1", "m/44'/60'/0'/0/0")
                .hold("ripple", "ripple", "Ripple 1", "m/44'/144'/0'/0/0");
    }

    /** Links the dongle before the app starts: plugged in over USB (the device returned); override to bond it over BLE and return null. */
    protected UsbDevice connect() {
        return DongleUsbRequestShadow.plugIn(app, dongle);
    }

    @Before
    public void startApp() {
        // The server sets the URL properties the app's API classes read when they load, so it starts first.
        Servers.start();
        app = RuntimeEnvironment.getApplication();
        dongle = newDongle();
        device = connect();
        mbw().getEventBus().register(scanListener);
    }

    protected MbwManager mbw() {
        return MbwManager.getInstance(app);
    }

    /**
     * Launches StartupActivity, sets the PIN up and follows the started activities to DcentMain, then waits for the
     * first sync with the dongle (address scan done), the network sync after it and the first balances of the other
     * accounts; returns DcentMain's controller.
     */
    @SuppressWarnings("unchecked")
    protected ActivityController<DcentMain> unlockToMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, StartupActivity.class.getName());
        current = track(Robolectric.buildActivity(StartupActivity.class, launcher)).setup();
        waitUntil("the main screen", () -> {
            if (!typePin() && !(current.get() instanceof DcentMain)) {
                startNext(current.get());
            }
            return current.get() instanceof DcentMain;
        });
        waitUntil("the first sync with the dongle", () -> scans.contains(DcentAccountScanManager.ScanStatus.ADDRESS_SCAN_DONE));
        waitUntil("the network sync", () -> mbw().getWalletManager().getState() == WalletManager.State.READY);
        waitUntil("the first balances of the Ethereum-family and Ripple accounts", this::balancesLoaded);
        idle(1000);
        return (ActivityController<DcentMain>) current;
    }

    /** True once each Ethereum-family or Ripple coin type the dongle's accounts have has had its first balance fetch. */
    protected boolean balancesLoaded() {
        for (CoinType coinType : CoinType.availableValues()) {
            if (!DongleAccountDAO.hasAccount(mbw().getDcentManager(), coinType)) {
                continue;
            }
            switch (coinType) {
                case ETHEREUM:
                case ETHEREUM_KOVAN:
                case RSK:
                case RSK_TESTNET:
                    if (EthereumAccountManager.getInstance(coinType).getAccountList().isEmpty()) {
                        return false;
                    }
                    break;
                case RIPPLE:
                case RIPPLE_TESTNET:
                    if (RippleAccountManager.getInstance(coinType).getAccountList().isEmpty()) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Builds and sets up the activity that the given one started (as the system would: the starter is paused, and
     * stopped, or destroyed when finishing); it becomes {@link #current}. Null if it started none.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> startNext(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Class<T> cls;
        try {
            cls = (Class<T>) Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("started an unknown activity " + next.getComponent(), e);
        }
        ActivityController<? extends Activity> from = controllerOf(activity);
        ActivityController<T> started = track(Robolectric.buildActivity(cls, next));
        if (from == null) {
            started.setup();
        } else if (activity.isFinishing()) {
            from.pause().stop();
            started.setup();
            from.destroy();
        } else {
            from.pause();
            started.setup();
            from.stop();
        }
        current = started;
        return started;
    }

    /** Lets app time pass: idles the main looper in steps, giving the background threads (network, dongle) time. */
    protected void idle(long millis) {
        for (long t = 0; t < millis; t += STEP_MILLIS) {
            step();
        }
    }

    /** Idles until the condition holds (checked on the main thread after each step); fails after 120 s of app time. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, 120_000, condition);
    }

    /**
     * As {@link #waitUntil(String, BooleanSupplier)}, failing after maxMillis of app time (a step takes 10-60 ms of
     * real time, so keep it short where a real-time Timer, e.g. a 60 s balance daemon, could do the job instead).
     */
    protected void waitUntil(String what, long maxMillis, BooleanSupplier condition) {
        // A loaded machine runs the background threads slowly, so the wait also lasts that long in real time (up to 30 s).
        long realEnd = System.currentTimeMillis() + Math.min(maxMillis, 30_000);
        for (long t = 0; t < maxMillis || System.currentTimeMillis() < realEnd; t += STEP_MILLIS) {
            if (condition.getAsBoolean()) {
                return;
            }
            step();
        }
        throw new AssertionError("Waited in vain for " + what);
    }

    private void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
    }

    /** Clicks the view and idles 100 ms (ButterKnife's @OnClick ignores a second click until the looper ran). */
    protected void tap(View view) {
        view.performClick();
        idle(100);
    }

    /** Types the PIN into a showing PIN dialog and presses its OK button; true if there was one. */
    protected boolean typePin() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            EditText pin = dialog.findViewById(R.id.et_pin);
            View ok = dialog.findViewById(R.id.btn_pin_ok);
            if (pin != null && ok != null) {
                pin.setText(PIN);
                ok.performClick();
                return true;
            }
        }
        return false;
    }

    /** The dialog shown last (any kind, also a DialogFragment's), or null. */
    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The visible texts under the view, one per line (an empty EditText gives its hint in brackets). */
    /** Clicks the view with the id on the main screen's card of the coin, once the card shows its account; the main screen. */
    protected Activity click(Activity main, String coin, int id) {
        View decor = main.getWindow().getDecorView();
        Predicate<View> card = v -> v.getId() == R.id.cv_coincard && texts(v).contains(coin + " : ");
        waitUntil(coin + " card with its account", () -> findView(decor, card) != null);
        tap(findView(decor, card).findViewById(id));
        return main;
    }

    /** The finishing activity's result goes back to the one that started it, which comes to the front. */
    protected void back(ActivityController<? extends Activity> finished, ActivityController<? extends Activity> caller) {
        assertTrue(finished.get().isFinishing());
        finished.pause();
        caller.restart();
        shadowOf(caller.get()).receiveResult(finished.getIntent(), shadowOf(finished.get()).getResultCode(),
                shadowOf(finished.get()).getResultIntent());
        caller.resume();
        finished.stop().destroy();
        current = caller;
        idle(500);
    }

    /** The row of a list on the screen that shows the text. */
    protected static View row(Activity activity, String text) {
        View row = findView(activity.getWindow().getDecorView(), v -> v.getParent() instanceof ListView && texts(v).contains(text));
        assertNotNull("no row " + text + " in\n" + texts(activity.getWindow().getDecorView()), row);
        return row;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first view below root, depth first, that matches; null if none does. */
    protected static View findView(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findView(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        texts(view, sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText && ((TextView) view).getHint() != null) {
                text = "[" + ((TextView) view).getHint() + "]";
            }
            if (text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        built.add(controller);
        return controller;
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : built) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /**
     * Ends the activities (DcentMain's onPause/onDestroy stop its timer, the balance daemons and the dongle link) and
     * resets the app's process-wide state so the next test starts a fresh app. Static fields reset, by class:
     * MbwManager._instance and WalletApplication.INSTANCE (the app objects); the DAO singletons and the account
     * managers' instances (they cache accounts and listeners of the old app); the Realm stand-in's default
     * configuration and its per-file stores; the scan manager's once-per-process "not synced" flag; the Ripple send
     * screen's fetched fee and sequence; the account pager adapters' delegates; ButterKnife's click debounce flag. The old
     * account managers first lose their listeners and stop their daemons, so late answers of the old app reach nobody.
     */
    @After
    public void cleanup() throws Exception {
        for (int i = built.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = built.get(i);
            if (controller.get().isDestroyed()) {
                continue;
            }
            Lifecycle.State state = controller.get() instanceof LifecycleOwner
                    ? ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState() : Lifecycle.State.RESUMED;
            try {
                if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                    controller.pause();
                }
                if (state.isAtLeast(Lifecycle.State.STARTED)) {
                    controller.stop();
                }
                controller.destroy();
            } catch (RuntimeException e) {
                // an activity that fails to end (the test failed half-way): the resets below still run
            }
        }
        mbw().getEventBus().unregister(scanListener);
        List<Object> managers = new ArrayList<>();
        for (Class<?> cls : new Class<?>[]{EthereumAccountManager.class, Erc20AccountManager.class}) {
            Map<?, ?> instances = (Map<?, ?>) getStatic(cls, "sInstanceMap");
            if (instances != null) {
                managers.addAll(instances.values());
            }
        }
        managers.add(getStatic(RippleAccountManager.class, "sInstanceTestNet"));
        managers.add(getStatic(RippleAccountManager.class, "sInstanceProduct"));
        for (Object manager : managers) {
            if (manager != null) {
                ((Map<?, ?>) get(manager, "mListenerSyncAccountsMap")).clear();
                Object daemon = get(manager, "mSyncDeamon");
                if (daemon != null) {
                    ((AccountSyncDeamon) daemon).stopDeamon();
                }
            }
        }
        ((Map<?, ?>) getStatic(AbstractAccountPagerAdapter.class, "sDelegateMap")).clear();
        setStatic(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        setStatic(MbwManager.class, "_instance", null);
        setStatic(WalletApplication.class, "INSTANCE", null);
        setStatic(com.zenmebex.dcent.wallet.dao.DongleAccountDAO.class, "INSTANCE", null);
        setStatic(com.zenmebex.dcent.wallet.dao.Erc20AccountDAO.class, "INSTANCE", null);
        setStatic(com.zenmebex.dcent.wallet.dao.TransactionAddressDAO.class, "INSTANCE", null);
        setStatic(EthereumAccountManager.class, "sInstanceMap", null);
        setStatic(Erc20AccountManager.class, "sInstanceMap", null);
        setStatic(RippleAccountManager.class, "sInstanceTestNet", null);
        setStatic(RippleAccountManager.class, "sInstanceProduct", null);
        setStatic(com.zenmebex.dcent.wallet.dongle.AbstractDcentAccountScanManager.class, "bNofitySyncSyncedAccounts", false);
        setStatic(com.zenmebex.dcent.wallet.activity.lifecycleimpl.SendActivityRippleLifecycleObserver.class, "mBaseFee", -1L);
        setStatic(com.zenmebex.dcent.wallet.activity.lifecycleimpl.SendActivityRippleLifecycleObserver.class, "mSequence", -1);
        setStatic(io.realm.Realm.class, "defaultConfiguration", null);
        Field stores = Class.forName("io.realm.RealmStore").getDeclaredField("STORES");
        stores.setAccessible(true);
        synchronized (stores.get(null)) {
            ((Map<?, ?>) stores.get(null)).clear();
        }
    }

    private static Object getStatic(Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Object get(Object object, String name) throws ReflectiveOperationException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
