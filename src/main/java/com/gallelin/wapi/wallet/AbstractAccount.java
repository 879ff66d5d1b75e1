/*
 * Keeps an account's stored unspent outputs, parent outputs and transactions in step with the
 * server through Wapi calls and the AccountBacking, and derives balance, history and details from
 * what is stored. synchronize runs broadcastOutgoingTransactions before the subclass's
 * doSynchronization, which can use synchronizeUnspentOutputs, handleNewExternalTransactions and
 * monitorYoungTransactions. Multi-step writes sit between beginTransaction,
 * setTransactionSuccessful and endTransaction, so the backing sees each batch as one unit. Outputs
 * the account spends move from the unspent set to the parent outputs, which is how sumOwnInputs
 * can still value inputs later. Changes are reported through postEvent to the optional
 * EventHandler.
 */
package com.gallelin.wapi.wallet;

import com.google.common.base.Optional;
import com.mrd.bitlib.StandardTransactionBuilder;
import com.mrd.bitlib.StandardTransactionBuilder.InsufficientFundsException;
import com.mrd.bitlib.StandardTransactionBuilder.OutputTooSmallException;
import com.mrd.bitlib.StandardTransactionBuilder.UnableToBuildTransactionException;
import com.mrd.bitlib.StandardTransactionBuilder.UnsignedTransaction;
import com.mrd.bitlib.crypto.PublicKey;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.model.OutPoint;
import com.mrd.bitlib.model.OutputList;
import com.mrd.bitlib.model.ScriptOutput;
import com.mrd.bitlib.model.Transaction;
import com.mrd.bitlib.model.TransactionInput;
import com.mrd.bitlib.model.TransactionOutput;
import com.mrd.bitlib.model.UnspentTransactionOutput;
import com.mrd.bitlib.model.hdpath.HdKeyPath;
import com.mrd.bitlib.util.Sha256Hash;
import com.gallelin.wapi.api.Wapi;
import com.gallelin.wapi.api.WapiException;
import com.gallelin.wapi.api.WapiLogger;
import com.gallelin.wapi.api.WapiResponse;
import com.gallelin.wapi.api.request.BroadcastTransactionRequest;
import com.gallelin.wapi.api.request.CheckTransactionsRequest;
import com.gallelin.wapi.api.request.GetTransactionsRequest;
import com.gallelin.wapi.api.request.QueryUnspentOutputsRequest;
import com.gallelin.wapi.api.response.BroadcastTransactionResponse;
import com.gallelin.wapi.api.response.CheckTransactionsResponse;
import com.gallelin.wapi.api.response.GetTransactionsResponse;
import com.gallelin.wapi.api.response.QueryUnspentOutputsResponse;
import com.gallelin.wapi.model.Balance;
import com.gallelin.wapi.model.TransactionDetails;
import com.gallelin.wapi.model.TransactionEx;
import com.gallelin.wapi.model.TransactionOutputEx;
import com.gallelin.wapi.model.TransactionSummary;
import com.gallelin.wapi.wallet.currency.BitcoinValue;
import com.gallelin.wapi.wallet.currency.CurrencyBasedBalance;
import com.gallelin.wapi.wallet.currency.ExactBitcoinValue;
import com.gallelin.wapi.wallet.currency.ExactMonacoinValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * What every account does with the server and its backing: keeping its unspent outputs and
 * transactions in step with the server, the balance computed from them, the history, building
 * transactions with the StandardTransactionBuilder, broadcasting them and the queue of signed
 * transactions no server took yet. Which addresses are the account's is up to the subclass.
 */
public abstract class AbstractAccount implements WalletAccount {
    /** transactions with fewer confirmations are checked with the server on every synchronization */
    private static final int MAX_MONITORED_CONFIRMATIONS = 6;
    /**
     * Upper bound on ids per getTransactions call in getTransactionsBatched; 120 ids go out as
     * three calls of 50, 50 and 20.
     */
    private static final int MAX_TRANSACTIONS_PER_CALL = 50;
    /** the bytes an input adds to a transaction; an output worth less than that costs more to spend */
    private static final int INPUT_SIZE = 148;

    /**
     * Receives what happens to an account; the WalletManager passes it on.
     */
    public interface EventHandler {
        void onEvent(UUID accountId, WalletManager.Event event);
    }

    protected final NetworkParameters _network;
    protected final Wapi _wapi;
    protected final WapiLogger _logger;
    /**
     * Null until getBalance or updateLocalBalance first computes it; volatile so a balance stored
     * by one thread is seen by readers on other threads.
     */
    protected volatile Balance _cachedBalance;
    protected WalletAccount.Type type;
    private final AccountBacking _backing;
    /**
     * Volatile and read only once in postEvent, so setEventHandler may swap or clear it from
     * another thread while events are being posted.
     */
    private volatile EventHandler _eventHandler;

