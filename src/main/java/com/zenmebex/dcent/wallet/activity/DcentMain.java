/*
 * Main activity that hosts three bottom-navigation fragments plus an overlaid settings fragment,
 * and drives wallet synchronization while it is visible. onCreate initializes the dongle manager,
 * applies the language, selects the balance tab, and may show a changelog or an account-gap
 * warning. onResume registers with the Otto event bus, starts dongle and account sync, and
 * schedules a Timer that refreshes rates and syncs every minute; onPause cancels the timer and
 * unregisters. Bus events about sync, scanning, dongle attach/detach and balances feed the inner
 * SyncState tracker, which decides whether the refresh menu item shows a spinner and in which
 * colour. _lastSync and _isAppStart survive activity recreation through the saved-instance bundle.
 */
package com.zenmebex.dcent.wallet.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.WalletApplication;
import com.zenmebex.dcent.wallet.customview.DarkThemeChangeLog;
import com.zenmebex.dcent.wallet.dialog.DcentProgressDialog;
import com.zenmebex.dcent.wallet.dongle.DcentManager;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.event.AccountAdded;
import com.zenmebex.dcent.wallet.event.AccountNotSynced;
import com.zenmebex.dcent.wallet.event.BalanceChanged;
import com.zenmebex.dcent.wallet.event.DcentDongleAttached;
import com.zenmebex.dcent.wallet.event.DcentDongleDetached;
import com.zenmebex.dcent.wallet.event.ShowToast;
import com.zenmebex.dcent.wallet.event.SyncFailed;
import com.zenmebex.dcent.wallet.event.SyncStarted;
import com.zenmebex.dcent.wallet.event.SyncStateChanged;
import com.zenmebex.dcent.wallet.event.SyncStopped;
import com.zenmebex.dcent.wallet.event.TorStateChanged;
import com.zenmebex.dcent.wallet.event.TransactionBroadcasted;
import com.zenmebex.dcent.wallet.util.Toaster;
import com.zenmebex.dcent.wallet.util.Utils;
import com.mrd.bitlib.model.Address;
import com.gallelin.net.ServerEndpointType;
import com.gallelin.wapi.wallet.AesKeyCipher;
import com.gallelin.wapi.wallet.DcentAccountScanManager;
import com.gallelin.wapi.wallet.KeyCipher;
import com.gallelin.wapi.wallet.SyncMode;
import com.gallelin.wapi.wallet.WalletManager;
import com.squareup.otto.Subscribe;

import de.cketti.library.changelog.ChangeLog;

