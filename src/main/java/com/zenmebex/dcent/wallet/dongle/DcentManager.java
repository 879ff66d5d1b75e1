/*
 * Connects the wallet to a hardware signing dongle reached over USB HID or Bluetooth LE. Most
 * device calls build a JSON request, send it with the WAMI transport's sendAndReceive, and accept
 * the reply only when its header status reads "success". The dongle's id, label and firmware
 * version are cached in _deviceInfo and in a private SharedPreferences file. verifyDongle uses the
 * stored last-synced dongle id to detect a swapped dongle or a changed master seed before it
 * returns the dongle's accounts. Account creation (getDcentAccount, addAccounts, addErc20Account)
 * records accounts in the wallet or the local DAOs, then pushes a summary to the dongle through
 * syncAccount while WalletManager state notifications mark the work. Signing methods turn UTXO
 * transactions, Ethereum or token transfers and Ripple payloads into device requests keyed by
 * BIP44 paths.
 */
package com.zenmebex.dcent.wallet.dongle;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.zenmebex.dcent.wallet.Bip44PathCoinType;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wallet.dao.Erc20AccountDAO;
import com.zenmebex.dcent.wallet.dongle.validator.AddAccountValidatorFactory;
import com.zenmebex.dcent.wallet.dongle.vo.SyncAccountVO;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;
import com.zenmebex.dcent.wallet.persistence.DcentMetadataStorage;
import com.zenmebex.dcent.wallet.util.DCentCommonUtil;
import com.zenmebex.dcent.wallet.util.Utils;
import com.zenmebex.dcent.wam.Connector;
import com.zenmebex.dcent.wam.ConnectorBle;
import com.zenmebex.dcent.wam.ConnectorBunch;
import com.zenmebex.dcent.wam.ConnectorUsbHid;
import com.zenmebex.dcent.wam.WAMI;
import com.mrd.bitlib.StandardTransactionBuilder;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.EthereumAddress;
import com.mrd.bitlib.model.Transaction;
import com.mrd.bitlib.model.TransactionOutput;
import com.mrd.bitlib.model.UnspentTransactionOutput;
import com.mrd.bitlib.model.hdpath.Bip44CoinType;
import com.mrd.bitlib.model.hdpath.HdKeyPath;
import com.gallelin.wapi.wallet.DcentAccountScanManager;
import com.gallelin.wapi.wallet.WalletAccount;
import com.gallelin.wapi.wallet.WalletManager;
import com.gallelin.wapi.wallet.bip44.Bip44AccountExternalSignature;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccount;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccountManager;
import com.gallelin.wapi.wallet.bip44.ExternalSignatureProvider;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the device-specific hooks of the account scan manager (verifyDongle, isFirstSync,
 * getAddress) and acts as the external signer for dongle accounts. It also receives connect and
 * disconnect callbacks from both connectors and passes them on to subscribed observers.
 */
