/*
 * Realm-persisted link between one transaction hash and the account address it was recorded for,
 * scoped by coin group and coin name, with the transaction's from and to addresses and a numeric
 * date. Every field has a matching column-name constant for building queries.
 */
package com.zenmebex.dcent.wallet.dao.vo;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class TransactionAddressModel extends RealmObject {
    /**
     * Each constant's value must match its field name exactly, since Realm queries find columns by
     * that string; a mismatch fails only when the query runs.
     */
    public static final String TABLE_NM = "TransactionAddressModel";
    public static final String CLMN_COIN_GROUP = "coinGroup";
    public static final String CLMN_COIN_NAME = "coinName";
    public static final String CLMN_TX_HASH = "txHash";
    public static final String CLMN_FROM_ADDRESS = "fromAddress";
    public static final String CLMN_TO_ADDRESS = "toAddress";
    public static final String CLMN_DATE = "date";
    public static final String CLMN_ACCOUNT_ADDRESS = "accountAddress";

    /**
     * All six strings are required, so Realm will not store a row with a null hash or null
     * address.
     */
    @Required
    String coinGroup;
    @Required
    String coinName;
    @Required
    String accountAddress;
    @Required
    String txHash;
    @Required
    String fromAddress;
    @Required
    String toAddress;
    /**
     * As a primitive long the date cannot be null and defaults to 0 when unset; nothing in this
     * class fixes its unit.
     */
    long date;

    public String getCoinGroup() {
        return coinGroup;
    }

    public void setCoinGroup(String coinGroup) {
        this.coinGroup = coinGroup;
    }

    public String getCoinName() {
        return coinName;
    }

    public void setCoinName(String coinName) {
        this.coinName = coinName;
    }

    public String getAccountAddress() {
        return accountAddress;
    }

    public void setAccountAddress(String accountAddress) {
        this.accountAddress = accountAddress;
    }

    public String getTxHash() {
        return txHash;
    }

    public void setTxHash(String txHash) {
        this.txHash = txHash;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // Fields are read directly and the inherited toString is appended after the closing brace.
        return "TransactionAddressModel{" +
                "coinGroup='" + coinGroup + '\'' +
                ", coinName='" + coinName + '\'' +
                ", accountAddress='" + accountAddress + '\'' +
                ", txHash='" + txHash + '\'' +
                ", fromAddress='" + fromAddress + '\'' +
                ", toAddress='" + toAddress + '\'' +
                ", date=" + date +
                "} " + super.toString();
    }
}
