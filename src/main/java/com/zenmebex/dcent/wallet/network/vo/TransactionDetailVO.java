/*
 * Carries the detail page's texts between Android components: a caller fills it through the
 * setters, writeToParcel flattens the ten strings, and the Parcel constructor restores them
 * through CREATOR on the receiving side.
 */
package com.zenmebex.dcent.wallet.network.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Texts of the transaction detail page, handed to TransactionDetailsActivity as a Parcelable.
 * A link left null is shown without a link.
 */
public class TransactionDetailVO implements Parcelable {

    /**
     * Rebuilds instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<TransactionDetailVO> CREATOR = new Parcelable.Creator<TransactionDetailVO>() {
        @Override
        public TransactionDetailVO createFromParcel(Parcel in) {
            return new TransactionDetailVO(in);
        }

        @Override
        public TransactionDetailVO[] newArray(int size) {
            return new TransactionDetailVO[size];
        }
    };

    /**
     * Held as display text rather than as a number.
     */
    private String confirmations;
    private String txId;
    private String transactionLink;
    /**
     * Kept as text; nothing here converts it to a date.
     */
    private String dateMillis;
    private String from;
    /**
     * The links pair with txId (transactionLink), from and to, and each one may be null on its
     * own.
     */
    private String fromLink;
    private String to;
    private String toLink;
    private String amount;
    private String fee;

    /**
     * Empty instance for the setters to fill; every field starts as null.
     */
    public TransactionDetailVO() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public TransactionDetailVO(Parcel in) {
        confirmations = in.readString();
        txId = in.readString();
        transactionLink = in.readString();
        dateMillis = in.readString();
        from = in.readString();
        fromLink = in.readString();
        to = in.readString();
        toLink = in.readString();
        amount = in.readString();
        fee = in.readString();
    }

    public String getConfirmations() {
        return confirmations;
    }

    /**
     * The setters do no checking; any string, null included, is stored as given.
     */
    public void setConfirmations(String confirmations) {
        this.confirmations = confirmations;
    }

    public String getTxId() {
        return txId;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }

    public String getTransactionLink() {
        return transactionLink;
    }

    public void setTransactionLink(String transactionLink) {
        this.transactionLink = transactionLink;
    }

    public String getDateMillis() {
        return dateMillis;
    }

    public void setDateMillis(String dateMillis) {
        this.dateMillis = dateMillis;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromLink() {
        return fromLink;
    }

    public void setFromLink(String fromLink) {
        this.fromLink = fromLink;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getToLink() {
        return toLink;
    }

    public void setToLink(String toLink) {
        this.toLink = toLink;
    }

    /**
     * Amount and fee are preformatted text, with no unit or number handling here.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString returns it as null, so unset fields and null
        // links survive the trip; these ten writes must stay in step with the constructor's ten
        // reads.
        dest.writeString(confirmations);
        dest.writeString(txId);
        dest.writeString(transactionLink);
        dest.writeString(dateMillis);
        dest.writeString(from);
        dest.writeString(fromLink);
        dest.writeString(to);
        dest.writeString(toLink);
        dest.writeString(amount);
        dest.writeString(fee);
    }
}
