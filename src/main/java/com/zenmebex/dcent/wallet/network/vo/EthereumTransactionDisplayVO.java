/*
 * Parcelable display record for a plain Ethereum transaction, adding an error flag and a unit
 * string to TransactionDisplayVO. It reports class type 0 and false for isTokenTransaction, which
 * sets it apart from Erc20TransactionDisplayVO. In the parcel, only the error flag follows the
 * superclass data.
 */
package com.zenmebex.dcent.wallet.network.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmebex.dcent.wallet.CoinType;

import java.math.BigInteger;

public class EthereumTransactionDisplayVO extends TransactionDisplayVO {

    public static final int CLASS_TYPE_TRANSACTION_ETHEREUM = 0;
    public static final Parcelable.Creator<EthereumTransactionDisplayVO> CREATOR = new Parcelable.Creator<EthereumTransactionDisplayVO>() {
        @Override
        public EthereumTransactionDisplayVO createFromParcel(Parcel in) {
            return new EthereumTransactionDisplayVO(in);
        }

        @Override
        public EthereumTransactionDisplayVO[] newArray(int size) {
            return new EthereumTransactionDisplayVO[size];
        }
    };

    // Custom data
    private boolean error;

    public EthereumTransactionDisplayVO() {
        // Only the no-argument constructor sets a default unit, taken from CoinType.ETHEREUM; the
        // other two constructors leave it null until setCurrentUint is called.
        this.currentUnit = CoinType.ETHEREUM.getCurrentUnit() ;
    }

    public EthereumTransactionDisplayVO(Parcel in) {
        super(in);
        // Reads one byte after the superclass data, with 1 meaning true, matching writeToParcel.
        error = in.readByte() == 1;
    }

    public EthereumTransactionDisplayVO(String hash, String address, BigInteger amount, int confirmations, long blockTime, String memo,
                                        byte direction, String to, String from, long rawAmount, int blockNumber, long date, boolean error) {
        super(hash, address, amount, confirmations, blockTime, direction, to, from, rawAmount, blockNumber, date);
        this.error = error;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    private String currentUnit;

    @Override
    public String getCurrentUnit() {
        return this.currentUnit;
    }

    public void setCurrentUint (String unit) {
        this.currentUnit = unit;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Writes the flag as a byte: 1 for true, 0 for false.
        dest.writeByte((byte) (this.error ? 1 : 0));
    }

    /**
     * Prints only the error flag, not the unit or the superclass fields.
     */
    @Override
    public String toString() {
        return "EthereumTransactionDisplayVO{" +
                "error=" + error +
                '}';
    }

    @Override
    public int getClassType() {
        return CLASS_TYPE_TRANSACTION_ETHEREUM;
    }

    @Override
    public boolean isTokenTransaction() {
        return false;
    }
}
