package com.zenmebex.dcent.host.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import org.web3j.utils.Numeric;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in for an RSK node's JSON-RPC (POST to the node root), answered from one EthLedger:
 * balances, nonce, gas price, block number, transactions by hash, token eth_calls and broadcasts.
 */
final class RskService extends Service {
    private static final String BALANCE_OF = "70a08231";
    private static final String NAME = "06fdde03";
    private static final String SYMBOL = "95d89b41";
    private static final String DECIMALS = "313ce567";

    private final EthLedger ledger;

    RskService(EthLedger ledger) {
        this.ledger = ledger;
    }

    @Override
    void serve(HttpExchange exchange, String path) throws Exception {
        JsonNode request = JSON.readTree(body(exchange));
        JsonNode params = request.path("params");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("jsonrpc", "2.0");
        answer.put("id", request.path("id"));
        Object result;
        try {
            result = call(request.path("method").asText(), params);
        } catch (EthLedger.Rejected e) {
            answer.put("error", Map.of("code", -32010, "message", e.getMessage()));
            json(exchange, answer);
            return;
        }
        answer.put("result", result);
        json(exchange, answer);
    }

    private Object call(String method, JsonNode params) throws EthLedger.Rejected {
        switch (method) {
            case "eth_getBalance":
                return hex(ledger.account(params.path(0).asText()).balance);
            case "eth_getTransactionCount":
                return hex(BigInteger.valueOf(ledger.account(params.path(0).asText()).nonce));
            case "eth_gasPrice":
                return hex(ledger.gasPrice);
            case "eth_blockNumber":
                return hex(BigInteger.valueOf(ledger.block));
            case "eth_estimateGas":
                return hex(BigInteger.valueOf(21000));
            case "eth_sendRawTransaction":
                return ledger.broadcast(params.path(0).asText()).hash;
            case "eth_getTransactionByHash":
                EthLedger.Tx tx = ledger.tx(params.path(0).asText());
                return tx == null ? null : transaction(tx);
            case "eth_call":
                return ethCall(params.path(0).path("to").asText(), Numeric.cleanHexPrefix(params.path(0).path("data").asText()));
            default:
                throw new EthLedger.Rejected("The method " + method + " does not exist/is not available");
        }
    }

    /** A token contract's answer to balanceOf, name, symbol or decimals; "0x" for a non-contract. */
    private String ethCall(String to, String data) throws EthLedger.Rejected {
        EthLedger.Token token = ledger.token(to);
        if (token == null) {
            return "0x";
        }
        if (data.startsWith(BALANCE_OF) && data.length() >= 72) {
            return Numeric.toHexStringWithPrefixZeroPadded(token.balanceOf("0x" + data.substring(32, 72)), 64);
        } else if (data.startsWith(NAME) || data.startsWith(SYMBOL)) {
            byte[] text = (data.startsWith(NAME) ? token.name : token.symbol).getBytes(StandardCharsets.UTF_8);
            String padded = Numeric.toHexStringNoPrefix(text);
            padded += "0".repeat((64 - padded.length() % 64) % 64);
            return "0x" + Numeric.toHexStringNoPrefixZeroPadded(BigInteger.valueOf(32), 64)
                    + Numeric.toHexStringNoPrefixZeroPadded(BigInteger.valueOf(text.length), 64) + padded;
        } else if (data.startsWith(DECIMALS)) {
            return Numeric.toHexStringWithPrefixZeroPadded(BigInteger.valueOf(token.decimals), 64);
        }
        throw new EthLedger.Rejected("VM execution error: transaction reverted");
    }

    private static Map<String, Object> transaction(EthLedger.Tx tx) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("hash", tx.hash);
        t.put("nonce", hex(BigInteger.valueOf(tx.nonce)));
        t.put("blockNumber", hex(BigInteger.valueOf(tx.blockNumber)));
        t.put("transactionIndex", "0x0");
        t.put("from", tx.from);
        t.put("to", tx.to);
        t.put("gas", hex(BigInteger.valueOf(tx.gas)));
        t.put("gasPrice", hex(tx.gasPrice));
        t.put("value", hex(tx.value));
        t.put("input", tx.input);
        return t;
    }

    private static String hex(BigInteger value) {
        return Numeric.toHexStringWithPrefix(value);
    }
}
