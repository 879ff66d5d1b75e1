/*
 * Holds one chain's accounts, tokens and mined transactions, all keyed by lower-case address,
 * behind the object's lock so the HTTP handlers can read it and broadcast into it from their own
 * threads.
 */
package com.zenmebex.dcent.host.server;

import org.web3j.crypto.Hash;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.utils.Numeric;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Host stand-in for one Ethereum-style chain (Ethereum, Kovan, RSK, RSK testnet): accounts, token
 * contracts and mined transactions, loaded from the ledger file. A broadcast raw transaction is
 * decoded, checked as a node checks it and mined at once into a new block.
 */
final class EthLedger {
    static final String TRANSFER = "a9059cbb"; // transfer(address,uint256)
    private static final long TOKEN_CALL_GAS = 30000;

    public long chainId;
    public long block;
    public BigInteger gasPrice;
    public Map<String, Account> accounts = new HashMap<>();
    public Map<String, Token> tokens = new HashMap<>();
    public List<Tx> txs = new ArrayList<>();

    public static class Account {
        public BigInteger balance = BigInteger.ZERO;
        public long nonce;
    }

    public static class Token {
        public String name;
        public String symbol;
        public int decimals;
        public BigDecimal priceUsd;
        public String site;
        public Map<String, BigInteger> balances = new HashMap<>();

        BigInteger balanceOf(String address) {
            return balances.getOrDefault(key(address), BigInteger.ZERO);
        }
    }

    public static class Tx {
        public String hash;
        public String from;
        public String to;
        public BigInteger value = BigInteger.ZERO;
        public long nonce;
        public BigInteger gasPrice = BigInteger.ZERO;
        public long gas;
        public long gasUsed;
        public String input = "0x";
        public long blockNumber;
        public long timeStamp;
        public int isError;

        /** Recipient and amount when this is a token transfer call, else null. */
        String[] transfer() {
            String data = Numeric.cleanHexPrefix(input);
            if (!data.startsWith(TRANSFER) || data.length() < 136) {
                return null;
            }
            return new String[]{"0x" + data.substring(32, 72), new BigInteger(data.substring(72, 136), 16).toString()};
        }
    }

    /** A broadcast the chain refuses; the message is the node's. */
    static class Rejected extends Exception {
        Rejected(String message) {
            super(message);
        }
    }

    static String key(String address) {
        return address == null ? "" : address.toLowerCase(Locale.US);
    }

    synchronized Account account(String address) {
        return accounts.computeIfAbsent(key(address), a -> new Account());
    }

    synchronized Token token(String contract) {
        return tokens.get(key(contract));
    }

    synchronized Tx tx(String hash) {
        for (Tx tx : txs) {
            if (tx.hash.equalsIgnoreCase(hash)) {
                return tx;
            }
        }
        return null;
    }

    /** Transactions from or to the address (token transfers: sent by or to it), oldest first. */
    synchronized List<Tx> history(String address, String tokenContract) {
        List<Tx> result = new ArrayList<>();
        for (Tx tx : txs) {
            String[] transfer = tx.transfer();
            boolean tokenTx = transfer != null && key(tx.to).equals(key(tokenContract)) && tx.isError == 0;
            String to = tokenContract == null ? tx.to : tokenTx ? transfer[0] : null;
            if ((tokenContract == null || tokenTx) && (key(tx.from).equals(key(address)) || key(to).equals(key(address)))) {
                result.add(tx);
            }
        }
        return result;
    }

    synchronized Tx broadcast(String rawHex) throws Rejected {
        RawTransaction raw;
        String from;
        try {
            raw = TransactionDecoder.decode(rawHex);
            if (!(raw instanceof SignedRawTransaction)) {
                throw new Rejected("invalid sender");
            }
            Long signedChain = ((SignedRawTransaction) raw).getChainId();
            if (signedChain != null && signedChain != chainId) {
                throw new Rejected("invalid chain id for signer");
            }
            from = ((SignedRawTransaction) raw).getFrom();
        } catch (RuntimeException | SignatureException e) {
            throw new Rejected("rlp: invalid transaction");
        }
        // A real node takes a transaction with no recipient as a contract creation; this stub
        // refuses it.
        if (raw.getTo() == null || Numeric.cleanHexPrefix(raw.getTo()).isEmpty()) {
            throw new Rejected("contract creation is not supported");
        }
        Account sender = account(from);
        int nonceOrder = raw.getNonce().compareTo(BigInteger.valueOf(sender.nonce));
        if (nonceOrder != 0) {
            // A real node queues a transaction whose nonce is ahead and rejects only a lower one;
            // here any mismatch is refused.
            throw new Rejected(nonceOrder < 0 ? "nonce too low" : "nonce too high");
        }
        if (sender.balance.compareTo(raw.getValue().add(raw.getGasPrice().multiply(raw.getGasLimit()))) < 0) {
            throw new Rejected("insufficient funds for gas * price + value");
        }
        long intrinsic = 21000;
        for (byte b : Numeric.hexStringToByteArray(raw.getData() == null ? "" : raw.getData())) {
            intrinsic += b == 0 ? 4 : 16;
        }
        if (raw.getGasLimit().compareTo(BigInteger.valueOf(intrinsic)) < 0) {
            throw new Rejected("intrinsic gas too low");
        }

        Tx tx = new Tx();
        tx.hash = Numeric.toHexString(Hash.sha3(Numeric.hexStringToByteArray(rawHex)));
        tx.from = key(from);
        tx.to = key(Numeric.prependHexPrefix(raw.getTo()));
        tx.value = raw.getValue();
        tx.nonce = sender.nonce;
        tx.gasPrice = raw.getGasPrice();
        tx.gas = raw.getGasLimit().longValue();
        tx.input = Numeric.prependHexPrefix(raw.getData() == null ? "" : raw.getData());
        Token token = tokens.get(tx.to);
        // A token call costs a fixed 30000 gas over the intrinsic amount, not what contract code
        // would actually spend.
        tx.gasUsed = intrinsic + (token != null ? TOKEN_CALL_GAS : 0);
        // Any token-contract call other than transfer fails here, whereas a real ERC-20 contract
        // also accepts calls such as approve.
        String[] transfer = tx.transfer();
        // Out of gas, or a token call that reverts (not a transfer, or too few tokens): the
        // transaction is mined as failed and only its fee is paid.
        boolean ok = tx.gasUsed <= tx.gas && (token == null
                || (transfer != null && token.balanceOf(from).compareTo(new BigInteger(transfer[1])) >= 0));
        tx.gasUsed = Math.min(tx.gasUsed, tx.gas);
        sender.balance = sender.balance.subtract(tx.gasPrice.multiply(BigInteger.valueOf(tx.gasUsed)));
        sender.nonce++;
        if (ok) {
            sender.balance = sender.balance.subtract(tx.value);
            account(tx.to).balance = account(tx.to).balance.add(tx.value);
            if (token != null) {
                BigInteger amount = new BigInteger(transfer[1]);
                token.balances.put(tx.from, token.balanceOf(tx.from).subtract(amount));
                token.balances.put(key(transfer[0]), token.balanceOf(transfer[0]).add(amount));
            }
        }
        tx.isError = ok ? 0 : 1;
        tx.blockNumber = ++block;
        tx.timeStamp = System.currentTimeMillis() / 1000;
        txs.add(tx);
        return tx;
    }
}