    /**
     * The logger is taken from the Wapi once, here, so a null wapi fails at construction.
     */
    protected AbstractAccount(AccountBacking backing, NetworkParameters network, Wapi wapi) {
        _backing = backing;
        _network = network;
        _wapi = wapi;
        _logger = wapi.getLogger();
    }

    public void setEventHandler(EventHandler eventHandler) {
        _eventHandler = eventHandler;
    }

    protected void postEvent(WalletManager.Event event) {
        // Copied to a local so that a handler cleared between the null check and the call cannot
        // cause a NullPointerException; with no handler the event is dropped.
        EventHandler handler = _eventHandler;
        if (handler != null) {
            handler.onEvent(getId(), event);
        }
    }

    public Type getType() {
        return type;
    }

    @Override
    public NetworkParameters getNetwork() {
        return _network;
    }

    /**
     * Guards createUnsignedTransaction, broadcastTransaction and queueTransaction; reads and
     * cancelQueuedTransaction still run on archived accounts.
     */
    protected void checkNotArchived() {
        if (isArchived()) {
            throw new IllegalStateException("The account " + getId() + " is archived");
        }
    }

    /**
     * Receives the change of every transaction that createUnsignedTransaction builds.
     */
    protected abstract Address getChangeAddress();

    /** called for every transaction stored for the first time or stored again */
    protected abstract void onNewTransaction(TransactionEx transactionEx, Transaction transaction);

    /**
     * Called with the ids the server accepted, after their local effects are already stored.
     */
    protected abstract void onTransactionsBroadcasted(List<Sha256Hash> txids);

    /**
     * Runs in the finally of synchronize, so it follows every synchronization attempt of an
     * unarchived account, including failed or thrown ones.
     */
    protected abstract void persistContextIfNecessary();

    protected abstract boolean isSynchronizing();

    protected abstract PublicKey getPublicKeyForAddress(Address address);

    /**
     * Imports the transactions of the given addresses; true when that found new activity, so that
     * a further round is worthwhile.
     */
    protected abstract boolean doDiscoveryForAddresses(List<Address> addresses) throws WapiException;

    /**
     * Called only after the queued transactions were dealt with and a server answered; its result
     * is what synchronize returns.
     */
    protected abstract boolean doSynchronization(SyncMode mode);

    /**
     * Sends the queued transactions first, then synchronizes.
     */
    @Override
    public boolean synchronize(SyncMode mode) {
        // Archived accounts neither send nor sync, and persistContextIfNecessary is skipped for
        // them.
        if (isArchived()) {
            return false;
        }
        try {
            // The && short-circuits: if no server answered during broadcasting, doSynchronization
            // is not run and the result is false.
            return broadcastOutgoingTransactions() && doSynchronization(mode);
        } finally {
            persistContextIfNecessary();
        }
    }

    // ------------------------------------------------------------------ balance

    public Balance getBalance() {
        // The volatile is read once; two threads finding it null may both compute a balance, and
        // the later store wins.
        Balance balance = _cachedBalance;
        if (balance == null) {
            balance = calculateLocalBalance();
            _cachedBalance = balance;
        }
        return balance;
    }

    @Override
    public CurrencyBasedBalance getCurrencyBasedBalance() {
        Balance balance = getBalance();
        // Spendable is confirmed plus pending change; pending receiving is reported separately and
        // not counted as spendable.
        return new CurrencyBasedBalance(ExactBitcoinValue.from(balance.getSpendableBalance()),
                ExactBitcoinValue.from(balance.getSendingBalance()), ExactBitcoinValue.from(balance.getReceivingBalance()));
    }

