/*
 * Holds the four values shared by every history entry, with plain getters and setters and no
 * checks, so any field may be null or zero.
 */
package com.zenmebex.dcent.wallet.network.vo;

/**
 * One transaction as stored in the local history: hash, both addresses and the time in
 * milliseconds.
 */
public class TransactionVO {
    private String txHash;
    private String fromAddress;
    private String toAddress;
    private long date;

    public TransactionVO() {
    }

    /**
     * The parameter order is from, to, hash, date, unlike the field order. TransactionDisplayVO's
     * constructor reorders its own arguments to match when it calls this.
     */
    public TransactionVO(String fromAddress, String toAddress, String txHash, long date) {
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        this.txHash = txHash;
        this.date = date;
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
}
