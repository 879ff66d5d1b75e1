package com.gallelin.wapi.wallet.bip44;

import com.mrd.bitlib.StandardTransactionBuilder.UnsignedTransaction;
import com.mrd.bitlib.model.Transaction;

/**
 * Signs transactions outside the phone, e.g. on a hardware dongle. A result of null means the
 * signing did not happen.
 */
public interface ExternalSignatureProvider {
    Transaction getSignedTransaction(UnsignedTransaction unsigned, Bip44DcentAccount forAccount);

    Transaction getSignedTransaction(UnsignedTransaction unsigned, Bip44AccountExternalSignature forAccount);

    /** the account type the accounts of this provider are stored with */
    int getBIP44AccountType();
}
