/*
 * Carries an account UUID, an account manager, or neither, and describes whichever one is set.
 */
package com.zenmebex.dcent.wallet.event;

import com.zenmebex.dcent.wallet.network.AccountManager;

import java.util.UUID;

public class BalanceChanged {

    public final UUID account;
    private final AccountManager accountManager;

    public BalanceChanged() {
        account = null;
        accountManager = null;
    }

    public BalanceChanged(UUID account) {
        this.account = account;
        this.accountManager = null;
    }

    public BalanceChanged(AccountManager accountManager) {
        this.account = null;
        this.accountManager = accountManager;
    }

    @Override
    public String toString() {
        // Prefers the UUID text, then the manager's coin name, then Object's default string; each
        // constructor sets at most one of the two sources.
        if (account != null) {
            return account.toString();
        } else if (accountManager != null) {
            return accountManager.getCoinType().getCoinName();
        } else {
            return super.toString();
        }
    }
}
