package com.gallelin.wapi.wallet;

import com.google.common.base.Optional;
import com.megiontechnologies.Bitcoins;
import com.mrd.bitlib.StandardTransactionBuilder.InsufficientFundsException;
import com.mrd.bitlib.StandardTransactionBuilder.OutputTooSmallException;
import com.mrd.bitlib.StandardTransactionBuilder.UnableToBuildTransactionException;
import com.mrd.bitlib.StandardTransactionBuilder.UnsignedTransaction;
import com.mrd.bitlib.crypto.InMemoryPrivateKey;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.model.OutputList;
import com.mrd.bitlib.model.Transaction;
import com.mrd.bitlib.model.hdpath.Bip44CoinType;
import com.mrd.bitlib.util.Sha256Hash;
import com.gallelin.wapi.model.TransactionDetails;
import com.gallelin.wapi.model.TransactionEx;
import com.gallelin.wapi.model.TransactionSummary;
import com.gallelin.wapi.wallet.currency.CurrencyBasedBalance;
import com.gallelin.wapi.wallet.currency.CurrencyValue;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * An account of the wallet: its balance, history, addresses, and the building, signing and
 * sending of its transactions.
 */
public interface WalletAccount {

    enum Type {
        BTCBIP44
    }

    enum BroadcastResult {
        SUCCESS,
        /** the server or the network refused the transaction */
        REJECTED,
        /** no server answered; the transaction may be queued and sent later */
        NO_SERVER_CONNECTION
    }

    /**
     * Who gets how many satoshis.
     */
    class Receiver implements Serializable {
        public final Address address;
        public final long amount;

        public Receiver(Address address, long amount) {
            this.address = address;
            this.amount = amount;
        }

        public Receiver(Address address, Bitcoins amount) {
            this(address, amount.getLongValue());
        }
    }

    UUID getId();

    NetworkParameters getNetwork();

    Bip44CoinType getBip44CoinType();

    boolean isTestnet();

    boolean isArchived();

    boolean isActive();

    void archiveAccount();

    void activateAccount();

    /** forgets all transactions and outputs; the next synchronization fetches them again */
    void dropCachedData();

    boolean isDerivedFromInternalMasterseed();

    boolean canSpend();

    /**
     * Runs one synchronization with the server; false if it failed.
     */
    boolean synchronize(SyncMode mode);

    int getBlockChainHeight();

    void setBlockChainHeight(int blockHeight);

    CurrencyBasedBalance getCurrencyBasedBalance();

    Optional<Address> getReceivingAddress();

    boolean isMine(Address address);

    boolean isOwnExternalAddress(Address address);

    boolean isOwnInternalAddress(Address address);

    /** newest first: unconfirmed, then by block height, then by time */
    List<TransactionSummary> getTransactionHistory(int offset, int limit);

    TransactionSummary getTransactionSummary(Sha256Hash txid);

    TransactionDetails getTransactionDetails(Sha256Hash txid);

    TransactionEx getTransaction(Sha256Hash txid);

    void checkAmount(Receiver receiver, long kbMinerFee, CurrencyValue enteredAmount)
            throws InsufficientFundsException, OutputTooSmallException, UnableToBuildTransactionException;

    UnsignedTransaction createUnsignedTransaction(List<Receiver> receivers, long minerFeeToUse)
            throws OutputTooSmallException, InsufficientFundsException, UnableToBuildTransactionException;

    UnsignedTransaction createUnsignedTransaction(OutputList outputs, long minerFeeToUse)
            throws OutputTooSmallException, InsufficientFundsException, UnableToBuildTransactionException;

    boolean isValidEncryptionKey(KeyCipher cipher);

    Transaction signTransaction(UnsignedTransaction unsigned, KeyCipher cipher) throws KeyCipher.InvalidKeyCipher;

    InMemoryPrivateKey getPrivateKeyForAddress(Address address, KeyCipher cipher) throws KeyCipher.InvalidKeyCipher;

    BroadcastResult broadcastTransaction(Transaction transaction);

    /**
     * Keeps a signed transaction that could not be sent; every synchronization tries to send the
     * queued ones again. Until then the account counts it as sent.
     */
    void queueTransaction(TransactionEx transaction);

    /**
     * Takes a transaction out of the queue and undoes what it did to the balance; false if it was
     * not queued.
     */
    boolean cancelQueuedTransaction(Sha256Hash txid);
}
