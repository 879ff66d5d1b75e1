/*
 * Parcelable account record for an ERC-20 token held on an Ethereum-type account. It adds a
 * contract address, token name, symbol, balance string, decimal count and a has-price flag to
 * EthereumAccountVO, and it overrides the value, test-net and token-account checks. The parcel
 * constructor and writeToParcel must handle these fields in the same order after the superclass
 * part; otherwise a rebuilt object gets its fields shifted.
 */
package com.zenmebex.dcent.wallet.network.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallelin.wapi.wallet.currency.CurrencyValue;
import com.gallelin.wapi.wallet.currency.ExchangeBasedEthereumValue;

import java.math.BigDecimal;

public class Erc20AccountVO extends EthereumAccountVO {

    public static final Parcelable.Creator<Erc20AccountVO> CREATOR = new Parcelable.Creator<Erc20AccountVO>() {
        @Override
        public Erc20AccountVO createFromParcel(Parcel in) {
            return new Erc20AccountVO(in);
        }

        @Override
        public Erc20AccountVO[] newArray(int size) {
            return new Erc20AccountVO[size];
        }
    };

    private String contractAddress;

    private String tokenName;

    private String tokenSymbol;

    private int decimals;

    private String tokenBalance;

    /**
     * When false, getCurrencyValue reports zero instead of the balance.
     */
    private boolean isTokenExistPrice;

    public Erc20AccountVO() {
        // Empty Constructor
    }

    /**
     * Reads in the order writeToParcel writes: the superclass data, four strings, the decimals,
     * then the flag as a byte where 1 means true.
     */
    public Erc20AccountVO(Parcel source) {
        super(source);
        this.contractAddress = source.readString();
        this.tokenName = source.readString();
        this.tokenSymbol = source.readString();
        this.tokenBalance = source.readString();
        this.decimals = source.readInt();
        this.isTokenExistPrice = source.readByte() == 1;
    }

    public String getContractAddress() {
        return contractAddress;
    }

    public void setContractAddress(String contractAddress) {
        this.contractAddress = contractAddress;
    }

    public String getTokenName() {
        return tokenName;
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

    public String getTokenBalance() {
        return tokenBalance;
    }

    /**
     * Strips every character except digits and dots before parsing, e.g. "1,250.5 ABC" becomes
     * 1250.5. A null balance throws NullPointerException, and a result with no digits or with two
     * dots throws NumberFormatException.
     */
    public BigDecimal getBigDecimalTokenBalance() {
        return new BigDecimal(tokenBalance.replaceAll("[^0-9.]",""));
    }

    public void setTokenBalance(String tokenBalance) {
        this.tokenBalance = tokenBalance;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public boolean isTokenExistPrice() {
        return isTokenExistPrice;
    }

    public void setTokenExistPrice(boolean tokenExistPrice) {
        isTokenExistPrice = tokenExistPrice;
    }

    /**
     * Uses the parsed balance only when a price exists and zero otherwise, and labels it with the
     * token symbol rather than ETH.
     */
    @Override
    public CurrencyValue getCurrencyValue() {
        BigDecimal tmpBigDecimal = BigDecimal.ZERO;
        if(this.isTokenExistPrice) {
            tmpBigDecimal = new BigDecimal(this.tokenBalance.replaceAll("[^0-9.]",""));
        }
        return ExchangeBasedEthereumValue.from(tmpBigDecimal, this.tokenSymbol);
    }

    @Override
    public boolean isTestNet() {
        return getCoinType().isTestnet();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.contractAddress);
        dest.writeString(this.tokenName);
        dest.writeString(this.tokenSymbol);
        dest.writeString(this.tokenBalance);
        dest.writeInt(this.decimals);

        // Parcel has no boolean write here, so the flag goes out as one byte.
        dest.writeByte((byte) (this.isTokenExistPrice ? 1 : 0));
    }

    @Override
    public String toString() {
        return "Erc20AccountVO{" +
                "contractAddress='" + contractAddress + '\'' +
                ", tokenName='" + tokenName + '\'' +
                ", tokenSymbol='" + tokenSymbol + '\'' +
                ", tokenBalance=" + tokenBalance +
                ", decimals=" + decimals +
                "} " + super.toString();
    }

    /**
     * Returns true here and false in EthereumAccountVO, which lets callers tell token accounts
     * apart.
     */
    @Override
    public boolean isTokenAccount() {
        return true;
    }
}
