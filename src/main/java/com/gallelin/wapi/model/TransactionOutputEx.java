package com.gallelin.wapi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mrd.bitlib.model.OutPoint;

import java.io.Serializable;

/**
 * A transaction output with where it is (outPoint), the height of the transaction that made it (-1
 * while unconfirmed), its value in satoshis and its script bytes.
 */
public class TransactionOutputEx implements Serializable {
    public final OutPoint outPoint;
    public final int height;
    public final long value;
    public final byte[] script;
    public final boolean isCoinBase;

    @JsonCreator
    public TransactionOutputEx(@JsonProperty("outPoint") OutPoint outPoint, @JsonProperty("height") int height,
                               @JsonProperty("value") long value, @JsonProperty("script") byte[] script,
                               @JsonProperty("isCoinBase") boolean isCoinBase) {
        this.outPoint = outPoint;
        this.height = height;
        this.value = value;
        this.script = script;
        this.isCoinBase = isCoinBase;
    }

    @Override
    public String toString() {
        return outPoint.hash + ":" + outPoint.index + " value " + value + " height " + height;
    }
}
