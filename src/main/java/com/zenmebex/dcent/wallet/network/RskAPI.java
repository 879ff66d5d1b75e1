/*
 * Talks to an RSK node over JSON-RPC 2.0 for one network, chosen by a boolean that sets the
 * explorer URL, node URL and chain id. getInstance caches one instance per network and gives it
 * the OkHttp client that every request goes through. Public calls turn their arguments into a
 * params fragment with buildParams and getParamsString, wrap it in buildRequest's envelope, and
 * then either enqueue it with the caller's Callback or, inside worker threads, execute it and
 * block. Token metadata comes from three eth_call reads whose ABI-encoded results are parsed by
 * hand in getTokenInfoProcess. The listener-based searches start a new Thread per call and report
 * through the listener on that thread.
 */
package com.zenmebex.dcent.wallet.network;

import android.util.Log;

import com.zenmebex.dcent.wallet.network.vo.Erc20TokenVO;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.web3j.utils.Numeric;

public class RskAPI implements EtheAPI {
    private final static String RSK_EXPLORER_MAINNET = "https://explorer.rsk.co";                    // Mainnet Explorer
    private final static String RSK_PUBLIC_NODE_MAINNET = ServerUrl.of("rsk", "https://public-node.rsk.co");              // Mainnet EndPoint

    private final static String RSK_EXPLORER_TESTNET = "https://explorer.testnet.rsk.co";            // Testnet Explorer
    private final static String RSK_PUBLIC_NODE_TESTNET = ServerUrl.of("rsk.testnet", "https://public-node.testnet.rsk.co");      // Testnet EndPoint

    private final static String TOKEN_FUNC_BALANCE_OF = "70a08231";                  // balanceOf = SHA3( "balanceOf(address)" )
    private final static String TOKEN_FUNC_NAME = "06fdde03";              // name = SHA3( "name()" )
    private final static String TOKEN_FUNC_SYMBOL = "95d89b41";            // symbol = SHA3( "symbol()" )
    private final static String TOKEN_FUNC_DECIMALS = "313ce567";          // decimals = SHA3( "decimals()" )

    private final static int CHAIN_ID_MAINNET = 30;  // rsk chainId
    private final static int CHAIN_ID_TESTNET = 31;  // rsk chainId

    // RSK 노드 요청용 HTTP 클라이언트
    OkHttpClient mOkHttpClient;

    private final String rpcVersion = "2.0"; // jsonrpc 2.0
    private final String rpcId = "1"; // id 1

    private String webPageUrl;
    private String requestUrl;
    private final int chainId;
    /**
     * Read only by getTokenList, to choose which fixed address array to query.
     */
    private boolean isTestNet = false;

    /**
     * Keyed by the testNet flag, so at most two instances are cached: mainnet under false and
     * testnet under true.
     */
    private static Map<Boolean, RskAPI> sApiMap = new HashMap<>();
    public static RskAPI getInstance(boolean testNet) {
        RskAPI api = sApiMap.get(testNet);
        if (api == null) {
            api = new RskAPI(testNet);
            // The client is assigned only here, not in the constructor, and every get and post
            // below calls through mOkHttpClient.
            api.mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            sApiMap.put(testNet, api);

        }
        return api;
    }

    /**
     * Fills every network-dependent field from the flag; chainId is final, so both branches must
     * assign it.
     */
    public RskAPI(boolean testNet) {
        if (testNet) {
            webPageUrl = RSK_EXPLORER_TESTNET;
            requestUrl = RSK_PUBLIC_NODE_TESTNET;
            chainId = CHAIN_ID_TESTNET;
            isTestNet = testNet;
        }
        else {
            webPageUrl = RSK_EXPLORER_MAINNET;
            requestUrl = RSK_PUBLIC_NODE_MAINNET;
            chainId = CHAIN_ID_MAINNET;
            isTestNet = testNet;
        }

    }

    @Override
    public String getExplorerURI() {
        return webPageUrl;
    }

    @Override
    public int getChainId() {
        return chainId;
    }

    @Override
    public boolean isTokenExistOfficialSite(String contractAddress) {
        return false;
    }

    @Override
    public boolean isTokenExistPrice(String contractAddress) {
        return false;
    }

    @Override
    public Response getNormalTransactions(String address) throws IOException {
        return null;
    }

    @Override
    public Response getInternalTransactions(String address) throws IOException {
        return null;
    }

