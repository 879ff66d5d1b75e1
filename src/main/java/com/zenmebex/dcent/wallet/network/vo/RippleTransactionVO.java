/*
 * Bundles an XRP payment for signing. It holds the sending account and the raw drop amounts. What
 * the signer needs beyond those is derived from that account on each call: source address, XRP
 * values, test-net flag, coin type index and key path.
 */
package com.zenmebex.dcent.wallet.network.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmebex.dcent.wallet.util.RippleUtils;
import com.mrd.bitlib.model.hdpath.HdKeyPath;

import java.math.BigDecimal;

/**
 * An XRP payment to be signed on the dongle: the sending account, the destination, amount and
 * fee in drops, the destination tag (-1 when none) and the account's next sequence number.
 */
public class RippleTransactionVO implements Parcelable {

    public static final Parcelable.Creator<RippleTransactionVO> CREATOR = new Parcelable.Creator<RippleTransactionVO>() {
        @Override
        public RippleTransactionVO createFromParcel(Parcel in) {
            return new RippleTransactionVO(in);
        }

        @Override
        public RippleTransactionVO[] newArray(int size) {
            return new RippleTransactionVO[size];
        }
    };

    /**
     * getSourceAddress, isTestNet, getBip44CoinTypeIndex and getAccountPath all dereference this
     * account, so it must be non-null for them.
     */
    private RippleAccountVO account;
    private String destinationAddress;
    private long amountDrops;
    private long feeDrops;
    /**
     * -1 stands for no tag, which a long can hold next to every non-negative tag value.
     */
    private long destinationTag;
    private int sequence;

    public RippleTransactionVO(RippleAccountVO account, String destinationAddress, long amountDrops, long feeDrops,
                               long destinationTag, int sequence) {
        this.account = account;
        this.destinationAddress = destinationAddress;
        this.amountDrops = amountDrops;
        this.feeDrops = feeDrops;
        this.destinationTag = destinationTag;
        this.sequence = sequence;
    }

    /**
     * Reads the six fields in the order writeToParcel writes them; the account comes back as a
     * RippleAccountVO through its own CREATOR.
     */
    public RippleTransactionVO(Parcel in) {
        account = in.readParcelable(RippleAccountVO.class.getClassLoader());
        destinationAddress = in.readString();
        amountDrops = in.readLong();
        feeDrops = in.readLong();
        destinationTag = in.readLong();
        sequence = in.readInt();
    }

    public String getSourceAddress() {
        return account.getAddress();
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public long getAmountDrops() {
        return amountDrops;
    }

    public long getFeeDrops() {
        return feeDrops;
    }

    /** The destination tag, or -1 when the payment has none. */
    public long getDestinationTag() {
        return destinationTag;
    }

    public int getSequence() {
        return sequence;
    }

    /** The amount in XRP. */
    public BigDecimal getAmount() {
        // Converts with RippleUtils.dropToXrp; 1,500,000 drops gives 1.5 XRP.
        return RippleUtils.dropToXrp(amountDrops);
    }

    /** The fee in XRP. */
    public BigDecimal getFee() {
        // Same conversion; a 12-drop fee gives 0.000012 XRP.
        return RippleUtils.dropToXrp(feeDrops);
    }

    public boolean isTestNet() {
        return account.isTestNet();
    }

    public long getBip44CoinTypeIndex() {
        // Taken from the account's coin type rather than stored in the payment.
        return account.getCoinType().getBip44CoinTypeIndex();
    }

    /** The key path of the sending address, for example m/44'/144'/0'/0/0. */
    public HdKeyPath getAccountPath() {
        // Parses the account's receiving-address path string on each call.
        return HdKeyPath.valueOf(account.getReceivingAddressPath());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in the Parcel constructor.
        dest.writeParcelable(account, flags);
        dest.writeString(destinationAddress);
        dest.writeLong(amountDrops);
        dest.writeLong(feeDrops);
        dest.writeLong(destinationTag);
        dest.writeInt(sequence);
    }
}
