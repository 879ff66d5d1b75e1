/*
 * Fetches token balances for a list of token accounts in parallel and calls one listener after
 * every account has finished, whether it succeeded or not. Each account's request goes through the
 * EtheAPI for its coin type. On success, the balance is parsed, passed with the token's decimals
 * to EthereumUtils, and stored on the account object as value plus symbol. On failure, the request
 * is retried up to four more times. A wrapping listener counts completions and calls the caller's
 * listener when the count reaches the list size.
 */
package com.zenmebex.dcent.wallet.network;

import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;
import com.zenmebex.dcent.wallet.util.EthereumUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

class Erc20AccountBalanceLoader {
    interface OnErc20AccountBalanceLoaderListener{
        void onLoadComplete();
    }

    public void loadAccountsTokenBalance(List<Erc20AccountVO> accountList, OnErc20AccountBalanceLoaderListener listener) {
        // Example: with three accounts, the caller's listener runs on the third completion, on
        // whichever thread delivers it. An empty list never triggers it.
        final AtomicInteger completeCount = new AtomicInteger(0);
        final int accountCount = accountList.size();
        OnErc20AccountBalanceLoaderListener onErc20AccountBalanceLoaderListener= () -> {
            if(completeCount.incrementAndGet() == accountCount){
                listener.onLoadComplete();
            }
        };

        for (int i=0;i<accountCount;i++) {
            this.requestTokenBalance(0, accountList.get(i), onErc20AccountBalanceLoaderListener);
        }
    }

    private void requestTokenBalance(int retryCount, Erc20AccountVO erc20AccountVO, OnErc20AccountBalanceLoaderListener listener){
        try {
            // An exception thrown while getting the API or sending the request, including
            // InvalidParameterException for an unsupported coin type, falls to the outer catch and
            // counts as a failed attempt.
            EtheApiManager.getApiInstance(erc20AccountVO.getCoinType()).getTokenBalance(erc20AccountVO.getAddress(), erc20AccountVO.getContractAddress(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    retryRequest(retryCount, erc20AccountVO, listener);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    try {
                        // Coin types other than these four leave the token balance unchanged but
                        // still report completion.
                        switch (erc20AccountVO.getCoinType()){
                            case ERC20:
                            case ERC20_KOVAN:
                                // BigDecimal accepts plain or exponent notation, and toPlainString
                                // removes any exponent before decimals are applied. A non-numeric
                                // value throws and is retried.
                                String tokenBalanceValue = ResponseParser.parseTokenBalance(response.body().string());
                                BigDecimal tokenBalanceValueDecimal = new BigDecimal(tokenBalanceValue);

                                String decimalNormalizedValue = EthereumUtils.applyTokenDecimal(tokenBalanceValueDecimal.toPlainString(), erc20AccountVO.getDecimals());
                                String tokenBalance;
                                tokenBalance = String.format("%s %s", decimalNormalizedValue, erc20AccountVO.getTokenSymbol());
                                erc20AccountVO.setTokenBalance(tokenBalance);
                                break;
                            case RRC20:
                            case RRC20_TESTNET:
                                // solidity returned value parsing
                                // 0x00000000000000000000000000000000000000000000003635c9adc5dea00000
                                JSONObject rootObject = new JSONObject(response.body().string());
                                String resultValue = rootObject.getString("result");
                                resultValue = resultValue.replace("0x", "");
                                // After the prefix is removed, the rest is read as hexadecimal, so
                                // "0x0a" gives 10 before decimals are applied.
                                BigInteger rawTokenBalance = new BigInteger(resultValue, 16);

                                tokenBalanceValueDecimal = new BigDecimal(rawTokenBalance);
                                decimalNormalizedValue = EthereumUtils.applyTokenDecimal(tokenBalanceValueDecimal.toPlainString(), erc20AccountVO.getDecimals());
                                tokenBalance = String.format("%s %s", decimalNormalizedValue, erc20AccountVO.getTokenSymbol());
                                erc20AccountVO.setTokenBalance(tokenBalance);
                                break;
                        }

                        // Completion is reported only after the balance is set. An exception
                        // before this point, including one from reading the body, leads to a retry
                        // instead.
                        listener.onLoadComplete();
                    }catch(Exception e){
                        retryRequest(retryCount, erc20AccountVO, listener);
                    }
                }
            });
        }catch (Exception e){
            retryRequest(retryCount, erc20AccountVO, listener);
        }
    }

    /**
     * Attempts are counted from zero: the first request uses 0 and the retries use 1 to 4. After
     * the fifth failure the count becomes 5, so the account is reported complete with its previous
     * token balance. Retries are issued immediately, with no delay.
     */
    private boolean retryRequest(int retryCount, Erc20AccountVO erc20AccountVO, OnErc20AccountBalanceLoaderListener listener) {
        retryCount++;
        if(retryCount  > 4){
            listener.onLoadComplete();
            return false;
        }

        requestTokenBalance(retryCount, erc20AccountVO, listener);
        return true;
    }
}