    /**
     * Reads name, symbol and decimals with three blocking eth_call requests. Returns null if any
     * step throws, including a JSON error, a result string too short for the substrings, or a
     * failed parse; callers treat null as a token that could not be read. It must run off the
     * Android main thread because each request executes synchronously.
     */
    private Erc20TokenVO getTokenInfoProcess(String tokenContractAddress) {
        String tokenName = null;
        String tokenSymbol = null;
        String tokenDecimals = null;

        Erc20TokenVO token = null;
        try {
            // get TokenName
            Response res = eth_call("0x"+stringRightPadding(TOKEN_FUNC_NAME,32), tokenContractAddress);
            JSONObject res_json = new JSONObject(res.body().string());
            String result = res_json.getString("result").replace("0x","");
            // The result is an ABI-encoded string. Hex characters 0-63 are the offset word, 64-127
            // hold the byte length, and the text starts at 128. For a 5-byte name the length word
            // ends in 05, so characters 128 to 138 are turned into bytes and then into a String.
            int stringLength = Integer.parseInt(result.substring(64, 128), 16);
            tokenName = new String( Numeric.hexStringToByteArray( result.substring( 128, 128 + (stringLength * 2) ) ) );
            Log.d(getClass().getName(),"tokenName : " + tokenName);

            // get Symbol
            res = eth_call("0x"+stringRightPadding(TOKEN_FUNC_SYMBOL,32), tokenContractAddress);
            res_json = new JSONObject(res.body().string());
            result = res_json.getString("result").replace("0x","");
            stringLength = Integer.parseInt(result.substring(64, 128), 16);
            tokenSymbol = new String( Numeric.hexStringToByteArray( result.substring( 128, 128 + (stringLength * 2) ) ) );
            //Symbol length 5자 초과일 경우 5자로 제한
            if (tokenSymbol.length() > 5) {
                tokenSymbol = tokenSymbol.substring(0, 5);
            }
            Log.d(getClass().getName(),"tokenSymbol : " + tokenSymbol);

            // get Decimals
            res = eth_call("0x"+stringRightPadding(TOKEN_FUNC_DECIMALS,32), tokenContractAddress);
            res_json = new JSONObject(res.body().string());
            Log.d(getClass().getName(),"response body : " + res_json.toString());
            // Decimals comes back as a single 32-byte word, so the whole hex result is parsed as
            // one int; a word ending in 12 gives 18.
            tokenDecimals = String.valueOf(Integer.parseInt(res_json.getString("result").replace("0x",""),16));
            Log.d(getClass().getName(),"decimals : " + tokenDecimals);

            token = new Erc20TokenVO();

            // Lower-casing with the default locale means the same contract entered in mixed case
            // gives the same stored address.
            token.setTokenContractAddress(tokenContractAddress.toLowerCase(Locale.getDefault()));
            token.setTokenName(tokenName);
            token.setSymbol(tokenSymbol);
            token.setDecimals(Integer.parseInt(tokenDecimals));

        } catch (Exception e) {
            token = null;
        }

        return token;
    }

    @Override
    public void getTokenInfomation(String tokenContractAddress, OnTokenSearchListener<Erc20TokenVO> listener) {
        // Each call gets its own thread, so the listener fires on that background thread, once,
        // with the token or null. An Error still notifies the listener with null before it is
        // rethrown and ends the thread.
        Runnable r = () -> {
            Erc20TokenVO token;
            try {
                token = getTokenInfoProcess(tokenContractAddress);
            } catch (Exception e) {
                listener.onSearchComplete(null);
                return;
            } catch (Throwable e) {
                listener.onSearchComplete(null);
                throw e;
            }
            listener.onSearchComplete(token);
        };

        new Thread(r).start();
    }

    @Override
    public void getTokenList(String keyword, AtomicBoolean isCancelled, OnTokenSearchListener<List<Erc20TokenVO>> listener) {
        Runnable r = () -> {
            List<Erc20TokenVO> tokenList = new ArrayList<>();
            try {
                // The token contracts are fixed per network; the keyword argument is not
                // used in the lookup.
                String[] testAddrs = {"0xd8c5adcac8d465c5a2d0772b86788e014ddec516","0x63d0c67570092d15f59e23ecabcff0d6d8d2e46a"};
                String[] mainAddrs = {"0x2acc95758f8b5f583470ba265eb685a8f45fc9d5","0x32345597c3398981bdb77419280dab89becd90be"};
                String[] tokenAddrs = isTestNet ? testAddrs : mainAddrs;
                // Addresses are looked up one after another. A token whose metadata cannot be read
                // is left out rather than ending the loop, and the finally block always hands the
                // listener the list, which is empty if none succeeded.
                for (String tokenAddr : tokenAddrs) {
                    Erc20TokenVO token = getTokenInfoProcess(tokenAddr);
                    if (token != null) {
                        Log.d(getClass().getName(), "add token : " + token.getTokenName());
                        tokenList.add(token);
                    }
                }

            } catch (Exception e) {
            } finally {
                Log.d(getClass().getName(), "Token list : " + tokenList.size());
                listener.onSearchComplete(tokenList);
            }
        };

        new Thread(r).start();
    }

