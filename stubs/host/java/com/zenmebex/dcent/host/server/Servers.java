package com.zenmebex.dcent.host.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in for every server the app calls (Etherscan API and pages, ethgasstation, RSK nodes,
 * rippled, CoinMarketCap, Coinone, Korbit, the Wapi servers): one plain HTTP server on 127.0.0.1
 * at a free port, answering from the ledger in /host/ledger.json. start() also points the app's
 * base URLs at it through the "dcent.url.*" system properties, which the app reads once, when its
 * API classes load.
 */
public final class Servers {
    static final String LEDGER = "/host/ledger.json";
    private static final String RUNNING = "dcent.host.server";
    private static HttpServer server;
    private static final Map<String, String> urls = new LinkedHashMap<>();
    private static final List<String> contexts = new ArrayList<>();
    /** Set by down(): the Wapi servers drop every broadcast until the next reset. */
    static volatile boolean broadcastsDown;

    private Servers() {
    }

    /**
     * Starts the server once and sets the URL properties; gives the server's base URL. Call it before the app's
     * classes load (a Robolectric test: before the application is created, e.g. with a lazy application).
     */
    public static synchronized String start() {
        // Each Robolectric sandbox loads this class anew; the first server of the JVM serves them all, so one
        // ledger holds every test's broadcasts and no sandbox points the URLs at a server of its own.
        String running = System.getProperty(RUNNING);
        if (server == null && running != null) {
            return running;
        }
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                String base = "http://127.0.0.1:" + server.getAddress().getPort();
                load();
                // Reloads the ledger file into the services, from whichever sandbox asks (see reset()).
                server.createContext("/host/reset", exchange -> {
                    load();
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                });
                server.createContext("/host/down", exchange -> {
                    broadcastsDown = true;
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                });
                server.start();

                urls.put("etherscan.api", base + "/eth");
                urls.put("etherscan.web", base + "/eth/web");
                urls.put("etherscan.api.kovan", base + "/kovan");
                urls.put("etherscan.web.kovan", base + "/kovan/web");
                urls.put("ethgasstation", base + "/eth/gas/json/ethgasAPI.json");
                urls.put("rsk", base + "/rsk");
                urls.put("rsk.testnet", base + "/rsk-testnet");
                urls.put("ripple", base + "/xrp");
                urls.put("ripple.testnet", base + "/xrp-testnet");
                urls.put("coinmarketcap", base + "/cmc");
                urls.put("coinone", base + "/coinone");
                urls.put("korbit", base + "/korbit");
                urls.put("wapi", base + "/btc");
                urls.put("wapi.testnet", base + "/btc-testnet");
                urls.put("wapi.mona", base + "/mona");
                urls.put("lt", base + "/lt");
                urls.put("lt.testnet", base + "/lt");
                urls.put("lt.mona", base + "/lt");
                urls.put("tokenicons", base + "/icons");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        urls.forEach((key, url) -> System.setProperty("dcent.url." + key, url));
        // The app puts spongycastle first among the security providers (WalletApplication); its PKCS12 store cannot
        // read the host JDK's password-less trust store, so no OkHttp client could be built. The JDK's JKS type reads it.
        if (System.getProperty("javax.net.ssl.trustStoreType") == null) {
            System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(RUNNING, base);
        return base;
    }

    /** (Re)creates each service from the ledger file, dropping what earlier runs broadcast. */
    private static synchronized void load() throws IOException {
        broadcastsDown = false;
        for (String path : contexts) {
            server.removeContext(path);
        }
        contexts.clear();
        try (InputStream in = Servers.class.getResourceAsStream(LEDGER)) {
            JsonNode ledger = Service.JSON.readTree(in);
            BigDecimal ethUsd = BigDecimal.ONE;
            for (JsonNode coin : ledger.path("rates").path("coins")) {
                ethUsd = coin.path("symbol").asText().equals("ETH") ? coin.path("usd").decimalValue() : ethUsd;
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = ledger.path("ethereum").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> chain = it.next();
                EthLedger eth = Service.JSON.readerFor(EthLedger.class).without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(chain.getValue());
                serve("/" + chain.getKey(), chain.getKey().startsWith("rsk") ? new RskService(eth) : new EtherscanService(eth, ethUsd));
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = ledger.path("ripple").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> chain = it.next();
                serve("/" + chain.getKey(), Service.JSON.readerFor(RippleService.class).without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(chain.getValue()));
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = ledger.path("bitcoin").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> chain = it.next();
                serve("/" + chain.getKey(), new WapiService(chain.getValue()));
            }
            // the rate servers; any other path (the LT servers, token icons) is not found
            serve("/", new MarketService(ledger.path("rates"), ledger.path("market")));
        }
    }

    private static void serve(String path, Service service) {
        server.createContext(path, service);
        contexts.add(path);
    }

    /**
     * Puts the ledger back as the file has it (tests that broadcast call it so the others find the file's ledger). It asks
     * the running server over HTTP, as the sandbox that started it may be another one.
     */
    public static void reset() throws IOException {
        control("/host/reset");
    }

    /** Takes the Wapi servers down for broadcasts (the connection closes unanswered) until the next reset(). */
    public static void down() throws IOException {
        control("/host/down");
    }

    private static void control(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(start() + path).openConnection();
        c.setRequestMethod("POST");
        if (c.getResponseCode() != 204) {
            throw new IOException(path + " refused: " + c.getResponseCode());
        }
    }
}
