/*
 * Single-method callback through which asynchronous DAO queries deliver their result.
 */
package com.zenmebex.dcent.wallet.dao;

public interface OnTransactionListener<T> {
    void onResult(T result);
}
