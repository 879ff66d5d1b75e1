/*
 * Retrofit endpoint fetching the ticker converted to the given currency.
 */
package com.zenmebex.dcent.wallet.exchange;

import retrofit.http.GET;
import retrofit.http.Query;

public interface CoinMarketCapService {
    @GET("/v2/ticker/")
    CoinMarketCapRate getRate(@Query("convert") String convert);
}
