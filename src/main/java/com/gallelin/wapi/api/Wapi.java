package com.gallelin.wapi.api;

import com.gallelin.wapi.api.request.BroadcastTransactionRequest;
import com.gallelin.wapi.api.request.CheckTransactionsRequest;
import com.gallelin.wapi.api.request.GetTransactionsRequest;
import com.gallelin.wapi.api.request.QueryTransactionInventoryRequest;
import com.gallelin.wapi.api.request.QueryUnspentOutputsRequest;
import com.gallelin.wapi.api.response.BroadcastTransactionResponse;
import com.gallelin.wapi.api.response.CheckTransactionsResponse;
import com.gallelin.wapi.api.response.GetTransactionsResponse;
import com.gallelin.wapi.api.response.MinerFeeEstimationResponse;
import com.gallelin.wapi.api.response.QueryTransactionInventoryResponse;
import com.gallelin.wapi.api.response.QueryUnspentOutputsResponse;

/**
 * The wallet server's calls. None throws: a failure comes back as a response with an error code,
 * and getResult() on it throws a WapiException.
 */
public interface Wapi {
    int VERSION = 1;

    int ERROR_CODE_SUCCESS = 0;
    int ERROR_CODE_NO_SERVER_CONNECTION = 1;
    int ERROR_CODE_INCOMPATIBLE_API_VERSION = 2;
    int ERROR_CODE_INVALID_ARGUMENT = 3;
    int ERROR_CODE_INTERNAL_SERVER_ERROR = 99;

    /** the ids of the transactions that touch the given addresses, newest first */
    WapiResponse<QueryTransactionInventoryResponse> queryTransactionInventory(QueryTransactionInventoryRequest request);

    WapiResponse<GetTransactionsResponse> getTransactions(GetTransactionsRequest request);

    /** the unspent outputs of the given addresses, unconfirmed ones included (height -1) */
    WapiResponse<QueryUnspentOutputsResponse> queryUnspentOutputs(QueryUnspentOutputsRequest request);

    WapiResponse<BroadcastTransactionResponse> broadcastTransaction(BroadcastTransactionRequest request);

    /** whether the server knows each transaction and at which height */
    WapiResponse<CheckTransactionsResponse> checkTransactions(CheckTransactionsRequest request);

    WapiResponse<MinerFeeEstimationResponse> getMinerFeeEstimations();

    WapiLogger getLogger();
}
