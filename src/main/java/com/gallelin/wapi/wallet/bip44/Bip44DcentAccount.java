/*
 * Tracks a BIP44 account whose addresses come from Bip44DcentAccountManager and whose transactions
 * are signed by an ExternalSignatureProvider, since this class returns no private or public keys
 * itself. Two bidirectional maps hold the known external (chain 0) and internal (chain 1)
 * addresses by index, while Bip44AccountContext holds the activity counters, discovery time and
 * flags and is persisted through the backing after changes. A sync first runs discovery when a
 * full sync is requested or a day has passed, repeating inventory queries over a look-ahead window
 * until no counter moves, and then refreshes unspent outputs, young transactions and the cached
 * balance. In R-mode, which _rmode enables and nothing here turns off, the current receive and
 * change indexes wrap within the first 10 external and 5 internal addresses. Separate "real"
 * counters keep the highest index seen beyond that window and decide how far addresses are derived
 * and scanned.
 */
package com.gallelin.wapi.wallet.bip44;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.mrd.bitlib.StandardTransactionBuilder;
import com.mrd.bitlib.StandardTransactionBuilder.InsufficientFundsException;
import com.mrd.bitlib.StandardTransactionBuilder.OutputTooSmallException;
import com.mrd.bitlib.StandardTransactionBuilder.UnableToBuildTransactionException;
import com.mrd.bitlib.StandardTransactionBuilder.UnsignedTransaction;
import com.mrd.bitlib.crypto.InMemoryPrivateKey;
import com.mrd.bitlib.crypto.PublicKey;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.model.ScriptOutput;
import com.mrd.bitlib.model.Transaction;
import com.mrd.bitlib.model.UnspentTransactionOutput;
import com.mrd.bitlib.model.hdpath.Bip44CoinType;
import com.mrd.bitlib.model.hdpath.HdKeyPath;
import com.mrd.bitlib.util.Sha256Hash;
import com.gallelin.wapi.api.Wapi;
import com.gallelin.wapi.api.WapiException;
import com.gallelin.wapi.api.request.QueryTransactionInventoryRequest;
import com.gallelin.wapi.api.response.QueryTransactionInventoryResponse;
import com.gallelin.wapi.model.Balance;
import com.gallelin.wapi.model.TransactionEx;
import com.gallelin.wapi.model.TransactionOutputEx;
import com.gallelin.wapi.wallet.AbstractAccount;
import com.gallelin.wapi.wallet.Bip44AccountBacking;
import com.gallelin.wapi.wallet.KeyCipher;
import com.gallelin.wapi.wallet.SyncMode;
import com.gallelin.wapi.wallet.WalletAccount;
import com.gallelin.wapi.wallet.WalletManager;
import com.gallelin.wapi.wallet.currency.CurrencyBasedBalance;
import com.gallelin.wapi.wallet.currency.CurrencyValue;
import com.gallelin.wapi.wallet.currency.ExactMonacoinValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Bip44DcentAccount extends AbstractAccount {

   /**
    * Number of internal addresses derived beyond the last real internal index with activity; it is
    * also the change-chain window for full syncs and discovery.
    */
   protected static final int INTERNAL_FULL_ADDRESS_LOOK_AHEAD_LENGTH = 10;
   /**
    * NORMAL_SYNC window for change addresses: the current index ini and ini+1.
    */
   private static final int INTERNAL_MINIMAL_ADDRESS_LOOK_AHEAD_LENGTH = 1;

   /**
    * Width of the R-mode change window: 10 / 2 = 5, so current change indexes wrap through 0..4
    * and only activity at index 5 or above moves the real internal counter.
    */
   private static final int INTERNAL_RMODE_ADDRESS_LOOK_AHEAD_LENGTH = (INTERNAL_FULL_ADDRESS_LOOK_AHEAD_LENGTH / 2);

   // This is the address look ahead used to create more receiving addresses
   protected static final int EXTERNAL_FULL_ADDRESS_LOOK_AHEAD_LENGTH = 20;
   /**
    * With this value, NORMAL_SYNC covers receiving indexes eni-3 through eni+4, which is eight
    * addresses.
    */
   private static final int EXTERNAL_MINIMAL_ADDRESS_LOOK_AHEAD_LENGTH = 4;

   /**
    * 20 / 2 = 10, so in R-mode receiving indexes cycle through 0..9 and only activity at index 10
    * or above moves the real external counter.
    */
   private static final int EXTERNAL_RMODE_ADDRESS_LOOK_AHEAD_LENGTH = (EXTERNAL_FULL_ADDRESS_LOOK_AHEAD_LENGTH / 2);

   private static final long FORCED_DISCOVERY_INTERVAL_MS = 24 * 60 * 60 * 1000; // We force discovery once a day
   /**
    * Not final because initContext replaces it. Every index calculation in this class reads its
    * counters.
    */
   protected Bip44AccountContext _context;
   protected final Bip44DcentAccountManager _accountManager;

   protected final Bip44AccountBacking _backing;
   /**
    * Produces the signed transaction in signTransaction.
    */
   private final ExternalSignatureProvider _sigProvider;
   /**
    * Null while archived, or when the manager supplied no address. ensureAddressIndexes refreshes
    * it, and getReceivingAddressPath rebuilds it lazily.
    */
   private Address _currentReceivingAddress;
   /**
    * Set for the duration of doSynchronization and read through isSynchronizing. It is volatile so
    * other threads see it without taking the account lock.
    */
   protected volatile boolean _isSynchronizing;
   /**
    * Enables R-mode. Nothing in this class reassigns it, so the R-mode branches below are the ones
    * that run.
    */
   private boolean _rmode = true;
   /**
    * Address-to-index maps, where lookups by index go through inverse(). A BiMap put throws if the
    * index is already bound to a different address, so callers check the index before inserting.
    */
   protected BiMap<Address, Integer> _externalAddresses;
   protected BiMap<Address, Integer> _internalAddresses;

   public Bip44DcentAccount(Bip44AccountContext context, Bip44DcentAccountManager accountManager, NetworkParameters network,
                            Bip44AccountBacking backing, Wapi wapi, ExternalSignatureProvider sigProvider) {
      super(backing, network, wapi);
      _backing = backing;
      _accountManager = accountManager;
      _context = context;
      _externalAddresses = HashBiMap.create();
      _internalAddresses = HashBiMap.create();
      _sigProvider = sigProvider;

      type = WalletAccount.Type.BTCBIP44;

      // An archived account keeps empty address maps, no receiving address and no cached balance
      // until activateAccount rebuilds them.
      if (isArchived()) {
         return;
      }

      // Initialize the current receiving address
      _currentReceivingAddress = _accountManager.getAddress(0);

      // Fills both address maps. It may replace the index-0 address set above with the one at the
      // current external index, and posts RECEIVING_ADDRESS_CHANGED when that address differs.
      ensureAddressIndexes();

      // Calculate the cached balance
      _cachedBalance = calculateLocalBalance();
   }

   public String getLabel() {
      return _context.getLabel();
   }

   public void setLabel(String label) {
      _context.setLabel(label);
      _context.persistIfNecessary(_backing);
   }

   public Bip44AccountContext getBip44AccountContext() {
      return _context;
   }

   public Bip44DcentAccountManager getBip44DcentAccountManager() {
      return _accountManager;
   }

   public boolean isSynced() {
      return _context.isSynced();
   }

   public void setSynced() {
      // Returning early skips a persist when the flag is already set. updateUnspentOutputs clears
      // the flag again.
      if (_context.isSynced()) return;
      _context.setSynced(true);
      _context.persistIfNecessary(_backing);
   }

   @Override
   public UUID getId() {
      return _context.getId();
   }

   @Override
   public CurrencyBasedBalance getCurrencyBasedBalance() {
      // For the Monacoin coin type the balance is converted directly. All other coin types use the
      // inherited conversion.
      if (getBip44CoinType().equals(HdKeyPath.BIP44_MONA)) {
         Balance balance = getBalance();
         long spendableBalance = balance.getSpendableBalance();
         long sendingBalance = balance.getSendingBalance();
         long receivingBalance = balance.getReceivingBalance();

         // A negative spendable amount is rejected, whereas negative sending and receiving amounts
         // are clamped to 0 below.
         if (spendableBalance < 0) {
            throw new IllegalArgumentException(
                    String.format(Locale.getDefault(),
                            "spendableBalance < 0: %d; account: %s",
                            spendableBalance, getClass().toString()));
         }
         if (sendingBalance < 0) {
            sendingBalance = 0;
         }
         if (receivingBalance < 0) {
            receivingBalance = 0;
         }

         ExactMonacoinValue confirmed = ExactMonacoinValue.from(spendableBalance);
         ExactMonacoinValue sending = ExactMonacoinValue.from(sendingBalance);
         ExactMonacoinValue receiving = ExactMonacoinValue.from(receivingBalance);

         return new CurrencyBasedBalance(confirmed, sending, receiving);
      } else {
         return super.getCurrencyBasedBalance();
      }
   }

   @Override
   public boolean isArchived() {
      return _context.isArchived();
   }

   @Override
   public boolean isActive() {
      return !isArchived();
   }

   @Override
   public synchronized void archiveAccount() {
      if (_context.isArchived()) {
         return;
      }

      // Wipes all data and rebuilds the context with the archived flag set. Addresses and balance
      // are not rebuilt, because the account is no longer active.
      clearInternalStateInt(true);
      _context.persistIfNecessary(_backing);
   }

   @Override
   public synchronized void activateAccount() {
      if (!_context.isArchived()) {
         return;
      }

      // Same wipe with the archived flag cleared, after which clearInternalStateInt derives the
      // addresses and computes the balance again.
      clearInternalStateInt(false);
      _context.persistIfNecessary(_backing);
   }

   @Override
   public synchronized void dropCachedData() {
      if (_context.isArchived()) {
         return;
      }
      clearInternalStateInt(false);
      _context.persistIfNecessary(_backing);
   }

   @Override
   public boolean isValidEncryptionKey(KeyCipher cipher) {
      return _accountManager.isValidEncryptionKey(cipher);
   }

   @Override
   public Transaction signTransaction(UnsignedTransaction unsignedTransaction, KeyCipher cipher)
           throws KeyCipher.InvalidKeyCipher {
      // Archived accounts cannot sign. The cipher is only checked against the manager and is not
      // passed to the provider, which receives the unsigned transaction and this account.
      checkNotArchived();
      if (!isValidEncryptionKey(cipher)) {
         throw new KeyCipher.InvalidKeyCipher();
      }
      return _sigProvider.getSignedTransaction(unsignedTransaction, this);
   }

   /**
    * Storage is wiped first, then the in-memory maps, receiving address and balance, so no state
    * from before the reset survives.
    */
   private void clearInternalStateInt(boolean archive) {
      // Wipe everything in database
      _backing.clear();
      _externalAddresses.clear();
      _internalAddresses.clear();
      _currentReceivingAddress = null;

      // Wipe everything in memory
      _cachedBalance = null;

      // Re-initialize account specific context
      initContext(archive);
      // isActive reads the context that initContext just built, so it reflects the archive
      // argument.
      if (isActive()) {
         ensureAddressIndexes();

         // Calculate the cached balance
         _cachedBalance = calculateLocalBalance();
      }
   }

   /**
    * Builds a fresh context that keeps only the id, coin type, account index, account type and
    * sub-id. Other values of the old context, such as the label, the activity counters, the
    * discovery time and the block height, are not copied.
    */
   protected void initContext(boolean isArchived) {
      _context = new Bip44AccountContext(
              _context.getId(), _context.getCoinType(), _context.getAccountIndex(), isArchived,
              _context.getAccountType(), _context.getAccountSubId());
      // The write is unconditional here, unlike the persistIfNecessary calls elsewhere.
      _context.persist(_backing);
   }

   /**
    * -1 is the counter's value before any external activity. In R-mode the counter wraps to idx %
    * 10 but never returns to -1, so this stays true once activity was seen.
    */
   public boolean hasHadActivity() {
      return _context.getLastExternalIndexWithActivity() != -1;
   }

   public int getAccountIndex() {
      return _context.getAccountIndex();
   }

   /**
    * The coin-type path followed by the hardened account index. Receiving addresses sit below it
    * at 0/index.
    */
   public HdKeyPath getAccountPath() {
      return getBip44CoinType().getHardenedChild(getAccountIndex());
   }

   private void ensureAddressIndexes() {
      // Ensure that all required addresses are there
      ensureAddressIndexes(true);
      ensureAddressIndexes(false);

      // Update current receiving address if necessary
      int currentExternalIndex = getCurrentExternalIndex();
      // Looks the address up by index through the inverse map. It falls back to the
      // single-argument manager call when that index has not been derived yet.
      Address address = _externalAddresses.inverse().get(currentExternalIndex);
      if (address == null) {
         address = _accountManager.getAddress(currentExternalIndex);
         if (address != null) {
            _externalAddresses.put(address, currentExternalIndex);
         }
      }
      // The event fires only when the address really changes, so the calls made after every
      // transaction do not notify listeners needlessly.
      if (address != null && !address.equals(_currentReceivingAddress)) {
         _currentReceivingAddress = address;
         postEvent(WalletManager.Event.RECEIVING_ADDRESS_CHANGED);
      }
   }

   /**
    * Returns the next unused receiving index. In R-mode it wraps: with the last active external
    * index at 9, (9 + 1) % 10 = 0, so receiving returns to address 0.
    */
   private int getCurrentExternalIndex() {
      int realIndex = _context.getLastExternalIndexWithActivity() + 1;
      if (_rmode) {
         return realIndex % EXTERNAL_RMODE_ADDRESS_LOOK_AHEAD_LENGTH;
      }
      return realIndex;
   }

   /**
    * Same for change addresses: a last internal index of 4 gives (4 + 1) % 5 = 0.
    */
   private int getCurrentInternalIndex() {
      int realIndex = _context.getLastInternalIndexWithActivity() + 1;
      if (_rmode) {
         return realIndex % INTERNAL_RMODE_ADDRESS_LOOK_AHEAD_LENGTH;
      }
      return realIndex;
   }

   /**
    * Unlike getCurrentExternalIndex, this never wraps. In R-mode it is one past the highest
    * external index seen at or beyond the window, so a real counter of 13 gives 14.
    */
   private int getCurrentRealExternalIndex() {
      int index = _rmode ? _context.getLastRealExternalIndexWithActivity() : _context.getLastExternalIndexWithActivity();
      return index + 1;
   }

   private int getCurrentRealInternalIndex() {
      int index = _rmode ? _context.getLastRealInternalIndexWithActivity() : _context.getLastInternalIndexWithActivity();
      return index + 1;
   }

   /**
    * Derives addresses from the top of the wanted range downward and stops at the first index
    * already in the map, assuming every lower index is present. Example: a real external counter
    * of 13 gives required = 33; if 0..19 are known, indexes 33 down to 20 are derived. Indexes the
    * manager cannot supply are skipped and retried on a later call.
    */
   private void ensureAddressIndexes(boolean internal) {
      BiMap<Address, Integer> addresses;
      int required;
      if (internal) {
         addresses = _internalAddresses;
         required = _context.getLastRealInternalIndexWithActivity() + INTERNAL_FULL_ADDRESS_LOOK_AHEAD_LENGTH;
      } else {
         addresses = _externalAddresses;
         required = _context.getLastRealExternalIndexWithActivity() + EXTERNAL_FULL_ADDRESS_LOOK_AHEAD_LENGTH;
      }
      for (int i = required; i >= 0; i--) {
         if (addresses.inverse().containsKey(i)) {
            // Stop once we reach an index we already have
            break;
         }
         Address address = _accountManager.getAddress(internal, i);
         if (address != null) {
            addresses.put(address, i);
         }
      }
   }

   /**
    * Chooses the addresses whose unspent outputs get refreshed. Every range is inclusive and
    * contains only indexes already in the maps.
    */
   private List<Address> getAddressesToSync(SyncMode mode) {
      int ini = getCurrentInternalIndex();
      int eni = getCurrentExternalIndex();

      List<Address> addressList;
      // R-mode時は常に全探索
      if (_rmode) {
         // Because the current indexes wrap, a window around them would not reach addresses past
         // the R-mode window. Every R-mode sync therefore covers index 0 up to the real indexes
         // plus the look-ahead.
         mode = SyncMode.FULL_SYNC_CURRENT_ACCOUNT_FORCED;
      }
      if (mode.mode.equals(SyncMode.Mode.FULL_SYNC)) {
         // return the whole address space for this account
         // get all addresses up to highest known index with activity plus
         // look ahead

         // we will always look at least EXTERNAL_FULL_ADDRESS_LOOK_AHEAD_LENGTH
         // addresses
         addressList = Lists.newArrayList(getAddressRange(true, 0, getCurrentRealInternalIndex() + INTERNAL_FULL_ADDRESS_LOOK_AHEAD_LENGTH));
         // Example: a real external counter of 13 gives external indexes 0 through 14 + 20 = 34,
         // with missing ones left out.
         addressList.addAll(getAddressRange(false, 0, getCurrentRealExternalIndex() + EXTERNAL_FULL_ADDRESS_LOOK_AHEAD_LENGTH));
      } else if (mode.mode.equals(SyncMode.Mode.NORMAL_SYNC)) {

         // NORMAL_SYNC covers change indexes ini and ini+1 and receiving indexes eni-3 through
         // eni+4. getAddressRange clamps the lower bound to 0.
         addressList = Lists.newArrayList(getAddressRange(true, ini, ini + INTERNAL_MINIMAL_ADDRESS_LOOK_AHEAD_LENGTH));
         addressList.addAll(getAddressRange(false, eni - EXTERNAL_MINIMAL_ADDRESS_LOOK_AHEAD_LENGTH + 1,
                 eni + EXTERNAL_MINIMAL_ADDRESS_LOOK_AHEAD_LENGTH));
      } else if (mode.mode.equals(SyncMode.Mode.FAST_SYNC)) {
         // just get the address we most likely need
         addressList = Lists.newArrayList(_accountManager.getAddress(true, ini + 1));
         // FAST_SYNC takes the change address after the current one straight from the manager,
         // plus receiving indexes eni to eni+2.
         addressList.addAll(getAddressRange(false, eni, eni + 2));
      } else if (mode.mode.equals(SyncMode.Mode.ONE_ADDRESS) && mode.addressToSync != null) {
         // ONE_ADDRESS accepts only an address already in one of the maps. A ONE_ADDRESS mode with
         // no address falls through to the error below.
         if (!isMine(mode.addressToSync)) {
            throw new IllegalArgumentException("Address " + mode.addressToSync
                    + " is not part of my account addresses");
         }

         addressList = Lists.newArrayList(mode.addressToSync);
      } else {
         throw new IllegalArgumentException("Unexpected SyncMode");
      }

      return ImmutableList.copyOf(addressList);
   }

   /**
    * Clamps start to 0 and walks start..end inclusive, leaving out indexes not derived yet. For
    * example, (false, -3, 4) looks up external indexes 0..4.
    */
   private List<Address> getAddressRange(boolean internal, int start, int end) {
      start = Math.max(0, start);
      List<Address> addresses = new ArrayList<Address>(end - start + 1);
      for (int i = start; i <= end; i++) {
         Address address;
         if (internal) {
            address = _internalAddresses.inverse().get(i);
         } else {
            address = _externalAddresses.inverse().get(i);
         }

         if (address != null) {
            addresses.add(address);
         }
      }
      return addresses;
   }

   /**
    * Logs the counters as last|real pairs for each chain. With short_message false it also logs
    * every address held here (AC) and in the manager (AM).
    */
   private void dumpAddresses(boolean short_message) {
      _logger.logDebug(getNetwork().getNetworkType().toString() + " " +
              getAccountPath() +
              " 「" + getLabel() + "」 " +
              "(" + "IN: " + _context.getLastInternalIndexWithActivity() + "｜" + _context.getLastRealInternalIndexWithActivity() + ", " +
              "EX: " + _context.getLastExternalIndexWithActivity() + "｜" + _context.getLastRealExternalIndexWithActivity() + ")");

      if (short_message) return;

      for (Address a : _internalAddresses.keySet()) {
         _logger.logDDebug("AC IN[" + _internalAddresses.get(a) + "] " + a.toString());
      }
      for (Address a : _externalAddresses.keySet()) {
         _logger.logDDebug("AC EX[" + _externalAddresses.get(a) + "] " + a.toString());
      }

      BiMap<Integer, Address> internalAddresses = _accountManager.getInternalAddresses();
      for (Address a : internalAddresses.inverse().keySet()) {
         _logger.logDDebug("AM IN[" + internalAddresses.inverse().get(a) + "] " + a.toString());
      }
      BiMap<Integer, Address> externalAddresses = _accountManager.getExternalAddresses();
      for (Address a : externalAddresses.inverse().keySet()) {
         _logger.logDDebug("AM EX[" + externalAddresses.inverse().get(a) + "] " + a.toString());
      }
   }
   /**
    * The whole sync holds the account lock. needsDiscovery can upgrade any mode to a forced full
    * sync, and only full syncs run discovery before outputs are refreshed. The finally block
    * clears the flag on every exit, including exceptions.
    */
   @Override
   public synchronized boolean doSynchronization(SyncMode mode) {
      // Dont do anything, if we are archived
      checkNotArchived();
      _isSynchronizing = true;
      _logger.logInfo("Starting sync: " + mode);
      dumpAddresses(true);

      // Example: a last discovery more than 86,400,000 ms ago forces
      // FULL_SYNC_CURRENT_ACCOUNT_FORCED, whatever mode was requested.
      if (needsDiscovery()) {
         mode = SyncMode.FULL_SYNC_CURRENT_ACCOUNT_FORCED;
      }

      try {
         if (mode.mode == SyncMode.Mode.FULL_SYNC) {
            if (!discovery()) {
               return false;
            }
         }
         return updateUnspentOutputs(mode);
      } finally {
         _isSynchronizing = false;
      }
   }

   private boolean needsDiscovery() {
      // Find out if its time for a discovery round (and force a resync if we are)
      return !isArchived() && _context.getLastDiscovery() + FORCED_DISCOVERY_INTERVAL_MS < System.currentTimeMillis();
   }

   /**
    * Repeats doDiscovery while it reports moved counters. On a server error the timestamp is left
    * unchanged, so needsDiscovery keeps forcing full syncs until a round succeeds.
    */
   private synchronized boolean discovery() {
      // First discover new transactions by looking through addresses
      try {
         while (doDiscovery()) {
            // Nothing to do here
         }
      } catch (WapiException e) {
         _logger.logError("Server connection failed with error code: " + e.errorCode, e);
         postEvent(WalletManager.Event.SERVER_CONNECTION_ERROR);
         return false;
      }
      // Update last discovery timestamp
      _context.setLastDiscovery(System.currentTimeMillis());
      _context.persistIfNecessary(_backing);
      return true;
   }

   /**
    * Queries one window per round. In R-mode this is the fixed wrap windows (external 0..9,
    * internal 0..4) plus 20 external and 10 internal addresses from the real indexes onward. When
    * a real index lies inside the wrap window, an address can be listed twice; a rei of 0, for
    * example, adds external 0..9 twice.
    */
   private boolean doDiscovery() throws WapiException {
      // We make sure, that we have some addresses beyond the highest address with
      // activity
      ensureAddressIndexes();

      // Collect the addresses we want to look for
      List<Address> lookAheadIncoming = new ArrayList<Address>();
      BiMap<Integer, Address> eia = _externalAddresses.inverse();
      BiMap<Integer, Address> iia = _internalAddresses.inverse();

      // The look-ahead starts one past the real counters, so each round moves the window as far as
      // the previous round's activity reached.
      int rei = getCurrentRealExternalIndex();
      int rii = getCurrentRealInternalIndex();

      // Add external look ahead addresses
      if (_rmode) {
         for (int i = 0; i < EXTERNAL_RMODE_ADDRESS_LOOK_AHEAD_LENGTH; i++) {
            Address address = eia.get(i);
            if (address != null) {
               lookAheadIncoming.add(address);
            }
         }
      }
      // 番地指定しているが、それは Real External Index に対するもの
      for (int i = 0; i < EXTERNAL_FULL_ADDRESS_LOOK_AHEAD_LENGTH; i++) {
         Address address = eia.get(rei + i);
         if (address != null) {
            lookAheadIncoming.add(address);
         }
      }

      // Add internal look ahead addresses
      if (_rmode) {
         for (int i = 0; i < INTERNAL_RMODE_ADDRESS_LOOK_AHEAD_LENGTH; i++) {
            Address address = iia.get(i);
            if (address != null) {
               lookAheadIncoming.add(address);
            }
         }
      }
      // 番地指定しているが、それは Real Internal Index に対するもの
      for (int i = 0; i < INTERNAL_FULL_ADDRESS_LOOK_AHEAD_LENGTH; i++) {
         Address address = iia.get(rii + i);
         if (address != null) {
            lookAheadIncoming.add(address);
         }
      }

      return doDiscoveryForAddresses(lookAheadIncoming);
   }

   /**
    * Fetches transaction ids for the given addresses and imports the new ones. It returns whether
    * any activity counter moved, and that return value drives the loop in discovery.
    */
   @Override
   protected boolean doDiscoveryForAddresses(List<Address> lookAheadIncoming) throws WapiException {
      // Make the actual query
      QueryTransactionInventoryResponse response = _wapi
              .queryTransactionInventory(new QueryTransactionInventoryRequest(Wapi.VERSION, lookAheadIncoming, 1000))
              .getResult();

      // 複数来ている場合があるのをもう一度チェックする。
      List<Sha256Hash> newIds;
      // In R-mode the same wrap-window addresses are queried every round, so ids already stored in
      // the backing are dropped. Without this, known transactions would be fetched and imported
      // again each round.
      if (_rmode) { // R-Modeなら、絶対に取得済みのはず
         newIds = new ArrayList<>();
         for (Sha256Hash txid: response.txIds) {
            if (!_backing.hasTransaction(txid)) {
               newIds.add(txid);
            }
         }
      } else {
         newIds = response.txIds;
      }

      // If we got no transactions, stop here
      if (newIds.isEmpty()) {
         return false;
      }

      // remember last indexes before the import
      int oei = _context.getLastExternalIndexWithActivity();
      int oii = _context.getLastInternalIndexWithActivity();
      int rei = _context.getLastRealExternalIndexWithActivity();
      int rii = _context.getLastRealInternalIndexWithActivity();

      // Import the transactions
      handleNewExternalTransactions(getTransactionsBatched(newIds).getResult().transactions);

      // check if we found transactions on the lookAheadIncoming array
      boolean foundNewTransactions = (oei != _context.getLastExternalIndexWithActivity()
              || oii != _context.getLastInternalIndexWithActivity());

      // The wrapped counters can stay the same while the real ones advance. For example, activity
      // at external index 3 and then 13 leaves the last counter at 3 but moves the real counter to
      // 13, so both pairs are compared.
      if (_rmode) {
         // check if the real indexes moved as well
         boolean foundNewRealTransactions = (rei != _context.getLastRealExternalIndexWithActivity()
                 || rii != _context.getLastRealInternalIndexWithActivity());
         return  foundNewTransactions || foundNewRealTransactions;
      } else {
         return foundNewTransactions;
      }
   }

   /**
    * A return of -1 from synchronizeUnspentOutputs counts as failure and makes the sync return
    * false. A partial mode that got outputs back refreshes the forced full range as well.
    */
   private boolean updateUnspentOutputs(SyncMode mode) {
      // Query the server for the current unspent outputs of this account

      // Get the addresses to sync
      List<Address> addressesToSync = getAddressesToSync(mode);

      // Update unspent outputs of those addresses
      int unspentOutputsServerReturned = synchronizeUnspentOutputs(addressesToSync);
      if (unspentOutputsServerReturned == -1) {
         return false;
      }

      if (unspentOutputsServerReturned > 0 && mode.mode != SyncMode.Mode.FULL_SYNC) {
         // There were some outputs returned from the server, lets check all
         // addresses
         addressesToSync = getAddressesToSync(SyncMode.FULL_SYNC_CURRENT_ACCOUNT_FORCED);
         if (synchronizeUnspentOutputs(addressesToSync) == -1) {
            return false;
         }
      }

      // Young-transaction monitoring is skipped for ONE_ADDRESS syncs, and its failure also makes
      // the sync return false.
      if (mode.mode != SyncMode.Mode.ONE_ADDRESS && !monitorYoungTransactions()) {
         return false;
      }

      // When updateLocalBalance returns true, the synced flag is cleared, so isSynced reports
      // false until setSynced is called again.
      if (updateLocalBalance()) {
         // Put that into the database so that it remains correct also there
         _context.setSynced(false);
         _context.persistIfNecessary(_backing);
      }
      return true;
   }

   /**
    * Calculate the lowest known internal change address with funds, so we dont
    * have to scan the entire chain for new transactions
    */
   private void tightenInternalAddressScanRange() {

      // Integer.MAX_VALUE stays in place when no unspent output pays to an internal address.
      int lowestInternalIndexWithUtxo = Integer.MAX_VALUE;

      // Get all unspent outputs
      // Iterate over all unspent outputs
      for (TransactionOutputEx output : _backing.getAllUnspentOutputs()) {
         // Get the address the output belongs to
         ScriptOutput scriptOut = ScriptOutput.fromScriptBytes(output.script);
         // Scripts that cannot be parsed, and outputs paying to addresses outside the internal
         // map, are ignored.
         if (scriptOut == null) {
            continue;
         }
         Address address = scriptOut.getAddress(_network);

         // Get the internal index for this address if it has one
         Integer index = _internalAddresses.get(address);
         if (index == null) {
            continue;
         }

         // Keep track of the lowest index for an address with funds
         lowestInternalIndexWithUtxo = Math.min(lowestInternalIndexWithUtxo, index);
      }

      // Update the monitor parameters
      if (lowestInternalIndexWithUtxo == Integer.MAX_VALUE) {
         // With no internal UTXO, monitoring starts at the last internal index with activity,
         // clamped at 0, so -1 gives 0.
         _context.setFirstMonitoredInternalIndex(Math.max(0, _context.getLastInternalIndexWithActivity()));
      } else {
         _context.setFirstMonitoredInternalIndex(lowestInternalIndexWithUtxo);
      }
   }

   /**
    * Derives and stores change addresses for indexes 0..highIndex-1 and returns the indexes the
    * manager could not supply. In R-mode highIndex is real + 5 + 1, so a real counter of 7 scans
    * 0..12. Otherwise it is last + 10.
    */
   public List<Integer> getInternalScanIndices() {
      List<Integer> missing = new ArrayList<Integer>();
      int lowIndex = 0;
      int highIndex;
      if (_rmode) {
         highIndex = _context.getLastRealInternalIndexWithActivity() + INTERNAL_RMODE_ADDRESS_LOOK_AHEAD_LENGTH + 1;
      } else {
         highIndex = _context.getLastInternalIndexWithActivity() + INTERNAL_FULL_ADDRESS_LOOK_AHEAD_LENGTH;
      }
      for (int index = lowIndex; index < highIndex; index++) {
         if (!_internalAddresses.containsValue(index)) {
            Address addr = _accountManager.getAddress(true, index);
            if (addr != null) {
               _internalAddresses.put(addr, index);
            } else {
               missing.add(index);
            }
         }
      }
      return missing;
   }

   /**
    * External counterpart: in R-mode highIndex is real + 10 + 1, so a real counter of 13 scans
    * 0..23. Otherwise it is last + 20.
    */
   public List<Integer> getExternalScanIndices() {
      List<Integer> missing = new ArrayList<Integer>();
      int lowIndex = 0;
      int highIndex;
      if (_rmode) {
         highIndex = _context.getLastRealExternalIndexWithActivity() + EXTERNAL_RMODE_ADDRESS_LOOK_AHEAD_LENGTH + 1;
      } else {
         highIndex = _context.getLastExternalIndexWithActivity() + EXTERNAL_FULL_ADDRESS_LOOK_AHEAD_LENGTH;
      }
      for (int index = lowIndex; index < highIndex; index++) {
         if (!_externalAddresses.containsValue(index)) {
            Address addr = _accountManager.getAddress(false, index);
            if (addr != null) {
               _externalAddresses.put(addr, index);
            } else {
               missing.add(index);
            }
         }
      }
      return missing;
   }

   /**
    * Change goes to the current internal index, which in R-mode cycles through 0..4. The address
    * is derived and cached on demand, and is null when the manager cannot supply it.
    */
   @Override
   protected Address getChangeAddress() {
      int ini = getCurrentInternalIndex();
      Address address = _internalAddresses.inverse().get(ini);
      if (address == null) {
         address = _accountManager.getAddress(true, ini);
         if (address != null) {
            _internalAddresses.put(address, ini);
         }
      }
      return address;
   }

   /**
    * Rebuilds the receiving address if it is null, then returns its path as the account path
    * followed by 0/index. Index 3, for example, gives .../0/3.
    */
   public String getReceivingAddressPath() {
      // Make sure that we have a valid current receiving address
      if (_currentReceivingAddress == null) {
         dumpAddresses(false);

         int index = getCurrentExternalIndex();
         Address address = _externalAddresses.inverse().get(index);

         if (address == null) {
            address = _accountManager.getAddress(index);
            if (address != null) {
               _externalAddresses.put(address, index);
            }
         }
         if (address != null) {
            // We have a new address
            _currentReceivingAddress = address;
         }
      }
      // When no address can be found, the first receiving path 0/0 is returned.
      if (_currentReceivingAddress == null) {
         return getAccountPath().getNonHardenedChild(0).getNonHardenedChild(0).toString();
      }

      // Unboxing requires the current address to be present in the external map.
      int index = _externalAddresses.get(_currentReceivingAddress);
      return getAccountPath().getNonHardenedChild(0).getNonHardenedChild(index).toString();
   }

   @Override
   public Optional<Address> getReceivingAddress() {
      if (isArchived()) {
         return Optional.absent();
      }

      if (_currentReceivingAddress == null) {
         return Optional.absent();
      } else {
         return Optional.of(_currentReceivingAddress);
      }
   }

   /**
    * Index 0 on the external chain. It is absent when that address was never derived or the maps
    * were cleared.
    */
   public Optional<Address> getFirstAddress() {
      return Optional.fromNullable(_externalAddresses.inverse().get(0));
   }

   public HdKeyPath getFirstAddressPath() {
      return getAccountPath().getNonHardenedChild(0).getNonHardenedChild(0);
   }

   /**
    * Only addresses already in the maps count as own, so addresses beyond the derived range are
    * not recognised.
    */
   @Override
   public boolean isMine(Address address) {
      Preconditions.checkNotNull(address);
      return _internalAddresses.containsKey(address) || _externalAddresses.containsKey(address);
   }

   /**
    * Moves the activity counters from this transaction's outputs. doDiscoveryForAddresses compares
    * those counters before and after an import.
    */
   @Override
   protected void onNewTransaction(TransactionEx ex, Transaction tran) {
      updateLastIndexWithActivity(tran);
   }

   @Override
   protected void onTransactionsBroadcasted(List<Sha256Hash> sent) {
      // We just broadcast some transactions. These will go into our unconfirmed
      // queue. However we dont want to go through the entire blockchain to find them
      // again, so we store the lowest internal index that is used by a TXO in our
      // UTXO set
      tightenInternalAddressScanRange();

      // Save the state
      _context.persistIfNecessary(_backing);
   }

   /**
    * Classifies every output. A known external address updates the external counters; any other
    * address is tried against the internal map and ignored if it is absent there. Afterwards more
    * addresses are derived past any new real index.
    */
   private void updateLastIndexWithActivity(Transaction tran) {
      for (int idx = 0; idx < tran.outputs.length; idx++) {
         Address toAddress = tran.outputs[idx].script.getAddress(_network);

         // Check if this is an external address
         Integer externalIndex = _externalAddresses.get(toAddress);
         if (externalIndex != null) {
            updateLastExternalIndex(externalIndex);
         } else {
            updateLastInternalIndex(toAddress);
         }
      }

      // Make sure we have the required number of addresses after the last one with
      // activity
      ensureAddressIndexes();
   }

   /**
    * In R-mode only indexes of 10 and up move the real counter, which keeps the highest value
    * seen. The wrapped counter takes this index modulo 10 without a maximum, so it follows the
    * latest output processed. Example: index 13 sets the real counter to at least 13 and the last
    * counter to 3, making the next receiving index 4.
    */
   protected void updateLastExternalIndex(Integer externalIndex) {
      if (_rmode && externalIndex >= EXTERNAL_RMODE_ADDRESS_LOOK_AHEAD_LENGTH) {
         _context.setLastRealExternalIndexWithActivity(Math.max(_context.getLastRealExternalIndexWithActivity(), externalIndex));
      }
      // Update highest external address index with activity
      if (_rmode) {
         _context.setLastExternalIndexWithActivity(externalIndex % EXTERNAL_RMODE_ADDRESS_LOOK_AHEAD_LENGTH);
      } else {
         _context.setLastExternalIndexWithActivity(Math.max(_context.getLastExternalIndexWithActivity(), externalIndex));
      }
   }

   /**
    * Internal counterpart using modulo 5: index 7 sets the real counter to at least 7 and the last
    * counter to 2. Addresses missing from the internal map leave the counters unchanged.
    */
   protected void updateLastInternalIndex(Address toAddress) {
      Integer ini = _internalAddresses.get(toAddress);
      if (ini != null) {
         if (_rmode && ini >= INTERNAL_RMODE_ADDRESS_LOOK_AHEAD_LENGTH) {
            _context.setLastRealInternalIndexWithActivity(Math.max(_context.getLastRealInternalIndexWithActivity(), ini));
         }
         // Update highest internal address index with activity
         if (_rmode) {
            _context.setLastInternalIndexWithActivity(ini % INTERNAL_RMODE_ADDRESS_LOOK_AHEAD_LENGTH);
         } else {
            _context.setLastInternalIndexWithActivity(Math.max(_context.getLastInternalIndexWithActivity(), ini));
         }
      }
   }


   // Used for debugging purposes
   @Override
   public String toString() {
      StringBuilder s = new StringBuilder();
      s.append("HD ").append("ID: ").append(getId());
      if (isArchived()) {
         s.append(" Archived");
      } else {
         if (_cachedBalance == null) {
            s.append(" Balance: not known");
         } else {
            s.append(" Balance: ").append(_cachedBalance);
         }
         Optional<Address> receivingAddress = getReceivingAddress();
         s.append(" Receiving Address: ").append(receivingAddress.isPresent() ? receivingAddress.get().toString() : "");
         toStringMonitoredAddresses(s);
         s.append(" Spendable Outputs: ").append(getSpendableOutputs(0).size());

      }
      return s.toString();
   }

   /**
    * The external count is last + 2. The internal count is the inclusive span from the first
    * monitored index to the last one with activity; for example, last 6 and first 3 give 4.
    */
   protected void toStringMonitoredAddresses(StringBuilder s) {
      s.append(" Monitored Addresses: external=").append(_context.getLastExternalIndexWithActivity() + 2)
              .append(" internal=").append(_context.getLastInternalIndexWithActivity() + 1 - _context.getFirstMonitoredInternalIndex());
   }

   /**
    * Returns {chain, index}, with chain 0 for external and 1 for internal, matching the 0/index
    * receiving path. It is absent for addresses outside both maps.
    */
   public Optional<Integer[]> getAddressId(Address address) {
      if (_externalAddresses.containsKey(address)) {
         return Optional.of(new Integer[]{0, _externalAddresses.get(address)});
      } else if (_internalAddresses.containsKey(address)) {
         return Optional.of(new Integer[]{1, _internalAddresses.get(address)});
      } else {
         return Optional.absent();
      }
   }

   @Override
   public boolean isOwnInternalAddress(Address address) {
      Optional<Integer[]> id = getAddressId(address);
      return id.isPresent() && id.get()[0] == 1;
   }
   @Override
   public boolean isOwnExternalAddress(Address address) {
      Optional<Integer[]> id = getAddressId(address);
      return id.isPresent() && id.get()[0] == 0;
   }

   @Override
   public int getBlockChainHeight() {
      checkNotArchived();
      return _context.getBlockHeight();

   }

   @Override
   public void setBlockChainHeight(int blockHeight) {
      checkNotArchived();
      _context.setBlockHeight(blockHeight);
   }

   @Override
   protected void persistContextIfNecessary() {
      _context.persistIfNecessary(_backing);
   }

   @Override
   protected boolean isSynchronizing() {
      return _isSynchronizing;
   }

   @Override
   public boolean isDerivedFromInternalMasterseed() {
      return false;
   }

   /**
    * No public key is looked up here, because signing goes through the signature provider.
    */
   @Override
   protected PublicKey getPublicKeyForAddress(Address address) {
      return null;
   }

   public int getAccountType() {
      return _context.getAccountType();
   }

   /**
    * Builds a transaction and discards it, only so that the builder's exceptions for too-small
    * outputs, insufficient funds or other build errors reach the caller.
    */
   @Override
   public void checkAmount(Receiver receiver, long kbMinerFee, CurrencyValue enteredAmount)
           throws InsufficientFundsException, OutputTooSmallException, UnableToBuildTransactionException {
      createUnsignedTransaction(Collections.singletonList(receiver), kbMinerFee);
   }

   /**
    * Same check, but it returns {number of funding inputs, number of outputs} of the built
    * transaction.
    */
   public Integer[] checkAmountAndEstimateInOut(Receiver receiver, long kbMinerFee, CurrencyValue enteredAmount)
           throws InsufficientFundsException, OutputTooSmallException, UnableToBuildTransactionException {
      UnsignedTransaction unsignedTx = createUnsignedTransaction(Collections.singletonList(receiver), kbMinerFee);
      return new Integer[]{
              unsignedTx.getFundingOutputs().length,
              unsignedTx.getOutputs().length,
      };
   }

   @Override
   public Bip44CoinType getBip44CoinType() {
      return Bip44CoinType.getBip44CoinType(_context.getCoinType());
   }

   public int getCoinType() {
      return _context.getCoinType();
   }

   @Override
   public boolean isTestnet() {
      return getBip44CoinType().isTestnet();
   }

   @Override
   public boolean canSpend() {
      return true;
   }

   /**
    * No private keys are held. canSpend stays true because signing happens through the provider.
    */
   @Override
   public InMemoryPrivateKey getPrivateKeyForAddress(Address address, KeyCipher cipher) {
      return null;
   }

   /**
    * Holds the account lock while collecting the spendable outputs for the fee rate and adding one
    * output per receiver, in list order. All of those outputs are handed to the builder as funding
    * candidates.
    */
   @Override
   public synchronized UnsignedTransaction createUnsignedTransaction(
           List<Receiver> receivers, long kbMinerFee)
           throws OutputTooSmallException, InsufficientFundsException, UnableToBuildTransactionException {
      checkNotArchived();
      // Get the spendable outputs
      Collection<UnspentTransactionOutput> outputs = transform(getSpendableOutputs(kbMinerFee));

      // Create the unsigned transaction
      StandardTransactionBuilder stb = new StandardTransactionBuilder(_network);
      for (Receiver receiver : receivers) {
         stb.addOutput(receiver.address, receiver.amount);
      }
      // Change goes to getChangeAddress, which in R-mode is one of the first five internal
      // addresses.
      return stb.createUnsignedTransaction(outputs, getChangeAddress(), null, _network, kbMinerFee);
   }

}
