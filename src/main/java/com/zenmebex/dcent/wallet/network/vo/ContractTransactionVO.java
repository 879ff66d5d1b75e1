/*
 * Carries one token contract's details between Android components: the field-wise constructor
 * builds it, writeToParcel flattens the four strings, and the Parcel constructor rebuilds them
 * through CREATOR.
 */
package com.zenmebex.dcent.wallet.network.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The token contract a token transfer goes through: name, contract address, decimals (as text)
 * and symbol.
 */
public class ContractTransactionVO implements Parcelable {

    /**
     * Parcel.readParcelable uses this to rebuild instances, as EthereumTransactionVO does for its
     * contract field.
     */
    public static final Parcelable.Creator<ContractTransactionVO> CREATOR = new Parcelable.Creator<ContractTransactionVO>() {
        @Override
        public ContractTransactionVO createFromParcel(Parcel in) {
            return new ContractTransactionVO(in);
        }

        @Override
        public ContractTransactionVO[] newArray(int size) {
            return new ContractTransactionVO[size];
        }
    };

    private String name;
    private String address;
    /**
     * Kept as the text given to the constructor; nothing here parses it into a number.
     */
    private String decimals;
    private String symbol;

    public ContractTransactionVO(String name, String address, String decimals, String symbol) {
        this.name = name;
        this.address = address;
        this.decimals = decimals;
        this.symbol = symbol;
    }

    /**
     * Reads name, address, decimals and symbol in the order writeToParcel writes them, so the two
     * methods must change together.
     */
    public ContractTransactionVO(Parcel in) {
        name = in.readString();
        address = in.readString();
        decimals = in.readString();
        symbol = in.readString();
    }

    public String getAddress() {
        return address;
    }

    public String getDecimals() {
        return decimals;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(decimals);
        dest.writeString(symbol);
    }
}
