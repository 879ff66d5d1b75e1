/*
 * Turns Etherscan-style JSON replies into balance maps, token balance strings and transaction
 * display objects. parseTransactions reads list replies whose fields are decimal strings, while
 * parseTransaction reads a single transaction object whose numbers are hex strings. Both create
 * items reflectively through a no-argument constructor of the given class and add subtype-specific
 * fields by instanceof checks.
 */
package com.zenmebex.dcent.wallet.network;

import com.zenmebex.dcent.wallet.network.vo.Erc20TransactionDisplayVO;
import com.zenmebex.dcent.wallet.network.vo.EthereumTransactionDisplayVO;
import com.zenmebex.dcent.wallet.network.vo.TransactionDisplayVO;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    /**
     * Maps each entry's account to its balance string, and a repeated account keeps its last
     * balance. A missing result array throws JSONException.
     */
    public static Map<String, String> parseAccountsBalance(String json) throws JSONException {
        Map<String, String> balanceMap = new HashMap<>();
        JSONObject response = new JSONObject(json);
        JSONArray result = response.getJSONArray("result");

        JSONObject object;
        for (int i = 0, cnt = result.length(); i < cnt; i++) {
            object = result.getJSONObject(i);
            balanceMap.put(object.getString("account"), object.getString("balance"));
        }
        return balanceMap;
    }

    public static String parseTokenBalance(String json) throws Exception {
        JSONObject response = new JSONObject(json);
        // Any message other than "OK" (case ignored) becomes a RuntimeException, so callers get
        // either the result string or an exception.
        if (!response.getString("message").equalsIgnoreCase("OK")) {
            throw new RuntimeException("Fail to retrieve tokenBalance");
        } else {
            return response.getString("result");
        }
    }

    public static <T extends TransactionDisplayVO> ArrayList<T> parseTransactions(Class<T> clazz, String json, byte decimal) {
        ArrayList<T> result = new ArrayList<>();
        T item;

        try {
            // A class without a no-argument constructor throws here, and the catch then returns an
            // empty list.
            Constructor<T> constructor = clazz.getDeclaredConstructor();

            JSONObject object = new JSONObject(json);
            JSONArray array = object.getJSONArray("result");
            for (int i = 0; i < array.length(); i++) {
                item = constructor.newInstance();
                object = array.getJSONObject(i);
                parseTransactionCommonData(item, object);

                // Ethereum items are flagged as errors only when isError equals 1. For ERC-20
                // items, a missing token name or symbol becomes an empty string and missing
                // decimals become 0.
                if (item instanceof EthereumTransactionDisplayVO) {
                    ((EthereumTransactionDisplayVO) item).setError((object.has("isError") && object.getInt("isError") == 1));
                } else if (item instanceof Erc20TransactionDisplayVO) {
                    String tokenName = object.optString("tokenName");
                    String tokenSymbol = object.optString("tokenSymbol");
                    int tokenDecimal = object.optInt("tokenDecimal", 0);

                    ((Erc20TransactionDisplayVO) item).setTokenName(tokenName);
                    ((Erc20TransactionDisplayVO) item).setTokenSymbol(tokenSymbol);
                    ((Erc20TransactionDisplayVO) item).setDecimals(tokenDecimal);
                }

                result.add(item);
            }
        } catch (Exception e) {
            // keep the transactions parsed so far
        }

        return result;
    }

    public static <T extends TransactionDisplayVO> T parseTransaction(Class<T> clazz, String json, byte decimal, int sequence) {
        T item;
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();

            JSONObject object = new JSONObject(json);

            item = constructor.newInstance();
            item.setTxHash(object.getString("hash"));
            item.setFromAddress(object.getString("from"));
            if (item instanceof Erc20TransactionDisplayVO) {
                // token transfer: recipient and amount are taken from the call data
                String data = object.getString("input").replace("0x", "");
                // With 0x removed, the 8-character method selector is followed by 64-character ABI
                // words. Characters 32 to 72 are the last 40 of the first word (the recipient
                // address), and 72 to 136 are the whole second word (the amount).
                item.setToAddress("0x" + data.substring(32, 72));
                item.setAmount(new BigInteger(data.substring(72, 136), 16));
            } else {
                item.setToAddress(object.getString("to"));
                item.setAmount(new BigInteger(object.getString("value").replace("0x", ""), 16));
            }

            // Gas price is parsed as a hex long, and the gas field, also hex, is stored as gas
            // used.
            item.setGasprice(Long.parseLong(object.getString("gasPrice").replace("0x", ""), 16));
            item.setGasUsed(Integer.parseInt(object.getString("gas").replace("0x", ""), 16));

            // Confirmations are sequence minus the hex block number, so sequence 1000 and block
            // 0x3e0 (992) give 8.
            item.setConfirmationStatus(sequence - Integer.parseInt(object.getString("blockNumber").replace("0x", ""), 16));

            return item;
        } catch (Exception e) {
            // Any missing field or bad hex yields null, not a partial item.
            return null;
        }
    }

    private static <T extends TransactionDisplayVO> void parseTransactionCommonData(T object, JSONObject data) throws JSONException {
        String fromAddress = data.getString("from");
        String toAddress = data.getString("to");
        // Unlike parseTransaction, this path expects decimal strings, so a hex value here throws
        // and ends parseTransactions' loop.
        BigInteger txAmount = new BigInteger(data.getString("value"));
        int confirmationStatus = data.has("confirmations") ? data.getInt("confirmations") : 13;
        // Converts seconds to milliseconds, so 1500000000 becomes 1500000000000.
        long completeDate = data.getLong("timeStamp") * 1000;
        String txHash = data.getString("hash");
        String mNonce = data.has("nonce") ? data.getString("nonce") : "0";
        long blockNumber = data.getLong("blockNumber");
        // from, to, value, timeStamp, hash, blockNumber and gasUsed are required and throw if
        // absent. nonce defaults to "0" and gasPrice to 0.
        int gasUsed = data.getInt("gasUsed");

        long gasPrice = 0;
        if (data.has("gasPrice")) {
            gasPrice = data.getLong("gasPrice");
        }

        object.setBlock(blockNumber);
        object.setGasUsed(gasUsed);
        object.setGasprice(gasPrice);

        object.setTxHash(txHash);
        object.setFromAddress(fromAddress);
        object.setToAddress(toAddress);
        object.setAmount(txAmount);
        object.setConfirmationStatus(confirmationStatus);
        object.setDate(completeDate);
        object.setNonce(mNonce);
    }
}
