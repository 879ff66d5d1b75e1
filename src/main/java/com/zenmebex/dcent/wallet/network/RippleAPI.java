/*
 * Wraps a rippled JSON-RPC server: each public static method builds a RestAdapter for mainnet or
 * testnet, posts one command such as account_info or fee to the server root, and unwraps the
 * result object. The interface methods return values directly, so Retrofit runs each call
 * synchronously and the calling thread blocks until a response or an error arrives. Errors never
 * escape these methods: each one logs and falls back to a sentinel (an empty or partial
 * collection, -1 or null), which callers must check. Every adapter shares one Jackson converter.
 */
package com.zenmebex.dcent.wallet.network;

import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zenmebex.dcent.wallet.network.ripple.AccountDataResponse;
import com.zenmebex.dcent.wallet.network.ripple.AccountRequest;
import com.zenmebex.dcent.wallet.network.ripple.AccountTransactionResponse;
import com.zenmebex.dcent.wallet.network.ripple.BaseFeeRequest;
import com.zenmebex.dcent.wallet.network.ripple.BaseFeeResponse;
import com.zenmebex.dcent.wallet.network.ripple.BroadcastTransactionRequest;
import com.zenmebex.dcent.wallet.network.ripple.BroadcastTransactionResponse;
import com.zenmebex.dcent.wallet.network.ripple.RippleRequest;
import com.zenmebex.dcent.wallet.network.ripple.RippleResponse;
import com.zenmebex.dcent.wallet.network.ripple.TransactionRequest;
import com.zenmebex.dcent.wallet.network.vo.RippleTransactionDisplayVO;
import com.zenmebex.dcent.wallet.util.JacksonConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.POST;

public class RippleAPI {
    private static final String TAG = RippleAPI.class.getSimpleName();
    /**
     * Every method posts to the same root path; which rippled command runs is decided by the name
     * in the RippleRequest body that the calling method builds.
     */
    private interface RippleApiService {

        // account_info
        //  : Get Balance
        @POST("/")
        RippleResponse<AccountDataResponse> getBalance(@Body RippleRequest<AccountRequest> accountInfoRequest);

        //  account_tx
        //  : Get Transaction List
        @POST("/")
        RippleResponse<AccountTransactionResponse> getTransaction(@Body RippleRequest<TransactionRequest> transactionRequest);

        // submit
        //  : Broadcast Transaction
        @POST("/")
        RippleResponse<BroadcastTransactionResponse> broadcastTransaction(@Body RippleRequest<BroadcastTransactionRequest> transactionRequest);

        // fee
        //  : Get Base Fee
        @POST("/")
        RippleResponse<BaseFeeResponse> getBaseFee(@Body RippleRequest<BaseFeeRequest> feeRequest);
    }

    private static final String RIPPLE_MAINNET = ServerUrl.of("ripple", "https://s1.ripple.com:51234");
    private static final String RIPPLE_TESTNET = ServerUrl.of("ripple.testnet", "https://s.altnet.rippletest.net:51234");

