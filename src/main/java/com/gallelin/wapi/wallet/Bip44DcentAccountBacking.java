/*
 * Storage contract for these BIP44 accounts that also loads and inserts per-account addresses.
 */
package com.gallelin.wapi.wallet;

import com.mrd.bitlib.model.Address;
import com.gallelin.wapi.wallet.bip44.Bip44AccountContext;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccountManager;

public interface Bip44DcentAccountBacking extends Bip44AccountBacking {
    void loadAddresses(WalletManagerBacking backing, Bip44DcentAccountManager parent);

    /**
     * Stores one address at its index within the account, flagged as internal or not.
     */
    void insertAddress(Bip44AccountContext context, int indexInCurrentAccount, Address address, boolean internal);
}
