package com.gallelin.wapi.wallet;

import com.mrd.bitlib.crypto.HdKeyNode;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.gallelin.wapi.api.Wapi;
import com.gallelin.wapi.api.WapiException;
import com.gallelin.wapi.api.WapiLogger;
import com.gallelin.wapi.api.lib.FeeEstimation;
import com.gallelin.wapi.wallet.bip44.Bip44AccountContext;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccount;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccountManager;
import com.gallelin.wapi.wallet.bip44.ExternalSignatureProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the accounts of the dongle in use, creates them, and synchronizes them with the servers on
 * a background thread. Observers hear of state changes and account events.
 */
public class WalletManager implements AbstractAccount.EventHandler {
    /** the coin whose accounts the gap checks look at: bitcoin */
    private static final int GAP_COIN_TYPE = 0;
    /** a sync that is not forced is skipped when the last one ended less than this ago */
    private static final long MIN_SYNC_INTERVAL_MS = 30 * 1000;

    /**
     * What the wallet is busy with. Each *_DONE state ends the state it names; the busy states
     * can overlap, e.g. a network sync while an account is added.
     */
    public enum State {
        READY(null),
        SYNCHRONIZING(null),
        SYNCHRONIZING_NETWORK_DONE(SYNCHRONIZING),
        DCENT_SYNCHRONIZING(null),
        DCENT_SYNCHRONIZING_DONE(DCENT_SYNCHRONIZING),
        ADDING_DCENT_ACCOUNT(null),
        ADDING_DCENT_ACCOUNT_DONE(ADDING_DCENT_ACCOUNT),
        DCENT_SCANNING(null),
        DCENT_SCANNING_DONE(DCENT_SCANNING);

        private final State _ends;

        State(State ends) {
            _ends = ends;
        }

        /** true for the states of work with the dongle, done or not */
        public boolean isSynchronizingWithDongle() {
            State busy = _ends == null ? this : _ends;
            return busy == DCENT_SYNCHRONIZING || busy == ADDING_DCENT_ACCOUNT || busy == DCENT_SCANNING;
        }
    }

    public enum Event {
        SERVER_CONNECTION_ERROR,
        BALANCE_CHANGED,
        TRANSACTION_HISTORY_CHANGED,
        /** a transaction of the account reached a server */
        TRANSACTION_BROADCASTED,
        RECEIVING_ADDRESS_CHANGED
    }

    public interface Observer {
        void onWalletStateChanged(WalletManager wallet, State state);

        void onAccountEvent(WalletManager wallet, UUID accountId, Event event);
    }

    private final WalletManagerBacking _backing;
    private final Map<Integer, Wapi> _wapis;
    private final ExternalSignatureProvider _signatureProvider;
    private final WapiLogger _logger;
    private final Map<UUID, Bip44DcentAccount> _accounts = new LinkedHashMap<>();
    private final List<Observer> _observers = new CopyOnWriteArrayList<>();
    private final List<State> _busy = new ArrayList<>();
    private final ExecutorService _syncExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WalletSync");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger _pendingSyncs = new AtomicInteger();
    private volatile long _lastSyncEnd;
    private volatile FeeEstimation _lastFeeEstimation = FeeEstimation.DEFAULT;
    private String _dongleId;

    /**
     * @param wapis             the server of each BIP44 coin index (0 bitcoin, 1 testnet, 22
     *                          monacoin); the first one also gives the fee estimations. Accounts of
     *                          coins without a server are not loaded.
     * @param signatureProvider the dongle
     * @param dongleId          the dongle whose accounts are loaded; null loads all
     */
    public WalletManager(WalletManagerBacking backing, Map<Integer, Wapi> wapis, ExternalSignatureProvider signatureProvider,
                         String dongleId) {
        _backing = backing;
        _wapis = new LinkedHashMap<>(wapis);
        _signatureProvider = signatureProvider;
        _logger = _wapis.isEmpty() ? WapiLogger.DEFAULT : _wapis.values().iterator().next().getLogger();
        _dongleId = dongleId;
        loadAccounts();
    }

    public void addObserver(Observer observer) {
        _observers.add(observer);
    }

    public void removeObserver(Observer observer) {
        _observers.remove(observer);
    }

    // ------------------------------------------------------------------ accounts

