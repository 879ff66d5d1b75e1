// Stands in for bitlib's UnspentTransactionOutput: a spendable output with the block height it confirmed at.
package com.mrd.bitlib.model;

import java.io.Serializable;

public class UnspentTransactionOutput implements Serializable {
    private static final long serialVersionUID = 1L;

    public final OutPoint outPoint;
    /** Block height, -1 while unconfirmed. */
    public final int height;
    public final long value;
    public final ScriptOutput script;

    public UnspentTransactionOutput(OutPoint outPoint, int height, long value, ScriptOutput script) {
        this.outPoint = outPoint;
        this.height = height;
        this.value = value;
        this.script = script;
    }

    @Override
    public String toString() {
        return outPoint + " " + value + " @" + height;
    }
}
