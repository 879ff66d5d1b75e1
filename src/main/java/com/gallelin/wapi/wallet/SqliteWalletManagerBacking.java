/*
 * Stores every account in one SQLite database that is opened for writing when the backing is built
 * and held for its whole life. Account contexts live in their own table keyed by id, while
 * addresses, unspent outputs, parent outputs, transactions and queued transactions each sit in a
 * table whose rows carry the account id in an `account` column. Each call to
 * getBip44DcentAccountBacking returns an AccountTables view that filters every query by that id.
 * Rows are written with replace-on-conflict, so putting a row whose primary key already exists
 * overwrites it instead of failing. Booleans are stored as the integers 0 and 1.
 */
package com.gallelin.wapi.wallet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.model.OutPoint;
import com.mrd.bitlib.util.Sha256Hash;
import com.gallelin.wapi.model.TransactionEx;
import com.gallelin.wapi.model.TransactionOutputEx;
import com.gallelin.wapi.wallet.bip44.Bip44AccountContext;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccountManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the accounts in an SQLite database: one table of account contexts and tables of addresses,
 * unspent outputs, parent outputs, transactions and queued transactions, each row tagged with its
 * account's id.
 */
public class SqliteWalletManagerBacking implements WalletManagerBacking {
    private static final String DATABASE_NAME = "wallet.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CONTEXTS = "bip44contexts";
    private static final String TABLE_ADDRESSES = "addresses";
    private static final String TABLE_UNSPENT = "utxo";
    private static final String TABLE_PARENT_OUTPUTS = "ptxo";
    private static final String TABLE_TRANSACTIONS = "tx";
    private static final String TABLE_OUTGOING = "outtx";
    /**
     * These are the per-account tables, the ones with an `account` column, and
     * deleteBip44AccountContext walks exactly this list. A new per-account table has to be added
     * here, or its rows will outlive the account they belong to.
     */
    private static final String[] ACCOUNT_TABLES = {TABLE_ADDRESSES, TABLE_UNSPENT, TABLE_PARENT_OUTPUTS, TABLE_TRANSACTIONS, TABLE_OUTGOING};
    /**
     * loadBip44AccountContexts reads the cursor by position, so the order of these names must
     * match the order of the Bip44AccountContext constructor arguments there. Reordering this
     * array without changing that method would silently swap fields.
     */
    private static final String[] CONTEXT_COLUMNS = {"id", "coinType", "accountIndex", "archived", "accountType", "subId",
            "label", "lastExt", "lastInt", "lastRealExt", "lastRealInt", "firstMonitoredInt", "lastDiscovery", "blockHeight", "synced"};

    private final SQLiteDatabase _db;

    public SqliteWalletManagerBacking(Context context) {
        // Uses the default database name, so every instance built this way shares the same file.
        this(context, DATABASE_NAME);
    }

    public SqliteWalletManagerBacking(Context context, String databaseName) {
        // getWritableDatabase creates the file on first use, which runs OpenHelper.onCreate.
        // Schema problems therefore surface here, at construction.
        _db = new OpenHelper(context, databaseName).getWritableDatabase();
    }