    public synchronized WalletAccount getAccount(UUID id) {
        return _accounts.get(id);
    }

    /** the accounts that are not archived, by coin type and then account index */
    public synchronized List<WalletAccount> getActiveAccounts() {
        List<Bip44DcentAccount> accounts = new ArrayList<>();
        for (Bip44DcentAccount account : _accounts.values()) {
            if (account.isActive()) {
                accounts.add(account);
            }
        }
        Collections.sort(accounts, (a, b) -> a.getCoinType() != b.getCoinType()
                ? Integer.compare(a.getCoinType(), b.getCoinType()) : Integer.compare(a.getAccountIndex(), b.getAccountIndex()));
        return new ArrayList<>(accounts);
    }

    public List<WalletAccount> getActiveAccounts(int coinType) {
        List<WalletAccount> result = new ArrayList<>();
        for (WalletAccount account : getActiveAccounts()) {
            if (((Bip44DcentAccount) account).getCoinType() == coinType) {
                result.add(account);
            }
        }
        return result;
    }

    public List<WalletAccount> getActiveProdnetAccounts() {
        List<WalletAccount> result = new ArrayList<>();
        for (WalletAccount account : getActiveAccounts()) {
            if (!account.isTestnet()) {
                result.add(account);
            }
        }
        return result;
    }

