package com.gallelin.wapi.wallet;

import com.mrd.bitlib.model.OutPoint;
import com.mrd.bitlib.util.Sha256Hash;
import com.gallelin.wapi.model.TransactionEx;
import com.gallelin.wapi.model.TransactionOutputEx;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What one account stores: its unspent outputs, the outputs its transactions spent (parent
 * outputs, which give inputs their address and value), its transactions and the queue of signed
 * transactions not yet sent.
 */
public interface AccountBacking {
    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    /** removes everything this account stored */
    void clear();

    Collection<TransactionOutputEx> getAllUnspentOutputs();

    TransactionOutputEx getUnspentOutput(OutPoint outPoint);

    void putUnspentOutput(TransactionOutputEx output);

    void deleteUnspentOutput(OutPoint outPoint);

    TransactionOutputEx getParentTransactionOutput(OutPoint outPoint);

    void putParentTransactionOutput(TransactionOutputEx output);

    void putTransaction(TransactionEx transaction);

    TransactionEx getTransaction(Sha256Hash txid);

    void deleteTransaction(Sha256Hash txid);

    boolean hasTransaction(Sha256Hash txid);

    /** unconfirmed first, then the highest block first, then the latest time first */
    List<TransactionEx> getTransactionHistory(int offset, int limit);

    /** unconfirmed transactions and those with fewer than maxConfirmations confirmations */
    Collection<TransactionEx> getYoungTransactions(int maxConfirmations, int blockChainHeight);

    void putOutgoingTransaction(Sha256Hash txid, byte[] rawTransaction);

    Map<Sha256Hash, byte[]> getOutgoingTransactions();

    boolean isOutgoingTransaction(Sha256Hash txid);

    void removeOutgoingTransaction(Sha256Hash txid);
}
