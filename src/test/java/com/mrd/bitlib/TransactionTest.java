package com.mrd.bitlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.model.Transaction;
import com.mrd.bitlib.util.HexUtils;

import org.junit.Test;

public class TransactionTest {
    // The genesis block's coinbase transaction: one pay-to-pubkey output of 50 BTC.
    private static final String GENESIS_TX = "01000000010000000000000000000000000000000000000000000000000000000000000000"
            + "ffffffff4d04ffff001d0104455468652054696d65732030332f4a616e2f32303039204368616e63656c6c6f72206f6e20"
            + "6272696e6b206f66207365636f6e64206261696c6f757420666f722062616e6b73ffffffff0100f2052a0100000043410467"
            + "8afdb0fe5548271967f1a67130b7105cd6a828e03909a67962e0ea1f61deb649f6bc3f4cef38c4f35504e51ec112de5c38"
            + "4df7ba0b8d578a4c702b6bf11d5fac00000000";

    @Test
    public void parseSerialiseAndHash() throws Exception {
        Transaction tx = Transaction.fromBytes(HexUtils.toBytes(GENESIS_TX));

        assertEquals(GENESIS_TX, HexUtils.toHex(tx.toBytes()));
        assertEquals("4a5e1e4baab89f3a32518a88c31bc87f618f76673e2cc77ab2127b7afdeda33b", tx.getHash().toString());
        assertEquals(5000000000L, tx.outputs[0].value);
        assertTrue(tx.outputs[0].script.isCoinBase());
        assertEquals("1A1zP1eP5QGefi2DMPTfTL5SLmv7DivfNa",
                tx.outputs[0].script.getAddress(NetworkParameters.productionNetwork).toString());
    }

    @Test(expected = Transaction.TransactionParsingException.class)
    public void truncatedBytesFail() throws Exception {
        Transaction.fromBytes(HexUtils.toBytes(GENESIS_TX.substring(0, 200)));
    }
}
