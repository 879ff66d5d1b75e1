/*
 * Extends the stored transaction record with what a history row needs: counterpart address,
 * amount, confirmations, block data, gas figures, nonce and a self-send flag. Subclasses supply
 * the unit, the row type and whether the row is a token transfer through the abstract methods. A
 * row travels as a Parcel. writeToParcel first emits the inherited hash, addresses and date, then
 * its own fields. The Parcel constructor consumes them in that same sequence, so a new field must
 * be added at the same position on both sides.
 */
package com.zenmebex.dcent.wallet.network.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;

/**
 * A history row as shown in the transaction lists. Rows sort newest first. The Parcel
 * constructor reads the fields in the order writeToParcel writes them; subclasses append theirs.
 */
public abstract class TransactionDisplayVO extends TransactionVO implements Parcelable, Comparable<TransactionDisplayVO> {
    private String address;
    private BigInteger amount = BigInteger.ZERO;
    private int confirmationStatus;
    private long blockTime;
    private byte direction;
    private long rawAmount;
    private long block;
    private int gasUsed;
    private long gasprice;
    private String nonce;
    private boolean selfTransaction;

    public TransactionDisplayVO() {
    }

    /**
     * Reads the inherited fields through their setters, then this class's own. A subclass
     * constructor that calls this must read its appended fields afterwards, or every later value
     * is read from the wrong position.
     */
    public TransactionDisplayVO(Parcel in) {
        setTxHash(in.readString());
        setFromAddress(in.readString());
        setToAddress(in.readString());
        setDate(in.readLong());
        address = in.readString();
        // The amount travels as a decimal string because Parcel has no BigInteger type.
        // writeToParcel writes "0" for a null amount, so a row this class wrote always parses to a
        // number here.
        amount = new BigInteger(in.readString());
        confirmationStatus = in.readInt();
        blockTime = in.readLong();
        direction = in.readByte();
        rawAmount = in.readLong();
        block = in.readLong();
        gasUsed = in.readInt();
        gasprice = in.readLong();
        nonce = in.readString();
        // The flag was written as byte 1 or 0; any other byte reads as false.
        selfTransaction = in.readByte() == 1;
    }

    /**
     * Gas used, gas price, nonce and the self-send flag stay at their defaults (0, 0, null, false)
     * until set. The int block number widens to the long field.
     */
    public TransactionDisplayVO(String hash, String address, BigInteger amount, int confirmations, long blockTime,
                                byte direction, String to, String from, long rawAmount, int blockNumber, long date) {
        super(from, to, hash, date);
        this.address = address;
        this.amount = amount;
        this.confirmationStatus = confirmations;
        this.blockTime = blockTime;
        this.direction = direction;
        this.rawAmount = rawAmount;
        this.block = blockNumber;
    }

    /** Identifies the concrete row type, so parcelled rows can be told apart. */
    public abstract int getClassType();

    public abstract String getCurrentUnit();

    public abstract boolean isTokenTransaction();

    /** The amount in the coin's smallest unit (wei, token units or drops). */
    public BigInteger getAmountNative() {
        return amount;
    }

    public void setAmount(BigInteger amount) {
        this.amount = amount;
    }

    public int getConfirmationStatus() {
        return confirmationStatus;
    }

    public void setConfirmationStatus(int confirmationStatus) {
        this.confirmationStatus = confirmationStatus;
    }

    public void setBlock(long block) {
        this.block = block;
    }

    public int getGasUsed() {
        return gasUsed;
    }

    public void setGasUsed(int gasUsed) {
        this.gasUsed = gasUsed;
    }

    public long getGasprice() {
        return gasprice;
    }

    public void setGasprice(long gasprice) {
        this.gasprice = gasprice;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public boolean isSelfTransaction() {
        return selfTransaction;
    }

    public void setSelfTransaction(boolean selfTransaction) {
        this.selfTransaction = selfTransaction;
    }

    /**
     * Newer rows come first; rows of the same time keep their relative order in a stable sort.
     */
    @Override
    public int compareTo(TransactionDisplayVO other) {
        // The arguments are reversed against natural order. With this row at 1000 and the other at
        // 2000, Long.compare(2000, 1000) is positive, so this older row sorts after the other.
        return Long.compare(other.getDate(), getDate());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTxHash());
        dest.writeString(getFromAddress());
        dest.writeString(getToAddress());
        dest.writeLong(getDate());
        dest.writeString(address);
        dest.writeString(amount == null ? "0" : amount.toString());
        dest.writeInt(confirmationStatus);
        dest.writeLong(blockTime);
        dest.writeByte(direction);
        dest.writeLong(rawAmount);
        dest.writeLong(block);
        dest.writeInt(gasUsed);
        dest.writeLong(gasprice);
        dest.writeString(nonce);
        dest.writeByte((byte) (selfTransaction ? 1 : 0));
    }
}
