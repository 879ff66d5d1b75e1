/*
 * Keeps address-book labels in a local SQLite table keyed by address, coin type and network flag.
 * The constructor opens the database through the inner helper, which creates the table on first
 * use. It also compiles one insert-or-replace statement, and storeAddressbookEntry reuses that
 * statement on every call. The lookup and delete methods query the same database handle directly.
 * The testnet flag is stored as 1 or 0 and matched in queries as the strings "1" or "0".
 */
package com.zenmebex.dcent.wallet.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.HashMap;
import java.util.Map;

public class DcentMetadataStorage {
    private static final String TABLE_ADDRESSBOOK = "addressbook";

    /**
     * Compiled once in the constructor; each store call rebinds all four parameters before
     * executing it.
     */
    private SQLiteStatement _insertOrReplaceEntry;
    private SQLiteDatabase _db;

    public DcentMetadataStorage(Context context) {
        _db = new OpenHelper(context).getWritableDatabase();
        // The four placeholders follow the table's column order: address, label, cointype,
        // testnet.
        _insertOrReplaceEntry = _db.compileStatement("INSERT OR REPLACE INTO " + TABLE_ADDRESSBOOK + " VALUES (?,?,?,?)");
    }

    /**
     * Because (address, cointype, testnet) is the primary key, storing the same triple again
     * replaces its label instead of adding a row.
     */
    public void storeAddressbookEntry(String address, String label, long coinType, boolean isTestNet) {
        _insertOrReplaceEntry.bindString(1, address);
        _insertOrReplaceEntry.bindString(2, label);
        _insertOrReplaceEntry.bindLong(3, coinType);
        _insertOrReplaceEntry.bindLong(4, isTestNet ? 1 : 0);
        _insertOrReplaceEntry.executeInsert();
    }

    public Map<String, String> getAllAddressLabel(long coinType, boolean isTestNet) {
        Cursor cursor = null;
        try {
            Map<String, String> result = new HashMap<String, String>();
            // The map is keyed by address, and the primary key allows one row per address within a
            // given coin type and network.
            cursor = _db.query(false, TABLE_ADDRESSBOOK, new String[] {"address", "label"}, " cointype = ? and testnet = ?",
                              new String[] {Long.toString(coinType), isTestNet ? "1" : "0"}, null, null, null, null);
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getString(1));
            }
            return result;
        } finally {
            if (null != cursor) cursor.close();
        }
    }

    /**
     * Coin type is not part of this filter, so an address stored under several coin types can
     * match several rows, and only the first row the cursor yields is used.
     */
    public String getLabelByAddress(String address, boolean isTestNet) {
        Cursor cursor = null;
        try {
            cursor = _db.query(false, TABLE_ADDRESSBOOK, new String[] {"label"}, " address = ? and testnet = ?",
                    new String[] {address, isTestNet ? "1" : "0"}, null, null, null, null);
            if (!cursor.moveToNext()) {
                // No matching row gives an empty string, not null.
                return "";
            }
            return cursor.getString(0);
        } finally {
            if (null != cursor) cursor.close();
        }
    }

    /**
     * All three primary-key columns are matched, so at most one row is removed.
     */
    public void deleteAddressLabel(String address, long coinType, boolean isTestNet) {
        _db.delete(TABLE_ADDRESSBOOK, "address = ? and cointype = ? and testnet = ?",
                new String[] {address, Long.toString(coinType), isTestNet ? "1" : "0"});
    }

    private class OpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "dcentmetadata.db";
        private static final int DATABASE_VERSION = 1;

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_ADDRESSBOOK + " (address TEXT, label TEXT, cointype INTEGER, testnet INTEGER, " +
                       "PRIMARY KEY (address, cointype, testnet) );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
