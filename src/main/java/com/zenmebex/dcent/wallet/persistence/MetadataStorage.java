/*
 * Stores every value in one SQLite table of (key, category, value) rows, with the key and category
 * pair as the primary key. Each public method picks a category constant, builds the key from its
 * arguments and goes through storeKeyCategoryValue, getKeyCategoryValue or getAllByCategory. A
 * write replaces any existing row with the same pair, and a single read returns an absent Optional
 * when no row exists. The database is opened writable in the constructor and held for the object's
 * lifetime.
 */
package com.zenmebex.dcent.wallet.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.base.Optional;
import com.mrd.bitlib.util.Sha256Hash;
import com.zenmebex.dcent.wallet.exchange.MarketExchangeRate;
import com.zenmebex.dcent.wallet.exchange.MarketRate;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app's key-value store (SQLite): labels, exchange rates, sync times and the transaction
 * records this app sent. Each value lives under a category, so equal keys never collide.
 */
public class MetadataStorage {
    private static final String TABLE_KV = "kv";
    private static final MetadataCategory ACCOUNT_LABEL = new MetadataCategory("al");
    private static final MetadataCategory TRANSACTION_LABEL = new MetadataCategory("tl");
    private static final MetadataCategory TRANSACTION_INFO = new MetadataCategory("ti");
    private static final MetadataCategory EXCHANGE_RATE = new MetadataCategory("er");
    private static final MetadataCategory MARKET_RATE = new MetadataCategory("mr");
    /**
     * A single fixed key inside its own category, so the whole app has one last-full-sync value.
     */
    private static final MetadataKeyCategory LAST_FULL_SYNC = new MetadataCategory("sync").of("lastFull");

    private final SQLiteDatabase _db;

    public MetadataStorage(Context context) {
        _db = new OpenHelper(context).getWritableDatabase();
    }

    public void storeAccountLabel(UUID account, String label) {
        storeKeyCategoryValue(ACCOUNT_LABEL.of(account.toString()), label);
    }

    public Optional<String> getLabelByAccount(UUID account) {
        return getKeyCategoryValue(ACCOUNT_LABEL.of(account.toString()));
    }

    public void storeTransactionLabel(String txid, String label) {
        storeKeyCategoryValue(TRANSACTION_LABEL.of(txid), label);
    }

    public void storeTransactionLabel(Sha256Hash txid, String label) {
        storeTransactionLabel(txid.toString(), label);
    }

    /**
     * Returns an empty string for a transaction without a label.
     */
    public String getLabelByTransaction(String txid) {
        // Callers cannot tell a missing label from one stored as an empty string.
        return getKeyCategoryValue(TRANSACTION_LABEL.of(txid)).or("");
    }

    /**
     * The record is "address/time/to/amount/gasPrice/…" as the sign screen writes it.
     */
    public void storeTransactionInfo(String txid, String info) {
        storeKeyCategoryValue(TRANSACTION_INFO.of(txid), info);
    }

    /**
     * Maps each transaction id to its record, for the records sent from this address.
     */
    public Map<String, String> getAllTransactionsByAccount(String address) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : getAllByCategory(TRANSACTION_INFO).entrySet()) {
            // The slash appended to the address keeps prefixes from matching. For address "ab", a
            // record "abc/…" is skipped while "ab/…" is kept. The comparison is case-sensitive.
            if (entry.getValue().startsWith(address + "/")) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Keyed "source_coin_currency", the form ExchangeRateManager parses back.
     */
    public void storeExchangeRate(String coin, String currency, String source, String rate) {
        // With source "s", coin "BTC" and currency "USD", the key is "s_BTC_USD".
        storeKeyCategoryValue(EXCHANGE_RATE.of(source + "_" + coin + "_" + currency), rate);
    }

    public Map<String, String> getAllExchangeRates() {
        return getAllByCategory(EXCHANGE_RATE);
    }

    public void storeMarketExchangeRate(MarketExchangeRate rate) {
        MarketRate marketRate = rate.getExchangeRate();
        storeKeyCategoryValue(MARKET_RATE.of(marketRate.getStoredKey()), marketRate.getStoredValue());
    }

    public Optional<Long> getLastFullSync() {
        Optional<String> value = getKeyCategoryValue(LAST_FULL_SYNC);
        // A stored value that is not a decimal long makes parseLong throw NumberFormatException.
        return value.isPresent() ? Optional.of(Long.parseLong(value.get())) : Optional.<Long>absent();
    }

    public void setLastFullSync(long time) {
        storeKeyCategoryValue(LAST_FULL_SYNC, Long.toString(time));
    }

    private void storeKeyCategoryValue(MetadataKeyCategory keyCategory, String value) {
        ContentValues values = new ContentValues();
        values.put("k", keyCategory.key);
        values.put("category", keyCategory.category);
        values.put("v", value);
        // CONFLICT_REPLACE together with the (k, category) primary key turns every store into an
        // upsert: storing a key a second time replaces the first value.
        _db.insertWithOnConflict(TABLE_KV, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private Optional<String> getKeyCategoryValue(MetadataKeyCategory keyCategory) {
        try (Cursor cursor = _db.query(TABLE_KV, new String[]{"v"}, "k = ? AND category = ?",
                new String[]{keyCategory.key, keyCategory.category}, null, null, null)) {
            // The primary key allows at most one matching row, so only the first is read.
            // try-with-resources closes the cursor on every path.
            return cursor.moveToNext() ? Optional.of(cursor.getString(0)) : Optional.<String>absent();
        }
    }

    private Map<String, String> getAllByCategory(MetadataCategory category) {
        Map<String, String> result = new HashMap<>();
        try (Cursor cursor = _db.query(TABLE_KV, new String[]{"k", "v"}, "category = ?",
                new String[]{category.category}, null, null, null)) {
            while (cursor.moveToNext()) {
                // Keys are unique within a category, so no map entry is overwritten.
                result.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return result;
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, "metadata.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both the replace-on-conflict writes and the single-row reads depend on this
            // composite primary key.
            db.execSQL("CREATE TABLE " + TABLE_KV + " (k TEXT NOT NULL, category TEXT NOT NULL, v TEXT, PRIMARY KEY (k, category))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
