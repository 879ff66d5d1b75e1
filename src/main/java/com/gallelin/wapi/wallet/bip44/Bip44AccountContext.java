/*
 * Holds an account's identity and its sync progress for storage by a Bip44AccountBacking. The
 * identity fields are final and set by the short constructor, which new accounts use with default
 * progress. The long constructor chains to it and then fills in the stored progress. Each setter
 * changes a field only when the value differs, and only such a change raises the dirty flag.
 * Calling persist writes the context through updateAccountContext and clears the flag, so
 * persistIfNecessary skips contexts with no change since the last write.
 */
package com.gallelin.wapi.wallet.bip44;

import com.gallelin.wapi.wallet.Bip44AccountBacking;

import java.util.UUID;

/**
 * The stored state of a BIP44 account: which account it is (coin type, account index, the dongle
 * it belongs to as sub id), its label, how far its address chains have been used, and when it was
 * last looked at. Setters mark the context dirty; persistIfNecessary writes it only then.
 * Activity indexes are -1 while a chain has had none.
 */
public class Bip44AccountContext {
    /**
     * WalletManager keys its account map by this id, which it derives from the dongle id, coin
     * type and account index.
     */
    private final UUID _id;
    private final int _coinType;
    private final int _accountIndex;
    /**
     * No setter exists for this, so the archived state is fixed for the life of the context.
     */
    private final boolean _isArchived;
    private final int _accountType;
    private final String _accountSubId;
    /**
     * Starts empty rather than null, but setLabel accepts null, so readers should not assume a
     * non-null label.
     */
    private String _label = "";
    private int _lastExternalIndexWithActivity = -1;
    private int _lastInternalIndexWithActivity = -1;
    private int _lastRealExternalIndexWithActivity = -1;
    private int _lastRealInternalIndexWithActivity = -1;
    /**
     * Unlike the activity indexes, this starts at 0, not -1.
     */
    private int _firstMonitoredInternalIndex = 0;
    private long _lastDiscovery = 0;
    private int _blockHeight = 0;
    private boolean _isSynced = false;
    /**
     * Both constructors leave this false, so a freshly built or reloaded context is not rewritten
     * until a setter makes a real change.
     */
    private boolean _isDirty;

    public Bip44AccountContext(UUID id, int coinType, int accountIndex, boolean isArchived, int accountType,
                               String accountSubId) {
        _id = id;
        _coinType = coinType;
        _accountIndex = accountIndex;
        _isArchived = isArchived;
        _accountType = accountType;
        _accountSubId = accountSubId;
    }

    /**
     * The full form a backing reads back.
     */
    public Bip44AccountContext(UUID id, int coinType, int accountIndex, boolean isArchived, int accountType,
                               String accountSubId, String label, int lastExternalIndexWithActivity,
                               int lastInternalIndexWithActivity, int lastRealExternalIndexWithActivity,
                               int lastRealInternalIndexWithActivity, int firstMonitoredInternalIndex,
                               long lastDiscovery, int blockHeight, boolean isSynced) {
        // The fields below are assigned directly, not through the setters, so reading a context
        // back from storage leaves it clean.
        this(id, coinType, accountIndex, isArchived, accountType, accountSubId);
        _label = label;
        _lastExternalIndexWithActivity = lastExternalIndexWithActivity;
        _lastInternalIndexWithActivity = lastInternalIndexWithActivity;
        _lastRealExternalIndexWithActivity = lastRealExternalIndexWithActivity;
        _lastRealInternalIndexWithActivity = lastRealInternalIndexWithActivity;
        _firstMonitoredInternalIndex = firstMonitoredInternalIndex;
        _lastDiscovery = lastDiscovery;
        _blockHeight = blockHeight;
        _isSynced = isSynced;
    }

    public UUID getId() {
        return _id;
    }

    /** the BIP44 coin index: 0 bitcoin, 1 testnet, 22 monacoin */
    public int getCoinType() {
        return _coinType;
    }

    public int getAccountIndex() {
        return _accountIndex;
    }

    public boolean isArchived() {
        return _isArchived;
    }

    public int getAccountType() {
        return _accountType;
    }

    /** the id of the dongle the account belongs to */
    public String getAccountSubId() {
        return _accountSubId;
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        // The comparison handles null, e.g. from "" to null counts as a change and marks the
        // context dirty, while null to null does not.
        if (label == null ? _label != null : !label.equals(_label)) {
            _label = label;
            _isDirty = true;
        }
    }

    public int getLastExternalIndexWithActivity() {
        return _lastExternalIndexWithActivity;
    }

    public void setLastExternalIndexWithActivity(int index) {
        // Setting the value it already has, e.g. -1 on a fresh context, leaves the dirty flag
        // untouched; every setter below follows the same rule.
        if (_lastExternalIndexWithActivity != index) {
            _lastExternalIndexWithActivity = index;
            _isDirty = true;
        }
    }

    public int getLastInternalIndexWithActivity() {
        return _lastInternalIndexWithActivity;
    }

    public void setLastInternalIndexWithActivity(int index) {
        if (_lastInternalIndexWithActivity != index) {
            _lastInternalIndexWithActivity = index;
            _isDirty = true;
        }
    }

    public int getLastRealExternalIndexWithActivity() {
        return _lastRealExternalIndexWithActivity;
    }

    public void setLastRealExternalIndexWithActivity(int index) {
        if (_lastRealExternalIndexWithActivity != index) {
            _lastRealExternalIndexWithActivity = index;
            _isDirty = true;
        }
    }

    public int getLastRealInternalIndexWithActivity() {
        return _lastRealInternalIndexWithActivity;
    }

    public void setLastRealInternalIndexWithActivity(int index) {
        if (_lastRealInternalIndexWithActivity != index) {
            _lastRealInternalIndexWithActivity = index;
            _isDirty = true;
        }
    }

    public int getFirstMonitoredInternalIndex() {
        return _firstMonitoredInternalIndex;
    }

    public void setFirstMonitoredInternalIndex(int index) {
        if (_firstMonitoredInternalIndex != index) {
            _firstMonitoredInternalIndex = index;
            _isDirty = true;
        }
    }

    /** ms since 1970 */
    public long getLastDiscovery() {
        return _lastDiscovery;
    }

    public void setLastDiscovery(long lastDiscovery) {
        if (_lastDiscovery != lastDiscovery) {
            _lastDiscovery = lastDiscovery;
            _isDirty = true;
        }
    }

    public int getBlockHeight() {
        return _blockHeight;
    }

    public void setBlockHeight(int blockHeight) {
        if (_blockHeight != blockHeight) {
            _blockHeight = blockHeight;
            _isDirty = true;
        }
    }

    /** whether the dongle shows the account as it is now */
    public boolean isSynced() {
        return _isSynced;
    }

    public void setSynced(boolean isSynced) {
        if (_isSynced != isSynced) {
            _isSynced = isSynced;
            _isDirty = true;
        }
    }

    public void persist(Bip44AccountBacking backing) {
        // The flag is cleared only after the write returns; if updateAccountContext throws, the
        // context stays dirty and a later persistIfNecessary writes it again.
        backing.updateAccountContext(this);
        _isDirty = false;
    }

    public void persistIfNecessary(Bip44AccountBacking backing) {
        if (_isDirty) {
            persist(backing);
        }
    }
}
