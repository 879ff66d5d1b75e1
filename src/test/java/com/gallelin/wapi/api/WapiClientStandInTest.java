package com.gallelin.wapi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallelin.wapi.api.request.BroadcastTransactionRequest;
import com.gallelin.wapi.api.request.GetTransactionsRequest;
import com.gallelin.wapi.api.request.QueryTransactionInventoryRequest;
import com.gallelin.wapi.api.request.QueryUnspentOutputsRequest;
import com.gallelin.wapi.model.TransactionOutputEx;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.ScriptOutput;
import com.mrd.bitlib.model.Transaction;
import com.mrd.bitlib.model.TransactionInput;
import com.mrd.bitlib.model.TransactionOutput;
import com.zenmebex.dcent.host.TestSeed;
import com.zenmebex.dcent.host.server.Servers;
import com.zenmebex.dcent.wallet.MbwProdEnvironment;
import com.zenmebex.dcent.wallet.MbwTestEnvironment;
import com.zenmebex.dcent.wallet.network.MbwMonaEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** WapiClient against the local Wapi stand-in of the Bitcoin, testnet and Monacoin chains. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WapiClientStandInTest {
    @Before
    public void startServer() {
        Servers.start();
    }

    private static List<Address> addresses(String... paths) {
        Address[] result = new Address[paths.length];
        for (int i = 0; i < paths.length; i++) {
            result[i] = Address.fromString(TestSeed.address(paths[i]));
        }
        return Arrays.asList(result);
    }

    private static long total(List<TransactionOutputEx> outputs) {
        return outputs.stream().mapToLong(o -> o.value).sum();
    }

    @Test
    public void unspentOutputsAndHistoryOfTheSeedAccounts() throws Exception {
        Wapi btc = new WapiClient(new MbwProdEnvironment().getWapiEndpoints(), WapiLogger.DEFAULT);
        List<Address> mine = addresses("m/44'/0'/0'/0/0", "m/44'/0'/0'/0/1", "m/44'/0'/0'/1/0");
        assertEquals(5_990_000, total(btc.queryUnspentOutputs(new QueryUnspentOutputsRequest(1, mine)).getResult().unspent));
        assertEquals(3, btc.queryTransactionInventory(new QueryTransactionInventoryRequest(1, mine, 1000)).getResult().txIds.size());
        assertTrue(btc.queryTransactionInventory(new QueryTransactionInventoryRequest(1, addresses("m/44'/0'/3'/0/0"), 1000)).getResult().txIds.isEmpty());

        Wapi mona = new WapiClient(new MbwMonaEnvironment().getWapiEndpoints(), WapiLogger.DEFAULT);
        assertEquals(1_000_000_000, total(mona.queryUnspentOutputs(new QueryUnspentOutputsRequest(1, addresses("m/44'/22'/0'/0/0"))).getResult().unspent));
    }

    @Test
    public void broadcastSpendsAnOutputOnceAndRefusesADoubleSpend() throws Exception {
        Wapi testnet = new WapiClient(new MbwTestEnvironment().getWapiEndpoints(), WapiLogger.DEFAULT);
        List<Address> mine = addresses("m/44'/1'/0'/0/0");
        TransactionOutputEx funding = testnet.queryUnspentOutputs(new QueryUnspentOutputsRequest(1, mine)).getResult().unspent.get(0);
        Address other = addresses("m/44'/1'/7'/0/0").get(0);
        Transaction tx = new Transaction(1, new TransactionInput[]{new TransactionInput(funding.outPoint, new byte[0], -1)},
                new TransactionOutput[]{new TransactionOutput(10_000_000, ScriptOutput.fromAddress(other)),
                        new TransactionOutput(funding.value - 10_010_000, ScriptOutput.fromAddress(mine.get(0)))}, 0);

        assertTrue(testnet.broadcastTransaction(new BroadcastTransactionRequest(1, tx.toBytes())).getResult().success);
        List<TransactionOutputEx> unspent = testnet.queryUnspentOutputs(new QueryUnspentOutputsRequest(1, mine)).getResult().unspent;
        assertEquals(1, unspent.size());
        assertEquals(-1, unspent.get(0).height);
        assertEquals(funding.value - 10_010_000, unspent.get(0).value);
        assertArrayEquals(tx.toBytes(), testnet.getTransactions(new GetTransactionsRequest(1, Collections.singletonList(tx.getHash()))).getResult().transactions.get(0).binary);

        Transaction doubleSpend = new Transaction(1, tx.inputs, new TransactionOutput[]{tx.outputs[0]}, 0);
        assertFalse(testnet.broadcastTransaction(new BroadcastTransactionRequest(1, doubleSpend.toBytes())).getResult().success);
    }
}
