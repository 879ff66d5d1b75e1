package com.gallelin.wapi.wallet;

import com.gallelin.wapi.wallet.bip44.Bip44AccountContext;

import java.util.List;
import java.util.UUID;

/**
 * Where the wallet keeps its accounts.
 */
public interface WalletManagerBacking {
    List<Bip44AccountContext> loadBip44AccountContexts();

    void createBip44AccountContext(Bip44AccountContext context);

    /** removes the account with everything it stored */
    void deleteBip44AccountContext(UUID accountId);

    Bip44DcentAccountBacking getBip44DcentAccountBacking(UUID accountId);
}
