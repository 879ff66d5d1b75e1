/*
 * Keeps the XRP ledger in memory (balances, sequences, applied payments) and answers each JSON-RPC
 * call under the object's lock, so a submit's checks and its balance changes happen together.
 */
package com.zenmebex.dcent.host.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.mrd.bitlib.util.Base58;
import com.mrd.bitlib.util.HashUtils;
import com.mrd.bitlib.util.HexUtils;
import com.sun.net.httpserver.HttpExchange;


import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Host stand-in for a rippled JSON-RPC server (POST "/"): account_info, account_tx, fee and submit,
 * over a ledger of XRP accounts loaded from the ledger file. A submitted tx_blob is decoded from
 * the canonical binary form, checked and applied in a new ledger.
 */
final class RippleService extends Service {
    private static final String BITCOIN_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final String RIPPLE_ALPHABET = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz";
    private static final long RIPPLE_EPOCH = 946684800L;

    public long ledger;
    public long baseFee;
    public long reserve;
    public Map<String, Account> accounts = new HashMap<>();
    public List<Map<String, Object>> txs = new ArrayList<>();

    public static class Account {
        public long balance;
        public long sequence = 1;
    }

    @Override
    void serve(HttpExchange exchange, String path) throws Exception {
        JsonNode request = JSON.readTree(body(exchange));
        JsonNode params = request.path("params").path(0);
        Map<String, Object> result;
        synchronized (this) {
            switch (request.path("method").asText()) {
                case "account_info":
                    result = accountInfo(params.path("account").asText());
                    break;
                case "account_tx":
                    result = accountTx(params.path("account").asText());
                    break;
                case "fee":
                    result = answer("success");
                    // Every fee level is fixed from baseFee (the median at 500 times it) and does
                    // not rise with load as rippled's open-ledger fee does.
                    result.put("drops", Map.of("base_fee", String.valueOf(baseFee), "minimum_fee", String.valueOf(baseFee),
                            "median_fee", String.valueOf(baseFee * 500), "open_ledger_fee", String.valueOf(baseFee)));
                    break;
                case "submit":
                    result = submit(params.path("tx_blob").asText());
                    break;
                default:
                    result = error("unknownCmd", "Unknown method.");
            }
        }
        json(exchange, Map.of("result", result));
    }

    private Map<String, Object> accountInfo(String address) {
        Account account = accounts.get(address);
        if (account == null) {
            return error("actNotFound", "Account not found.");
        }
        Map<String, Object> result = answer("success");
        // Flags and OwnerCount are always 0 here, whatever the account holds, unlike rippled.
        result.put("account_data", Map.of("Account", address, "Balance", String.valueOf(account.balance),
                "Sequence", account.sequence, "Flags", 0, "OwnerCount", 0));
        return result;
    }

    /** Newest first, as rippled gives them. */
    private Map<String, Object> accountTx(String address) {
        if (!accounts.containsKey(address)) {
            return error("actNotFound", "Account not found.");
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> tx : txs) {
            if (address.equals(tx.get("Account")) || address.equals(tx.get("Destination"))) {
                // meta holds just the result code, unlike rippled's full metadata of affected
                // nodes.
                found.add(0, Map.of("tx", tx, "meta", Map.of("TransactionResult", "tesSUCCESS"), "validated", true));
            }
        }
        Map<String, Object> result = answer("success");
        result.put("account", address);
        result.put("transactions", found);
        return result;
    }

