/*
 * Loads balances for any number of Ripple addresses by cutting the list into batches of at most
 * 20, fetching each batch through RippleAPI.getAccountBalance, and merging the results into one
 * map. Batches run one after another on the calling thread, each started from the previous batch's
 * completion callback. The caller's listener is called once, with the merged map.
 */
package com.zenmebex.dcent.wallet.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RippleAccountBalanceLoader {

    interface OnRippleAccountBalanceLoaderListener {
        void onLoadComplete(Map<String,String> addressBalanceMap);
    }

    final int MAX_REQUEST_ACCOUNT_LIMIT = 20;

    /**
     * Consumes the given list: batches are removed from it, so the list is empty when loading
     * ends.
     */
    void getAccountsBalance(List<String> addresses, boolean testnet, OnRippleAccountBalanceLoaderListener listener) {
        splitRequestAccountsBalance(new HashMap<>(), addresses, testnet, listener);
    }

    private void splitRequestAccountsBalance(final Map<String,String> addressBalanceMap, final List<String> addresses, final boolean testnet, final OnRippleAccountBalanceLoaderListener listener) {
        // 최대 리퀘스트 가능한 수를 넘으면 자른다.
        OnRippleAccountBalanceLoaderListener splitAccountListener = (Map<String,String> batchBalances) -> {
            addressBalanceMap.putAll(batchBalances);
            if (addresses.size() > 0) {
                splitRequestAccountsBalance(addressBalanceMap, addresses, testnet, listener);
            } else {
                listener.onLoadComplete(addressBalanceMap);
            }
        };

        List<String> splitAddresses = new ArrayList<>();
        // Example: 45 addresses give batches of 20, 20 and 5, while exactly 20 go out as one batch
        // through the else branch. An empty list still makes one empty batch; its empty result
        // runs through the retries and then finishes with an empty map.
        if (addresses.size() > MAX_REQUEST_ACCOUNT_LIMIT) {
            for (int i=0; i<MAX_REQUEST_ACCOUNT_LIMIT; i++) {
                // 최대 리퀘스트 가능한 수만큼 리스트를 쪼개
                splitAddresses.add(addresses.remove(0));
            }
        } else {
            splitAddresses.addAll(addresses);
            addresses.clear();
        }

        loadAccountsBalance( 0, splitAddresses, testnet, splitAccountListener);
    }

    private void loadAccountsBalance(final int retryCount, final List<String> addresses, final boolean testnet, final OnRippleAccountBalanceLoaderListener listener) {
        Map<String,String> addressBalanceMap = RippleAPI.getAccountBalance(addresses, testnet);
        // Only a wholly empty map triggers a retry. A batch where only some addresses failed is
        // accepted, and the failed addresses stay absent from the final map.
        if (addressBalanceMap != null && addressBalanceMap.size() > 0) {
            listener.onLoadComplete(addressBalanceMap);
        } else {
            // 잔액을 하나도 가져오지 못했다면 리퀘스트 재개하자!
            retryRequset(retryCount, addresses, testnet, listener);
        }
    }

    private void retryRequset(final int retryCount, final List<String> addresses, final boolean testnet, final OnRippleAccountBalanceLoaderListener listener) {
        final int RETRY_MAX_COUNT = 3;
        // Attempts run with counts 0 to 4, giving five tries per batch. When they run out, the
        // listener receives an empty map, so later batches and the final callback still happen.
        if (retryCount > RETRY_MAX_COUNT) {
            listener.onLoadComplete(new HashMap<>());
            return;
        }

        loadAccountsBalance(retryCount+1, addresses, testnet, listener);
    }

}