    /**
     * The balance from the stored unspent outputs: confirmed ones count as confirmed; unconfirmed
     * ones count as change when the transaction that made them spent the account's own outputs,
     * else as receiving. What the account's unconfirmed transactions take out (their own inputs
     * less their own outputs) counts as sending.
     */
    protected Balance calculateLocalBalance() {
        long confirmed = 0;
        long receiving = 0;
        long change = 0;
        long sending = 0;
        // An unconfirmed output counts as change only when its creating transaction is stored,
        // parses and spends at least one output of the account's; otherwise, including when that
        // transaction is missing, it counts as receiving.
        for (TransactionOutputEx output : _backing.getAllUnspentOutputs()) {
            if (output.height != -1) {
                confirmed += output.value;
            } else if (spendsOwnOutputs(TransactionEx.toTransaction(_backing.getTransaction(output.outPoint.hash)))) {
                change += output.value;
            } else {
                receiving += output.value;
            }
        }
        // Only transactions still at height -1 add to sending, each its own inputs less its own
        // outputs, so the fee is included. Example: spending an own 100000 output with 30000
        // change back adds 70000 to sending, while the 30000 change output is counted as change
        // above.
        for (TransactionEx unconfirmed : _backing.getYoungTransactions(1, getSafeBlockChainHeight())) {
            Transaction transaction = TransactionEx.toTransaction(unconfirmed);
            if (unconfirmed.height != -1 || transaction == null) {
                continue;
            }
            long ownInputs = sumOwnInputs(transaction);
            // Transactions that spend nothing of the account's add nothing to sending.
            if (ownInputs > 0) {
                sending += ownInputs - sumOwnOutputs(transaction);
            }
        }
        return new Balance(confirmed, receiving, sending, change, System.currentTimeMillis(), getSafeBlockChainHeight());
    }

    /**
     * Recomputes the balance; true (and an event) when it changed.
     */
    protected boolean updateLocalBalance() {
        Balance balance = calculateLocalBalance();
        // sameAmounts ignores updateTime and blockHeight and is false for a null cache, so the
        // first call always stores a balance and posts BALANCE_CHANGED.
        if (balance.sameAmounts(_cachedBalance)) {
            return false;
        }
        _cachedBalance = balance;
        postEvent(WalletManager.Event.BALANCE_CHANGED);
        return true;
    }

    // ------------------------------------------------------------------ synchronization

    /**
     * Makes the stored unspent outputs of these addresses what the server says: outputs it no
     * longer lists were spent and become parent outputs; new ones are stored, and the transactions
     * that made them are fetched. Gives the number of outputs the server listed, -1 on failure.
     */
    protected int synchronizeUnspentOutputs(List<Address> addresses) {
        // Nothing is asked; 0 here means no outputs, not a failure.
        if (addresses.isEmpty()) {
            return 0;
        }
        QueryUnspentOutputsResponse response;
        try {
            // A WapiException from the call or from getResult is logged, posts
            // SERVER_CONNECTION_ERROR and becomes the -1 result, before anything is written.
            response = _wapi.queryUnspentOutputs(new QueryUnspentOutputsRequest(Wapi.VERSION, new ArrayList<>(addresses))).getResult();
        } catch (WapiException e) {
            _logger.logError("Server connection failed with error code: " + e.errorCode, e);
            postEvent(WalletManager.Event.SERVER_CONNECTION_ERROR);
            return -1;
        }
        // Only positive heights are stored; a 0 keeps the account's current height.
        if (response.height > 0) {
            setBlockChainHeight(response.height);
        }
        // Outputs are keyed by outPoint so local and remote ones can be matched; duplicate
        // outPoints from the server collapse into one entry.
        Set<Address> synced = new HashSet<>(addresses);
        Map<OutPoint, TransactionOutputEx> remote = new HashMap<>();
        for (TransactionOutputEx output : response.unspent) {
            remote.put(output.outPoint, output);
        }
        Set<Sha256Hash> missingTransactions = new LinkedHashSet<>();
        _backing.beginTransaction();
        try {
            // A local output counts as spent only when its address is among those queried; outputs
            // of other addresses, or whose script yields no address, are untouched. Spent ones
            // move to the parent outputs so their value stays known for balance and history.
            for (TransactionOutputEx local : _backing.getAllUnspentOutputs()) {
                if (!remote.containsKey(local.outPoint) && synced.contains(getAddress(local.script))) {
                    _backing.deleteUnspentOutput(local.outPoint);
                    _backing.putParentTransactionOutput(local);
                }
            }
            for (TransactionOutputEx output : remote.values()) {
                TransactionOutputEx local = _backing.getUnspentOutput(output.outPoint);
                // Re-stored when new or when its height changed, for example from -1 to the block
                // that confirmed it.
                if (local == null || local.height != output.height) {
                    _backing.putUnspentOutput(output);
                }
                // Ids are only collected here; they are fetched after the backing transaction
                // ends, so no server call happens inside it.
                if (!_backing.hasTransaction(output.outPoint.hash)) {
                    missingTransactions.add(output.outPoint.hash);
                }
            }
            _backing.setTransactionSuccessful();
        } finally {
            _backing.endTransaction();
        }
        if (!missingTransactions.isEmpty()) {
            try {
                handleNewExternalTransactions(getTransactionsBatched(missingTransactions).getResult().transactions);
            } catch (WapiException e) {
                _logger.logError("Server connection failed with error code: " + e.errorCode, e);
                postEvent(WalletManager.Event.SERVER_CONNECTION_ERROR);
                return -1;
            }
        }
        // The number of distinct outPoints the server listed.
        return remote.size();
    }

