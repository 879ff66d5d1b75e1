package com.gallelin.wapi.wallet.bip44;

import com.gallelin.wapi.wallet.WalletAccount;

/**
 * A BIP44 account that knows only public keys and has its transactions signed by an
 * ExternalSignatureProvider.
 */
public interface Bip44AccountExternalSignature extends WalletAccount {
}