    /**
     * Shared by every adapter built below. Unknown response fields are ignored. An empty JSON
     * array bound to an object field becomes null. A one-element array can bind to a single-value
     * field. A request object with no serializable properties is written as {} instead of
     * throwing.
     */
    private static JacksonConverter sConverter = new JacksonConverter( new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true)
            .configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, true)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false));

    /**
     * A new adapter is built on every call, so the endpoint follows the testnet flag each time and
     * nothing is cached between requests.
     */
    private static RestAdapter getRestAdapter(boolean testnet) {
        String endpoint = testnet ? RIPPLE_TESTNET : RIPPLE_MAINNET;
        return new RestAdapter.Builder()
                .setEndpoint( endpoint )
                .setConverter(sConverter)
                .setRequestInterceptor(request -> {
                    // Marks every request body as JSON.
                    request.addHeader("Content-Type", "application/json");
                }).build();
    }

    /**
     * Sends one account_info request per address, in list order. A success status stores the
     * balance string, and any other status stores "0". A null response or any exception, including
     * a null status, leaves the address out. For example, with addresses A, B and C where B's
     * request throws, the map holds only A and C. RippleAccountBalanceLoader retries a batch only
     * when this map comes back empty.
     */
    public static Map<String, String> getAccountBalance(List<String> addressList, boolean testnet) {
        Map<String, String> addressBalanceMap = new HashMap<>();
        RestAdapter adapter = getRestAdapter(testnet);

        for (String address : addressList) {
            List<AccountRequest> accounts = new ArrayList<>();
            accounts.add(new AccountRequest(address));
            try {
                RippleResponse<AccountDataResponse> result = adapter.create(RippleApiService.class).getBalance(new RippleRequest<>("account_info", accounts));
                if (result != null) {
                    AccountDataResponse account = result.getResult();
                    if (account.getStatus().equals("success")) {
                        addressBalanceMap.put(address, account.getAccountBalance());
                    } else {
                        addressBalanceMap.put(address, "0");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot get balance: " + e.getLocalizedMessage());
            }
        }

        return addressBalanceMap;
    }

    /**
     * Reuses the account_info command to read the account's sequence number. Returns -1 for a null
     * response, a non-success status or any exception, so a negative value means the sequence is
     * unknown.
     */
    public static int getAccountSequence(String address, boolean testnet) {
        RestAdapter adapter = getRestAdapter(testnet);

        List<AccountRequest> accounts = new ArrayList<>();
        accounts.add(new AccountRequest(address));
        try {
            RippleResponse<AccountDataResponse> result = adapter.create(RippleApiService.class).getBalance(new RippleRequest<>("account_info", accounts));
            if (result != null) {
                AccountDataResponse account = result.getResult();
                if (account.getStatus().equals("success")) {
                    return account.getAccountSqquence();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot get sequence: " + e.getLocalizedMessage());
        }

        return -1;
    }

    /**
     * Fetches the account_tx history and maps each entry to a display object tagged with the
     * testnet flag. An exception at any point, including a null response or result, is logged and
     * the list built so far is returned, so an error can yield an empty or partial list.
     */
    public static List<RippleTransactionDisplayVO> getTransactionList(String address, boolean testnet) {
        List<RippleTransactionDisplayVO> result = new ArrayList<>();

        RestAdapter adapter = getRestAdapter(testnet);
        List<TransactionRequest> accounts = new ArrayList<>();
        accounts.add(new TransactionRequest(address));
        try {
            RippleResponse<AccountTransactionResponse> transactionResult = adapter.create(RippleApiService.class).getTransaction(new RippleRequest<>("account_tx", accounts));
            AccountTransactionResponse transactionList = transactionResult.getResult();
            for(AccountTransactionResponse.AccountTransaction trsValue: transactionList.getTransactions()) {
                result.add(new RippleTransactionDisplayVO(trsValue.getAccount(), trsValue.getDestination(), trsValue.getAmount(), trsValue.isValidated(), trsValue.getDate(), trsValue.getHash(), trsValue.getLedgerIndex(), trsValue.getFee(), testnet));
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot get transaction: " + e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Submits the given transaction hex with the submit command. Returns the server's result
     * object, or null when the response is null or the call throws.
     */
    public static BroadcastTransactionResponse broadcastTransaction(String txHex, boolean testnet) {
        RestAdapter adapter = getRestAdapter(testnet);
        List<BroadcastTransactionRequest> trs = new ArrayList<>();
        trs.add(new BroadcastTransactionRequest(txHex));
        try {
            RippleResponse<BroadcastTransactionResponse> result = adapter.create(RippleApiService.class).broadcastTransaction(new RippleRequest<>("submit", trs));
            if (result != null)
                return result.getResult();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot broadcast transaction: " + e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Reads the base fee from the fee command's result and converts it to a long. Returns -1 on
     * any failure, including a null response, because every exception is caught and logged here.
     */
    public static long getBaseFee(boolean testnet) {
        RestAdapter adapter = getRestAdapter(testnet);
        List<BaseFeeRequest> baseFreeReq = new ArrayList<>();
        baseFreeReq.add(new BaseFeeRequest());
        try {
            RippleResponse<BaseFeeResponse> result = adapter.create(RippleApiService.class).getBaseFee(new RippleRequest<>("fee", baseFreeReq));
            BaseFeeResponse baseFeeRes = result.getResult();
            return Long.valueOf(baseFeeRes.getBaseFee());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot get transaction: " + e.getLocalizedMessage());
        }

        return -1;
    }
    
}