    /**
     * Fetches transactions in calls of at most MAX_TRANSACTIONS_PER_CALL ids; the first failing
     * call's response is returned as it is.
     */
    protected WapiResponse<GetTransactionsResponse> getTransactionsBatched(Collection<Sha256Hash> txids) {
        List<Sha256Hash> ids = new ArrayList<>(txids);
        List<TransactionEx> transactions = new ArrayList<>();
        // from steps by 50 and the subList end is capped at the size, so the last batch holds the
        // remainder; an empty collection makes no call and yields an empty success.
        for (int from = 0; from < ids.size(); from += MAX_TRANSACTIONS_PER_CALL) {
            List<Sha256Hash> batch = new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + MAX_TRANSACTIONS_PER_CALL)));
            WapiResponse<GetTransactionsResponse> response = _wapi.getTransactions(new GetTransactionsRequest(Wapi.VERSION, batch));
            // A null body counts as failure too; transactions gathered from earlier batches are
            // then discarded.
            if (response.errorCode != Wapi.ERROR_CODE_SUCCESS || response.r == null) {
                return response;
            }
            transactions.addAll(response.r.transactions);
        }
        return WapiResponse.success(new GetTransactionsResponse(transactions));
    }

    /**
     * Stores transactions the server gave, oldest block first: fetches the outputs their inputs
     * spend, takes the account's outputs they spend out of the unspent ones, and lets the subclass
     * see each.
     */
    protected void handleNewExternalTransactions(Collection<TransactionEx> transactions) throws WapiException {
        if (transactions.isEmpty()) {
            return;
        }
        List<TransactionEx> sorted = new ArrayList<>(transactions);
        // Unconfirmed (-1) sorts after every height, e.g. heights 5, -1, 3 are handled as 3, 5,
        // -1; Collections.sort is stable, so equal heights keep their given order.
        Collections.sort(sorted, (a, b) -> Long.compare(a.height == -1 ? Long.MAX_VALUE : a.height,
                b.height == -1 ? Long.MAX_VALUE : b.height));
        // Parsed once up front; a txid given twice maps to one entry, which the later loop reuses.
        Map<Sha256Hash, Transaction> parsed = new HashMap<>();
        for (TransactionEx ex : sorted) {
            Transaction transaction = TransactionEx.toTransaction(ex);
            if (transaction == null) {
                _logger.logError("Transaction " + ex.txid + " from the server does not parse");
            } else {
                parsed.put(ex.txid, transaction);
            }
        }
        // Runs before the writes so that onNewTransaction and later balance or history calls can
        // value each input through findOutput; a WapiException here stops the method before
        // anything is stored.
        fetchParentOutputs(parsed);
        _backing.beginTransaction();
        try {
            for (TransactionEx ex : sorted) {
                Transaction transaction = parsed.get(ex.txid);
                if (transaction != null) {
                    // Each transaction is stored before markSpentOutputs and onNewTransaction see
                    // it.
                    _backing.putTransaction(ex);
                    markSpentOutputs(transaction);
                    onNewTransaction(ex, transaction);
                }
            }
            _backing.setTransactionSuccessful();
        } finally {
            _backing.endTransaction();
        }
        // Posted whenever the list was non-empty, even if none of it parsed.
        postEvent(WalletManager.Event.TRANSACTION_HISTORY_CHANGED);
    }

    private void fetchParentOutputs(Map<Sha256Hash, Transaction> transactions) throws WapiException {
        List<OutPoint> needed = new ArrayList<>();
        Set<Sha256Hash> toFetch = new LinkedHashSet<>();
        for (Transaction transaction : transactions.values()) {
            for (TransactionInput input : transaction.inputs) {
                OutPoint outPoint = input.outPoint;
                // Inputs whose funding output is already known, as parent or unspent, need no
                // lookup.
                if (isCoinbase(input) || findOutput(outPoint) != null) {
                    continue;
                }
                // A parent within the same batch or already stored is used without a server call,
                // and its output is stored with height -1, since no height is read on this path.
                Transaction parent = transactions.get(outPoint.hash);
                if (parent == null) {
                    parent = TransactionEx.toTransaction(_backing.getTransaction(outPoint.hash));
                }
                if (parent != null) {
                    putParentOutput(outPoint, parent, -1);
                } else {
                    // Each missing parent is fetched once however many inputs name it, while
                    // needed keeps every outPoint.
                    needed.add(outPoint);
                    toFetch.add(outPoint.hash);
                }
            }
        }
        if (toFetch.isEmpty()) {
            return;
        }
        Map<Sha256Hash, TransactionEx> fetched = new HashMap<>();
        // A failed batch surfaces as a WapiException from getResult, which propagates to the
        // caller.
        for (TransactionEx ex : getTransactionsBatched(toFetch).getResult().transactions) {
            fetched.put(ex.txid, ex);
        }
        for (OutPoint outPoint : needed) {
            // Parents the server did not return give a null ex, which toTransaction turns into
            // null, so those outputs stay unknown and add nothing in sumOwnInputs.
            TransactionEx ex = fetched.get(outPoint.hash);
            Transaction parent = TransactionEx.toTransaction(ex);
            if (parent != null) {
                putParentOutput(outPoint, parent, ex.height);
            }
        }
    }

    private void putParentOutput(OutPoint outPoint, Transaction parent, int height) {
        // An index past the parent's outputs stores nothing; the coinbase flag is taken from the
        // parent's first input.
        if (outPoint.index < parent.outputs.length) {
            TransactionOutput output = parent.outputs[outPoint.index];
            _backing.putParentTransactionOutput(new TransactionOutputEx(outPoint, height, output.value,
                    output.script.getScriptBytes(), parent.inputs.length > 0 && isCoinbase(parent.inputs[0])));
        }
    }

    /**
     * The account's unspent outputs that a transaction spends become parent outputs.
     */
    private void markSpentOutputs(Transaction transaction) {
        for (TransactionInput input : transaction.inputs) {
            // Only outputs currently in the unspent set move; inputs spending other parties'
            // outputs find none.
            TransactionOutputEx spent = _backing.getUnspentOutput(input.outPoint);
            if (spent != null) {
                _backing.deleteUnspentOutput(input.outPoint);
                _backing.putParentTransactionOutput(spent);
            }
        }
    }

    /**
     * Asks the server about the unconfirmed and recently confirmed transactions: their heights are
     * updated, and those the server no longer knows are dropped with what they did. Queued
     * transactions are left alone as no server has them yet.
     */
    protected boolean monitorYoungTransactions() {
        List<Sha256Hash> ids = new ArrayList<>();
        for (TransactionEx ex : _backing.getYoungTransactions(MAX_MONITORED_CONFIRMATIONS, getSafeBlockChainHeight())) {
            if (!_backing.isOutgoingTransaction(ex.txid)) {
                ids.add(ex.txid);
            }
        }
        // With nothing young there is no server call, and the result is true.
        if (ids.isEmpty()) {
            return true;
        }
        CheckTransactionsResponse response;
        try {
            response = _wapi.checkTransactions(new CheckTransactionsRequest(Wapi.VERSION, ids)).getResult();
        } catch (WapiException e) {
            _logger.logError("Server connection failed with error code: " + e.errorCode, e);
            postEvent(WalletManager.Event.SERVER_CONNECTION_ERROR);
            return false;
        }
        boolean changed = false;
        for (CheckTransactionsResponse.TransactionStatus status : response.transactions) {
            // Statuses for ids that are no longer stored locally are ignored.
            TransactionEx local = _backing.getTransaction(status.txid);
            if (local == null) {
                continue;
            }
            // A time change alone also rewrites the stored transaction, which keeps its bytes.
            if (!status.found) {
                undoTransaction(status.txid);
                changed = true;
            } else if (status.height != local.height || status.time != local.time) {
                _backing.putTransaction(new TransactionEx(local.txid, status.height, status.time, local.binary));
                changed = true;
            }
        }
        if (changed) {
            postEvent(WalletManager.Event.TRANSACTION_HISTORY_CHANGED);
        }
        // true means the server answered, not that anything changed; the balance is not recomputed
        // here.
        return true;
    }

    // ------------------------------------------------------------------ sending

    /**
     * The outputs a new transaction may spend: all unspent ones except those worth less than the
     * fee for spending them.
     */
    protected Collection<TransactionOutputEx> getSpendableOutputs(long minerFeePerKbToUse) {
        // Integer arithmetic: at 10000 per kB the cost is 10000 * 148 / 1000 = 1480, and an output
        // of exactly 1480 is left out because the test is strictly greater.
        long costOfSpending = minerFeePerKbToUse * INPUT_SIZE / 1000;
        List<TransactionOutputEx> spendable = new ArrayList<>();
        for (TransactionOutputEx output : _backing.getAllUnspentOutputs()) {
            if (output.value > costOfSpending) {
                spendable.add(output);
            }
        }
        return spendable;
    }

    protected static Collection<UnspentTransactionOutput> transform(Collection<TransactionOutputEx> outputs) {
        List<UnspentTransactionOutput> result = new ArrayList<>();
        for (TransactionOutputEx output : outputs) {
            // Outputs whose script bytes do not parse are dropped, so they are never offered to
            // the builder.
            ScriptOutput script = ScriptOutput.fromScriptBytes(output.script);
            if (script != null) {
                result.add(new UnspentTransactionOutput(output.outPoint, output.height, output.value, script));
            }
        }
        return result;
    }

    /**
     * Synchronized on the account, so builds run one at a time; nothing is reserved, so the chosen
     * outputs stay unspent until queueTransaction or broadcastTransaction stores the result.
     */
    @Override
    public synchronized UnsignedTransaction createUnsignedTransaction(OutputList outputs, long minerFeeToUse)
            throws OutputTooSmallException, InsufficientFundsException, UnableToBuildTransactionException {
        checkNotArchived();
        StandardTransactionBuilder stb = new StandardTransactionBuilder(_network);
        stb.addOutputs(outputs);
        return stb.createUnsignedTransaction(transform(getSpendableOutputs(minerFeeToUse)), getChangeAddress(), null,
                _network, minerFeeToUse);
    }

    @Override
    public BroadcastResult broadcastTransaction(Transaction transaction) {
        checkNotArchived();
        // Local effects apply only on success; removing it from the outgoing queue covers a
        // transaction that was also queued, and handleOwnTransaction runs before
        // updateLocalBalance so the new balance sees its outputs.
        BroadcastResult result = broadcastToServer(transaction);
        if (result == BroadcastResult.SUCCESS) {
            _backing.removeOutgoingTransaction(transaction.getHash());
            handleOwnTransaction(TransactionEx.fromUnconfirmedTransaction(transaction));
            onTransactionsBroadcasted(Collections.singletonList(transaction.getHash()));
            updateLocalBalance();
            postEvent(WalletManager.Event.TRANSACTION_BROADCASTED);
        }
        return result;
    }

    private BroadcastResult broadcastToServer(Transaction transaction) {
        WapiResponse<BroadcastTransactionResponse> response =
                _wapi.broadcastTransaction(new BroadcastTransactionRequest(Wapi.VERSION, transaction.toBytes()));
        // Checked first so a lost connection is not reported as a rejection, which keeps the
        // transaction queued in broadcastOutgoingTransactions.
        if (response.errorCode == Wapi.ERROR_CODE_NO_SERVER_CONNECTION) {
            return BroadcastResult.NO_SERVER_CONNECTION;
        }
        // A non-success code, a missing body or a response with success false all count as
        // rejected.
        if (response.errorCode != Wapi.ERROR_CODE_SUCCESS || response.r == null || !response.r.success) {
            _logger.logError("Transaction " + transaction.getHash() + " was rejected, error code " + response.errorCode);
            return BroadcastResult.REJECTED;
        }
        return BroadcastResult.SUCCESS;
    }

    @Override
    public void queueTransaction(TransactionEx transaction) {
        checkNotArchived();
        // Queued and applied at once, so balance and history show it before any server has it;
        // broadcastOutgoingTransactions sends it on the next synchronize.
        _backing.putOutgoingTransaction(transaction.txid, transaction.binary);
        handleOwnTransaction(transaction);
        updateLocalBalance();
    }

    @Override
    public boolean cancelQueuedTransaction(Sha256Hash txid) {
        // Only queued transactions can be cancelled; for any other id this returns false and
        // changes nothing.
        if (!_backing.isOutgoingTransaction(txid)) {
            return false;
        }
        _backing.removeOutgoingTransaction(txid);
        undoTransaction(txid);
        updateLocalBalance();
        return true;
    }

    /**
     * Sends the queued transactions. Those the server takes or refuses leave the queue (a refused
     * one is undone); false when no server answered.
     */
    protected boolean broadcastOutgoingTransactions() {
        Map<Sha256Hash, byte[]> queued = _backing.getOutgoingTransactions();
        if (queued.isEmpty()) {
            return true;
        }
        List<Sha256Hash> sent = new ArrayList<>();
        boolean connected = true;
        for (Map.Entry<Sha256Hash, byte[]> entry : queued.entrySet()) {
            Transaction transaction;
            try {
                // An entry that does not parse is dropped from the queue and undone, not retried.
                transaction = Transaction.fromBytes(entry.getValue());
            } catch (Transaction.TransactionParsingException e) {
                _logger.logError("Queued transaction " + entry.getKey() + " does not parse", e);
                _backing.removeOutgoingTransaction(entry.getKey());
                undoTransaction(entry.getKey());
                continue;
            }
            BroadcastResult result = broadcastToServer(transaction);
            // On a lost connection the loop stops, leaving this entry and the remaining ones
            // queued for the next synchronize; those already sent still count.
            if (result == BroadcastResult.NO_SERVER_CONNECTION) {
                postEvent(WalletManager.Event.SERVER_CONNECTION_ERROR);
                connected = false;
                break;
            }
            // Accepted or rejected, the entry leaves the queue; a rejected one is also undone so
            // the outputs it spent are unspent again.
            _backing.removeOutgoingTransaction(entry.getKey());
            if (result == BroadcastResult.SUCCESS) {
                sent.add(entry.getKey());
            } else {
                undoTransaction(entry.getKey());
            }
        }
        if (!sent.isEmpty()) {
            onTransactionsBroadcasted(sent);
            postEvent(WalletManager.Event.TRANSACTION_BROADCASTED);
        }
        // Recomputed even when nothing was sent, since parse failures or rejections may have
        // undone transactions.
        updateLocalBalance();
        return connected;
    }

    /**
     * Stores a transaction of the account's own before the server lists it: the outputs it spends
     * leave the unspent ones and the outputs it pays to the account join them, unconfirmed.
     */
    private void handleOwnTransaction(TransactionEx ex) {
        // Unlike external transactions, no parents are fetched: inputs are matched only against
        // outputs already in the backing.
        Transaction transaction = TransactionEx.toTransaction(ex);
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction " + ex.txid + " does not parse");
        }
        _backing.beginTransaction();
        try {
            _backing.putTransaction(ex);
            markSpentOutputs(transaction);
            for (int i = 0; i < transaction.outputs.length; i++) {
                TransactionOutput output = transaction.outputs[i];
                // Each output paying the account becomes an unspent output at height -1 with
                // outPoint index i, marked not coinbase.
                if (isMineScript(output.script.getScriptBytes())) {
                    _backing.putUnspentOutput(new TransactionOutputEx(new OutPoint(ex.txid, i), -1, output.value,
                            output.script.getScriptBytes(), false));
                }
            }
            // onNewTransaction runs inside the backing transaction, before it is marked
            // successful.
            onNewTransaction(ex, transaction);
            _backing.setTransactionSuccessful();
        } finally {
            _backing.endTransaction();
        }
        postEvent(WalletManager.Event.TRANSACTION_HISTORY_CHANGED);
    }

    /**
     * Forgets a transaction: its outputs leave the unspent ones and the account's outputs it spent
     * are unspent again.
     */
    private void undoTransaction(Sha256Hash txid) {
        // Read before the backing transaction begins; if the transaction is missing or does not
        // parse, only deleteTransaction runs.
        Transaction transaction = TransactionEx.toTransaction(_backing.getTransaction(txid));
        _backing.beginTransaction();
        try {
            if (transaction != null) {
                for (int i = 0; i < transaction.outputs.length; i++) {
                    // Deletes by outPoint for every index, whether or not the output was the
                    // account's.
                    _backing.deleteUnspentOutput(new OutPoint(txid, i));
                }
                for (TransactionInput input : transaction.inputs) {
                    TransactionOutputEx parent = _backing.getParentTransactionOutput(input.outPoint);
                    // Restores only the account's own parent outputs, with the height they were
                    // stored with.
                    if (parent != null && isMineScript(parent.script)) {
                        _backing.putUnspentOutput(parent);
                    }
                }
            }
            _backing.deleteTransaction(txid);
            _backing.setTransactionSuccessful();
        } finally {
            _backing.endTransaction();
        }
    }

    // ------------------------------------------------------------------ history

    @Override
    public TransactionEx getTransaction(Sha256Hash txid) {
        return _backing.getTransaction(txid);
    }

    @Override
    public List<TransactionSummary> getTransactionHistory(int offset, int limit) {
        // Height is read once so all summaries of one page count confirmations against the same
        // height.
        int blockHeight = getSafeBlockChainHeight();
        List<TransactionSummary> history = new ArrayList<>();
        for (TransactionEx ex : _backing.getTransactionHistory(offset, limit)) {
            TransactionSummary summary = summarize(ex, blockHeight);
            // Transactions that do not parse are skipped, so a page can hold fewer than limit
            // entries.
            if (summary != null) {
                history.add(summary);
            }
        }
        return history;
    }

    @Override
    public TransactionSummary getTransactionSummary(Sha256Hash txid) {
        TransactionEx ex = _backing.getTransaction(txid);
        return ex == null ? null : summarize(ex, getSafeBlockChainHeight());
    }

    private TransactionSummary summarize(TransactionEx ex, int blockHeight) {
        Transaction transaction = TransactionEx.toTransaction(ex);
        if (transaction == null) {
            return null;
        }
        Address destination = null;
        // The destination is the first output whose address is not the account's; it is reported
        // only for outgoing transactions.
        for (TransactionOutput output : transaction.outputs) {
            Address address = output.script.getAddress(_network);
            if (destination == null && address != null && !isMine(address)) {
                destination = address;
            }
        }
        // Own outputs less own inputs. Example: spending an own 100000 output with 30000 change
        // gives -70000, shown as outgoing 70000 with the fee included. A net of 0 counts as
        // incoming; inputs whose funding output is unknown add nothing.
        long net = sumOwnOutputs(transaction) - sumOwnInputs(transaction);
        boolean incoming = net >= 0;
        return new TransactionSummary(ex.txid, toBitcoinValue(Math.abs(net)), incoming, ex.time, ex.height,
                ex.calculateConfirmations(blockHeight), _backing.isOutgoingTransaction(ex.txid),
                Optional.fromNullable(incoming ? null : destination));
    }

    @Override
    public TransactionDetails getTransactionDetails(Sha256Hash txid) {
        TransactionEx ex = _backing.getTransaction(txid);
        Transaction transaction = TransactionEx.toTransaction(ex);
        if (transaction == null) {
            return null;
        }
        TransactionDetails.Item[] inputs = new TransactionDetails.Item[transaction.inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            TransactionInput input = transaction.inputs[i];
            // Coinbase inputs and inputs whose funding output is not stored get a null address and
            // value 0.
            TransactionOutputEx funding = isCoinbase(input) ? null : findOutput(input.outPoint);
            inputs[i] = funding == null
                    ? new TransactionDetails.Item(null, 0, isCoinbase(input))
                    : new TransactionDetails.Item(getAddress(funding.script), funding.value, false);
        }
        TransactionDetails.Item[] outputs = new TransactionDetails.Item[transaction.outputs.length];
        for (int i = 0; i < outputs.length; i++) {
            TransactionOutput output = transaction.outputs[i];
            outputs[i] = new TransactionDetails.Item(output.script.getAddress(_network), output.value, false);
        }
        return new TransactionDetails(ex.txid, ex.height, ex.time, inputs, outputs, ex.binary.length);
    }

    /**
     * Monacoin accounts count in monacoin, all others in bitcoin.
     */
    protected BitcoinValue toBitcoinValue(long satoshis) {
        return HdKeyPath.BIP44_MONA.equals(getBip44CoinType())
                ? ExactMonacoinValue.from(satoshis) : ExactBitcoinValue.from(satoshis);
    }

    // ------------------------------------------------------------------ helpers

    private int getSafeBlockChainHeight() {
        // Archived accounts use height 0, so calculateConfirmations gives max(0, 0 - height + 1) =
        // 0 for any confirmed transaction at height 1 or above.
        return isArchived() ? 0 : getBlockChainHeight();
    }

    private TransactionOutputEx findOutput(OutPoint outPoint) {
        // Parent outputs are checked first, then unspent ones, so an output is found whether or
        // not it has been spent yet.
        TransactionOutputEx output = _backing.getParentTransactionOutput(outPoint);
        return output != null ? output : _backing.getUnspentOutput(outPoint);
    }

    private Address getAddress(byte[] script) {
        // A null or unparsable script yields null, which callers treat as not the account's.
        ScriptOutput scriptOutput = script == null ? null : ScriptOutput.fromScriptBytes(script);
        return scriptOutput == null ? null : scriptOutput.getAddress(_network);
    }

    private boolean isMineScript(byte[] script) {
        Address address = getAddress(script);
        return address != null && isMine(address);
    }

    private long sumOwnInputs(Transaction transaction) {
        long sum = 0;
        for (TransactionInput input : transaction.inputs) {
            // Only inputs whose funding output is stored and pays the account add to the sum.
            TransactionOutputEx funding = isCoinbase(input) ? null : findOutput(input.outPoint);
            if (funding != null && isMineScript(funding.script)) {
                sum += funding.value;
            }
        }
        return sum;
    }

    private long sumOwnOutputs(Transaction transaction) {
        long sum = 0;
        for (TransactionOutput output : transaction.outputs) {
            if (isMineScript(output.script.getScriptBytes())) {
                sum += output.value;
            }
        }
        return sum;
    }

    private boolean spendsOwnOutputs(Transaction transaction) {
        // A null transaction, such as one missing from the backing, counts as not spending own
        // outputs.
        return transaction != null && sumOwnInputs(transaction) > 0;
    }

    private static boolean isCoinbase(TransactionInput input) {
        // An input counts as coinbase when every byte of its outPoint hash is zero; such inputs
        // are skipped when funding outputs are looked up.
        for (byte b : input.outPoint.hash.getBytes()) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }
}
