// Stands in for bitlib's TransactionOutput: an amount in satoshis and its output script.
package com.mrd.bitlib.model;

import java.io.Serializable;

public class TransactionOutput implements Serializable {
    private static final long serialVersionUID = 1L;

    public final long value;
    public final ScriptOutput script;

    public TransactionOutput(long value, ScriptOutput script) {
        this.value = value;
        this.script = script;
    }

    @Override
    public String toString() {
        return value + " to " + script;
    }
}
