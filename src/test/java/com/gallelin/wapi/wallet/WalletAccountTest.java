/*
 * Runs a Bitcoin account against hand-built data, with no server to answer. Each test gets a new
 * account record over a SQLite backing, 20 receiving and 20 change addresses, and a server address
 * where nothing listens, so every call to the server fails. storeExternal, transaction and output
 * write transactions and unspent outputs straight into the backing. account() then builds an
 * account over whatever was stored, so a test stores its data first. The tests check how the
 * balance is split, the order and paging of the history, and what happens to a transaction that is
 * queued because it could not be broadcast.
 */
package com.gallelin.wapi.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mrd.bitlib.StandardTransactionBuilder.UnsignedTransaction;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.model.OutPoint;
import com.mrd.bitlib.model.ScriptOutput;
import com.mrd.bitlib.model.Transaction;
import com.mrd.bitlib.model.TransactionInput;
import com.mrd.bitlib.model.TransactionOutput;
import com.mrd.bitlib.util.Sha256Hash;
import com.gallelin.net.HttpEndpoint;
import com.gallelin.net.ServerEndpoints;
import com.gallelin.wapi.api.WapiClient;
import com.gallelin.wapi.api.WapiLogger;
import com.gallelin.wapi.model.Balance;
import com.gallelin.wapi.model.TransactionEx;
import com.gallelin.wapi.model.TransactionOutputEx;
import com.gallelin.wapi.model.TransactionSummary;
import com.gallelin.wapi.wallet.bip44.Bip44AccountContext;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccount;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A dongle account over the SQLite backing, with a server address where nothing listens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletAccountTest {
    /**
     * Used both to build the helper addresses and to read an address back out of an output script,
     * so the two compare equal.
     */
    private static final NetworkParameters NET = NetworkParameters.productionNetwork;
    /**
     * Its first byte is 7, not the 0 or 1 that the account's own addresses use, so an output
     * paying it never belongs to the account.
     */
    private static final Address STRANGER = address(7, 7);

    private AccountBacking _backing;
    private Bip44AccountContext _context;
    private Bip44DcentAccountManager _addresses;
    private ServerEndpoints _deadServer;
    /**
     * Makes each storeExternal spend a different foreign outpoint, so its transaction hash differs
     * even when value and address repeat. It is cast to a byte, so it stays distinct for 255
     * calls.
     */
    private int _txCounter;

    @Before
    public void setUp() throws Exception {
        SqliteWalletManagerBacking walletBacking = new SqliteWalletManagerBacking(RuntimeEnvironment.getApplication());
        // The random id gives every test its own account record in the backing.
        _context = new Bip44AccountContext(UUID.randomUUID(), 0, 0, false, 6, "D1");
        walletBacking.createBip44AccountContext(_context);
        _backing = walletBacking.getBip44DcentAccountBacking(_context.getId());
        _addresses = new Bip44DcentAccountManager();
        // Chain byte 0 marks receiving addresses and chain byte 1 marks change addresses. The
        // change address with index 0 is where the builder sends change in
        // unsignedTransactionIsQueuedWhenNoServerAnswers.
        for (int i = 0; i < 20; i++) {
            _addresses.addAddress(false, i, address(0, i));
            _addresses.addAddress(true, i, address(1, i));
        }
        int port;
        // Port 0 lets the system choose a free loopback port. The try block closes the socket, so
        // after it nothing listens on that port and every request the client makes fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        _deadServer = new ServerEndpoints(new HttpEndpoint[]{new HttpEndpoint("http://127.0.0.1:" + port)}, 0);
    }

    /**
     * Builds a new account on each call, which reads what is stored in _backing at that moment.
     */
    private Bip44DcentAccount account() {
        return new Bip44DcentAccount(_context, _addresses, NET, (Bip44AccountBacking) _backing,
                new WapiClient(_deadServer, WapiLogger.DEFAULT), null);
    }

    /**
     * Confirmed outputs are confirmed; unconfirmed ones are receiving when others sent them and
     * change when the account's own transaction made them; that transaction's own inputs less its
     * own outputs are sending.
     */
    @Test
    public void balanceSplitsUnspentOutputsByConfirmationAndOrigin() {
        // Confirmed at height 100: the 1000000 is confirmed. The 50000 below has height -1, which
        // marks it unconfirmed.
        storeExternal(100, 1000, 1000000, address(0, 0));
        storeExternal(-1, 1100, 50000, address(0, 1));
        // The account spends an earlier output of 100000: 60000 to a stranger, 30000 back as change.
        OutPoint earlier = new OutPoint(Sha256Hash.doubleHash(new byte[]{42}), 0);
        // Holds the value (100000) and the owner address(0, 2) of the output that the spend
        // consumes. This is what lets the account count that input as its own when it works out
        // the sending amount.
        _backing.putParentTransactionOutput(new TransactionOutputEx(earlier, 90, 100000,
                ScriptOutput.fromAddress(address(0, 2)).getScriptBytes(), false));
        // Output 0 pays 60000 to STRANGER and output 1 pays 30000 to change address(1, 0). Only
        // output 1 is stored as unspent.
        Transaction spend = transaction(earlier, new long[]{60000, 30000}, STRANGER, address(1, 0));
        _backing.putTransaction(new TransactionEx(spend.getHash(), -1, 1200, spend.toBytes()));
        _backing.putUnspentOutput(output(spend, 1, -1));

        Bip44DcentAccount account = account();
        Balance balance = account.getBalance();

        assertEquals(1000000, balance.confirmed);
        assertEquals(50000, balance.getReceivingBalance());
        // Spendable is 1000000 confirmed plus 30000 own change. The 50000 from a stranger is
        // unconfirmed, so it is not spendable.
        assertEquals(1030000, balance.getSpendableBalance());
        // 100000 in, less 30000 change, gives 70000: the 60000 paid out plus the 10000 left over.
        assertEquals(70000, balance.getSendingBalance());
        // 0.0103 BTC is 1030000 satoshis. That equals the spendable amount, not balance.confirmed.
        assertEquals(0.0103, account.getCurrencyBasedBalance().confirmed.getValue().doubleValue(), 0);
    }

    /**
     * Unconfirmed first, then the highest block, within a block the latest time; pages follow that order, and so
     * does the reverse of the summaries' natural order, as the history lists sort them.
     */
    @Test
    public void historyIsNewestFirst() {
        // Block height outranks time here. This one has the largest time (5000) but the lowest
        // block (100), so it comes last.
        Sha256Hash old = storeExternal(100, 5000, 1000, address(0, 0));
        Sha256Hash laterInBlock = storeExternal(120, 950, 2000, address(0, 1));
        Sha256Hash earlierInBlock = storeExternal(120, 900, 3000, address(0, 2));
        // Height -1 with a small time still puts it first, because unconfirmed transactions lead
        // the list.
        Sha256Hash unconfirmed = storeExternal(-1, 10, 4000, address(0, 3));

        Bip44DcentAccount account = account();
        List<TransactionSummary> history = account.getTransactionHistory(0, 10);

        assertEquals(ids(unconfirmed, laterInBlock, earlierInBlock, old), ids(history));
        assertTrue(history.get(0).isIncoming);
        assertEquals(4000, history.get(0).value.getLongValue());
        // An offset of 1 and a limit of 2 skip the unconfirmed transaction and return the two at
        // height 120.
        assertEquals(ids(laterInBlock, earlierInBlock), ids(account.getTransactionHistory(1, 2)));
        List<TransactionSummary> sorted = new ArrayList<>(history);
        Collections.sort(sorted);
        // Sorting ascending and then reversing must give the history order, so the summaries'
        // natural order is oldest first.
        Collections.reverse(sorted);
        assertEquals(ids(history), ids(sorted));
    }

    /**
     * The builder spends the account's output with change to its first change address; with no
     * server the signed transaction is queued, counts as sent until the queue is sent, and stays
     * queued through a failed synchronization until it is cancelled.
     */
    @Test
    public void unsignedTransactionIsQueuedWhenNoServerAnswers() throws Exception {
        storeExternal(100, 1000, 1000000, address(0, 0));
        Bip44DcentAccount account = account();

        UnsignedTransaction unsigned = account.createUnsignedTransaction(
                Collections.singletonList(new WalletAccount.Receiver(STRANGER, 400000)), 10000);
        assertEquals(1, unsigned.getFundingOutputs().length);
        // 1 input and 2 outputs: 226 bytes at 10000 satoshis per 1000 bytes.
        assertEquals(2260, unsigned.calculateFee());
        // Index 1 is the change output. The receiver's 400000 comes before it.
        assertEquals(address(1, 0), unsigned.getOutputs()[1].script.getAddress(NET));

        // The dongle would sign; an unsigned copy stands for its answer here.
        Transaction signed = Transaction.fromUnsignedTransaction(unsigned);
        // The server cannot be reached, so the signed transaction is queued instead.
        assertEquals(WalletAccount.BroadcastResult.NO_SERVER_CONNECTION, account.broadcastTransaction(signed));
        account.queueTransaction(TransactionEx.fromUnconfirmedTransaction(signed));

        Balance balance = account.getBalance();
        // The only confirmed output is spent by the queued transaction, so nothing is left
        // confirmed.
        assertEquals(0, balance.confirmed);
        // 1000000 - 400000 - 2260 = 597740, which comes back as change.
        assertEquals(1000000 - 400000 - 2260, balance.pendingChange);
        assertEquals(400000 + 2260, balance.getSendingBalance());
        TransactionSummary queued = account.getTransactionHistory(0, 1).get(0);
        assertTrue(queued.isQueuedOutgoing);
        assertFalse(queued.isIncoming);
        assertEquals(400000 + 2260, queued.value.getLongValue());

        // The failed synchronization returns false and leaves the queued transaction in place.
        assertFalse(account.synchronize(SyncMode.NORMAL_ALL_ACCOUNTS_FORCED));
        assertTrue(account.getTransactionHistory(0, 1).get(0).isQueuedOutgoing);

        // Cancelling frees the spent output again: the balance returns to 1000000 confirmed and
        // the history returns to the one incoming transaction.
        assertTrue(account.cancelQueuedTransaction(signed.getHash()));
        assertEquals(1000000, account.getBalance().confirmed);
        assertEquals(1, account.getTransactionHistory(0, 10).size());
    }

    /** A transaction from a stranger paying value to the address, stored with its output as the server gives them. */
    private Sha256Hash storeExternal(int height, int time, long value, Address to) {
        // The counter byte changes the hash of the spent outpoint on each call, and with it the
        // new transaction's hash.
        OutPoint foreign = new OutPoint(Sha256Hash.doubleHash(new byte[]{(byte) ++_txCounter, 1}), 0);
        Transaction transaction = transaction(foreign, new long[]{value}, to);
        _backing.putTransaction(new TransactionEx(transaction.getHash(), height, time, transaction.toBytes()));
        _backing.putUnspentOutput(output(transaction, 0, height));
        return transaction.getHash();
    }

    private static Transaction transaction(OutPoint spent, long[] values, Address... to) {
        TransactionOutput[] outputs = new TransactionOutput[values.length];
        for (int i = 0; i < values.length; i++) {
            outputs[i] = new TransactionOutput(values[i], ScriptOutput.fromAddress(to[i]));
        }
        // The input has an empty script and a sequence of -1, so the transaction is unsigned. Its
        // hash depends only on the spent outpoint and the outputs.
        return new Transaction(1, new TransactionInput[]{new TransactionInput(spent, new byte[0], -1)}, outputs, 0);
    }

    private static TransactionOutputEx output(Transaction transaction, int index, int height) {
        TransactionOutput output = transaction.outputs[index];
        // The output gets the same height as its transaction, so -1 marks both of them
        // unconfirmed.
        return new TransactionOutputEx(new OutPoint(transaction.getHash(), index), height, output.value,
                output.script.getScriptBytes(), false);
    }

    private static Address address(int chain, int index) {
        // Only the first two bytes vary, by chain and by index, so each pair below 256 gives a
        // distinct address.
        byte[] hash160 = new byte[20];
        hash160[0] = (byte) chain;
        hash160[1] = (byte) index;
        hash160[2] = 1;
        return Address.fromP2PKH(hash160, NET);
    }

    /**
     * Lists of hashes let assertEquals check both which transactions appear and their order.
     */
    private static List<Sha256Hash> ids(Sha256Hash... ids) {
        List<Sha256Hash> list = new ArrayList<>();
        Collections.addAll(list, ids);
        return list;
    }

    /**
     * Keeps only the txids, so a history can be compared with an expected list of hashes.
     */
    private static List<Sha256Hash> ids(List<TransactionSummary> history) {
        List<Sha256Hash> list = new ArrayList<>();
        for (TransactionSummary summary : history) {
            list.add(summary.txid);
        }
        return list;
    }
}
