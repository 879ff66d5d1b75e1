package com.zenmebex.dcent.wallet.network;

import android.util.Log;

import com.zenmebex.dcent.wallet.CoinType;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 *  Class is to get balance of ethereum accounts from server
 *
 * */
class EthereumAccountBalanceLoader {
    /**
     * Largest number of addresses sent in one balance request for chains other than RSK.
     */
    final int MAX_REQUEST_ACCOUNT_LIMIT = 20;


    interface OnEthereumAccountBalanceLoaderListener {
        void onLoadComplete(Map<String, String> updatedAccountsBalance);
    }


    void getAccountsBalance(List<String> EthereumAddressList, final CoinType coinType,
                            final OnEthereumAccountBalanceLoaderListener listener) {
        splitRequestAccountsBalance(new HashMap<String, String>(), EthereumAddressList, coinType, listener);
    }

    /**
     * 서버에 한번에 보낼 수 있는 address 수에 제한이 있으므로
     * 보내야 할 address list가 제한 수 초과일경우 나눠서 보냄
     * @param accountBalanceMap 멤버 필드 balanceMap
     * @param requestAddressList 서버에 보내질 address list
     * @param coinType Ethereum, Kovan, RSK, RSK Testnet
     * @param listener 리스너
     */
    private void splitRequestAccountsBalance(final Map<String, String> accountBalanceMap,
                                             final List<String> requestAddressList, final CoinType coinType,
                                             final OnEthereumAccountBalanceLoaderListener listener) {
        // Merges each answered batch into accountBalanceMap, then either reports the whole map or
        // sends the next batch. Batches go one after another, never in parallel.
        OnEthereumAccountBalanceLoaderListener splitListener =
        new OnEthereumAccountBalanceLoaderListener() {
            @Override
            public void onLoadComplete(Map<String, String> updatedAccountsBalance) {
                // 서버에서 받아온 balance들을 로컬의 accountBalanceMap에 추가함
                accountBalanceMap.putAll(updatedAccountsBalance);
                // requestAddressList is used up in place by the split step below, so an empty list
                // means the last batch has been sent and answered.
                if( requestAddressList.size() <= 0 ) {
                    // 서버에 보낼 requestAddressList의 크기가 0이면 요청을 다 보낸 것이라 판단
                    // 리스너에 accountBalanceMap을 넣어서 callback시킴
                    listener.onLoadComplete(accountBalanceMap);
                } else {
                    // 서버에 보낼 requestAddressList의 요소들이 남아있으면
                    // 다시 재귀호출 요청
                    splitRequestAccountsBalance(accountBalanceMap, requestAddressList, coinType, listener);
                }
            }
        };

        List<String> splitRequestAddressList = new ArrayList<>();
        int limitAccountSize;
        // RSK는 한번에 하나의 요청만 보낼 수 있음
        if(coinType == CoinType.RSK || coinType == CoinType.RSK_TESTNET) {
            limitAccountSize = 1;
        } else {
            limitAccountSize = MAX_REQUEST_ACCOUNT_LIMIT;
        }

        // Example: 45 addresses on Ethereum go out as 20, 20 and 5; on RSK each address is its own
        // request.
        if(requestAddressList.size() > limitAccountSize) {
            // splitRequestAddressList에 requestAddressList를 최대 limit개 만큼
            // 이동시킴
            for(int i=0 ; i<limitAccountSize ; i++ ) {
                // remove(0) takes from the front, so address order is kept and the caller's list
                // shrinks.
                splitRequestAddressList.add( requestAddressList.remove(0) );
            }
        } else {
            // 서버에 보낼 requestAddressList 크기가 최대 limit보다 작기 때문에
            // splitRequestAddressList에 requestAddressList를 복사하고 끝낸다.
            splitRequestAddressList.addAll(requestAddressList);
            // Emptied so the callback for this batch sees size 0 and finishes.
            requestAddressList.clear();
        }

        // Every batch starts with its own retry count of 0.
        loadAccountsBalance(0, splitRequestAddressList, coinType, splitListener);
    }


    private void loadAccountsBalance(final int retryCnt, final List<String> EthereumAddressList, final CoinType _coinType,
                                     final OnEthereumAccountBalanceLoaderListener listener) {
        try {
            /* call server API */
            EtheApiManager.getApiInstance(_coinType).getBalances(EthereumAddressList, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure resends the same batch.
                    retryRequset(retryCnt, EthereumAddressList, _coinType, listener);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Map<String, String> result = null;
                    try{
                        switch( _coinType ){
                            case ETHEREUM:
                            case ETHEREUM_KOVAN:
                                result = ResponseParser.parseAccountsBalance(response.body().string());
                                break;
                            case RSK:
                            case RSK_TESTNET:
                                // Only one address per RSK request is supported; a larger batch is
                                // sent to the retry path.
                                if(EthereumAddressList.size() != 1 ) {
                                    // api는 한번에 하나의 account만 balance get을 보낼 수 있다는
                                    // 가정에서 벗어날 시 throw
                                    throw new InvalidParameterException();
                                }

                                JSONObject jBody = new JSONObject(response.body().string());
                                // RSK returns the balance as a hex quantity; the prefix is
                                // stripped before parsing base 16, so "0x2a" becomes 42 wei.
                                String balance = jBody.optString("result").replace("0x","");
                                BigInteger resBalance = new BigInteger(balance, 16);

                                Log.d(getClass().getName(), "account : " + EthereumAddressList.get(0) + " , balance : " + resBalance.toString());
                                result = new HashMap<String, String>();
                                result.put(EthereumAddressList.get(0), resBalance.toString());
                                break;
                            default:
                                break;
                        }
                        // For coin types outside these four cases, result stays null and is passed
                        // on as is.
                        listener.onLoadComplete(result);

                    } catch(Exception e1) {
                        // Parse errors, including the size check above, retry the same batch.
                        Log.e(getClass().getName(),Log.getStackTraceString(e1));
                        retryRequset(retryCnt, EthereumAddressList, _coinType, listener);
                    }
                }
            });
        } catch(Exception e2) {
            retryRequset(retryCnt, EthereumAddressList, _coinType, listener);
        }
    }

    private void retryRequset(int retryCnt, List<String> EthereumAddressList, CoinType _coinType,
                              OnEthereumAccountBalanceLoaderListener listener) {
        int nextRetryCnt = retryCnt + 1;
        // Attempts run with counts 0 through 4, so a batch gets at most five tries. After that the
        // batch is reported with no balances so that later batches still go out.
        if(retryCnt > 3 ) {
            listener.onLoadComplete(new HashMap<String, String>());
            return;
        }
        loadAccountsBalance(nextRetryCnt, EthereumAddressList, _coinType, listener);
    }
}
