/*
 * Decodes Coinone's all-currency ticker: fixed status fields bind by name, while every other
 * top-level key goes through the any-setter into a coin map. Each Coinrate turns itself into a KRW
 * MarketRate with a day-over-day change percentage.
 */
package com.zenmebex.dcent.wallet.exchange;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class CoinoneRate {
    @JsonProperty
    private String errorCode;
    @JsonProperty
    private String result;  //"success"
    @JsonProperty
    private String status;
    @JsonProperty
    private long timestamp;

    private Map<String, Coinrate> coins = new HashMap<>();

    @JsonAnySetter
    public void set(String coinName, Coinrate coinRate) {
        coins.put(coinName, coinRate);
    }

    @JsonAnyGetter
    public Map<String, Coinrate> getCoins() {
        return coins;
    }

    public long getTimestamp() {
        // The response timestamp is in seconds; multiplying by 1000 gives milliseconds.
        return timestamp * 1000;
    }

    public boolean isSuccess() {
        return result.equals("success");
    }

    public static class Coinrate implements MarketExchangeRate {
        @JsonProperty
        private String currency;
        @JsonProperty
        private long first;
        @JsonProperty
        private long high;
        @JsonProperty
        private long last;
        @JsonProperty
        private long low;
        @JsonProperty
        private float volume;
        @JsonProperty
        private long yesterday_first;
        @JsonProperty
        private long yesterday_high;
        @JsonProperty
        private long yesterday_last;
        @JsonProperty
        private long yesterday_low;
        @JsonProperty
        private float yesterday_volume;

        @Override
        public MarketRate getExchangeRate() {
            // The change is last over yesterday_last as a percentage: 11000 against 10000 gives
            // 1.1 * 100 - 100 = 10.0. Because this is float division, a zero yesterday_last yields
            // Infinity or NaN rather than an exception.
            return new MarketRate("Coinone",
                    currency, "KRW", last, ((float)last / (float)yesterday_last) * 100.f - 100.f);
        }
    }
}
