// Stands in for bitlib's OutputList: the outputs a payment request asks for.
package com.mrd.bitlib.model;

import java.util.ArrayList;

public class OutputList extends ArrayList<TransactionOutput> {
    private static final long serialVersionUID = 1L;

    public void add(long value, Address address) {
        add(new TransactionOutput(value, ScriptOutput.fromAddress(address)));
    }

    public long getTotalAmount() {
        long total = 0;
        for (TransactionOutput output : this) {
            total += output.value;
        }
        return total;
    }

    /** The same outputs scaled so they add up to {@code total}; rounding goes to the last one. */
    public OutputList newOutputsWithTotalAmount(long total) {
        OutputList result = new OutputList();
        long oldTotal = getTotalAmount();
        long given = 0;
        for (int i = 0; i < size(); i++) {
            TransactionOutput output = get(i);
            long value;
            if (i == size() - 1) {
                value = total - given;
            } else if (oldTotal == 0) {
                value = 0;
            } else {
                value = java.math.BigInteger.valueOf(output.value).multiply(java.math.BigInteger.valueOf(total))
                        .divide(java.math.BigInteger.valueOf(oldTotal)).longValue();
            }
            given += value;
            result.add(new TransactionOutput(value, output.script));
        }
        return result;
    }
}
