/*
 * Loaded and broadcast txs share one map that serves as both chain and mempool, and spent outputs
 * are worked out again from it on each call. Every call runs under the instance lock after mine(),
 * so the height only changes when some request arrives.
 */
package com.zenmebex.dcent.host.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gallelin.wapi.api.Wapi;
import com.gallelin.wapi.api.WapiClient;
import com.gallelin.wapi.api.lib.FeeEstimation;
import com.gallelin.wapi.api.response.BroadcastTransactionResponse;
import com.gallelin.wapi.api.response.CheckTransactionsResponse;
import com.gallelin.wapi.api.response.GetTransactionsResponse;
import com.gallelin.wapi.api.response.MinerFeeEstimationResponse;
import com.gallelin.wapi.api.response.QueryTransactionInventoryResponse;
import com.gallelin.wapi.api.response.QueryUnspentOutputsResponse;
import com.gallelin.wapi.model.TransactionEx;
import com.gallelin.wapi.model.TransactionOutputEx;
import com.mrd.bitlib.crypto.PublicKey;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.NetworkParameters;
import com.mrd.bitlib.model.OutPoint;
import com.mrd.bitlib.model.ScriptOutput;
import com.mrd.bitlib.model.Transaction;
import com.mrd.bitlib.model.TransactionInput;
import com.mrd.bitlib.model.TransactionOutput;
import com.mrd.bitlib.util.Sha256Hash;
import com.sun.net.httpserver.HttpExchange;
import com.zenmebex.dcent.host.Dongle;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Host stand-in for the Wapi server of one Bitcoin-family chain (POST "/wapi/{call}"): a block
 * chain of transactions loaded from the ledger file, answering inventory, transactions, unspent
 * outputs, status and fee calls. A broadcast transaction is checked against the unspent outputs
 * and its inputs' signatures, and kept in the mempool (height -1) until the next block, mined
 * blockSeconds later.
 */
final class WapiService extends Service {
    private static final ObjectMapper MAPPER = WapiClient.createObjectMapper();

    private final NetworkParameters network;
    private final Map<Integer, Long> fees = new LinkedHashMap<>();
    private final long blockSeconds;
    private final Map<Sha256Hash, Entry> chain = new LinkedHashMap<>();
    private int height;
    private long mempoolSince;

    private static class Entry {
        final Transaction tx;
        int height;
        final int time;

        Entry(Transaction tx, int height, int time) {
            this.tx = tx;
            this.height = height;
            this.time = time;
        }
    }

    /**
     * Builds the chain from the ledger file's form: each tx has a height, a time, inputs naming an
     * earlier tx of the list ("tx": position) or a foreign one ("txid"), and outputs to addresses.
     */
    WapiService(JsonNode data) {
        network = NetworkParameters.getNetwork(data.path("network").asInt());
        height = data.path("height").asInt();
        blockSeconds = data.path("blockSeconds").asLong(60);
        data.path("fees").fields().forEachRemaining(f -> fees.put(Integer.valueOf(f.getKey()), f.getValue().asLong()));
        List<Sha256Hash> ids = new ArrayList<>();
        for (JsonNode t : data.path("txs")) {
            List<TransactionInput> inputs = new ArrayList<>();
            for (JsonNode i : t.path("inputs")) {
                Sha256Hash from = i.has("tx") ? ids.get(i.path("tx").asInt()) : Sha256Hash.fromString(i.path("txid").asText());
                inputs.add(new TransactionInput(new OutPoint(from, i.path("index").asInt()), new byte[0], -1));
            }
            List<TransactionOutput> outputs = new ArrayList<>();
            for (JsonNode o : t.path("outputs")) {
                outputs.add(new TransactionOutput(o.path("value").asLong(), ScriptOutput.fromAddress(Address.fromString(o.path("address").asText()))));
            }
            // Ledger txs are built with empty input scripts and taken as given: nothing checks
            // their inputs, signatures or values, unlike txs on a real chain, which were validated
            // when mined.
            Transaction tx = new Transaction(1, inputs.toArray(new TransactionInput[0]), outputs.toArray(new TransactionOutput[0]), 0);
            ids.add(tx.getHash());
            chain.put(tx.getHash(), new Entry(tx, t.path("height").asInt(), t.path("time").asInt()));
        }
    }

