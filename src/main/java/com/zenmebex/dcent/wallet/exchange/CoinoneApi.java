/*
 * Fetches Coinone's ticker for all currencies through a Retrofit interface backed by a Jackson
 * converter that is built anew on each call. Any exception is printed and getRate returns null, so
 * callers must check for null before reading the result.
 */
package com.zenmebex.dcent.wallet.exchange;

import com.zenmebex.dcent.wallet.network.ServerUrl;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmebex.dcent.wallet.util.JacksonConverter;

import retrofit.RestAdapter;

public class CoinoneApi {
    private static final String API_RATES = ServerUrl.of("coinone", "https://api.coinone.co.kr");

    private static CoinoneService getCoinoneService() {
        // Unknown fields are ignored and single-element arrays are unwrapped, so extra fields in
        // the response do not fail decoding.
        ObjectMapper objectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true)
                .configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, true);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(API_RATES)
                .setConverter(new JacksonConverter(objectMapper))
                .setRequestInterceptor(request -> {
                    request.addHeader("Content-Type", "application/json");
                })
                .build();

        return restAdapter.create(CoinoneService.class);
    }

    public static CoinoneRate getRate() {
        try {
            return getCoinoneService().getRate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
