package com.zenmebex.dcent.wallet.network.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.util.RippleUtils;

import java.math.BigInteger;

/**
 * One row of an XRP account's history as rippled's account_tx reports it. Amount and fee arrive
 * in drops; the date arrives in seconds since the Ripple epoch (2000-01-01 UTC) and is kept in
 * Unix milliseconds. The confirmation status is 1 for a validated transaction and 0 otherwise.
 */
public class RippleTransactionDisplayVO extends TransactionDisplayVO {

    /**
     * Returned by getClassType; Ethereum rows use 0 and token rows 1.
     */
    public static final int CLASS_TYPE_TRANSACTION_RIPPLE = 2;
    public static final Parcelable.Creator<RippleTransactionDisplayVO> CREATOR = new Parcelable.Creator<RippleTransactionDisplayVO>() {
        @Override
        public RippleTransactionDisplayVO createFromParcel(Parcel in) {
            return new RippleTransactionDisplayVO(in);
        }

        @Override
        public RippleTransactionDisplayVO[] newArray(int size) {
            return new RippleTransactionDisplayVO[size];
        }
    };

    /** Seconds from 1970-01-01 to 2000-01-01 (UTC). */
    private static final long RIPPLE_EPOCH_OFFSET_SECONDS = 946684800L;

    private long feeDrops;
    private boolean testnet;

    public RippleTransactionDisplayVO(Parcel in) {
        super(in);
        feeDrops = in.readLong();
        testnet = in.readByte() == 1;
    }

    public RippleTransactionDisplayVO(String account, String destination, String amountDrops, boolean validated,
                                      long rippleDate, String hash, int ledgerIndex, String feeDrops, boolean testnet) {
        super(hash, account, new BigInteger(amountDrops), validated ? 1 : 0, rippleDate, (byte) 0, destination, account,
                Long.parseLong(amountDrops), ledgerIndex, (rippleDate + RIPPLE_EPOCH_OFFSET_SECONDS) * 1000L);
        this.feeDrops = Long.parseLong(feeDrops);
        this.testnet = testnet;
        setSelfTransaction(account != null && account.equals(destination));
    }

    /** For example "1.5 XRP". */
    public String getAmountText() {
        return RippleUtils.dropToXrp(getAmountNative().longValue()).toPlainString() + " " + getCurrentUnit();
    }

    /** For example "0.000012 XRP". */
    public String getFeeText() {
        return RippleUtils.dropToXrp(feeDrops).toPlainString() + " " + getCurrentUnit();
    }

    public boolean isTestnet() {
        return testnet;
    }

    @Override
    public int getClassType() {
        return CLASS_TYPE_TRANSACTION_RIPPLE;
    }

    @Override
    public String getCurrentUnit() {
        return CoinType.RIPPLE.getCurrentUnit();
    }

    @Override
    public boolean isTokenTransaction() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(feeDrops);
        dest.writeByte((byte) (testnet ? 1 : 0));
    }
}