    @Override
    void serve(HttpExchange exchange, String path) throws Exception {
        JsonNode request = MAPPER.readTree(body(exchange));
        if (Servers.broadcastsDown && path.endsWith("/broadcastTransaction")) {
            // A server that is down: the connection closes without an answer.
            return;
        }
        Object result;
        synchronized (this) {
            // Blocks are mined only here, when a call arrives. A broadcast tx therefore confirms
            // at the first call made at least blockSeconds after the mempool began, unlike a real
            // chain, whose blocks come whether or not anyone queries it.
            mine();
            switch (path.replace("/wapi/", "")) {
                case "queryTransactionInventory":
                    result = inventory(addresses(request), request.path("limit").asInt(1000));
                    break;
                case "getTransactions":
                    List<TransactionEx> txs = new ArrayList<>();
                    for (Sha256Hash id : txIds(request)) {
                        Entry e = chain.get(id);
                        if (e != null) {
                            txs.add(new TransactionEx(id, e.height, e.time, e.tx.toBytes()));
                        }
                    }
                    result = new GetTransactionsResponse(txs);
                    break;
                case "queryUnspentOutputs":
                    result = unspent(addresses(request));
                    break;
                case "broadcastTransaction":
                    result = broadcast(MAPPER.treeToValue(request.path("rawTransaction"), byte[].class));
                    break;
                case "checkTransactions":
                    List<CheckTransactionsResponse.TransactionStatus> status = new ArrayList<>();
                    for (Sha256Hash id : txIds(request)) {
                        Entry e = chain.get(id);
                        status.add(new CheckTransactionsResponse.TransactionStatus(id, e != null, e == null ? -1 : e.height, e == null ? 0 : e.time));
                    }
                    result = new CheckTransactionsResponse(status);
                    break;
                case "getMinerFeeEstimations":
                    result = new MinerFeeEstimationResponse(new FeeEstimation(fees, blockSeconds * 1000));
                    break;
                default:
                    send(exchange, 404, "text/plain", "No such call: " + path);
                    return;
            }
        }
        send(exchange, 200, "application/json", MAPPER.writeValueAsString(Map.of("errorCode", Wapi.ERROR_CODE_SUCCESS, "r", result)));
    }

    /** Puts the mempool into a new block once blockSeconds have passed since it began. */
    private void mine() {
        if (mempoolSince > 0 && System.currentTimeMillis() - mempoolSince >= blockSeconds * 1000) {
            height++;
            for (Entry e : chain.values()) {
                e.height = e.height == -1 ? height : e.height;
            }
            mempoolSince = 0;
        }
    }

    private Set<String> addresses(JsonNode request) {
        Set<String> result = new HashSet<>();
        request.path("addresses").forEach(a -> result.add(a.asText()));
        return result;
    }

    private List<Sha256Hash> txIds(JsonNode request) {
        List<Sha256Hash> result = new ArrayList<>();
        request.path("txIds").forEach(id -> result.add(Sha256Hash.fromString(id.asText())));
        return result;
    }

    private TransactionOutput output(OutPoint point) {
        Entry e = chain.get(point.hash);
        return e == null || point.index < 0 || point.index >= e.tx.outputs.length ? null : e.tx.outputs[point.index];
    }

    private boolean paysTo(TransactionOutput output, Set<String> addresses) {
        Address a = output == null ? null : output.script.getAddress(network);
        return a != null && addresses.contains(a.toString());
    }

    /** Txs paying to or spending from the addresses, newest first. */
    private QueryTransactionInventoryResponse inventory(Set<String> addresses, int limit) {
        List<Sha256Hash> ids = new ArrayList<>();
        for (Map.Entry<Sha256Hash, Entry> e : chain.entrySet()) {
            boolean mine = false;
            for (TransactionOutput o : e.getValue().tx.outputs) {
                mine |= paysTo(o, addresses);
            }
            for (TransactionInput i : e.getValue().tx.inputs) {
                mine |= paysTo(output(i.outPoint), addresses);
            }
            if (mine) {
                ids.add(0, e.getKey());
            }
        }
        return new QueryTransactionInventoryResponse(height, ids.subList(0, Math.min(limit, ids.size())));
    }

