// Stands in for bitlib's TransactionInput: the spent outpoint, the unlocking script and the sequence.
package com.mrd.bitlib.model;

import java.io.Serializable;

public class TransactionInput implements Serializable {
    private static final long serialVersionUID = 1L;

    public final OutPoint outPoint;
    public final byte[] script;
    public final int sequence;

    public TransactionInput(OutPoint outPoint, byte[] script, int sequence) {
        this.outPoint = outPoint;
        this.script = script;
        this.sequence = sequence;
    }
}
