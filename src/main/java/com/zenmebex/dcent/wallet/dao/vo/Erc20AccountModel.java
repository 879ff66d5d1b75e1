/*
 * Realm-persisted record of one token held under an account, with the token's name, symbol,
 * decimals, balance text and a price flag. It carries the same dongle, coin group, coin name and
 * receiving-address path columns as the account model, so a query can select an account's tokens
 * by giving those four values, and narrow to one token with the contract address.
 */
package com.zenmebex.dcent.wallet.dao.vo;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class Erc20AccountModel extends RealmObject {
    /**
     * Constants exist only for the columns meant as query keys; tokenName, tokenSymbol, decimals
     * and tokenBalance have none, and every value must stay equal to its field name.
     */
    public static final String TABLE_NM = "Erc20AccountModel";
    public static final String CLMN_DONGLE_ID = "dongleId";
    public static final String CLMN_COIN_GROUP = "coinGroup";
    public static final String CLMN_COIN_NAME = "coinName";
    public static final String CLMN_RECEIVING_ADDRESS_PATH = "receivingAddressPath";
    public static final String CLMN_CONTRACT_ADDRESS ="contractAddress";
    public static final String CLMN_IS_TOKEN_EXIST_PRICE ="isTokenExistPrice";

    /**
     * Realm rejects null for all seven required strings, so tokenName and tokenSymbol need values
     * even though no query constant refers to them.
     */
    @Required String dongleId;
    @Required String coinGroup;
    @Required String coinName;
    @Required String receivingAddressPath;
    @Required String contractAddress;
    @Required String tokenName;
    @Required String tokenSymbol;
    /**
     * Primitive columns cannot hold null, so decimals starts at 0 and isTokenExistPrice at false
     * until set; tokenBalance is plain text and may be null.
     */
    int decimals;
    String tokenBalance;
    boolean isTokenExistPrice;

    public String getDongleId() {
        return dongleId;
    }

    public void setDongleId(String dongleId) {
        this.dongleId = dongleId;
    }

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

    public String getReceivingAddressPath() {
        return receivingAddressPath;
    }

    public void setReceivingAddressPath(String receivingAddressPath) {
        this.receivingAddressPath = receivingAddressPath;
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
        return tokenSymbol;
    }

    public void setTokenSymbol(String tokenSymbol) {
        this.tokenSymbol = tokenSymbol;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public String getTokenBalance() {
        return tokenBalance;
    }

    public void setTokenBalance(String tokenBalance) {
        this.tokenBalance = tokenBalance;
    }

    public boolean isTokenExistPrice() {
        return isTokenExistPrice;
    }

    /**
     * The setter drops the "is" prefix, but the stored column keeps the field name
     * isTokenExistPrice, matching CLMN_IS_TOKEN_EXIST_PRICE.
     */
    public void setTokenExistPrice(boolean tokenExistPrice) {
        isTokenExistPrice = tokenExistPrice;
    }

    @Override
    public String toString() {
        // Builds the text by reading fields directly, so an unset tokenBalance prints as null, and
        // appends the inherited toString after the closing brace.
        return "Erc20AccountModel{" +
                "dongleId='" + dongleId + '\'' +
                ", coinGroup='" + coinGroup + '\'' +
                ", coinName='" + coinName + '\'' +
                ", receivingAddressPath='" + receivingAddressPath + '\'' +
                ", contractAddress='" + contractAddress + '\'' +
                ", tokenName='" + tokenName + '\'' +
                ", tokenSymbol='" + tokenSymbol + '\'' +
                ", decimals=" + decimals +
                ", tokenBalance='" + tokenBalance + '\'' +
                ", isTokenExistPrice=" + isTokenExistPrice +
                "} " + super.toString();
    }
}