    private Set<OutPoint> spent() {
        Set<OutPoint> spent = new HashSet<>();
        for (Entry e : chain.values()) {
            for (TransactionInput i : e.tx.inputs) {
                spent.add(i.outPoint);
            }
        }
        return spent;
    }

    private QueryUnspentOutputsResponse unspent(Set<String> addresses) {
        Set<OutPoint> spent = spent();
        List<TransactionOutputEx> unspent = new ArrayList<>();
        for (Map.Entry<Sha256Hash, Entry> e : chain.entrySet()) {
            TransactionOutput[] outputs = e.getValue().tx.outputs;
            for (int i = 0; i < outputs.length; i++) {
                OutPoint point = new OutPoint(e.getKey(), i);
                if (paysTo(outputs[i], addresses) && !spent.contains(point)) {
                    unspent.add(new TransactionOutputEx(point, e.getValue().height, outputs[i].value, outputs[i].script.getScriptBytes(), false));
                }
            }
        }
        return new QueryUnspentOutputsResponse(height, unspent);
    }

    /**
     * Accepted when every input spends a known unspent output with a valid signature and the
     * outputs do not exceed them.
     */
    private BroadcastTransactionResponse broadcast(byte[] raw) {
        Transaction tx;
        try {
            tx = Transaction.fromBytes(raw);
        } catch (Transaction.TransactionParsingException | RuntimeException e) {
            return new BroadcastTransactionResponse(false, null);
        }
        if (chain.containsKey(tx.getHash())) {
            return new BroadcastTransactionResponse(true, tx.getHash());
        }
        Set<OutPoint> spent = spent();
        long in = 0;
        long out = 0;
        for (int n = 0; n < tx.inputs.length; n++) {
            TransactionInput i = tx.inputs[n];
            TransactionOutput o = output(i.outPoint);
            if (o == null || !spent.add(i.outPoint) || !signed(tx, n, o)) {
                return new BroadcastTransactionResponse(false, tx.getHash());
            }
            in += o.value;
        }
        for (TransactionOutput o : tx.outputs) {
            out += o.value;
        }
        // Any fee of zero or more passes, since only out > in is refused; Bitcoin nodes, by
        // contrast, refuse to relay txs paying below their minimum relay fee.
        if (tx.inputs.length == 0 || tx.outputs.length == 0 || out > in) {
            return new BroadcastTransactionResponse(false, tx.getHash());
        }
        chain.put(tx.getHash(), new Entry(tx, -1, (int) (System.currentTimeMillis() / 1000)));
        mempoolSince = mempoolSince == 0 ? System.currentTimeMillis() : mempoolSince;
        return new BroadcastTransactionResponse(true, tx.getHash());
    }

    /**
     * True when the input's script pushes a SIGHASH_ALL signature and a public key of the spent
     * output's address, and the signature verifies over the input's legacy signature hash.
     */
    private boolean signed(Transaction tx, int index, TransactionOutput spent) {
        try {
            ByteBuffer in = ByteBuffer.wrap(tx.inputs[index].script);
            byte[] sig = new byte[in.get()];
            byte[] key = new byte[in.get(sig).get()];
            in.get(key);
            // Only a legacy pay-to-address input passes: one signature push with SIGHASH_ALL, then
            // one key push, each with a one-byte length. Real Bitcoin nodes also accept other
            // sighash types and script forms, such as segwit spends.
            return !in.hasRemaining() && sig.length > 1 && sig[sig.length - 1] == 1
                    && new PublicKey(key).toAddress(network).equals(spent.script.getAddress(network))
                    && verify(key, Dongle.sigHash(tx, index, spent.script.getScriptBytes()), Arrays.copyOf(sig, sig.length - 1));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