    @Override
    public void getBalances(List<String> addressList, Callback responseCallback) throws IOException {
        // Only a one-address list is accepted, and that address is passed to getBalance. Any other
        // size, including an empty list, throws before a request is made.
        if (addressList.size() != 1){
            throw new InvalidParameterException();
        }

        getBalance(addressList.get(0), responseCallback);
    }

    public interface OnTransactionSearchListener<T> {
        void onSearchComplete(T result);
    }

    /**
     * Fetches each hash in turn on one worker thread and collects the raw result strings. Hashes
     * that fail or return a null result are dropped, so positions in the returned list need not
     * match txHashes. The listener is called once, from finally.
     */
    public void getTransactions(List<String> txHashes, OnTransactionSearchListener<List<String>> listener) {
        Runnable r = () -> {
            List<String> resultList = new ArrayList<String>();
            try {
                for (String txHash : txHashes){
                    try {
                        Response res = getTransactionByHash(txHash);
                        JSONObject res_json = new JSONObject(res.body().string());
                        // An unknown hash comes back with a JSON null result; checking isNull
                        // first keeps it out of the list.
                        String result = res_json.isNull("result") ? null : res_json.getString("result");
                        Log.d(getClass().getName(), "result : " + result);

                        if (result != null)
                            resultList.add(result);
                    } catch (Exception e) {
                    }

                }
            } catch (Exception e) {
            } finally {
                Log.d(getClass().getName(), "resultList : " + resultList.size());
                listener.onSearchComplete(resultList);
            }
        };

        new Thread(r).start();
    }


    // history
    // 입출금 내역 확인
    public Response getTransactionByHash(String txHash) throws IOException {
        // Params are placed between the brackets unchanged, so the hash is wrapped in quotes here
        // to make it a JSON string.
        String params = "\""+txHash+"\"";
        return post(requestUrl, "eth_getTransactionByHash", params);
    }

    public void getBlockNumber(Callback responseCallback) throws IOException {
        // An empty params string gives "params": [] in the envelope.
        String params = "";
        post(requestUrl, "eth_blockNumber", params, responseCallback);
    }

    // 수수료 정보
    // gas price
    @Override
    public void getGasPrice(Callback responseCallback) throws IOException {
        String params = "";
        post(requestUrl, "eth_gasPrice", params, responseCallback);
    }

    public void getGasLimitEstimate(String address, Callback responseCallback) throws IOException {
        Map<String, String> param1 = new HashMap<String, String>();
        param1.put("to", address);
        // With a null array only the JSON object is sent, with no block tag after it.
        post(requestUrl, "eth_estimateGas", param1, null, responseCallback);
    }

    // JSON-RPC API for RSK balance
    public void getBalance(String hexAddress, Callback responseCallback) throws IOException {
        // Sends the address and the block tag as two quoted JSON strings separated by a comma.
        String params = "\""+hexAddress+"\", \"latest\"";

        Log.d(getClass().getName(), "eth_getBalance : " + hexAddress);
        post(requestUrl, "eth_getBalance", params, responseCallback);
    }

    // Get current nonce for any address on the network
    @Override
    public void getNonceForAddress(String hexAddress, Callback responseCallback) throws IOException {
        // Produces the same two-string params shape as getBalance, but built through
        // getParamsString.
        String[] params = {new String(hexAddress), "latest"};
        post(requestUrl, "eth_getTransactionCount", params, responseCallback);
    }

    // Broadcast raw transaction
    @Override
    public void forwardTransaction(String rawTrans, Callback responseCallback) throws IOException {
        String[] params = {new String(rawTrans)};
        post(requestUrl, "eth_sendRawTransaction", params, responseCallback);
    }

    /**
     * Asynchronous GET; OkHttp delivers the response to the Callback on its own dispatcher thread.
     */
    public void get(String url, Callback responseCallback) throws IOException {
        Request request = new Request.Builder()
                .url(url).build();

        mOkHttpClient.newCall(request).enqueue(responseCallback);
    }

    private Response get(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url).build();