    private Map<String, Object> submit(String blob) {
        Map<String, Object> tx;
        byte[] bytes;
        try {
            bytes = HexUtils.toBytes(blob);
            tx = decode(bytes);
        } catch (RuntimeException e) {
            return engine("temMALFORMED", -299, "Malformed transaction.", null);
        }
        String account = (String) tx.get("Account");
        String destination = (String) tx.get("Destination");
        // Only a Payment (type 0) with XRP amounts passes; an issued-currency Amount decodes as
        // the string "issued" and is refused as malformed, whereas rippled accepts other
        // transaction types and issued amounts.
        if (!Integer.valueOf(0).equals(tx.get("TransactionType")) || account == null || destination == null
                || !(tx.get("Amount") instanceof Long) || !(tx.get("Fee") instanceof Long)) {
            return engine("temMALFORMED", -299, "Malformed transaction.", null);
        }
        if (!tx.containsKey("signing") || !tx.containsKey("SigningPubKey")) {
            return engine("temBAD_SIGNATURE", -281, "Malformed: Bad signature.", null);
        }
        byte[] publicKey = HexUtils.toBytes((String) tx.get("SigningPubKey"));
        if (!address(HashUtils.hash160(publicKey)).equals(account)) {
            return engine("tefBAD_AUTH", -199, "Transaction's public key is not authorized.", null);
        }
        // The signature is over the first half of SHA-512 of "STX\0" and the signed form.
        if (!verify(publicKey, sha512Half(0x53545800, (byte[]) tx.get("signing")), HexUtils.toBytes((String) tx.get("TxnSignature")))) {
            return engine("temBAD_SIGNATURE", -281, "Malformed: Bad signature.", null);
        }
        long amount = (Long) tx.get("Amount");
        long fee = (Long) tx.get("Fee");
        long sequence = ((Number) tx.get("Sequence")).longValue();
        Account from = accounts.get(account);
        Account to = accounts.get(destination);
        if (from == null) {
            return engine("terNO_ACCOUNT", -96, "The source account does not exist.", null);
        } else if (sequence < from.sequence) {
            return engine("tefPAST_SEQ", -190, "This sequence number has already passed.", null);
        } else if (sequence > from.sequence) {
            return engine("terPRE_SEQ", -92, "Missing/inapplicable prior transaction.", null);
        } else if (fee < baseFee) {
            return engine("telINSUF_FEE_P", -394, "Fee insufficient.", null);
        } else if (from.balance - fee - amount < reserve) {
            return engine("tecUNFUNDED_PAYMENT", 104, "Insufficient XRP balance to send.", null);
        } else if (to == null && amount < reserve) {
            return engine("tecNO_DST_INSUF_XRP", 125, "Destination does not exist. Too little XRP sent to create it.", null);
        }
        if (to == null) {
            to = new Account();
            accounts.put(destination, to);
        }
        from.balance -= amount + fee;
        from.sequence++;
        to.balance += amount;
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("TransactionType", "Payment");
        record.put("Account", account);
        record.put("Destination", destination);
        record.put("Amount", String.valueOf(amount));
        record.put("Fee", String.valueOf(fee));
        record.put("Sequence", sequence);
        if (tx.containsKey("DestinationTag")) {
            record.put("DestinationTag", tx.get("DestinationTag"));
        }
        record.put("hash", hash(bytes));
        // Each applied payment gets a ledger of its own at once, where rippled gathers
        // transactions into ledgers closed over time.
        record.put("ledger_index", ++ledger);
        record.put("date", System.currentTimeMillis() / 1000 - RIPPLE_EPOCH);
        txs.add(record);
        return engine("tesSUCCESS", 0, "The transaction was applied. Only final in a validated ledger.", record);
    }

