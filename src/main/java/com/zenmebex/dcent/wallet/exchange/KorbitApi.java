/*
 * Fetches Korbit tickers one coin at a time with the Google HTTP client, parsing each JSON body
 * into a KorbitRate. getRates walks a fixed list of six coin codes and calls getRate for each,
 * keeping only the calls that succeed, so its list may be shorter than six or empty. getRate logs
 * any failure and returns null.
 */
package com.zenmebex.dcent.wallet.exchange;

import com.zenmebex.dcent.wallet.network.ServerUrl;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class KorbitApi {
    /**
     * Base URL with the ticker path; getRate appends the coin code and "_krw", so "btc" requests
     * currency_pair=btc_krw.
     */
    private static final String API_RATES = ServerUrl.of("korbit", "https://api.korbit.co.kr") + "/v1/ticker/detailed?currency_pair=";

    private static HttpRequestFactory getHttpRequestFactory() {
        return new NetHttpTransport().createRequestFactory(
                new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest httpRequest) throws IOException {
                        // Every request from this factory parses its response as JSON through
                        // Jackson, which the parseAs call relies on.
                        httpRequest.setParser(new JsonObjectParser(new JacksonFactory()));
                    }
                });
    }

    public static KorbitRate getRate(String coinName) {
        final HttpRequestFactory requestFactory = getHttpRequestFactory();

        try {
            HttpRequest request = requestFactory.buildGetRequest(
                    new GenericUrl(API_RATES + coinName + "_krw"));
            KorbitRate rate = request.execute().parseAs(KorbitRate.class);
            // The response carries no coin code, so it is taken from the request argument for use
            // by toString and getExchangeRate.
            rate.setCoinName(coinName);
            return rate;
        } catch (Exception e) {
            Log.e("KorbitApi", "getRates", e);
        }

        return null;
    }

    public static List<KorbitRate> getRates() {
        List<KorbitRate> rates = new ArrayList<>();
        String[] coinNames = {"btc", "etc", "eth", "xrp", "bch", "ltc"};

        for (String coinName : coinNames) {
            KorbitRate rate = getRate(coinName);
            // Failed coins are skipped without notice; the result keeps the order of coinNames.
            if (rate != null) {
                rates.add(rate);
            }
        }

        return rates;
    }
}