public class DcentManager extends AbstractDcentAccountScanManager implements ExternalSignatureProvider,
                                                                             Connector.ConnectionStateChangedListener {
  private static final String TAG = DcentManager.class.getSimpleName();

  /**
   * Lock held by addAccounts and addErc20Account, so that computing the next index or checking for
   * duplicates happens in one step with the insert. It is separate from the monitor that the
   * synchronized methods use.
   */
  private final Object          mutex         = new Object();
  /**
   * Set by initialize and cleared by close; isInitialized reports this flag and does not ask the
   * connectors.
   */
  private boolean               _isInited     = false;
  private DcentMetadataStorage  _storage;
  /**
   * Private preferences file. It holds the last synced dongle id, the set of every dongle id
   * marked as synced, and the cached label and firmware version, so these values stay available
   * while no dongle is attached.
   */
  private final SharedPreferences _preferences;
  /**
   * Holds the USB HID and BLE connectors; isConnected, initialize and close all delegate to it.
   */
  private ConnectorBunch  _connectorBunch;
  /**
   * Request and response channel over the connector bunch. Every device command passes through its
   * sendAndReceive, and callers treat a null reply as a failure.
   */
  private WAMI            _wami;

  // Device Info.
  private DcentResponseParam.DcentGetInfoResponseBody _deviceInfo;

  /**
   * Observers told about dongle connection changes; adding and removing them is synchronized on
   * this manager.
   */
  private final List<Observer> _subscribers;

  /**
   * Recipient interface that receive events that from a DcentManager.
   */
  public interface Observer {
    /**
     * Called once for each subscriber from OnConnected, after a connector reports a connection.
     */
    void dcentDongleConnected();
    void dcentDongleDisconnected();
  }

  /**
   * Both connectors receive this manager as their connection listener, so either of them can
   * trigger OnConnected or OnDisconnected.
   */
  public DcentManager(Context context, Bus eventBus) {
      super(context, eventBus);
      _preferences    = context.getSharedPreferences("dcent_hardware", Context.MODE_PRIVATE);
      _subscribers    = new LinkedList<>();
      _storage        = new DcentMetadataStorage(mContext);
      _connectorBunch = new ConnectorBunch();
      _connectorBunch.add(new ConnectorUsbHid(context, this));
      _connectorBunch.add(new ConnectorBle(context, this));
      _wami    = new WAMI(_connectorBunch);
  }

  public synchronized void subscribe(Observer subscriber) {
      _subscribers.add(subscriber);
  }

  public synchronized void unsubscribe(Observer subscriber) {
      _subscribers.remove(subscriber);
  }

  /**
   * Returns a new editor on every call, so each put below is written on its own by a synchronous
   * commit.
   */
  private SharedPreferences.Editor getEditor() {
      return _preferences.edit();
  }

  public DcentMetadataStorage getStorage() {
      return _storage;
  }

  @Override
  protected List<DcentResponseParam.DcentAccountInfoParameter> verifyDongle(CoinType... coinTypeList) {
      // Fetches device info on every call instead of using the cache, so a dongle swapped since
      // the last call is seen here. Without a connection or device info, the scan gets null.
      if (!isConnected() || (_deviceInfo = getDeviceInfo()) == null)
          return null;

      String dongleId = _deviceInfo.getDeviceId();

      // A different id reloads the wallet's dongle accounts for the new id and stores that id as
      // last synced. This includes the first sync, when the stored value is still the NEVER SYNCED
      // default.
      if (!dongleId.equals(getLastSyncedDongleId())) {
          Log.i(TAG, "Dongle has changed (" + getLastSyncedDongleId() + " -> " + dongleId + "). Reload accounts... ");

          // Read before setLastSyncedDongleId overwrites the default; otherwise a first sync would
          // look like a change of dongle.
          boolean wasSyncedBefore = !isNeverSyncedWithDongle();
          MbwManager.getInstance(mContext).getWalletManager().reloadDcentAccounts(dongleId);
          setLastSyncedDongleId(dongleId);

          // Store the information of the new dongle.
          getEditor().putString("dcent_dongle_label", _deviceInfo.getLabel()).commit();
          getEditor().putString("dcent_firmware_version", _deviceInfo.getFirmwareVersion()).commit();

          // Only a switch from one known dongle to another raises DONGLE_CHANGED; the first
          // pairing does not.
          if (wasSyncedBefore) {
              setStatus(DcentAccountScanManager.ScanStatus.DONGLE_CHANGED);
          }
      }

      // check whether dongle's master seed changed or not
      if (!checkDongleMasterSeed()) {
          // A mismatch removes the wallet's accounts for this dongle, deletes its stored account
          // records and clears pending sync state, so no accounts derived from the previous seed
          // are kept.
          Log.i(TAG, "Dongle's master seed seems to be changed. Remove old accounts... ");
          MbwManager.getInstance(mContext).getWalletManager().removeAndReloadAccounts(dongleId);
          DongleAccountDAO.getInstance().deleteAccounts(dongleId);
          MbwManager.getInstance(mContext).clearSyncAccount();
          setStatus(DcentAccountScanManager.ScanStatus.DONGLE_MASTERSEED_CHANGED);
      }

      // The dongle's account list, already reduced to the requested coin groups by getAccountInfo;
      // a failed request returns null to the scan.
      DcentResponseParam.DcentGetAccountInfoResponseBody accountResponseBody = getAccountInfo(coinTypeList);
      if (accountResponseBody == null)
          return null;
      return accountResponseBody.getDongleAccounts();
  }

  /**
   * Compares an address the wallet already holds with the address the dongle now derives for the
   * same path. Returns true when there is nothing to compare. Otherwise the first active dongle
   * account with a known first address decides, then the first stored sync record; false when
   * neither exists. A null reply from getAddress never equals a stored address, so an unanswered
   * request also counts as a mismatch.
   */
  private boolean checkDongleMasterSeed() {
      List<WalletAccount> walletAccounts = MbwManager.getInstance(mContext).getWalletManager().getActiveAccounts();

      List<SyncAccountVO> syncAccounts = DongleAccountDAO.getInstance().retrieveAllAccounts(getDongleId());

      if (walletAccounts.size() == 0 && syncAccounts.size() == 0) {
          return true;
      }

      // check first address of active accounts, whether matched with address on dongle or not
      for (WalletAccount walletAccount : walletAccounts) {
          if (walletAccount instanceof Bip44DcentAccount) {
              Bip44DcentAccount dcentAccount = (Bip44DcentAccount) walletAccount;
              Optional<Address> walletAddress = dcentAccount.getFirstAddress();
              if (!walletAddress.isPresent()) {
                  continue;
              }
              // first account found
              String dongleAddress = getAddress(dcentAccount.getFirstAddressPath());
              // Returns on the first account that has a first address. For example, a stored first
              // address that differs from what the dongle now returns at that path gives false.
              return walletAddress.get().toString().equals(dongleAddress);
          }
      }

      // otherwise check the first synced account on db
      // by obtaining the dongle address from its receiving address path
      if (syncAccounts.size() > 0) {
          // Stored records keep the receiving path as text; it is parsed back into an HdKeyPath to
          // ask the dongle for the address at that path.
          String dongleAddress = getAddress(HdKeyPath.valueOf(syncAccounts.get(0).getReceivingAddressPath()));
          return syncAccounts.get(0).getAddress().equals(dongleAddress);
      }

      return false;
  }

  /**
   * Fills the device-info cache only when it is empty and never refreshes it here. The id and
   * label therefore reflect the last fetch made by verifyDongle, setDongleLabel or this method.
   */
  private boolean checkDeviceInfo() {
      if (_deviceInfo == null)
          _deviceInfo = getDeviceInfo();
      return _deviceInfo != null;
  }

  /**
   * Null when no device info can be obtained; getDcentAccount treats that as a failure, and
   * syncAccount compares it with the stored id.
   */
  @Override
  public String getDongleId() {
      if (!checkDeviceInfo())
          return null;
      return _deviceInfo.getDeviceId();
  }

  /**
   * Asks the dongle for the address at keyPath and returns it as text. Returns null when
   * disconnected, on no reply, on a non-success status or on a parse error. The request_to name
   * comes from the path's BIP44 coin type, so a path with an unsupported coin throws
   * IllegalArgumentException before anything is sent.
   */
  @Override
  public synchronized String getAddress(HdKeyPath keyPath) {
      if (!isConnected()) {
          Log.w(TAG, "Cannot get " + keyPath.toString() + " : NOT connected.");
          return null;
      }

      final String requestTo = getRequestTo(keyPath.toString());
      DcentRequestParam.Builder builder = new DcentRequestParam.Builder(Dcent.Command.GET_ADDRESS, requestTo)
              .setAddressPath(keyPath.toString());
      Stopwatch stopwatch = Stopwatch.createStarted();
      final String request    = builder.build().toString();
      final String jsonString = _wami.sendAndReceive(request);
      stopwatch.stop();

      if (jsonString == null) {
          Log.w(TAG, "Cannot get " + keyPath.toString() + " : NULL response.");
          return null;
      }

      String result  = null;
      ObjectMapper   mapper   = new ObjectMapper();
      try {
          DcentResponseParam responseParam = mapper.readValue(jsonString, DcentResponseParam.class);
          // A non-success header means the body is the error variant, so it is cast to that type
          // and result stays null.
          if (!responseParam.getResponse().getHeader().getStatus().equals("success")) {
              DcentResponseParam.DcentErrorResponseBody errRes =
                      (DcentResponseParam.DcentErrorResponseBody) responseParam.getResponse().getBody();
              debugShowToast(errRes.getErrorMessage(), true);
          } else {
              DcentResponseParam.DcentGetAddressResponseBody getAddressResponseBody =
                      (DcentResponseParam.DcentGetAddressResponseBody) responseParam.getResponse().getBody();
              result = getAddressResponseBody.getAddress();
          }
      } catch (IOException e) {
          e.printStackTrace();
      }

      return result;
  }

  /**
   * Package-private. Sends an unsigned Ripple transaction with the signing key path and returns
   * the signed transaction string from the reply. Like getAddress, it returns null on any failure,
   * but it is not synchronized.
   */
  String getSignedRippleTransaction(String unsigned, HdKeyPath keyPath) {
      if (!isConnected()) {
          Log.w(TAG, "    NOT connected.");
          return null;
      }

      final String requestTo = getRequestTo(keyPath.toString());
      DcentRequestParam.Builder builder = new DcentRequestParam.Builder(Dcent.Command.RIPPLE_TRANSACTION, requestTo)
              .setUnsigned(unsigned).setKey(keyPath.toString());
      final String request    = builder.build().toString();
      final String jsonString = _wami.sendAndReceive(request);

      if (jsonString == null) {
          Log.w(TAG, "    NULL response.");
          return null;
      }

      String result  = null;
      ObjectMapper   mapper   = new ObjectMapper();
      try {
          DcentResponseParam responseParam = mapper.readValue(jsonString, DcentResponseParam.class);
          if (!responseParam.getResponse().getHeader().getStatus().equals("success")) {
              DcentResponseParam.DcentErrorResponseBody errRes =
                      (DcentResponseParam.DcentErrorResponseBody) responseParam.getResponse().getBody();
              debugShowToast(errRes.getErrorMessage(), true);
          } else {
              DcentResponseParam.DcentRippleTransactionResponseBody rippleResponsebody =
                      (DcentResponseParam.DcentRippleTransactionResponseBody) responseParam.getResponse().getBody();
              result = rippleResponsebody.getSignedTransaction();
          }
      } catch (IOException e) {
          e.printStackTrace();
      }

      return result;
  }

  /**
   * Return true if DcentAccountScanManager is working the first time
   */
  @Override
  protected boolean isFirstSync() {
      // True until verifyDongle first stores a dongle id.
      return isNeverSyncedWithDongle();
  }

  /**
   * Relies on the NEVER SYNCED default that getLastSyncedDongleId returns while no id has been
   * stored.
   */
  public boolean isNeverSyncedWithDongle() {
      return "NEVER SYNCED".equals(getLastSyncedDongleId());
  }

    public String getLastSyncedDongleId() {
        return _preferences.getString("dcent_last_synced_dongle_id", "NEVER SYNCED");
    }

  /**
   * Uses commit, so the id is written before verifyDongle continues; the return value tells
   * whether the write succeeded.
   */
  private boolean setLastSyncedDongleId(String dongleId) {
      return getEditor().putString("dcent_last_synced_dongle_id", dongleId).commit();
  }

  /**
   * Looks up the set of every dongle id marked as synced; a missing set reads as empty.
   */
  private boolean isSyncedDongleId(String dongleId) {
      return _preferences.getStringSet("dcent_synced_dongle_ids", Collections.emptySet()).contains(dongleId);
  }

  @Override
  public boolean isSyncedDongleId() {
      return isSyncedDongleId(getDongleId());
  }

  @Override
  public boolean addSyncedDongleId() {
      return addSyncedDongleId(getDongleId());
  }

  /**
   * Returns false without writing when the id is already present. The stored set is copied into a
   * new HashSet before the id is added, because Android does not allow changes to the set instance
   * that getStringSet returns.
   */
  private boolean addSyncedDongleId(String dongleId) {
      Set<String> oldSet = _preferences.getStringSet("dcent_synced_dongle_ids", Collections.emptySet());
      if (oldSet.contains(dongleId))
          return false;

      Set<String> newSet = new HashSet<>(oldSet);
      newSet.add(dongleId);

      return getEditor().putStringSet("dcent_synced_dongle_ids", newSet).commit();
  }

  public String getDongleLabel() {
      return getDongleLabel(false);
  }

  /**
   * With neverUpdate, or when device info cannot be fetched, returns the stored label, which
   * defaults to a string resource. Otherwise returns the cached device label and also stores it,
   * so later calls without a dongle show it.
   */
  public String getDongleLabel(boolean neverUpdate) {
      String dongleLabel = "null";

      if (neverUpdate || !checkDeviceInfo()) {
          dongleLabel = _preferences.getString("dcent_dongle_label", mContext.getString(R.string.dongle_label_default));
      } else {
          dongleLabel = _deviceInfo.getLabel();
          getEditor().putString("dcent_dongle_label", dongleLabel).commit();
      }

      return dongleLabel;
  }

  public String getDongleFirmwareVersion() {
      return getDongleFirmwareVersion(false);
  }

  /**
   * Applies the same fallback and caching rule as getDongleLabel to the firmware version.
   */
  public String getDongleFirmwareVersion(boolean neverUpdate) {
      String firmwareVersion = "null";

      if (neverUpdate || !checkDeviceInfo()) {
          firmwareVersion = _preferences.getString("dcent_firmware_version", mContext.getString(R.string.dongle_firmware_version_default));
      } else {
          firmwareVersion = _deviceInfo.getFirmwareVersion();
          getEditor().putString("dcent_firmware_version", firmwareVersion).commit();
      }

      return firmwareVersion;
  }

  /**
   * Device info is fetched again and the stored label updated only after the dongle accepts the
   * new label, so a rejected label leaves both unchanged.
   */
  public boolean setDongleLabel(String label) {
      boolean result = setDeviceLabel(label);
      if (result) {
          _deviceInfo = getDeviceInfo();
          getEditor().putString("dcent_dongle_label", label).commit();
      }
      return result;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Connection

  @Override
  public void OnConnected() {
      // Notifies each subscriber in the order they subscribed.
      for (Observer listener : _subscribers) {
          listener.dcentDongleConnected();
      }
  }

  @Override
  public void OnDisconnected() {
      for (Observer listener : _subscribers) {
          listener.dcentDongleDisconnected();
      }
  }

  @Override
  public boolean isConnected() {
      return _connectorBunch.isConnected();
  }

  public boolean isInitialized() { return _isInited; }

  /**
   * Initializes the connector bunch and marks the manager initialized; close undoes both steps.
   */
  public void initialize() {
      _connectorBunch.init();
      _isInited = true;
  }

  public void close() {
      _connectorBunch.close();
      _isInited = false;
  }

  /////////////////////////////////////////////////////////////////////////
  // Account Management

  public synchronized Bip44DcentAccount getDcentAccount(Bip44CoinType coinType, String label) {
      // The value -1 tells the full overload to pick the next free account index for the coin.
      return getDcentAccount(coinType, label, -1);
  }

  /**
   * Returns the wallet's existing account for this dongle, coin and index if there is one.
   * Otherwise it creates the account from the dongle's first external address, pushes it to the
   * dongle and reports ADDED_ACCOUNT. The account id is derived from dongle id, coin code and
   * index, so the same three values always map to the same account. Returns null when the dongle
   * id or first address is unavailable, or on any exception. The finally block moves the wallet to
   * ADDING_DCENT_ACCOUNT_DONE even on those early returns.
   */
  @Override
  public synchronized Bip44DcentAccount getDcentAccount(Bip44CoinType coinType, String label, int accountIndex) {
      Bip44DcentAccount bip44Account = null;
      WalletManager walletManager = MbwManager.getInstance(mContext).getWalletManager();
      walletManager.setStateAndNotify(WalletManager.State.ADDING_DCENT_ACCOUNT);

      try {
          // The coin code is the last component of the coin-type path, for example 60 for
          // m/44'/60'.
          int coinCode = coinType.getLastIndex();
          if (accountIndex == -1)
              accountIndex = walletManager.getNextBip44DcentIndex(coinCode);

          final String dongleId = getDongleId();
          if (dongleId == null) {
              Log.w(TAG, "getDcentAccount: Cannot get dongle ID");
              return null;
          }

          UUID accountUUID = Bip44DcentAccountManager.getAccountId(dongleId, coinCode, accountIndex);
          bip44Account = (Bip44DcentAccount)walletManager.getAccount(accountUUID);

          if (bip44Account != null) {
              Log.d(TAG, "getDcentAccount: " + label + " found.");
              return bip44Account;
          }

          // The account's first external address is read from the dongle; without it, no account
          // is created.
          String firstAddress = getAddress(coinType.getFirstExternalAddressPath(accountIndex));
          if (firstAddress == null) {
              Log.w(TAG, "getDcentAccount: Cannot get first address: " + coinType.getHardenedChild(accountIndex));
              return null;
          }

          final UUID uuid = walletManager.createAdditionalBip44DcentAccount(coinCode, dongleId, accountIndex, label, firstAddress);
          bip44Account = (Bip44DcentAccount)walletManager.getAccount(uuid);
          Log.i(TAG, "Account " + bip44Account.getAccountPath() + " created.");

          // A failed push to the dongle does not undo creation; the new account is returned either
          // way.
          synchronizeAccount(bip44Account);
          setStatus(DcentAccountScanManager.ScanStatus.ADDED_ACCOUNT);
      } catch (Exception e) {
          Log.e(TAG, "getDcentAccount: Exception - " + e);
          return null;

      } finally {
          walletManager.setStateAndNotify(WalletManager.State.ADDING_DCENT_ACCOUNT_DONE);
      }

      return bip44Account;
  }

    /**
     * Pushes one wallet account to the dongle as a summary: coin name, label, confirmed balance
     * formatted in the user's denomination, and receiving path. The coin name is used for both the
     * group and the name field. The account is marked synced only when the dongle accepts it.
     */
    @Override
    public boolean synchronizeAccount(Bip44DcentAccount account) {
        if (!isConnected()) {
            return false;
        }

        String coinName = CoinType.getCoinType(account.getCoinType()).getCoinName();

        SyncAccountVO syncAccount = new SyncAccountVO(getDongleId(),
                coinName, coinName, account.getLabel(),
                Utils.getFormattedValueWithUnit(account.getCurrencyBasedBalance().confirmed, MbwManager.getInstance(mContext).getBitcoinDenomination()),
                account.getReceivingAddressPath());

        boolean result = syncAccountToDongle(syncAccount);
        if (result) {
            account.setSynced();
        }

        return result;
    }

    /**
     * Batch form. Accounts already marked synced are left out of the request; on success every
     * account passed in, including the skipped ones, is marked synced. If all were already synced,
     * the list is empty and false is returned without contacting the dongle.
     */
    @Override
    public boolean synchronizeAccount(List<Bip44DcentAccount> accounts) {
        List<SyncAccountVO> syncAccountList = new ArrayList<>();
        for (Bip44DcentAccount account : accounts) {
            if (account.isSynced())
                continue;

            String coinName = CoinType.getCoinType(account.getCoinType()).getCoinName();
            syncAccountList.add(new SyncAccountVO(getDongleId(),
                    coinName, coinName, account.getLabel(),
                    Utils.getFormattedValueWithUnit(account.getCurrencyBasedBalance().confirmed, MbwManager.getInstance(mContext).getBitcoinDenomination()),
                    account.getReceivingAddressPath()));
        }

        boolean result = syncAccount(syncAccountList);
        if (result) {
            for (Bip44DcentAccount account : accounts) {
                account.setSynced();
            }
            return true;
        }

        return false;
    }

    /**
     * Creates a dongle account record for coinType at the next index and pushes it to the dongle.
     * The next index equals the number of stored records for this coin group and name; for
     * example, three records give index 3 and path m/44'/coin'/3'/0/0. When records exist, the
     * coin's validator examines the last record's address and may refuse, with a toast. Any
     * exception shows a retry toast and returns false; the wallet state is reset in finally.
     */
    public boolean addAccounts(final CoinType coinType, final String label) {
        if (!isConnected()) {
            return false;
        }

        boolean result = false;
        final MbwManager instance = MbwManager.getInstance(mContext);
        final WalletManager walletManager = instance.getWalletManager();

        walletManager.setStateAndNotify(WalletManager.State.ADDING_DCENT_ACCOUNT);
        try {
            // Held across the count, the validation and the insert, so two calls running at once
            // cannot take the same index.
            synchronized (mutex) {
                int nextIndex = 0;
                List<SyncAccountVO> accountList = DongleAccountDAO.getInstance().retrieveAccounts(getDongleId(), coinType.getCoinGroup(), coinType.getCoinName());

                nextIndex = accountList.size();
                if (nextIndex > 0) {
                    String lastDongleAddress = accountList.get(nextIndex - 1).getAddress();

                    if (!AddAccountValidatorFactory.create(coinType)
                            .isAllowAddAccount(coinType, lastDongleAddress)) {
                        showToast(String.format(mContext.getString(R.string.unable_to_create_additional_account), coinType.getCoinGroup()), true);
                        return false;
                    }
                }

                HdKeyPath path = coinType.getBip44CoinType().getHardenedChild(nextIndex).getNonHardenedChild(0).getNonHardenedChild(0);
                // Group and name are stored in lower case using the default locale.
                String coinGroup = coinType.getCoinGroup().toLowerCase(Locale.getDefault());
                String coinName = coinType.getCoinName().toLowerCase(Locale.getDefault());

                // A new record starts with a zero balance, "0 " followed by the coin's current
                // unit, and its address is read from the dongle at the new path.
                SyncAccountVO syncAccount = new SyncAccountVO(
                        getDongleId(),
                        coinGroup,
                        coinName,
                        label,
                        "0".concat(" ").concat(coinType.getCurrentUnit()),
                        path.toString(),
                        getAddress(path),
                        false
                );

                // The record is stored before the dongle is told, so it stays stored even if the
                // sync that follows fails.
                DongleAccountDAO.getInstance().insertAccount(syncAccount);

                setStatus(DcentAccountScanManager.ScanStatus.ADDED_ACCOUNT);
                instance.startSyncAccount(new CoinType[]{coinType});
                result = syncAccount(syncAccount);
            }
        } catch (Exception e) {
            showToast(String.format(mContext.getString(R.string.unable_to_create_account_try_again), coinType.getCoinGroup()), true);
            result = false;
        } finally {
            walletManager.setStateAndNotify(WalletManager.State.ADDING_DCENT_ACCOUNT_DONE);
        }
        return  result;
    }

    /**
     * Adds a token account for the dongle the wallet last synced with. It is refused with a toast
     * when the token's dongle id differs from that id, or when the same token (dongle, coin group,
     * coin name, receiving path and contract address) is already stored. Otherwise the token row
     * is stored, and a base account row for the same path is added only if none exists, so tokens
     * on one path share one base row. The token is then pushed to the dongle.
     */
    public boolean addErc20Account(Erc20AccountVO erc20AccountVO) {
        if (!isConnected()) {
            return false;
        }

        final MbwManager instance = MbwManager.getInstance(mContext);
        final WalletManager walletManager = instance.getWalletManager();

        walletManager.setStateAndNotify(WalletManager.State.ADDING_DCENT_ACCOUNT);
        try {
            synchronized(mutex) {
                String lastSyncDongleId = instance.getDcentManager().getLastSyncedDongleId();

                if (!erc20AccountVO.getDongleId().equals(lastSyncDongleId)) {
                    showToast(mContext.getString(R.string.add_account_not_allow_not_match_dongle_id), true);
                    return  false;
                }

                Erc20AccountDAO erc20AccountDAO = Erc20AccountDAO.getInstance();
                if (erc20AccountDAO.isExistAccount(erc20AccountVO.getDongleId(), erc20AccountVO.getCoinGroup(), erc20AccountVO.getCoinName(),
                        erc20AccountVO.getReceivingAddressPath(), erc20AccountVO.getContractAddress())) {
                    showToast(String.format(mContext.getString(R.string.add_account_not_allow_registered_already), erc20AccountVO.getTokenName()), true);
                    return false;
                }

                erc20AccountDAO.insertAccount(erc20AccountVO);
                if (!DongleAccountDAO.getInstance().isExistAccount(erc20AccountVO.getDongleId(), erc20AccountVO.getCoinGroup(), erc20AccountVO.getCoinName(),
                        erc20AccountVO.getReceivingAddressPath())) {
                    DongleAccountDAO.getInstance().insertAccount(erc20AccountVO);
                }
                setStatus(DcentAccountScanManager.ScanStatus.ADDED_ACCOUNT);
                instance.startSyncAccount(new CoinType[]{erc20AccountVO.getCoinType()});
                // Returning inside the synchronized block releases the lock; the finally block
                // below still resets the wallet state.
                return syncAccount(erc20AccountVO);
            }
        } catch (Exception e) {
            showToast(String.format(mContext.getString(R.string.unable_to_create_account_try_again), erc20AccountVO.getTokenName()), true);
            return false;
        } finally {
            walletManager.setStateAndNotify(WalletManager.State.ADDING_DCENT_ACCOUNT_DONE);
        }

    }

    /**
     * Public entry points that delegate to the private syncAccount overloads; the single-record
     * form also requires the connected dongle to be the last synced one.
     */
    public boolean syncAccountToDongle(SyncAccountVO account) {
        return syncAccount(account);
    }

    public boolean syncAccountToDongle(List<SyncAccountVO> syncAccountList) {
        return syncAccount(syncAccountList);
    }

    /**
     * Sends one SYNC_ACCOUNT request for every record in the list. It is stamped with the current
     * time as yyyy-MM-dd HH:mm in the locale of the device configuration. An empty list returns
     * false without sending. Each balance is first shortened to the dongle's 14-character limit.
     * Returns true only on a success status; no reply, an error status or a parse error give
     * false, and the synchronizing state is closed in finally.
     */
    private boolean syncAccount(List<SyncAccountVO> syncAccountList) {
        if (!isConnected())
            return false;
        if (syncAccountList.size() == 0)
            return false;

        boolean bResult = false;
        WalletManager walletManager = MbwManager.getInstance(mContext).getWalletManager();

        walletManager.setStateAndNotify(WalletManager.State.DCENT_SYNCHRONIZING);
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", mContext.getResources().getConfiguration().locale);
            DcentRequestParam.Builder builder = new DcentRequestParam.Builder(Dcent.Command.SYNC_ACCOUNT, "coin")
                    .setDate(dateFormat.format(new Date()));

            for (SyncAccountVO eachAccount : syncAccountList) {
                builder.addAccount(eachAccount.getCoinGroup(), eachAccount.getCoinName(), eachAccount.getLabel(), fitBalanceLimitLength(eachAccount.getBalance()), eachAccount.getReceivingAddressPath());
            }

            final String request = builder.build().toString();
            final String jsonString = _wami.sendAndReceive(request);
            if (jsonString == null) {
                return false;
            }

            DcentResponseParam responseParam = new ObjectMapper().readValue(jsonString, DcentResponseParam.class);

            if (responseParam.getResponse().getHeader().getStatus().equals("success")) {
                bResult = true;
            } else {
                DcentResponseParam.DcentErrorResponseBody erorBody = (DcentResponseParam.DcentErrorResponseBody) responseParam.getResponse().getBody();
                debugShowToast(erorBody.getErrorMessage(), true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            walletManager.setStateAndNotify(WalletManager.State.DCENT_SYNCHRONIZING_DONE);
        }

        return bResult;
    }

    /**
     * Single-record form of the batch sync, with one extra guard. The stored last-synced id must
     * equal the connected dongle's id; otherwise false is returned without sending, so records are
     * only written to the dongle that was last synced.
     */
    private boolean syncAccount(SyncAccountVO syncAccount) {
        if (!isConnected()) {
            return false;
        }
        if (!DCentCommonUtil.nullToEmptyString(getLastSyncedDongleId()).equals(getDongleId())) {
            return false;
        }

        boolean bResult = false;
        WalletManager walletManager = MbwManager.getInstance(mContext).getWalletManager();

        walletManager.setStateAndNotify(WalletManager.State.DCENT_SYNCHRONIZING);
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", mContext.getResources().getConfiguration().locale);
            DcentRequestParam.Builder builder = new DcentRequestParam.Builder(Dcent.Command.SYNC_ACCOUNT, "coin")
                    .setDate(dateFormat.format(new Date()))
                    .addAccount(syncAccount.getCoinGroup(), syncAccount.getCoinName(), syncAccount.getLabel(), fitBalanceLimitLength(syncAccount.getBalance()), syncAccount.getReceivingAddressPath());

            final String request = builder.build().toString();
            final String jsonString = _wami.sendAndReceive(request);
            if (jsonString == null) {
                return false;
            }

            DcentResponseParam responseParam = new ObjectMapper().readValue(jsonString, DcentResponseParam.class);

            if (responseParam.getResponse().getHeader().getStatus().equals("success")) {
                bResult = true;
            } else {
                DcentResponseParam.DcentErrorResponseBody erorBody = (DcentResponseParam.DcentErrorResponseBody) responseParam.getResponse().getBody();
                debugShowToast(erorBody.getErrorMessage(), true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            walletManager.setStateAndNotify(WalletManager.State.DCENT_SYNCHRONIZING_DONE);
        }
        return bResult;
    }

    /**
     * Shortens balance text longer than 14 characters. The leading number is split from the unit,
     * the unit is cut to 4 characters, and if number, space and unit still exceed 14, the number
     * is cut and ends in "..". Example: "12345.678901234 BTC" (19 characters) gives value
     * "12345.678901234" and unit "BTC". Since 15+3+1 > 14, the value keeps 14-3-2-1 = 8 characters
     * and becomes "12345.67..", so the result "12345.67.. BTC" is exactly 14 characters.
     */
    private String fitBalanceLimitLength(String coinBalance) {
        String value, unit;
        if (coinBalance.length() > 14) {
            value = coinBalance.split("[^0-9.]")[0].trim();
            unit = coinBalance.replaceAll(value, "").trim();
            if (unit.length() > 4) {
                unit = unit.substring(0, 4);
            }

            if (value.length() + unit.length() + 1 > 14) {
                value = value.substring(0, 14 - unit.length() - "..".length() - 1).concat("..");
            }

            return String.format("%s %s", value, unit);
        }

        return coinBalance;
    }

    /*
     * Get Account Information
     */
    private synchronized DcentResponseParam.DcentGetAccountInfoResponseBody getAccountInfo(CoinType... coinTypeList) {
        // Requests the dongle's whole account list. The coin filter is applied locally after a
        // success reply, and the filtered list is what verifyDongle receives.
        DcentRequestParam.Builder builder = new DcentRequestParam.Builder(Dcent.Command.GET_ACCOUNT_INFO, "coin");
        final String jsonString = _wami.sendAndReceive(builder.build().toString());
        if (jsonString == null) {
            return null;
        }

        DcentResponseParam.DcentGetAccountInfoResponseBody result = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            DcentResponseParam responseParam = mapper.readValue(jsonString, DcentResponseParam.class);

            if (!responseParam.getResponse().getHeader().getStatus().equals("success")) {
                DcentResponseParam.DcentErrorResponseBody erorBody = (DcentResponseParam.DcentErrorResponseBody) responseParam.getResponse().getBody();
                debugShowToast(erorBody.getErrorMessage(), true);
            } else {
                result = (DcentResponseParam.DcentGetAccountInfoResponseBody) responseParam.getResponse().getBody();

                // remove not matched coin type accounts
                List<DcentResponseParam.DcentAccountInfoParameter> accounts = result.getDongleAccounts();
                // Filters the list in place, so the returned body holds only accounts of the
                // requested groups.
                removeNotMatchedCoinTypeAccount(accounts, coinTypeList);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /*
     * remove not matched account that is not requested right now
     */
    private void removeNotMatchedCoinTypeAccount(List<DcentResponseParam.DcentAccountInfoParameter> accounts,
                                                 CoinType... coinTypeList) {
        // Keeps only accounts whose coin group matches one of the requested groups, ignoring case.
        String[] coinGroups = getCoinGroupArray(coinTypeList);

        for (int i = 0; i < accounts.size(); i++) {
            DcentResponseParam.DcentAccountInfoParameter account = accounts.get(i);
            boolean isTargetAccount = false;

            for (String coinGroup : coinGroups) {
                if (account.getCoinGroup().equalsIgnoreCase(coinGroup)) {
                    isTargetAccount = true;
                    break;
                }
            }

            if (!isTargetAccount) {
                accounts.remove(account);
                // Steps the index back after a removal, so the element that moved into slot i is
                // checked next. For example, removing index 2 from [a,b,c,d] moves d to index 2,
                // and d is checked on the next pass.
                i--;
            }
        }
    }

    /**
     * Maps each requested coin type to its coin group, in the same order; returns null when no
     * coin types are given.
     */
    private String[] getCoinGroupArray(CoinType...coinTypeList) {
        if (coinTypeList == null || coinTypeList.length < 1) {
            return null;
        }

        String[] coinGroups = new String[coinTypeList.length];
        for (int i = 0; i < coinTypeList.length; i++) {
            coinGroups[i] = coinTypeList[i].getCoinGroup();
        }

        return coinGroups;
    }

    /*
     * Get Device Info
     */
    private synchronized DcentResponseParam.DcentGetInfoResponseBody getDeviceInfo() {
        // Reads id, label and firmware version from the dongle; returns null on no reply, an error
        // status or a parse error. Callers store the result in _deviceInfo.
        DcentRequestParam.Builder builder = new DcentRequestParam.Builder(Dcent.Command.GET_INFO, "device");
        final String jsonString = _wami.sendAndReceive(builder.build().toString());
        if (jsonString == null)
            return null;

        DcentResponseParam.DcentGetInfoResponseBody result = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            DcentResponseParam responseParam = mapper.readValue(jsonString, DcentResponseParam.class);
            if (!responseParam.getResponse().getHeader().getStatus().equals("success")) {
                DcentResponseParam.DcentErrorResponseBody erorBody =
                        (DcentResponseParam.DcentErrorResponseBody) responseParam.getResponse().getBody();
                debugShowToast(erorBody.getErrorMessage(), true);
            } else {
                result = (DcentResponseParam.DcentGetInfoResponseBody) responseParam.getResponse().getBody();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /*
     * Set Device Label
     */
    private synchronized boolean setDeviceLabel(String label) {
        // Asks the dongle to change its own label; returns true only on a success status.
        DcentRequestParam.Builder builder = new DcentRequestParam.Builder(Dcent.Command.SET_LABEL, "device")
                .setLabel(label);

        final String jsonString = _wami.sendAndReceive(builder.build().toString());
        if (jsonString == null)
            return false;

        boolean result = false;
        ObjectMapper mapper = new ObjectMapper();
        try {
            DcentResponseParam responseParam = mapper.readValue(jsonString, DcentResponseParam.class);
            if (!responseParam.getResponse().getHeader().getStatus().equals("success")) {
                DcentResponseParam.DcentErrorResponseBody erorBody =
                        (DcentResponseParam.DcentErrorResponseBody) responseParam.getResponse().getBody();
                debugShowToast(erorBody.getErrorMessage(), true);
            } else {
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Derives an address from account, chain and key indexes. chainIndex true selects chain 1,
     * false selects chain 0; for example, account 0, false, key 5 gives m/44'/coin'/0'/0/5.
     * Ethereum and RSK addresses are wrapped with their path as EthereumAddress, and other coins
     * are parsed with Address.fromString. Returns null when the dongle gives no address.
     */
    @Deprecated
    public Address getAddress(CoinType coinType, int accountIndex, boolean chainIndex, int keyIndex) {
        final HdKeyPath keyPath =  coinType.getBip44CoinType().
                getHardenedChild(accountIndex).
                getNonHardenedChild(chainIndex ? 1 : 0).
                getNonHardenedChild(keyIndex);

        Address       address = null;
        final String  dongleAddress = getAddress(keyPath);
        if (dongleAddress == null)
            return null;

        switch (coinType) {
            case RSK:
            case ETHEREUM: {
                address = new EthereumAddress(keyPath.toString(), dongleAddress);
            } break;
            default: {
                address = Address.fromString(dongleAddress);
            } break;
        }

        return address;
    }


    /*
     * Json Request String format
     */
    private JSONObject getJsonRequest(String requestTo, String commandType) {
        // Builds the envelope
        // {"request":{"header":{"version":"1.0","request_to":...},"body":{"command":...,"parameter":{}}}}.
        // Callers reach the empty parameter object through the returned root and fill it in place,
        // because the nested objects are held by reference.
        JSONObject requestObj = new JSONObject();
        JSONObject requestRoot = new JSONObject();
        JSONObject header = new JSONObject();
        JSONObject body = new JSONObject();
        JSONObject parameter = new JSONObject();

        try {
            requestRoot.put("request", requestObj);
            requestObj.put("header", header);
            requestObj.put("body", body);

            header.put("version", "1.0");
            header.put("request_to", requestTo);
            body.put("command", commandType);
            body.put("parameter", parameter);
            return requestRoot;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes each byte as two lowercase hex digits. Formatter treats a negative byte as unsigned,
     * so (byte)-1 becomes "ff" and {0x0a, -1} becomes "0aff".
     */
    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Sends an Ethereum transaction to the dongle for signing and returns the raw JSON reply
     * without parsing it. Returns null when there is no reply or building the request fails.
     * Amounts, gas and chain id are passed through as given; to and data are left out when null or
     * blank.
     */
    public String getEthereumSendTransaction(HdKeyPath keyPath, String nonce,
                                             String to, String value, String gas_lim, String gas_price,
                                             String data, String chain_id) {
        final String requestTo = getRequestTo(keyPath.toString());
        JSONObject jReq = getJsonRequest(requestTo, "transaction");
        String jsonString = null;
        try {
            JSONObject parameter = jReq.getJSONObject("request").getJSONObject("body").getJSONObject("parameter");
            parameter.put("nonce", nonce);
            parameter.put("gas_price", gas_price);
            parameter.put("gas_limit", gas_lim);
            if (to != null && to.trim().length() > 0) {
                parameter.put("to", to);
            }
            parameter.put("value", value);
            if (data != null && data.trim().length() > 0) {
                parameter.put("data", data);
            }
            parameter.put("chain_id", chain_id);
            parameter.put("key", keyPath.toString());
            Log.d("signdebug", "check to ethereum request sign transaction : " + parameter.toString());
            // Every backslash is removed from the serialized JSON before sending. This undoes the
            // escaping the JSON library adds before slashes, such as those in the key path, and
            // also drops any other backslash in a value.
            jsonString = _wami.sendAndReceive(jReq.toString().replaceAll("\\\\", ""));
            Log.d("signdebug", "check to ethereum response sign transaction : " + jsonString);
        } catch (JSONException e) {
        }
        return jsonString;
    }

    /**
     * Token transfer form. The token's name, contract address, recipient, decimals, value and
     * symbol go into a nested contract object, while nonce, gas, chain id and key stay at the top
     * level. request_to is rrc20 for an RSK path, rrc20-testnet for RSK testnet, and erc20 for
     * every other coin; an Ethereum key path, for example, gives erc20. Returns the raw reply or
     * null.
     */
    public String getContractTransaction(HdKeyPath keyPath, String nonce,
                                             String to, String value, String gas_lim, String gas_price,
                                             String contract_name, String contract_address, String contract_decimals,
                                             String contract_symbol, String chain_id) {
        final String requestTo = getRequestTo(keyPath.toString());
        JSONObject jReq = getJsonRequest(requestTo.equals("rsk") ? "rrc20" : requestTo.equals("rsk-testnet") ?
                "rrc20-testnet" : "erc20", "transaction");
        String jsonString = null;
        try {
            JSONObject parameter = jReq.getJSONObject("request").getJSONObject("body").getJSONObject("parameter");
            parameter.put("nonce", nonce);
            parameter.put("gas_price", gas_price);
            parameter.put("gas_limit", gas_lim);
            parameter.put("chain_id", chain_id);

            JSONObject contract = new JSONObject();
            contract.put("name", contract_name);
            contract.put("address", contract_address);
            contract.put("to", to);
            contract.put("decimals", contract_decimals);
            contract.put("value", value);
            contract.put("symbol", contract_symbol);
            parameter.put("contract", contract);
            parameter.put("key", keyPath.toString());
            Log.d("signdebug", "check to erc20 request sign transaction : " + parameter.toString());
            jsonString = _wami.sendAndReceive(jReq.toString().replaceAll("\\\\", ""));
            Log.d("signdebug", "check to erc20 response sign transaction : " + jsonString);
        } catch (JSONException e) {
        }

        return jsonString;
    }

    /**
     * Builds a signing request from an unsigned UTXO transaction: version, lock time, one input
     * per funding output and one output per transaction output, with key paths under
     * m/44'/coin'/account'/. Returns null if an input address does not belong to the account, if
     * building the JSON or parsing the reply fails, if no reply arrives, or if the signed hex does
     * not parse as a transaction.
     */
    @Override
    public Transaction getSignedTransaction(StandardTransactionBuilder.UnsignedTransaction unsigned, Bip44DcentAccount account) {
        Log.d(TAG, "getSignedTransaction: " + unsigned.toString());

        String debugErrMessage = null;

        final String requestTo = getRequestTo(account.getCoinType());
        JSONObject jReq = getJsonRequest(requestTo, "transaction");
        String jsonString = null;

        final StandardTransactionBuilder.UnsignedTransaction utx = unsigned;
        final Transaction tx = Transaction.fromUnsignedTransaction(utx);
        final int nVersion = tx.version;
        final int nInputs = utx.getFundingOutputs().length;
        final int nOutputs = utx.getOutputs().length;

        // Example: coin index 0 and account index 2 give m/44'/0'/2'/, so an address at chain 1,
        // index 5 is sent as m/44'/0'/2'/1/5.
        final String strWalletRoot = "m/44'/" + account.getBip44CoinType().getLastIndex() + "'/" + account.getAccountIndex() + "'/";

        try {
            JSONObject parameter = jReq.getJSONObject("request").getJSONObject("body").getJSONObject("parameter");
            // Version
            parameter.put("version", nVersion);

            JSONArray inputList = new JSONArray();
            JSONArray outputList = new JSONArray();
            parameter.put("input", inputList);
            parameter.put("output", outputList);

            // Lock Time
            parameter.put("locktime", utx.getLockTime());

            // Inputs
            for (int i = 0; i < nInputs; i++) {
                UnspentTransactionOutput prevOut = utx.getFundingOutputs()[i];
                JSONObject input = new JSONObject();
                inputList.put(i, input);

                // Each input carries the full previous transaction, hex encoded and looked up in
                // the account by the outpoint hash, plus the index of the output being spent.
                input.put("prev_tx", byteArrayToHex(account.getTransaction(prevOut.outPoint.hash).binary));
                input.put("utxo_idx", prevOut.outPoint.index);
                if (prevOut.script.isCoinBase()) {
                        input.put("type", "p2pk");
                } else {
                        input.put("type", "p2pkh");
                }

                final Address inputAddress = prevOut.script.getAddress(account.getNetwork());
                Optional<Integer[]> maybeAddressPair = account.getAddressId(inputAddress);
                // Each input needs a chain and index within this account to build its key path; a
                // single unknown address stops the whole request.
                if (!maybeAddressPair.isPresent()) {
                    debugErrMessage = "No Address";
                    Log.e(TAG, debugErrMessage);
                    return null;
                }
                input.put("key", strWalletRoot + maybeAddressPair.get()[0] + "/" + maybeAddressPair.get()[1]);
            }

            // Outputs
            for (int i = 0; i < nOutputs; i++) {
                TransactionOutput txOutput = utx.getOutputs()[i];
                JSONObject output = new JSONObject();
                outputList.put(i, output);

                output.put("value", txOutput.value);
                JSONArray toList = new JSONArray();
                output.put("to", toList);
                final Address outputAddress = txOutput.script.getAddress(account.getNetwork());

                Optional<Integer[]> maybeAddressPair = account.getAddressId(outputAddress);

                // An output to one of the account's own chain 1 addresses is sent as change with
                // its key path, for example m/44'/0'/2'/1/5. Any other output, including one to
                // the account's receiving chain, is sent by address text: as p2sh when it begins
                // with "3", and as p2pkh otherwise.
                if (maybeAddressPair.isPresent() && maybeAddressPair.get()[0] == 1) {
                    output.put("type", "change");
                    toList.put(strWalletRoot + maybeAddressPair.get()[0] + "/" + maybeAddressPair.get()[1]);
                } else {
                    String outputAddressString = outputAddress.toString();
                    if (outputAddressString.startsWith("3"))
                        output.put("type", "p2sh");
                    else
                        output.put("type", "p2pkh");

                    toList.put(outputAddressString);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        jsonString = _wami.sendAndReceive(jReq.toString().replaceAll("\\\\", ""));
        if(jsonString == null) {
            return null;
        }

        try {
            // The signed transaction is read as hex from response.body.parameter.signed; a reply
            // without that field throws JSONException and gives null.
            JSONObject ret = new JSONObject(jsonString);
            ret = ret.getJSONObject("response").getJSONObject("body").getJSONObject("parameter");
            jsonString = ret.getString("signed");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        Transaction signed = null;
        try {
            signed = Transaction.fromBytes(hexStringToByteArray(jsonString));
        } catch (Transaction.TransactionParsingException e) {
            e.printStackTrace();
            return null;
        }

        return signed;
    }

    /**
     * Decodes two hex digits per byte, high nibble first: "0aff" gives 0x0a, then 0xff stored as
     * (byte)-1. Expects an even length, because each step also reads the character after i.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                     + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Maps a key path in text form to the dongle's coin name through the path's BIP44 coin-type
     * part; a path without one throws IllegalArgumentException.
     */
    private String getRequestTo(String HDKeyPath) {
        Optional<Bip44CoinType> maybeBip44CoinType = HdKeyPath.valueOf(HDKeyPath).findPartOf(Bip44CoinType.class);
        if (!maybeBip44CoinType.isPresent()) {
            throw new IllegalArgumentException(String.format("Unsupported coin type path: %s", HDKeyPath));
        }
        return getRequestTo(maybeBip44CoinType.get().getLastIndex());
    }

    /**
     * Coin names sent as request_to. Any other coin type throws IllegalArgumentException, which
     * reaches the callers of getAddress and the signing methods.
     */
    private String getRequestTo(int coinType) {
        switch (coinType) {
            case Bip44PathCoinType.BITCOIN:  // Bitcoin
                return "bitcoin";
            case Bip44PathCoinType.BITCOIN_TESTNET:  // Bitcoin Testnet
                return "bitcoin-testnet";
            case Bip44PathCoinType.MONACOIN: // Monacoin
                return "monacoin";
            case Bip44PathCoinType.ETHEREUM: // Ethereum
                return "ethereum";
            case Bip44PathCoinType.RIPPLE: // Ripple
                return "ripple";
            case Bip44PathCoinType.RSK: // Rootstock Mainnet
                return "rsk";
            case Bip44PathCoinType.RSK_TESTNET: // Rootstock Testnet
                return "rsk-testnet";
            default:
                throw new IllegalArgumentException(String.format("Unsupported coin type: %d", coinType));
        }
    }

    private void debugShowToast(String text, boolean withLong) {
    }

    @Override
    public int getBIP44AccountType() {
        return 6;
    }

    @Override
    public Transaction getSignedTransaction(StandardTransactionBuilder.UnsignedTransaction utx, Bip44AccountExternalSignature account) {
        return null;
    }


 }