        return mOkHttpClient.newCall(request).execute();
    }

    // get(read only) Token Balance
    @Override
    public void getTokenBalance(String address, String contractAddr, Callback responseCallback) throws IOException {
        // Builds balanceOf call data. The 40 hex digits of the address get 24 zeros appended to
        // make 64. These follow the selector padded to 32, giving 0x plus 96 hex characters.
        String data = address.replace("0x","");
        data = stringRightPadding(data,64);

        data = "0x" + stringRightPadding(TOKEN_FUNC_BALANCE_OF,32) + data;
        eth_call(data, contractAddr, responseCallback);
    }

    private String stringRightPadding(String data, int words) {
        // Builds a run of `words` zeros, appends it to data and cuts the result to exactly `words`
        // characters, so longer input is truncated. For "313ce567" and 32 this gives the selector
        // followed by 24 zeros.
        String pad = String.format("%" + words + "s", "").replace(" ", "0");
        return (data + pad).substring(0, words);
    }

    /**
     * Blocking read against the latest block; the params become the to/data object followed by
     * "latest".
     */
    private Response eth_call(String data, String contractAddr) throws IOException {
        Map<String, String> param1 = new HashMap<String, String>();
        param1.put("to", contractAddr);
        param1.put("data", data);

        return post(this.requestUrl, "eth_call", param1, new String[]{"latest"});
    }

    /**
     * Uses the same params as the blocking overload but is enqueued, so the caller's Callback
     * receives the raw response.
     */
    private void eth_call(String data, String contractAddr, Callback responseCallback) throws IOException {
        Map<String, String> param1 = new HashMap<String, String>();
        param1.put("to", contractAddr);
        param1.put("data", data);

        post(this.requestUrl, "eth_call", param1, new String[]{"latest"}, responseCallback);
    }

    /**
     * Quotes each element and joins them with a comma and space, so {addr, latest} becomes "addr",
     * "latest". A null or empty array gives an empty string.
     */
    private String getParamsString(String[] arrayParam) {
        String params = "";
        if (arrayParam == null)
            return params;
        if(arrayParam.length == 0)
            return params;

        for(int idx = 0; idx < arrayParam.length ; idx++ )
        {
            params += "\"" + arrayParam[idx] + "\"";

            if (idx < arrayParam.length - 1 )
                params += ", ";
        }

        return params;
    }


    /**
     * Joins an optional JSON object built from the map and the optional quoted array values with a
     * comma, forming the inside of the params array; the HashMap decides the key order. If
     * building the JSON throws, whatever was built so far is returned.
     */
    private String buildParams(Map<String, String> param1, String[] arrayParam2) {
        String params = "";

        try {
            if (param1 != null && param1.size() != 0) {
                JSONObject params_json = new JSONObject();
                for(String key : param1.keySet()) {
                    params_json.put(key, param1.get(key));
                }
                params = params_json.toString();
            }

            if (arrayParam2 != null && arrayParam2.length > 0) {
                if (params.length() > 0)
                    params += ", ";
                params += getParamsString(arrayParam2);
            }
        }catch (Exception e){
        }

        return params;
    }

    private Response post(String api_url, String method, Map<String, String> param1, String[] arrayParam2) throws IOException {
        String data = buildParams(param1, arrayParam2);
        return post(api_url, method, data);
    }

    private void post(String api_url, String method, Map<String, String> param1, String[] arrayParam2, Callback responseCallback) throws IOException {
        String data = buildParams(param1, arrayParam2);
        post(api_url, method, data, responseCallback);
    }

    /**
     * The String[]-only overloads send no object, just the quoted values.
     */
    private Response post(String api_url, String method, String[] arrayParam2) throws IOException {
        return post(api_url, method, null, arrayParam2);
    }

    private void post(String api_url, String method, String[] arrayParam2, Callback responseCallback) throws IOException {
        post(api_url, method, null, arrayParam2, responseCallback);
    }

    private Request buildRequest(String api_url, String method, String params) {
        // Assembles the JSON-RPC 2.0 envelope by string concatenation. params must already be
        // valid JSON fragments because they go between the brackets unchanged. The id is the
        // string "1" on every request.
        String jsonObjectMsg = "{\"jsonrpc\": \""+rpcVersion+"\", \"method\": \""+method+"\", \"params\": ["+params+"], \"id\": \""+ rpcId+"\" }";

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObjectMsg);

        Request request = new Request.Builder()
                .url(api_url).post(body)
                .build();

        Log.d(getClass().getName(), "Request URL: " + api_url);
        Log.d(getClass().getName(), "Request body Msg: " + jsonObjectMsg );

        return request;
    }

    /**
     * execute blocks the calling thread until the response arrives.
     */
    private Response post(String api_url, String method, String params) throws IOException {
        Request request = buildRequest(api_url, method, params);
        return mOkHttpClient.newCall(request).execute();
    }

    /**
     * enqueue returns at once, and OkHttp calls the Callback later on its own thread.
     */
    private void post(String api_url, String method, String params, Callback responseCallback) throws IOException {
        Request request = buildRequest(api_url, method, params);
        mOkHttpClient.newCall(request).enqueue(responseCallback);
    }
}
