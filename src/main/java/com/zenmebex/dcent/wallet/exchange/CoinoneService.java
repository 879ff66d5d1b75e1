/*
 * Retrofit endpoint returning the ticker for every Coinone currency at once.
 */
package com.zenmebex.dcent.wallet.exchange;

import retrofit.http.GET;

public interface CoinoneService {
    @GET("/ticker/?currency=all")
    CoinoneRate getRate();
}
