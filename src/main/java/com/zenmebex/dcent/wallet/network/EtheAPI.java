/*
 * Abstracts an Ethereum-style chain backend: the chain id and explorer URI, asynchronous OkHttp
 * calls for gas, nonce, balances, broadcast and token balance, and blocking calls that return raw
 * transaction-history responses. It also covers token searches and price checks. EtheApiManager
 * chooses the implementation. The balance loader uses getTokenBalance, and the scanner uses the
 * two price checks.
 */
package com.zenmebex.dcent.wallet.network;

import com.zenmebex.dcent.wallet.network.vo.Erc20TokenVO;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Callback;
import okhttp3.Response;

public interface EtheAPI {
    int getChainId();
    String getExplorerURI();
    void getGasPrice(Callback callback) throws IOException;
    void getNonceForAddress(String address, Callback callback) throws IOException;
    void getBalances(List<String> addressList, Callback callback) throws IOException;
    void forwardTransaction(String rawTransaction, Callback callback) throws IOException;
    void getTokenBalance(String address, String contractAddress, Callback callback) throws IOException;
    Response getNormalTransactions(String address) throws IOException;
    Response getInternalTransactions(String address) throws IOException;
    void getTokenInfomation(String contractAddress, OnTokenSearchListener<Erc20TokenVO> listener);
    void getTokenList(String keyword, AtomicBoolean isCancelled, OnTokenSearchListener<List<Erc20TokenVO>> listener);
    boolean isTokenExistPrice(String contractAddress);
    boolean isTokenExistOfficialSite(String contractAddress);

    /**
     * Receives the result of a token search: a single token, or a list of tokens.
     */
    interface OnTokenSearchListener<T> {
        void onSearchComplete(T result);
    }
}