    /** null when there is no active account */
    public WalletAccount getFirstAccount() {
        List<WalletAccount> accounts = getActiveAccounts();
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /** one more than the highest account index of the coin, archived accounts included */
    public synchronized int getNextBip44DcentIndex(int coinType) {
        int next = 0;
        for (Bip44DcentAccount account : _accounts.values()) {
            if (account.getCoinType() == coinType) {
                next = Math.max(next, account.getAccountIndex() + 1);
            }
        }
        return next;
    }

    /**
     * As BIP44 asks, a new account of a coin may only follow accounts that have all been used.
     */
    public boolean canCreateAdditionalBip44DcentAccount(int coinType) {
        for (WalletAccount account : getActiveAccounts(coinType)) {
            if (!((Bip44DcentAccount) account).hasHadActivity()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the account unless it exists; its first receiving address is the one the dongle
     * gave. Gives the account's id.
     */
    public synchronized UUID createAdditionalBip44DcentAccount(int coinType, String dongleId, int accountIndex, String label,
                                                               String firstAddress) {
        UUID id = Bip44DcentAccountManager.getAccountId(dongleId, coinType, accountIndex);
        if (_accounts.containsKey(id)) {
            return id;
        }
        if (!_wapis.containsKey(coinType)) {
            throw new IllegalArgumentException("No server for coin type " + coinType);
        }
        Address address = Address.fromString(firstAddress, NetworkParameters.getNetwork(coinType));
        if (address == null) {
            throw new IllegalArgumentException("Not an address of coin type " + coinType + ": " + firstAddress);
        }
        Bip44AccountContext context = new Bip44AccountContext(id, coinType, accountIndex, false,
                _signatureProvider.getBIP44AccountType(), dongleId);
        context.setLabel(label);
        _backing.createBip44AccountContext(context);
        _backing.getBip44DcentAccountBacking(id).insertAddress(context, 0, address, false);
        _accounts.put(id, createAccount(context));
        return id;
    }

    /**
     * Stores an address the dongle derived, in the account's address manager and its backing.
     */
    public void persistAddresses(Bip44DcentAccountManager accountManager, Bip44AccountContext context, Integer index,
                                 Address address, boolean internal) {
        accountManager.addAddress(internal, index, address);
        _backing.getBip44DcentAccountBacking(context.getId()).insertAddress(context, index, address, internal);
    }

    /**
     * Another dongle is in use: its accounts replace those in memory.
     */
    public synchronized void reloadDcentAccounts(String dongleId) {
        _dongleId = dongleId;
        loadAccounts();
    }

    /**
     * The dongle's master seed changed: its stored accounts are deleted with all they stored.
     */
    public synchronized void removeAndReloadAccounts(String dongleId) {
        for (Bip44AccountContext context : _backing.loadBip44AccountContexts()) {
            if (dongleId.equals(context.getAccountSubId())) {
                _backing.deleteBip44AccountContext(context.getId());
            }
        }
        reloadDcentAccounts(dongleId);
    }

    /**
     * Accounts of an extended public key would need addresses derived on the phone, which this
     * wallet does not do (the dongle derives every address), so none is made: gives null.
     */
    public UUID createUnrelatedBip44Account(HdKeyNode hdKeyNode) {
        _logger.logError("No account can be made from an extended public key here");
        return null;
    }

    private void loadAccounts() {
        _accounts.clear();
        for (Bip44AccountContext context : _backing.loadBip44AccountContexts()) {
            if (_dongleId != null && !_dongleId.equals(context.getAccountSubId())) {
                continue;
            }
            if (!_wapis.containsKey(context.getCoinType())) {
                _logger.logInfo("No server for coin type " + context.getCoinType() + ", account " + context.getId() + " not loaded");
                continue;
            }
            _accounts.put(context.getId(), createAccount(context));
        }
    }

    private Bip44DcentAccount createAccount(Bip44AccountContext context) {
        Bip44DcentAccountBacking accountBacking = _backing.getBip44DcentAccountBacking(context.getId());
        Bip44DcentAccountManager accountManager = new Bip44DcentAccountManager();
        accountBacking.loadAddresses(_backing, accountManager);
        Bip44DcentAccount account = new Bip44DcentAccount(context, accountManager, NetworkParameters.getNetwork(context.getCoinType()),
                accountBacking, _wapis.get(context.getCoinType()), _signatureProvider);
        account.setEventHandler(this);
        return account;
    }

    // ------------------------------------------------------------------ gaps

    /**
     * The bitcoin account indexes missing below the highest one, e.g. [1] for accounts 0 and 2.
     */
    public synchronized List<Integer> getGapsBug() {
        TreeSet<Integer> indexes = new TreeSet<>();
        for (Bip44DcentAccount account : _accounts.values()) {
            if (account.getCoinType() == GAP_COIN_TYPE) {
                indexes.add(account.getAccountIndex());
            }
        }
        List<Integer> gaps = new ArrayList<>();
        if (!indexes.isEmpty()) {
            for (int i = 0; i < indexes.last(); i++) {
                if (!indexes.contains(i)) {
                    gaps.add(i);
                }
            }
        }
        return gaps;
    }

    /**
     * For each gap the first receiving address of the account that follows it.
     */
    public synchronized List<Address> getGapAddresses(KeyCipher cipher) throws KeyCipher.InvalidKeyCipher {
        checkCipher(cipher);
        List<Address> addresses = new ArrayList<>();
        for (Integer gap : getGapsBug()) {
            Bip44DcentAccount next = null;
            for (Bip44DcentAccount account : _accounts.values()) {
                if (account.getCoinType() == GAP_COIN_TYPE && account.getAccountIndex() > gap
                        && (next == null || account.getAccountIndex() < next.getAccountIndex())) {
                    next = account;
                }
            }
            Address address = next == null ? null : next.getBip44DcentAccountManager().getAddress(0);
            if (address != null && !addresses.contains(address)) {
                addresses.add(address);
            }
        }
        return addresses;
    }

    /**
     * Fills a gap with an account of the dongle in use, archived if asked.
     */
    public synchronized UUID createArchivedGapFiller(KeyCipher cipher, Integer accountIndex, boolean archived)
            throws KeyCipher.InvalidKeyCipher {
        checkCipher(cipher);
        // The filler belongs to the dongle of the accounts around the gap.
        String dongleId = _dongleId;
        for (Bip44DcentAccount account : _accounts.values()) {
            if (dongleId == null && account.getCoinType() == GAP_COIN_TYPE) {
                dongleId = account.getBip44AccountContext().getAccountSubId();
            }
        }
        UUID id = Bip44DcentAccountManager.getAccountId(dongleId, GAP_COIN_TYPE, accountIndex);
        if (_accounts.containsKey(id)) {
            return id;
        }
        if (!_wapis.containsKey(GAP_COIN_TYPE)) {
            throw new IllegalStateException("No server for coin type " + GAP_COIN_TYPE);
        }
        Bip44AccountContext context = new Bip44AccountContext(id, GAP_COIN_TYPE, accountIndex, archived,
                _signatureProvider.getBIP44AccountType(), dongleId);
        _backing.createBip44AccountContext(context);
        _accounts.put(id, createAccount(context));
        return id;
    }

    private void checkCipher(KeyCipher cipher) throws KeyCipher.InvalidKeyCipher {
        if (cipher == null || cipher.getThumbprint() != AesKeyCipher.defaultKeyCipher().getThumbprint()) {
            throw new KeyCipher.InvalidKeyCipher();
        }
    }

    // ------------------------------------------------------------------ state and events

    /**
     * The busy state, SYNCHRONIZING first when the network sync is one of several; READY when
     * nothing runs.
     */
    public synchronized State getState() {
        if (_busy.isEmpty()) {
            return State.READY;
        }
        return _busy.contains(State.SYNCHRONIZING) ? State.SYNCHRONIZING : _busy.get(0);
    }

    /**
     * Records and announces a state; when a *_DONE state leaves nothing busy, READY follows.
     */
    public void setStateAndNotify(State state) {
        boolean nowReady;
        synchronized (this) {
            if (state._ends != null) {
                _busy.remove(state._ends);
            } else if (state != State.READY && !_busy.contains(state)) {
                _busy.add(state);
            }
            nowReady = state._ends != null && _busy.isEmpty();
        }
        for (Observer observer : _observers) {
            observer.onWalletStateChanged(this, state);
            if (nowReady) {
                observer.onWalletStateChanged(this, State.READY);
            }
        }
    }

    @Override
    public void onEvent(UUID accountId, Event event) {
        for (Observer observer : _observers) {
            observer.onAccountEvent(this, accountId, event);
        }
    }

    public FeeEstimation getLastFeeEstimations() {
        return _lastFeeEstimation;
    }

    // ------------------------------------------------------------------ synchronization

    /**
     * Synchronizes all active accounts in the background.
     */
    public void startSynchronization(SyncMode mode) {
        startSynchronization(mode, getActiveAccounts());
    }

    public void startSynchronization(UUID accountId) {
        WalletAccount account = getAccount(accountId);
        if (account != null) {
            startSynchronization(SyncMode.NORMAL_CURRENT_ACCOUNT_FORCED, Collections.singletonList(account));
        }
    }

    /**
     * Lets the dongle scan for its accounts and their addresses.
     */
    public void startSynchronization(DcentAccountScanManager scanManager, boolean testnet) {
        scanManager.startBackgroundScan(this, false, testnet);
    }

    /**
     * Fetches missing addresses from the dongle, then synchronizes the accounts with the servers;
     * testnet accounts only if asked.
     */
    public void startSynchronization(DcentAccountScanManager scanManager, SyncMode mode, boolean testnet) {
        scanManager.startBackgroundScan(this, true, testnet);
        startSynchronization(mode, testnet ? getActiveAccounts() : getActiveProdnetAccounts());
    }

    private void startSynchronization(SyncMode mode, List<WalletAccount> accounts) {
        if (!mode.forced && (_pendingSyncs.get() > 0 || System.currentTimeMillis() - _lastSyncEnd < MIN_SYNC_INTERVAL_MS)) {
            return;
        }
        _pendingSyncs.incrementAndGet();
        _syncExecutor.execute(() -> {
            try {
                synchronize(mode, accounts);
            } finally {
                _pendingSyncs.decrementAndGet();
            }
        });
    }

    private void synchronize(SyncMode mode, List<WalletAccount> accounts) {
        setStateAndNotify(State.SYNCHRONIZING);
        try {
            if (mode.syncAllAccounts && !_wapis.isEmpty()) {
                try {
                    _lastFeeEstimation = _wapis.values().iterator().next().getMinerFeeEstimations().getResult().feeEstimation;
                } catch (WapiException e) {
                    _logger.logError("Fee estimations not fetched", e);
                }
            }
            for (WalletAccount account : accounts) {
                if (!account.isActive()) {
                    continue;
                }
                try {
                    if (!account.synchronize(mode)) {
                        _logger.logInfo("Synchronization of " + account.getId() + " failed");
                    }
                } catch (RuntimeException e) {
                    _logger.logError("Synchronization of " + account.getId() + " broke off", e);
                }
            }
        } finally {
            _lastSyncEnd = System.currentTimeMillis();
            setStateAndNotify(State.SYNCHRONIZING_NETWORK_DONE);
        }
    }
}