import info.guardianproject.onionkit.ui.OrbotHelper;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DcentMain extends AppCompatActivity {

   private static final String TAG = "DcentMain";

   /**
    * 1000 * 60 * 60 * 5 = 18,000,000 ms; the timer task runs a full sync once the stored last full
    * sync is at least this old.
    */
   public static final int MIN_FULLSYNC_INTERVAL = 1000 * 60 * 60 * 5; // 5 hr
   /**
    * 60,000 ms, used as the period of balanceRefreshTimer.
    */
   public static final int MIN_AUTOSYNC_INTERVAL = 1000 * 60;          // 1 min
   public static final String LAST_SYNC = "LAST_SYNC";
   private static final String APP_START = "APP_START";

   /**
    * Volatile because the Timer task writes it on the timer's background thread, while
    * onSaveInstanceState reads it on the main thread.
    */
   private volatile long _lastSync = 0;
   /**
    * Restored from the bundle, so the gap check in onCreate runs only on a fresh start and not
    * again after rotation or other recreation.
    */
   private boolean _isAppStart = true;

   private MbwManager _mbwManager;
   private DcentManager mDcentManager;
   private BottomNavigationView mNavigation;
   ActionBar mToolbar;

   private MenuItem refreshItem;
   private DcentProgressDialog mProgressDialog;
   private SyncState mCurrentSyncState;
   private Toaster _toaster;
   /**
    * Recreated on every onResume because a cancelled java.util.Timer cannot schedule new tasks.
    */
   private Timer balanceRefreshTimer;

   /**
    * Set by the first Back press and cleared by a delayed Runnable 2000 ms later; a second press
    * while it is set exits.
    */
   boolean doubleBackToExitPressedOnce = false;

   /**
    * Guards synchronizationWithDongle so sync with a connected dongle starts once per connection;
    * dcentDongleUsbDisconnected clears it.
    */
   private boolean mSyncedWithDongle = false;

   /**
    * Replaces the fragment container for the chosen tab and updates the toolbar title; returning
    * true lets the view mark the item selected, and unknown ids return false so nothing changes.
    */
   private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
         = item -> {
      boolean result;
      Fragment fragment;
      String tag = "";

      switch (item.getItemId()) {
         case R.id.navi_my:
            tag = BalanceFragment.TAG;
            fragment = new BalanceFragment();
            loadFragment(fragment, tag);

            result = true;
            break;
         case R.id.navi_dcent_manager:
            fragment = new DcentManagerFragment();
            // The tag lets findFragmentByTag locate this fragment later; only the balance tab uses
            // a TAG constant, the other tabs use literal class-name strings.
            tag = "com.zenmebex.dcent.wallet.activity.DcentManagerFragment";
            loadFragment(fragment, tag);

            result = true;
            break;
         case R.id.navi_market_price:
            fragment = new MarketPriceFragment();
            tag = "com.zenmebex.dcent.wallet.activity.MarketPriceFragment";
            loadFragment(fragment, tag);

            result = true;
            break;
         default:
            result = false;
            break;
      }

      if (result == true) {
         setNavigationTitle(item.getItemId());

         return true;

      } else {
         return false;
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The dongle manager is only initialized here when it is not already, and onDestroy closes
      // it.
      _mbwManager = MbwManager.getInstance(this);
      mDcentManager = _mbwManager.getDcentManager();
      if (!mDcentManager.isInitialized()) {
         mDcentManager.initialize();
      }
      //The correct localization has to be applied before the view is inflated.
      WalletApplication.applyLanguageChange(
            getBaseContext(),
            _mbwManager.getLanguage());

      setContentView(R.layout.dcent_main);

      // Must be assigned before setSelectedItemId below, because that call runs the listener,
      // which sets the title through mToolbar.
      mToolbar = this.getSupportActionBar();
      // Starts with all four flags false, i.e. ready, so the refresh item shows no spinner until a
      // sync state event arrives.
      mCurrentSyncState = new SyncState();
      mNavigation = findViewById(R.id.navigation);
      mNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
      // select as default
      mNavigation.setSelectedItemId(R.id.navi_my);

      _toaster = new Toaster(this);

      ChangeLog cl = new DarkThemeChangeLog(this);
      // The changelog dialog appears only after an update that has at least one entry, never on
      // the very first install.
      if (cl.isFirstRun() && cl.getChangeLog(false).size() > 0 && !cl.isFirstRunEver()) {
         cl.getLogDialog().show();
      }
      //check if tor service is running
      checkTorState();

      if (savedInstanceState != null) {
         // Defaults (0 and true) apply when the bundle lacks a key; with no bundle at all the
         // field initializers give the same values.
         _lastSync = savedInstanceState.getLong(LAST_SYNC, 0);
         _isAppStart = savedInstanceState.getBoolean(APP_START, true);
      }
      if (_isAppStart) {
         // Cleared right after, and onSaveInstanceState stores the false value, so the warning is
         // offered once per process start.
         checkGapBug();
         _isAppStart = false;
      }


   }

   /**
    * Tab switch: pops one back-stack entry (the settings overlay, if open) and then replaces the
    * container, so tabs never pile up on the back stack and the Up arrow is hidden.
    */
   private void loadFragment(Fragment fragment, String tag) {
      if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
         getSupportFragmentManager().popBackStack();
      }
      loadFragment(fragment, false /*back navigation*/, tag);
      mToolbar.setDisplayHomeAsUpEnabled(false);
   }

   /**
    * With backNavi, the fragment is added on top of the current one and recorded on the back stack
    * so Back removes it; otherwise it replaces the container without a back-stack entry.
    */
   private void loadFragment(Fragment fragment, boolean backNavi, String tag) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      if (backNavi) {
         transaction.add(R.id.frame_container, fragment, tag);
         transaction.addToBackStack(null);
      } else {
         transaction.replace(R.id.frame_container, fragment, tag);
      }
      transaction.commit();
   }

   /**
    * Used after the settings overlay is popped, because opening settings overwrote the toolbar
    * title with the settings string.
    */
   private void setCurrentNavigationTitle()
   {
      setNavigationTitle(mNavigation.getSelectedItemId());
      mToolbar.setDisplayHomeAsUpEnabled(false);
   }

   /**
    * Ids outside the three tabs fall back to the app name as the title.
    */
   private void setNavigationTitle(int itemId) {
      int titleId = R.string.app_name;
      switch(itemId) {
         case R.id.navi_my:
            titleId = R.string.navi_my_title;
            break;
         case R.id.navi_dcent_manager:
            titleId = R.string.navi_dcent_manager;
            break;
         case R.id.navi_market_price:
            titleId = R.string.navi_market_price;
            break;
      }
      String appTitle = this.getResources().getString(titleId);
      mToolbar.setTitle(appTitle);
   }

   private void checkGapBug() {
      // warn the user about address gaps in the account logic and offer to create placeholder accounts
      WalletManager _walletManager = _mbwManager.getWalletManager(false);
      // An empty list means no gaps, and no dialog is shown.
      List<Integer> gaps = _walletManager.getGapsBug();
      if (!gaps.isEmpty()) {
         try {
            // The addresses are joined into one comma-separated string that is logged and, if the
            // user agrees, sent along in the reported exception.
            List<Address> gapAddresses = _walletManager.getGapAddresses(AesKeyCipher.defaultKeyCipher());
            final String addresses = Joiner.on(", ").join(gapAddresses);
            Log.d("Gaps", addresses);
            SpannableString message = new SpannableString("Sorry to interrupt you... \n \nWe discovered a bug in the account logic that will " +
                  "make problems if you someday need to restore from your 12 word backup.\n\n" +
                  "For further information see here: https://wallet.gallelin.com/info/gaps \n\n" +
                  "May we try to resolve it for you? Press OK, to share one address per " +
                  "affected account with us.");
            Linkify.addLinks(message, Linkify.ALL);
            AlertDialog alert = new AlertDialog.Builder(this)
                  .setTitle("Account Gap")
                  .setMessage(message)
                  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     // OK creates one archived filler account per gap and reports the joined
                     // addresses through reportIgnoredException; Ignore only closes the dialog.
                     public void onClick(DialogInterface dialog, int which) {
                        createPlaceHolderAccounts(gaps);
                        _mbwManager.reportIgnoredException(new RuntimeException("Address gaps: " + addresses));
                     }
                  })
                  .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                     }
                  })
                  .show();
            // Make the textview clickable. Must be called after show()
            ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
         } catch (KeyCipher.InvalidKeyCipher invalidKeyCipher) {
            // A failure of the default key cipher is rethrown unchecked, so it ends the activity
            // start instead of being silently skipped.
            throw new RuntimeException(invalidKeyCipher);
         }
      }
   }

   /**
    * Labels are 1-based: a gap at account index 0 becomes "Gap Account 1", index 2 becomes "Gap
    * Account 3".
    */
   private void createPlaceHolderAccounts(List<Integer> gaps) {
      WalletManager _walletManager = _mbwManager.getWalletManager(false);
      for (Integer account : gaps) {
         try {
            UUID acc = _walletManager.createArchivedGapFiller(AesKeyCipher.defaultKeyCipher(), account, true);
            _mbwManager.getMetadataStorage().storeAccountLabel(acc, "Gap Account " + (account + 1));
         } catch (KeyCipher.InvalidKeyCipher invalidKeyCipher) {
            throw new RuntimeException(invalidKeyCipher);
         }
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Both values are restored in onCreate from the same keys.
      outState.putLong(LAST_SYNC, _lastSync);
      outState.putBoolean(APP_START, _isAppStart);
   }

   private void checkTorState() {
      // Only the ONLY_TOR mode checks Orbot; other modes return without touching it.
      if (_mbwManager.getTorMode() == ServerEndpointType.Types.ONLY_TOR) {
         OrbotHelper oh = new OrbotHelper(this);
         if (!oh.isOrbotRunning(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//request orbot start only below Android N
            oh.requestOrbotStart(this);
         }
      }
   }

   /**
    * Safe to call before any timer exists; the field keeps the cancelled Timer until onResume
    * replaces it.
    */
   protected void stopBalanceRefreshTimer() {
      if (balanceRefreshTimer != null) {
         balanceRefreshTimer.cancel();
      }
   }

   /**
    * The flag is set at once rather than inside the delayed Runnable, so a second call within the
    * 50 ms delay schedules nothing more; the Handler posts to the looper of the calling thread.
    */
   private void synchronizationWithDongle() {
      if (mDcentManager.isConnected() && !mSyncedWithDongle) {
         new Handler().postDelayed(() -> {
            _mbwManager.getWalletManager().
                  startSynchronization(mDcentManager, _mbwManager.useTestnet());
         }, 50);
         mSyncedWithDongle = true;
      }
   }

   /**
    * Runs on every resume, on manual refresh and after an account scan finishes, for all
    * CoinType.availableValues().
    */
   private void synchronizeAccounts() {
      _mbwManager.startSyncAccount(CoinType.availableValues());
      _mbwManager.synchronizeWithDongle();
   }

   @Override
   protected void onResume() {
      // Registered before any sync is started, so state events from the syncs started below reach
      // the subscriber methods.
      _mbwManager.getEventBus().register(this);
      synchronizationWithDongle();
      synchronizeAccounts();
      // Cancels a leftover timer before making a new one, so at most one refresh task runs at a
      // time.
      stopBalanceRefreshTimer();
      balanceRefreshTimer = new Timer();
      balanceRefreshTimer.scheduleAtFixedRate(new TimerTask() {
         @Override
         public void run() {
            _mbwManager.getExchangeRateManager().requestRefresh();
            WalletManager wm = _mbwManager.getWalletManager();
            Optional<Long> lastFullSyncOpt = _mbwManager.getMetadataStorage().getLastFullSync();

            // Example: last full sync 2 h ago gives 7,200,000 < 18,000,000, so a normal sync runs
            // with the dongle; after 6 h, with no stored time, or while the dongle is scanning
            // addresses, a full sync runs and the current time is stored.
            if (!mDcentManager.isAddressScanning() &&
                  lastFullSyncOpt.isPresent() &&
                  new Date().getTime() - lastFullSyncOpt.get() < MIN_FULLSYNC_INTERVAL) {
               wm.startSynchronization(DcentMain.this.mDcentManager, SyncMode.NORMAL_ALL_ACCOUNTS,
                     _mbwManager.useTestnet());
            } else {
               wm.startSynchronization(SyncMode.FULL_SYNC_ALL_ACCOUNTS);
               _mbwManager.getMetadataStorage().setLastFullSync(new Date().getTime());
            }
            // Update Guide balance
            _mbwManager.refreshSyncAccountBalance();
            _lastSync = new Date().getTime();
         }
      }, 100, MIN_AUTOSYNC_INTERVAL);
      // Triggers onPrepareOptionsMenu, which fetches the refresh item again.
      supportInvalidateOptionsMenu();
      super.onResume();
   }

   @Override
   protected void onPause() {
      // Mirrors onResume: the timer stops and bus events are no longer delivered while paused.
      stopBalanceRefreshTimer();
      _mbwManager.getEventBus().unregister(this);
      super.onPause();
   }

   //finish activity only if user pressed Back twice within 2 sec.
   @Override
   public void onBackPressed() {
      // popBackStack is queued rather than run at once, so the count still includes the entry
      // being popped; a count of 1 means the stack is about to be empty and the tab title must
      // come back.
      if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
         getSupportFragmentManager().popBackStack();
         if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            setCurrentNavigationTitle();
         }
         return;
      }
      if (doubleBackToExitPressedOnce) {
         // Clears the start-up PIN unlocked flag before the activity finishes.
         _mbwManager.setStartUpPinUnlocked(false);
         super.onBackPressed();
         return;
      }
      this.doubleBackToExitPressedOnce = true;
      Toast.makeText(this, R.string.double_back_quit, Toast.LENGTH_SHORT).show();

      new Handler().postDelayed(new Runnable() {
         @Override
         public void run() {
            doubleBackToExitPressedOnce = false;
         }
      }, 2000);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      //Inflate the menus; this adds items to the action bar if it is present.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.refresh, menu);
      inflater.inflate(R.menu.main_activity_options_menu, menu);
      MenuItem item = menu.findItem(R.id.miSettings);
      addEnglishSetting(item);
      return true;
   }

   /**
    * When the localized "settings" string differs from the English one, the item becomes e.g.
    * "<localized> (Settings)"; in English it stays unchanged.
    */
   private void addEnglishSetting(MenuItem item) {
      String title = getResources().getString(R.string.settings);
      String engTitle = Utils.loadEnglish(R.string.settings);

      if (!engTitle.equals(title)) {
         title = item.getTitle() + " (" + engTitle + ")";
         item.setTitle(title);
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // checkNotNull throws if the inflated menus lack the refresh item; the field is read by
      // setRefreshAnimation(state).
      refreshItem = Preconditions.checkNotNull(menu.findItem(R.id.miRefresh));
      refreshItem.setVisible(true);
      setRefreshAnimation();
      return super.onPrepareOptionsMenu(menu);
   }

   private boolean canObtainLocation() {
      if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
         return false;
      }

      return checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.miRefresh:
            // About one manual refresh in five (nextInt(5) returns 0 with probability 1/5) becomes
            // a forced full sync instead of a forced normal sync.
            SyncMode mode = SyncMode.NORMAL_ALL_ACCOUNTS_FORCED;
            if (new Random().nextInt(5) == 0) {
               mode = SyncMode.FULL_SYNC_ALL_ACCOUNTS_FORCED;
            }
            synchronizeAccounts();
            _mbwManager.getExchangeRateManager().requestOptionalRefresh();
            _mbwManager.getWalletManager().startSynchronization(mDcentManager, mode,
                  _mbwManager.useTestnet());
            break;
         case R.id.miSettings:
            mToolbar.setTitle(R.string.settings);
            String tag = "com.zenmebex.dcent.wallet.activity.SettingFragment";
            // Settings is added only when no fragment with this tag is present, so repeated taps
            // do not stack copies.
            if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
               loadFragment(new SettingFragment(), true, tag);
            }
            break;
         default:
            return super.onOptionsItemSelected(item);
      }
      return true;
   }

   @Override
   protected void onDestroy() {
      mDcentManager.close();

      super.onDestroy();
   }

   /**
    * The icon is visible only in ONLY_TOR mode with a Tor manager present; it is coloured when the
    * init state equals 100 and gray otherwise.
    */
   private void invalidateTorState(ImageView tor) {
      if ((_mbwManager.getTorMode() == ServerEndpointType.Types.ONLY_TOR) && _mbwManager.getTorManager() != null) {
         tor.setVisibility(View.VISIBLE);
         boolean completed = _mbwManager.getTorManager().getInitState() == 100;
         tor.setImageResource(completed ? R.drawable.tor : R.drawable.tor_gray);
      } else {
         tor.setVisibility(View.GONE);
      }
   }

   public void setRefreshAnimation() {
   }

   /**
    * Events that arrive before the menu is prepared (refreshItem null) or that would not flip a
    * flag are dropped without updating mCurrentSyncState.
    */
   public void setRefreshAnimation(final WalletManager.State state) {
      if (refreshItem == null) {
         return;
      }
      if (!mCurrentSyncState.isChanged(state)) {
         return;
      }
      // If this event finishes the last running activity, the spinner view is removed; otherwise
      // the progress layout is inflated once and reused.
      if (mCurrentSyncState.nextStateIsReady(state)) {
         refreshItem.setActionView(null);
         mCurrentSyncState.setState(state);
      } else {
         View actionView = refreshItem.getActionView();
         if (actionView == null) {
            actionView = refreshItem.setActionView(R.layout.actionbar_indeterminate_progress).getActionView();
         }
         ProgressBar progressbar = actionView.findViewById(R.id.pb_progress);
         ImageView tor = actionView.findViewById(R.id.ivTorIcon);
         // The spinner is recoloured only when the event switches between dongle-type and
         // network-type activity, computed on a copy so the live state is changed only after this.
         if (mCurrentSyncState.isDifferentTypeSync(state)) {
            progressbar.getIndeterminateDrawable().setColorFilter(mCurrentSyncState.getProgressColor(state), PorterDuff.Mode.SRC_IN);
         }
         invalidateTorState(tor);
         mCurrentSyncState.setState(state);
      }
   }

   @Override
   public boolean onSupportNavigateUp() {
      onBackPressed();
      return true;
   }

   @Subscribe
   public void AccountsNotSynced(AccountNotSynced event) {
      // Builds one message with a header, then a section per ERC20/RRC20 type that has accounts;
      // the two testnet sections appear only when the manager uses testnet.
      List<SyncAccountVO> list = event.getAccountsList();
      StringBuilder message = new StringBuilder(
            getString(R.string.dcent_sync_guide_erc20_accounts).concat("\n"));

      boolean erc20 = false;
      boolean erc20TestNet = false;
      boolean rrc20 = false;
      boolean rrc20TestNet = false;

      StringBuilder erc20Msg = new StringBuilder(
            "\n".concat(CoinType.ERC20.name()));
      StringBuilder erc20TestNetMsg = new StringBuilder(
            "\n".concat(CoinType.ERC20_KOVAN.name()));
      StringBuilder rrc20Msg = new StringBuilder(
            "\n".concat(com.zenmebex.dcent.wallet.CoinType.RRC20.name()));
      StringBuilder rrc20TestnetMsg = new StringBuilder(
            "\n".concat(com.zenmebex.dcent.wallet.CoinType.RRC20_TESTNET.name()));

      for (SyncAccountVO account : list) {
         String accountName = account.getLabel();
         String coinName = account.getCoinName();
         // Example: an ERC20 account labelled "Main" with coin name "ABC" adds the line "Main
         // (ABC...)" under the "ERC20" heading.
         String msg = String.format("\n%s (%s...)", accountName, coinName);
         if (account.getCoinType() == CoinType.ERC20) {
            erc20 = true;
            erc20Msg.append(msg);
         }
         if (account.getCoinType() == CoinType.ERC20_KOVAN) {
            erc20TestNet = true;
            erc20TestNetMsg.append(msg);
         }
         if (account.getCoinType() == CoinType.RRC20) {
            rrc20 = true;
            rrc20Msg.append(msg);
         }
         if (account.getCoinType() == CoinType.RRC20_TESTNET) {
            rrc20TestNet = true;
            rrc20TestnetMsg.append(msg);
         }
      }

      if(erc20) {
         message.append(erc20Msg.toString());
      }
      if(_mbwManager.useTestnet() && erc20TestNet) {
         message.append(erc20TestNetMsg.toString());
      }
      if(rrc20) {
         message.append(rrc20Msg.toString());
      }
      if(_mbwManager.useTestnet() && rrc20TestNet) {
         message.append(rrc20TestnetMsg.toString());
      }

      LayoutInflater inflater = LayoutInflater.from(getBaseContext());
      // Inflated with a null parent because the dialog builder attaches it as the custom title.
      TextView titleView = (TextView) inflater.inflate(R.layout.alert_dialog_title_view, null);
      titleView.setText(R.string.dialog_title_alarm);
      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(DcentMain.this, R.style.MyAlertDialogStyle))
            .setCustomTitle(titleView)
            .setMessage(message.toString())
            .setPositiveButton(R.string.button_ok, null)
            .setCancelable(true);

      builder.show();
   }

   /**
    * Tracks four independent activities (network sync, dongle sync, adding an account, dongle
    * scanning); the spinner shows while any flag is set.
    */
   class SyncState {
      private boolean synchronizingNetwork = false;
      private boolean synchronizingDongle = false;
      private boolean dcentScanning = false;
      private boolean addingAccount = false;

      SyncState() {
      }

      SyncState(SyncState state) {
         synchronizingNetwork = state.synchronizingNetwork;
         synchronizingDongle = state.synchronizingDongle;
         dcentScanning = state.dcentScanning;
         addingAccount = state.addingAccount;
      }

      public boolean isReady() {
         return !synchronizingNetwork && !synchronizingDongle && !addingAccount && !dcentScanning;
      }

      /**
       * True when the event's dongle flag differs from whether any dongle-type flag (dongle sync,
       * adding account, scanning) is currently set.
       */
      boolean isDifferentTypeSync(WalletManager.State state) {
         return (synchronizingDongle || addingAccount || dcentScanning) != state.isSynchronizingWithDongle();
      }

      /**
       * Works on a copy with the event applied, so the colour reflects the upcoming state without
       * changing this one.
       */
      private int getProgressColor(WalletManager.State state) {
         return new SyncState(this)
               .setState(state)
               .getProgressColor();
      }

      /**
       * Any dongle-type flag selects the dongle progress colour; network sync alone uses the
       * secondary main colour.
       */
      private int getProgressColor() {
         return ContextCompat.getColor(getApplicationContext(),
               (synchronizingDongle || addingAccount || dcentScanning) ?
                     R.color.dongle_progress : R.color.secondary_main_color
         );
      }

      /**
       * A DONE state yields ready only when the other three flags are clear. Example: network and
       * dongle sync both running, SYNCHRONIZING_NETWORK_DONE returns false; a following
       * DCENT_SYNCHRONIZING_DONE returns true.
       */
      boolean nextStateIsReady(WalletManager.State state) {
         switch (state) {
            case SYNCHRONIZING_NETWORK_DONE:
               return !(synchronizingDongle || addingAccount || dcentScanning);
            case DCENT_SYNCHRONIZING_DONE:
               return !(synchronizingNetwork || addingAccount || dcentScanning);
            case ADDING_DCENT_ACCOUNT_DONE:
               return !(synchronizingDongle || synchronizingNetwork || dcentScanning);
            case DCENT_SCANNING_DONE:
               return !(synchronizingNetwork || synchronizingDongle || addingAccount);
            case READY:
            case SYNCHRONIZING:
            case DCENT_SYNCHRONIZING:
            case ADDING_DCENT_ACCOUNT:
            case DCENT_SCANNING:
            default:
               return false;

         }
      }

      /**
       * True only when the event would flip its flag: a start state when the flag is clear, a done
       * state when it is set. READY and unknown states never count as a change.
       */
      boolean isChanged(WalletManager.State state) {
         switch (state) {
            case SYNCHRONIZING_NETWORK_DONE:
               return synchronizingNetwork;
            case DCENT_SYNCHRONIZING_DONE:
               return synchronizingDongle;
            case ADDING_DCENT_ACCOUNT_DONE:
               return addingAccount;
            case DCENT_SCANNING_DONE:
               return dcentScanning;
            case SYNCHRONIZING:
               return !synchronizingNetwork;
            case DCENT_SYNCHRONIZING:
               return !synchronizingDongle;
            case ADDING_DCENT_ACCOUNT:
               return !addingAccount;
            case DCENT_SCANNING:
               return !dcentScanning;
            case READY:
            default:
               return false;
         }
      }

      /**
       * Returns this so getProgressColor can chain it on a copy; READY and unknown states leave
       * every flag unchanged.
       */
      public SyncState setState(WalletManager.State state) {
         switch (state) {
            case SYNCHRONIZING_NETWORK_DONE:
               synchronizingNetwork = false;
               break;
            case DCENT_SYNCHRONIZING_DONE:
               synchronizingDongle = false;
               break;
            case ADDING_DCENT_ACCOUNT_DONE:
               addingAccount = false;
               break;
            case DCENT_SCANNING_DONE:
               dcentScanning = false;
               break;
            case SYNCHRONIZING:
               synchronizingNetwork = true;
               break;
            case DCENT_SYNCHRONIZING:
               synchronizingDongle = true;
               break;
            case ADDING_DCENT_ACCOUNT:
               addingAccount = true;
               break;
            case DCENT_SCANNING:
               dcentScanning = true;
               break;
            default:
               break;
         }
         return this;
      }
   }

   /**
    * Event Listener Section
    */
   @Subscribe
   public void syncStateChanged(SyncStateChanged event) {
      setRefreshAnimation(event.state);
   }

   @Subscribe
   public void onScanStateChanged(DcentAccountScanManager.OnScanStatusChanged event) {
      // Scan statuses are mapped onto wallet states; statuses without a mapping stay READY, which
      // isChanged rejects, so setRefreshAnimation leaves the spinner as is.
      WalletManager.State eventState = WalletManager.State.READY;
      switch(event.mScanStatus) {
         case FIRST_ACCOUNT_SCANNING_DONE:
            if (mProgressDialog != null) {
               mProgressDialog.dismissAllowingStateLoss();
               mProgressDialog = null;
            }
            break;
         case ACCOUNT_SCAN_DONE:
         case ADDRESS_SCAN_DONE:
            eventState = WalletManager.State.DCENT_SCANNING_DONE;
            break;
         case ADDRESS_SCANNING:
         case ACCOUNT_SCANNING:
            eventState = WalletManager.State.DCENT_SCANNING;
         default:
            break;
      }
      setRefreshAnimation(eventState);

      // First-scan events lazily create and show the progress dialog, then pass it their status;
      // otherwise the end of an account scan starts a forced full sync and the account sync.
      if (event instanceof DcentAccountScanManager.OnFirstScanStatusChanged) {
         if (mProgressDialog == null) {
            mProgressDialog = new DcentProgressDialog();
            mProgressDialog.showNow(getSupportFragmentManager(), "firstscanprogress");
         }
         mProgressDialog.updateFirstScanStatus(this, (DcentAccountScanManager.OnFirstScanStatusChanged) event);
      } else if ((event.mScanStatus == DcentAccountScanManager.ScanStatus.ACCOUNT_SCAN_DONE) ||
            (event.mScanStatus == DcentAccountScanManager.ScanStatus.FIRST_ACCOUNT_SCANNING_DONE)) {
         _mbwManager.getWalletManager().startSynchronization(mDcentManager,
               SyncMode.FULL_SYNC_ALL_ACCOUNTS_FORCED,
               _mbwManager.useTestnet());
         synchronizeAccounts();
      }
   }

   @Subscribe
   public void onAccountAdded(AccountAdded event) {
      synchronizationWithDongle();
   }

   @Subscribe
   public void syncStarted(SyncStarted event) {
      setRefreshAnimation();
   }

   @Subscribe
   public void syncStopped(SyncStopped event) {
      setRefreshAnimation();
   }

   @Subscribe
   public void torState(TorStateChanged event) {
      setRefreshAnimation();
   }

   @Subscribe
   public void synchronizationFailed(SyncFailed event) {
      _toaster.toastConnectionError();
   }

   @Subscribe
   public void transactionBroadcasted(TransactionBroadcasted event) {
      _toaster.toast(R.string.transaction_sent, false);
   }

   @Subscribe
   public void dcentDongleUsbConnected(DcentDongleAttached event) {
      synchronizationWithDongle();
   }

   @Subscribe
   public void dcentDongleUsbDisconnected(DcentDongleDetached event) {
      // Dropping the dialog and clearing the flag lets the next attach start the dialog and dongle
      // sync afresh.
      if (mProgressDialog != null) {
         mProgressDialog.dismissAllowingStateLoss();
         mProgressDialog = null;
      }

      mSyncedWithDongle = false;
   }

   @Subscribe
   public void balanceChanged(BalanceChanged event) {
      // Events without an account are ignored; otherwise only that account is synced with the
      // dongle.
      if (event.account != null) {
         _mbwManager.synchronizeWithDongle(event.account);
      }
   }

   @Subscribe
   public void showToast(ShowToast event) {
      // The event's longToast flag is negated before it is passed to Toaster.toast.
      _toaster.toast(event.message, !event.longToast);
   }
}
