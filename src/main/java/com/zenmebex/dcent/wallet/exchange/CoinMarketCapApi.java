/*
 * Fetches a CoinMarketCap ticker quoted in a requested currency through a Retrofit interface,
 * building a fresh Jackson-backed adapter on each call. getRate stamps the requested currency onto
 * the decoded CoinMarketCapRate, which later uses it to pick each coin's price. Any failure is
 * printed and turned into a null result.
 */
package com.zenmebex.dcent.wallet.exchange;

import com.zenmebex.dcent.wallet.network.ServerUrl;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmebex.dcent.wallet.util.JacksonConverter;

import retrofit.RestAdapter;

public class CoinMarketCapApi {
    private static final String API_RATES = ServerUrl.of("coinmarketcap", "https://api.coinmarketcap.com");

    private static CoinMarketCapService getCoinMarketCapService() {
        // Tolerant mapping: unknown JSON fields are ignored, an empty array decodes as null, and a
        // one-element array is unwrapped into a single object.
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

        return restAdapter.create(CoinMarketCapService.class);
    }

    public static CoinMarketCapRate getRate(String currencyType) {
        try {
            CoinMarketCapService service = getCoinMarketCapService();
            CoinMarketCapRate rate = service.getRate(currencyType);
            // Must be set before getExchangeRate, which looks up each coin's quote by this
            // currency key.
            rate.setCurrency(currencyType);
            return rate;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Callers must handle null, which is returned on any network or parse error.
        return null;
    }
}
