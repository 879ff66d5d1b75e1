/*
 * Parcelable holder of ERC-20 token metadata: contract address, name, symbol, decimal count and
 * official site. It has no logic beyond its accessors. Its one rule is that the parcel constructor
 * must read the fields in the order writeToParcel writes them.
 */
package com.zenmebex.dcent.wallet.network.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class Erc20TokenVO implements Parcelable {

    /**
     * Android uses this creator to rebuild instances from a parcel and to size arrays of them.
     */
    public static final Creator<Erc20TokenVO> CREATOR = new Creator<Erc20TokenVO>() {
        @Override
        public Erc20TokenVO createFromParcel(Parcel in) {
            return new Erc20TokenVO(in);
        }

        @Override
        public Erc20TokenVO[] newArray(int size) {
            return new Erc20TokenVO[size];
        }
    };

    private String tokenContractAddress;
    private String tokenName;
    private String symbol;
    /**
     * Number of decimal places for the token's amounts, stored as given and never checked.
     */
    private int decimals;
    private String officialSite;

    public Erc20TokenVO() {
    }

    /**
     * Reads string, string, string, int, string, matching writeToParcel; changing the order on one
     * side only corrupts every field after the change.
     */
    public Erc20TokenVO(Parcel in) {
        this.tokenContractAddress = in.readString();
        this.tokenName = in.readString();
        this.symbol = in.readString();
        this.decimals = in.readInt();
        this.officialSite = in.readString();
    }

    public String getTokenContractAddress() {
        return tokenContractAddress;
    }

    public void setTokenContractAddress(String tokenContractAddress) {
        this.tokenContractAddress = tokenContractAddress;
    }

    public String getTokenName() {
        return tokenName;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public String getOfficialSite() {
        return officialSite;
    }

    public void setOfficialSite(String officialSite) {
        this.officialSite = officialSite;
    }

    /**
     * Returns zero because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tokenContractAddress);
        dest.writeString(this.tokenName);
        dest.writeString(this.symbol);
        dest.writeInt(this.decimals);
        dest.writeString(this.officialSite);
    }

    /**
     * Prints every field, and a null field appears as the text null.
     */
    @Override
    public String toString() {
        return "Erc20TokenVO{" +
                "tokenContractAddress='" + tokenContractAddress + '\'' +
                ", tokenName='" + tokenName + '\'' +
                ", symbol='" + symbol + '\'' +
                ", decimals=" + decimals +
                ", officialSite='" + officialSite + '\'' +
                '}';
    }
}
