package com.mrd.bitlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mrd.bitlib.StandardTransactionBuilder.InsufficientFundsException;
import com.mrd.bitlib.StandardTransactionBuilder.OutputTooSmallException;
import com.mrd.bitlib.StandardTransactionBuilder.UnsignedTransaction;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.model.OutPoint;
import com.mrd.bitlib.model.ScriptOutput;
import com.mrd.bitlib.model.UnspentTransactionOutput;
import com.mrd.bitlib.util.Sha256Hash;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandardTransactionBuilderTest {
    private static final NetworkParameters NET = NetworkParameters.productionNetwork;
    private static final Address CHANGE = Address.fromString("1A1zP1eP5QGefi2DMPTfTL5SLmv7DivfNa");
    private static final Address RECEIVER = Address.getNullAddress(NET);

    private static List<UnspentTransactionOutput> coins(long... values) {
        List<UnspentTransactionOutput> list = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            OutPoint outPoint = new OutPoint(Sha256Hash.doubleHash(new byte[]{(byte) i}), i);
            list.add(new UnspentTransactionOutput(outPoint, 100, values[i], ScriptOutput.fromAddress(CHANGE)));
        }
        return list;
    }

    private static UnsignedTransaction build(List<UnspentTransactionOutput> inventory, long amount) throws Exception {
        StandardTransactionBuilder stb = new StandardTransactionBuilder(NET);
        stb.addOutput(RECEIVER, amount);
        return stb.createUnsignedTransaction(inventory, CHANGE, null, NET, 10000);
    }

    @Test
    public void largestCoinsFirstAndChangeLast() throws Exception {
        List<UnspentTransactionOutput> inventory = coins(20000, 60000, 50000, 5000);
        UnsignedTransaction tx = build(inventory, 100000);

        assertEquals(2, tx.getFundingOutputs().length);
        assertEquals(60000, tx.getFundingOutputs()[0].value);
        assertEquals(50000, tx.getFundingOutputs()[1].value);
        // 2 inputs, 2 outputs: 10 + 2*148 + 2*34 = 374 bytes at 10000 sat/kB
        assertEquals(3740, tx.calculateFee());
        assertEquals(110000 - 100000 - 3740, tx.getOutputs()[1].value);
        assertEquals(CHANGE, tx.getOutputs()[1].script.getAddress(NET));

        // Same inventory in another order: the same transaction.
        Collections.reverse(inventory);
        assertArrayEquals(tx.getFundingOutputs(), build(inventory, 100000).getFundingOutputs());
    }

    @Test(expected = InsufficientFundsException.class)
    public void tooLittleMoney() throws Exception {
        build(coins(60000, 40000), 100000);
    }

    @Test(expected = OutputTooSmallException.class)
    public void dustOutputIsRefused() throws Exception {
        build(coins(60000), 545);
    }
}
