/*
 * Extends account storage with a way to replace a BIP44 account's stored context.
 */
package com.gallelin.wapi.wallet;

import com.gallelin.wapi.wallet.bip44.Bip44AccountContext;

public interface Bip44AccountBacking extends AccountBacking {

    void updateAccountContext(Bip44AccountContext accountContext);

}
