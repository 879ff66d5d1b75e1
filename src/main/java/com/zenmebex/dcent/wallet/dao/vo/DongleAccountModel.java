/*
 * Realm-persisted record of one account per dongle and coin, holding its receiving-address path,
 * an optional label, address and balance text, and a flag for whether it has been synced to the
 * dongle. The column-name constants let queries refer to the fields by string.
 */
package com.zenmebex.dcent.wallet.dao.vo;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class DongleAccountModel extends RealmObject {
    /**
     * Each constant equals a Java field name, which Realm uses as the column name, so renaming a
     * field without updating its constant breaks every query that uses it; labal, address and
     * balance have no constant.
     */
    public static final String TABLE_NM = "DongleAccountModel";
    public static final String PK_DONGLE_ID = "dongleId";
    public static final String CLMN_NM_COIN_GROUP = "coinGroup";
    public static final String CLMN_NM_COIN_NAME = "coinName";
    public static final String CLMN_NM_RECEIVING_ADDR_PATH = "receivingAddressPath";
    public static final String CLMN_NM_IS_SYNC_TO_DONGLE = "isSyncToDongle";

    /**
     * Realm rejects null for these four required strings; the three strings after them may be
     * null, and the primitive boolean cannot be null and defaults to false.
     */
    @Required String dongleId;
    @Required String coinGroup;
    @Required String coinName;
    @Required String receivingAddressPath;
    String labal;
    String address;
    String balance;
    boolean isSyncToDongle;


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

    public String getLabal() {
        return labal;
    }

    public void setLabal(String labal) {
        this.labal = labal;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isSyncToDongle() {
        return isSyncToDongle;
    }

    /**
     * The setter drops the "is" prefix in JavaBean style, but the stored column keeps the field
     * name isSyncToDongle, matching CLMN_NM_IS_SYNC_TO_DONGLE.
     */
    public void setSyncToDongle(boolean syncToDongle) {
        isSyncToDongle = syncToDongle;
    }
}