    @Override
    public List<Bip44AccountContext> loadBip44AccountContexts() {
        List<Bip44AccountContext> contexts = new ArrayList<>();
        // No selection is given, so this returns every context row, archived ones included. An
        // empty table gives an empty list.
        try (Cursor cursor = _db.query(TABLE_CONTEXTS, CONTEXT_COLUMNS, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Stored 0/1 integers become booleans through `!= 0`. The id text goes back to a
                // UUID, so a malformed id throws IllegalArgumentException.
                contexts.add(new Bip44AccountContext(UUID.fromString(cursor.getString(0)), cursor.getInt(1), cursor.getInt(2),
                        cursor.getInt(3) != 0, cursor.getInt(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7),
                        cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), cursor.getLong(12),
                        cursor.getInt(13), cursor.getInt(14) != 0));
            }
        }
        return contexts;
    }

    @Override
    public void createBip44AccountContext(Bip44AccountContext context) {
        // The primary key is the id and rows are written with replace, so this call and
        // updateAccountContext share one path. Creating a context with an id that already exists
        // overwrites it.
        storeContext(context);
    }

    private void storeContext(Bip44AccountContext context) {
        ContentValues values = new ContentValues();
        values.put("id", context.getId().toString());
        values.put("coinType", context.getCoinType());
        values.put("accountIndex", context.getAccountIndex());
        values.put("archived", context.isArchived() ? 1 : 0);
        values.put("accountType", context.getAccountType());
        values.put("subId", context.getAccountSubId());
        values.put("label", context.getLabel());
        values.put("lastExt", context.getLastExternalIndexWithActivity());
        values.put("lastInt", context.getLastInternalIndexWithActivity());
        values.put("lastRealExt", context.getLastRealExternalIndexWithActivity());
        values.put("lastRealInt", context.getLastRealInternalIndexWithActivity());
        values.put("firstMonitoredInt", context.getFirstMonitoredInternalIndex());
        values.put("lastDiscovery", context.getLastDiscovery());
        values.put("blockHeight", context.getBlockHeight());
        values.put("synced", context.isSynced() ? 1 : 0);
        // CONFLICT_REPLACE turns this insert into an upsert on the `id` primary key.
        _db.insertWithOnConflict(TABLE_CONTEXTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void deleteBip44AccountContext(UUID accountId) {
        String[] args = {accountId.toString()};
        // Everything runs in one transaction, so a failure on any table leaves all of the
        // account's rows in place instead of half-deleting it. The per-account tables are cleared
        // first, and the context row is deleted last by `id` because that table has no `account`
        // column.
        _db.beginTransaction();
        try {
            for (String table : ACCOUNT_TABLES) {
                _db.delete(table, "account = ?", args);
            }
            _db.delete(TABLE_CONTEXTS, "id = ?", args);
            _db.setTransactionSuccessful();
        } finally {
            _db.endTransaction();
        }
    }

    @Override
    public Bip44DcentAccountBacking getBip44DcentAccountBacking(UUID accountId) {
        // The returned object holds only the id text, so several instances for the same account
        // read and write the same rows.
        return new AccountTables(accountId.toString());
    }

    /**
     * Every query and write here is limited to rows whose `account` equals _account, so one
     * account never sees another's data.
     */
    private class AccountTables implements Bip44DcentAccountBacking {
        private final String _account;

        AccountTables(String account) {
            _account = account;
        }

        @Override
        public void updateAccountContext(Bip44AccountContext accountContext) {
            storeContext(accountContext);
        }

        @Override
        public void loadAddresses(WalletManagerBacking backing, Bip44DcentAccountManager parent) {
            NetworkParameters network = null;
            // Reads the account's coinType and maps it to a network for parsing addresses. If no
            // context row exists, network stays null and is passed to Address.fromString as is.
            try (Cursor cursor = _db.query(TABLE_CONTEXTS, new String[]{"coinType"}, "id = ?", new String[]{_account},
                    null, null, null)) {
                if (cursor.moveToNext()) {
                    network = NetworkParameters.getNetwork(cursor.getInt(0));
                }
            }
            try (Cursor cursor = _db.query(TABLE_ADDRESSES, new String[]{"internal", "idx", "address"}, "account = ?",
                    new String[]{_account}, null, null, null)) {
                while (cursor.moveToNext()) {
                    Address address = Address.fromString(cursor.getString(2), network);
                    // When Address.fromString returns null, the row is skipped rather than handed
                    // to the parent.
                    if (address != null) {
                        // The parent receives each row in whatever order the query returns, along
                        // with its internal flag and index.
                        parent.addAddress(cursor.getInt(0) != 0, cursor.getInt(1), address);
                    }
                }
            }
        }

        @Override
        public void insertAddress(Bip44AccountContext context, int indexInCurrentAccount, Address address, boolean internal) {
            ContentValues values = new ContentValues();
            values.put("account", _account);
            values.put("internal", internal ? 1 : 0);
            values.put("idx", indexInCurrentAccount);
            values.put("address", address.toString());
            // The primary key is (account, internal, idx), so inserting again at the same chain
            // and index replaces the stored address.
            _db.insertWithOnConflict(TABLE_ADDRESSES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public void beginTransaction() {
            // These three calls expose the shared database's transaction, so callers can group
            // several puts and deletes. They must call setTransactionSuccessful before
            // endTransaction, or every change since beginTransaction is rolled back.
            _db.beginTransaction();
        }

        @Override
        public void setTransactionSuccessful() {
            _db.setTransactionSuccessful();
        }

        @Override
        public void endTransaction() {
            _db.endTransaction();
        }

        /**
         * Removes the outputs and transactions; the addresses stay, they come from the dongle.
         */
        @Override
        public void clear() {
            String[] args = {_account};
            // On Android, a transaction begun inside another one joins it. When clear runs within
            // an outer beginTransaction, its deletes commit or roll back together with that outer
            // transaction.
            _db.beginTransaction();
            try {
                for (String table : new String[]{TABLE_UNSPENT, TABLE_PARENT_OUTPUTS, TABLE_TRANSACTIONS, TABLE_OUTGOING}) {
                    _db.delete(table, "account = ?", args);
                }
                _db.setTransactionSuccessful();
            } finally {
                _db.endTransaction();
            }
        }

        @Override
        public Collection<TransactionOutputEx> getAllUnspentOutputs() {
            // Returns every unspent row of the account, or an empty collection when there are
            // none.
            return queryOutputs(TABLE_UNSPENT, "account = ?", new String[]{_account});
        }

        @Override
        public TransactionOutputEx getUnspentOutput(OutPoint outPoint) {
            return getOutput(TABLE_UNSPENT, outPoint);
        }

        @Override
        public void putUnspentOutput(TransactionOutputEx output) {
            putOutput(TABLE_UNSPENT, output);
        }

        @Override
        public void deleteUnspentOutput(OutPoint outPoint) {
            // Outpoints are matched by their `hash:index` text, so the key must be built with the
            // same toString used when the row was stored.
            _db.delete(TABLE_UNSPENT, "account = ? AND outpoint = ?", new String[]{_account, toString(outPoint)});
        }

        @Override
        public TransactionOutputEx getParentTransactionOutput(OutPoint outPoint) {
            return getOutput(TABLE_PARENT_OUTPUTS, outPoint);
        }

        @Override
        public void putParentTransactionOutput(TransactionOutputEx output) {
            putOutput(TABLE_PARENT_OUTPUTS, output);
        }

        private TransactionOutputEx getOutput(String table, OutPoint outPoint) {
            List<TransactionOutputEx> outputs = queryOutputs(table, "account = ? AND outpoint = ?",
                    new String[]{_account, toString(outPoint)});
            // The primary key (account, outpoint) allows at most one row, so this is either that
            // row or null when none exists.
            return outputs.isEmpty() ? null : outputs.get(0);
        }

        private List<TransactionOutputEx> queryOutputs(String table, String selection, String[] args) {
            List<TransactionOutputEx> outputs = new ArrayList<>();
            try (Cursor cursor = _db.query(table, new String[]{"outpoint", "height", "value", "script", "coinbase"},
                    selection, args, null, null, null)) {
                while (cursor.moveToNext()) {
                    // Columns come back in the order requested: outpoint, height, value, script,
                    // coinbase.
                    outputs.add(new TransactionOutputEx(toOutPoint(cursor.getString(0)), cursor.getInt(1), cursor.getLong(2),
                            cursor.getBlob(3), cursor.getInt(4) != 0));
                }
            }
            return outputs;
        }

        private void putOutput(String table, TransactionOutputEx output) {
            ContentValues values = new ContentValues();
            values.put("account", _account);
            values.put("outpoint", toString(output.outPoint));
            values.put("height", output.height);
            values.put("value", output.value);
            values.put("script", output.script);
            values.put("coinbase", output.isCoinBase ? 1 : 0);
            // Writing an output that is already stored for this account replaces its height,
            // value, script and coinbase flag. This is how a known output is updated, for example
            // when it gets confirmed.
            _db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public void putTransaction(TransactionEx transaction) {
            ContentValues values = new ContentValues();
            values.put("account", _account);
            values.put("id", transaction.txid.toString());
            values.put("height", transaction.height);
            values.put("time", transaction.time);
            values.put("raw", transaction.binary);
            // Keyed by (account, id), so storing a transaction again updates its height, time and
            // raw bytes in place.
            _db.insertWithOnConflict(TABLE_TRANSACTIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public TransactionEx getTransaction(Sha256Hash txid) {
            List<TransactionEx> transactions = queryTransactions("SELECT id, height, time, raw FROM " + TABLE_TRANSACTIONS
                    + " WHERE account = ? AND id = ?", _account, txid.toString());
            return transactions.isEmpty() ? null : transactions.get(0);
        }

        @Override
        public void deleteTransaction(Sha256Hash txid) {
            _db.delete(TABLE_TRANSACTIONS, "account = ? AND id = ?", new String[]{_account, txid.toString()});
        }

        @Override
        public boolean hasTransaction(Sha256Hash txid) {
            try (Cursor cursor = _db.query(TABLE_TRANSACTIONS, new String[]{"id"}, "account = ? AND id = ?",
                    new String[]{_account, txid.toString()}, null, null, null)) {
                // True when at least one row matches. With the primary key on (account, id), that
                // means exactly one.
                return cursor.moveToNext();
            }
        }

        @Override
        public List<TransactionEx> getTransactionHistory(int offset, int limit) {
            // `height = -1 DESC` evaluates to 1 for unconfirmed rows, which therefore sort first,
            // followed by the highest block and then the latest time. Limit and offset are passed
            // as strings because rawQuery only takes string arguments. For example, offset 20 and
            // limit 10 return the 21st through 30th rows of that order.
            return queryTransactions("SELECT id, height, time, raw FROM " + TABLE_TRANSACTIONS
                            + " WHERE account = ? ORDER BY height = -1 DESC, height DESC, time DESC LIMIT ? OFFSET ?",
                    _account, Integer.toString(limit), Integer.toString(offset));
        }

        /**
         * Confirmations count as blockChainHeight − height + 1. With blockChainHeight 100 and
         * maxConfirmations 6 the bound is 95: height 96 has 5 confirmations and is kept, while
         * height 95 has 6 and is left out. Unconfirmed rows at height −1 are always included.
         */
        @Override
        public Collection<TransactionEx> getYoungTransactions(int maxConfirmations, int blockChainHeight) {
            // Fewer than maxConfirmations confirmations: height > blockChainHeight + 1 - maxConfirmations.
            return queryTransactions("SELECT id, height, time, raw FROM " + TABLE_TRANSACTIONS
                            + " WHERE account = ? AND (height = -1 OR height > ?)",
                    _account, Integer.toString(blockChainHeight + 1 - maxConfirmations));
        }

        private List<TransactionEx> queryTransactions(String sql, String... args) {
            List<TransactionEx> transactions = new ArrayList<>();
            // Every caller's SQL must select id, height, time and raw in that order, because the
            // rows are read by position.
            try (Cursor cursor = _db.rawQuery(sql, args)) {
                while (cursor.moveToNext()) {
                    transactions.add(new TransactionEx(Sha256Hash.fromString(cursor.getString(0)), cursor.getInt(1),
                            cursor.getInt(2), cursor.getBlob(3)));
                }
            }
            return transactions;
        }

        @Override
        public void putOutgoingTransaction(Sha256Hash txid, byte[] rawTransaction) {
            ContentValues values = new ContentValues();
            values.put("account", _account);
            values.put("id", txid.toString());
            values.put("raw", rawTransaction);
            _db.insertWithOnConflict(TABLE_OUTGOING, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public Map<Sha256Hash, byte[]> getOutgoingTransactions() {
            // A LinkedHashMap keeps the rows in the order the cursor returned them. An account
            // with no queued transactions gives an empty map.
            Map<Sha256Hash, byte[]> outgoing = new LinkedHashMap<>();
            try (Cursor cursor = _db.query(TABLE_OUTGOING, new String[]{"id", "raw"}, "account = ?", new String[]{_account},
                    null, null, null)) {
                while (cursor.moveToNext()) {
                    outgoing.put(Sha256Hash.fromString(cursor.getString(0)), cursor.getBlob(1));
                }
            }
            return outgoing;
        }

        @Override
        public boolean isOutgoingTransaction(Sha256Hash txid) {
            try (Cursor cursor = _db.query(TABLE_OUTGOING, new String[]{"id"}, "account = ? AND id = ?",
                    new String[]{_account, txid.toString()}, null, null, null)) {
                // Reports whether the txid is still in the outgoing queue. Once
                // removeOutgoingTransaction deletes it, this returns false.
                return cursor.moveToNext();
            }
        }

        @Override
        public void removeOutgoingTransaction(Sha256Hash txid) {
            _db.delete(TABLE_OUTGOING, "account = ? AND id = ?", new String[]{_account, txid.toString()});
        }

        private String toString(OutPoint outPoint) {
            // Builds the text key stored in the `outpoint` column: the hash text, a colon, then
            // the output index. toOutPoint reverses this.
            return outPoint.hash + ":" + outPoint.index;
        }

        private OutPoint toOutPoint(String text) {
            // Splits at the first colon. The part after it must parse as an int, or parseInt
            // throws NumberFormatException.
            int colon = text.indexOf(':');
            return new OutPoint(Sha256Hash.fromString(text.substring(0, colon)), Integer.parseInt(text.substring(colon + 1)));
        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context, String databaseName) {
            // The version passed here is what SQLiteOpenHelper compares against the file's stored
            // version to decide between onCreate and onUpgrade.
            super(context, databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate runs only when the database file is first created, so tables already on
            // disk are never altered by changes here.
            db.execSQL("CREATE TABLE " + TABLE_CONTEXTS + " (id TEXT PRIMARY KEY, coinType INTEGER, accountIndex INTEGER, "
                    + "archived INTEGER, accountType INTEGER, subId TEXT, label TEXT, lastExt INTEGER, lastInt INTEGER, "
                    + "lastRealExt INTEGER, lastRealInt INTEGER, firstMonitoredInt INTEGER, lastDiscovery INTEGER, "
                    + "blockHeight INTEGER, synced INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_ADDRESSES + " (account TEXT, internal INTEGER, idx INTEGER, address TEXT, "
                    + "PRIMARY KEY (account, internal, idx))");
            for (String table : new String[]{TABLE_UNSPENT, TABLE_PARENT_OUTPUTS}) {
                // Unspent outputs and parent outputs share one schema, which is what lets
                // getOutput, queryOutputs and putOutput take the table name as a parameter.
                db.execSQL("CREATE TABLE " + table + " (account TEXT, outpoint TEXT, height INTEGER, value INTEGER, "
                        + "script BLOB, coinbase INTEGER, PRIMARY KEY (account, outpoint))");
            }
            db.execSQL("CREATE TABLE " + TABLE_TRANSACTIONS + " (account TEXT, id TEXT, height INTEGER, time INTEGER, "
                    + "raw BLOB, PRIMARY KEY (account, id))");
            // Outgoing rows store only the id and raw bytes, with no height or time, so the queue
            // has no ordering column.
            db.execSQL("CREATE TABLE " + TABLE_OUTGOING + " (account TEXT, id TEXT, raw BLOB, PRIMARY KEY (account, id))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
