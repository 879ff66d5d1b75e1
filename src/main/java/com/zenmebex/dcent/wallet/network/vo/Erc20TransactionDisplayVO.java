/*
 * Parcelable display record for a token transfer, adding a token name, symbol and decimal count to
 * TransactionDisplayVO's transaction fields. It reports the token symbol as its unit, class type 1
 * and true for isTokenTransaction, so code holding a TransactionDisplayVO can tell it apart from
 * EthereumTransactionDisplayVO. The parcel constructor reads the superclass part first, then the
 * three token fields in the order writeToParcel writes them.
 */
package com.zenmebex.dcent.wallet.network.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;

public class Erc20TransactionDisplayVO extends TransactionDisplayVO {

    /**
     * Value returned by getClassType; EthereumTransactionDisplayVO uses 0.
     */
    public static final int CLASS_TYPE_TRANSACTION_TOKEN = 1;
    public static final Parcelable.Creator<Erc20TransactionDisplayVO> CREATOR = new Parcelable.Creator<Erc20TransactionDisplayVO>() {
        @Override
        public Erc20TransactionDisplayVO createFromParcel(Parcel in) {
            return new Erc20TransactionDisplayVO(in);
        }

        @Override
        public Erc20TransactionDisplayVO[] newArray(int size) {
            return new Erc20TransactionDisplayVO[size];
        }
    };

    // Custom data
    private String tokenName;
    private String tokenSymbol;
    private int decimals;

    public Erc20TransactionDisplayVO() {
        super();
    }

    /**
     * The superclass data must be read first because writeToParcel calls super before it writes
     * the name, symbol and decimals.
     */
    public Erc20TransactionDisplayVO(Parcel in) {
        super(in);
        tokenName = in.readString();
        tokenSymbol = in.readString();
        decimals = in.readInt();
    }
    /**
     * Passes the shared transaction fields to the superclass and keeps the three token fields
     * here.
     */
    public Erc20TransactionDisplayVO(String hash, String address, BigInteger amount, int confirmations, long blockTime, String memo,
                                     byte direction, String to, String from, long rawAmount, int blockNumber, long date, String tokenName,
                                     String tokenSymbol, int decimals) {
        super(hash, address, amount, confirmations, blockTime, direction, to, from, rawAmount, blockNumber, date);
        this.tokenName = tokenName;
        this.tokenSymbol = tokenSymbol;
        this.decimals = decimals;
    }

    public String getTokenName() {
        return this.tokenName;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
    }

    public String getTokenSymbol() {
        return this.tokenSymbol;
    }

    public void setTokenSymbol(String tokenSymbol) {
        this.tokenSymbol = tokenSymbol;
    }

    public int getDecimals() {
        return this.decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    /**
     * The unit is the token symbol, so it stays null until a constructor or setTokenSymbol sets
     * it.
     */
    @Override
    public String getCurrentUnit() {
        return this.tokenSymbol;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(this.tokenName);
        dest.writeString(this.tokenSymbol);
        dest.writeInt(this.decimals);
    }

    /**
     * Lists only the three token fields and leaves out the superclass data.
     */
    @Override
    public String toString() {
        return "Erc20TransactionDisplayVO{" +
                "tokenName='" + tokenName + '\'' +
                ", tokenSymbol='" + tokenSymbol + '\'' +
                ", decimals=" + decimals +
                '}';
    }

    @Override
    public int getClassType() {
        return CLASS_TYPE_TRANSACTION_TOKEN;
    }

    @Override
    public boolean isTokenTransaction() {
        return true;
    }
}
