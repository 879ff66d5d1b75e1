/*
 * Holds either a decoded CoinMarketCap ticker response or a locally built set of symbol-to-price
 * strings, and exposes both as one symbol-to-price map plus a millisecond timestamp. Jackson fills
 * the nested private classes from the response, using any-setters so every unnamed coin or quote
 * key lands in a map. The currency set after decoding selects which quote each coin contributes.
 */
package com.zenmebex.dcent.wallet.exchange;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CoinMarketCapRate implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private CoinMarketCapMetadata metadata;
    @JsonProperty
    private CoinMarketCapData data;

    public String currency = null;
    private Map<String, String> localExchangeRate = null;
    private long timestamp = 0;

    public CoinMarketCapRate() {}

    /**
     * Builds a local rate holding one symbol, stamped with the current time; addRate depends on
     * this constructor, because the no-arg one leaves the map null.
     */
    public CoinMarketCapRate(String symbol, String currency, String rate) {
        this.currency = currency;

        localExchangeRate = new HashMap<>();
        localExchangeRate.put(symbol, rate);
        timestamp = new Date().getTime();
    }

    public void addRate(String symbol, String rate) {
        localExchangeRate.put(symbol, rate);
    }

    public CoinMarketCapRate setCurrency(String currency) {
        this.currency = currency;

        return this;
    }

    /**
     * Local prices win whenever the map has at least one entry; otherwise each decoded coin
     * contributes its price in the current currency, keyed by symbol, so a price of 6500.5 becomes
     * "6500.5".
     */
    public Map<String, String> getExchangeRate() {
        if (localExchangeRate != null && localExchangeRate.size() > 0) {
            return localExchangeRate;
        }
        Map<String, String> exchangeRate = new HashMap<>();
        // With no decoded data and no local prices, the result is an empty map.
        if (data == null) return exchangeRate;
        Map<String, CoinMarketCapData.CoinData> coinDataMap = data.getCoinData();

        for (String key : coinDataMap.keySet()) {
            CoinMarketCapData.CoinData coinData = coinDataMap.get(key);
            Map<String, CoinExchangeRate.CoinExchangeInfo> coinExchangeInfoMap = coinData.quotes.getCoinExchangeInfo();
            CoinExchangeRate.CoinExchangeInfo coinExchangeInfo = coinExchangeInfoMap.get(currency);

            exchangeRate.put(coinData.symbol, Float.toString(coinExchangeInfo.price));
        }

        return exchangeRate;
    }

    public long getTimeStamp() {
        // Decoded responses carry seconds, converted here to milliseconds, so 1500000000 becomes
        // 1500000000000; local rates keep their construction time.
        if (metadata == null) return timestamp;
        return metadata.timestamp * 1000L;
    }

    public static String getExchangeSourceName() {
        return "CoinMarketCap";
    }

    private static class CoinMarketCapMetadata {
        @JsonProperty
        private long timestamp;
        @JsonProperty
        private int num_cryptocurrencies;
        @JsonProperty
        private String error;
    }

    private static class CoinMarketCapData {
        private Map<String, CoinData> coinDataMap = new HashMap<>();

        /**
         * Receives each top-level key of the data object, so coins are stored under whatever key
         * the response uses rather than under a declared field.
         */
        @JsonAnySetter
        public void set(String symbol, CoinData coinData) {
            coinDataMap.put(symbol, coinData);
        }

        @JsonAnyGetter
        Map<String, CoinData> getCoinData() {
            return coinDataMap;
        }

        private static class CoinData {
            @JsonProperty
            private int id;
            @JsonProperty
            private String symbol;
            @JsonProperty
            private long last_updated;
            @JsonProperty
            private CoinExchangeRate quotes;
        }
    }

    private static class CoinExchangeRate {
        private Map<String, CoinExchangeInfo> coinExchangeInfoMap = new HashMap<>();

        /**
         * Each quote key maps to its price info; getExchangeRate reads the entry whose key equals
         * the outer currency.
         */
        @JsonAnySetter
        public void set(String symbol, CoinExchangeInfo coinExchangeInfo) {
            coinExchangeInfoMap.put(symbol, coinExchangeInfo);
        }

        @JsonAnyGetter
        Map<String, CoinExchangeInfo> getCoinExchangeInfo() {
            return coinExchangeInfoMap;
        }

        private static class CoinExchangeInfo {
            @JsonProperty
            private float price;
        }
    }
}
