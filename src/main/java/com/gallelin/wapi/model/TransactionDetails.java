package com.gallelin.wapi.model;

import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.util.Sha256Hash;

import java.io.Serializable;

/**
 * The inputs and outputs of a transaction with addresses and values. An input whose funding output
 * is unknown has a null address and value 0.
 */
public class TransactionDetails implements Serializable {
    public final Sha256Hash hash;
    /** -1 while unconfirmed */
    public final int height;
    /** seconds since 1970 */
    public final int time;
    public final Item[] inputs;
    public final Item[] outputs;
    public final int rawSize;

    public TransactionDetails(Sha256Hash hash, int height, int time, Item[] inputs, Item[] outputs, int rawSize) {
        this.hash = hash;
        this.height = height;
        this.time = time;
        this.inputs = inputs;
        this.outputs = outputs;
        this.rawSize = rawSize;
    }

    public static class Item implements Serializable {
        public final Address address;
        public final long value;
        public final boolean isCoinbase;

        public Item(Address address, long value, boolean isCoinbase) {
            this.address = address;
            this.value = value;
            this.isCoinbase = isCoinbase;
        }
    }
}
