/*
 * Answers three ticker paths from the two JSON trees it is given, choosing by path prefix and
 * sending 404 for any other path.
 */
package com.zenmebex.dcent.host.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in for the rate servers: the CoinMarketCap ticker ("/cmc/v2/ticker/?convert=F"), the
 * Coinone ticker ("/coinone/ticker/?currency=all") and the Korbit ticker
 * ("/korbit/v1/ticker/detailed?currency_pair=c_krw"), computed from the ledger file's USD prices,
 * fiat rates and KRW market days.
 */
final class MarketService extends Service {
    private final JsonNode rates;
    private final JsonNode market;

    MarketService(JsonNode rates, JsonNode market) {
        this.rates = rates;
        this.market = market;
    }

    @Override
    void serve(HttpExchange exchange, String path) throws Exception {
        Map<String, String> q = params(exchange);
        if (path.startsWith("/cmc/v2/ticker")) {
            String fiat = q.getOrDefault("convert", "USD");
            JsonNode perUsd = rates.path("fiat").path(fiat);
            if (perUsd.isMissingNode()) {
                send(exchange, 400, "application/json", JSON.writeValueAsString(Map.of("data", Map.of(),
                        "metadata", Map.of("timestamp", rates.path("timestamp").asLong(), "error", "Invalid value for \"convert\": \"" + fiat + "\""))));
                return;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            for (JsonNode coin : rates.path("coins")) {
                Map<String, Object> quotes = new LinkedHashMap<>();
                // Each coin's quotes carry just a price, in USD and in the asked fiat (usd times
                // the fiat rate), unlike CoinMarketCap's ticker, which also gives volume, market
                // cap and percent changes.
                quotes.put("USD", Map.of("price", coin.path("usd").asDouble()));
                quotes.put(fiat, Map.of("price", coin.path("usd").asDouble() * perUsd.asDouble()));
                data.put(coin.path("id").asText(), Map.of("id", coin.path("id").asInt(), "symbol", coin.path("symbol").asText(),
                        "last_updated", rates.path("timestamp").asLong(), "quotes", quotes));
            }
            json(exchange, Map.of("data", data, "metadata", Map.of("timestamp", rates.path("timestamp").asLong(),
                    "num_cryptocurrencies", data.size())));
        } else if (path.startsWith("/coinone/ticker")) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("result", "success");
            answer.put("errorCode", "0");
            answer.put("timestamp", String.valueOf(market.path("timestamp").asLong()));
            market.path("coins").fields().forEachRemaining(c -> {
                Map<String, Object> day = new LinkedHashMap<>();
                day.put("currency", c.getKey());
                c.getValue().fields().forEachRemaining(f -> day.put(f.getKey(), f.getValue().asText()));
                day.keySet().retainAll(java.util.List.of("currency", "first", "high", "last", "low", "volume",
                        "yesterday_first", "yesterday_high", "yesterday_last", "yesterday_low", "yesterday_volume"));
                answer.put(c.getKey(), day);
            });
            json(exchange, answer);
        } else if (path.startsWith("/korbit/v1/ticker/detailed")) {
            String pair = q.getOrDefault("currency_pair", "");
            JsonNode day = market.path("coins").path(pair.replace("_krw", ""));
            if (!pair.endsWith("_krw") || day.isMissingNode()) {
                send(exchange, 400, "application/json", "{\"error\":\"invalid currency_pair\"}");
                return;
            }
            long last = day.path("last").asLong();
            long first = day.path("first").asLong();
            Map<String, Object> ticker = new LinkedHashMap<>();
            ticker.put("timestamp", market.path("timestamp").asLong() * 1000);
            ticker.put("last", String.valueOf(last));
            // A day without bid or ask gets the last price for both.
            ticker.put("bid", String.valueOf(day.path("bid").asLong(last)));
            ticker.put("ask", String.valueOf(day.path("ask").asLong(last)));
            ticker.put("low", String.valueOf(day.path("low").asLong()));
            ticker.put("high", String.valueOf(day.path("high").asLong()));
            ticker.put("volume", day.path("volume").asText());
            ticker.put("change", String.valueOf(last - first));
            ticker.put("changePercent", String.format(java.util.Locale.US, "%.2f", first == 0 ? 0 : (last - first) * 100.0 / first));
            json(exchange, ticker);
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }
}