    /**
     * The fields of a transaction in canonical binary form: each field header holds the type code
     * and field code (a zero nibble moves the code to the next byte). Amounts, account ids and
     * blobs are given as the JSON form names them; other fields by number.
     */
    static Map<String, Object> decode(byte[] bytes) {
        ByteBuffer in = ByteBuffer.wrap(bytes);
        Map<String, Object> fields = new LinkedHashMap<>();
        while (in.hasRemaining()) {
            int start = in.position();
            int header = in.get() & 0xff;
            int type = header >> 4;
            int field = header & 0x0f;
            type = type == 0 ? in.get() & 0xff : type;
            field = field == 0 ? in.get() & 0xff : field;
            String name = Map.of(0x12, "TransactionType", 0x24, "Sequence", 0x2E, "DestinationTag", 0x61, "Amount",
                    0x68, "Fee", 0x73, "SigningPubKey", 0x74, "TxnSignature", 0x81, "Account", 0x83, "Destination")
                    .getOrDefault(type << 4 | field, type + "." + field);
            switch (type) {
                case 1: fields.put(name, in.getShort() & 0xffff); break;
                case 2: fields.put(name, in.getInt() & 0xffffffffL); break;
                case 3: fields.put(name, in.getLong()); break;
                case 4: in.position(in.position() + 16); break;
                case 5: in.position(in.position() + 32); break;
                case 16: in.get(); break;
                case 17: in.position(in.position() + 20); break;
                case 6:
                    long amount = in.getLong();
                    if ((amount & 0x8000000000000000L) != 0) {
                        in.position(in.position() + 40); // an issued currency amount
                        fields.put(name, "issued");
                    } else {
                        fields.put(name, (amount & 0x4000000000000000L) != 0 ? amount & 0x3fffffffffffffffL : -amount);
                    }
                    break;
                case 7: case 8:
                    byte[] value = new byte[length(in)];
                    in.get(value);
                    fields.put(name, type == 8 ? address(value) : HexUtils.toHex(value).toUpperCase(Locale.US));
                    if (name.equals("TxnSignature")) {
                        // the signed form is the blob without this field
                        ByteArrayOutputStream signing = new ByteArrayOutputStream();
                        signing.write(bytes, 0, start);
                        signing.write(bytes, in.position(), bytes.length - in.position());
                        fields.put("signing", signing.toByteArray());
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown field type " + type);
            }
        }
        return fields;
    }

    private static int length(ByteBuffer in) {
        int b1 = in.get() & 0xff;
        if (b1 <= 192) {
            return b1;
        }
        int b2 = in.get() & 0xff;
        if (b1 <= 240) {
            return 193 + (b1 - 193) * 256 + b2;
        }
        return 12481 + (b1 - 241) * 65536 + b2 * 256 + (in.get() & 0xff);
    }

    /** The r-address of a 20-byte account id: Base58Check with Ripple's alphabet, version 0. */
    static String address(byte[] accountId) {
        byte[] payload = new byte[21];
        System.arraycopy(accountId, 0, payload, 1, 20);
        StringBuilder text = new StringBuilder(Base58.encodeChecked(payload));
        for (int i = 0; i < text.length(); i++) {
            text.setCharAt(i, RIPPLE_ALPHABET.charAt(BITCOIN_ALPHABET.indexOf(text.charAt(i))));
        }
        return text.toString();
    }

    /** The transaction id: the first half of SHA-512 over "TXN\0" and the signed blob. */
    private static String hash(byte[] blob) {
        return HexUtils.toHex(sha512Half(0x54584E00, blob)).toUpperCase(Locale.US);
    }

    private static byte[] sha512Half(int prefix, byte[] data) {
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.update(ByteBuffer.allocate(4).putInt(prefix).array());
            return Arrays.copyOf(sha512.digest(data), 32);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> answer(String status) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", status);
        result.put("validated", false);
        result.put("ledger_current_index", ledger + 1);
        return result;
    }

    private Map<String, Object> error(String error, String message) {
        Map<String, Object> result = answer("error");
        result.put("error", error);
        result.put("error_message", message);
        return result;
    }

    /**
     * The answer to submit. Unlike rippled, which reports some refusals with status "success",
     * every result but tesSUCCESS comes with status "error", as nothing was applied.
     */
    private Map<String, Object> engine(String code, int number, String message, Map<String, Object> tx) {
        Map<String, Object> result = answer(tx == null ? "error" : "success");
        result.put("engine_result", code);
        result.put("engine_result_code", number);
        result.put("engine_result_message", message);
        if (tx != null) {
            result.put("tx_json", tx);
        }
        return result;
    }
}
