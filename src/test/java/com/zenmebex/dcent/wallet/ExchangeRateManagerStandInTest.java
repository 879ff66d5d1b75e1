/*
 * Checks ExchangeRateManager against the local server that is started before each test. Every
 * manager built by manager() reports through an observer that adds a word to one shared blocking
 * queue, and await reads that queue until the wanted word turns up. The first manager, on the
 * default market, is checked for fiat rates, a refused fiat and its market tickers. A preference
 * then changes the market name, and a second manager is checked for one ticker's price and its
 * derived change percentage.
 */
package com.zenmebex.dcent.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zenmebex.dcent.host.server.Servers;
import com.zenmebex.dcent.wallet.exchange.MarketExchangeRate;
import com.zenmebex.dcent.wallet.exchange.MarketRate;
import com.zenmebex.dcent.wallet.persistence.MetadataStorage;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.RuntimeEnvironment;

/** ExchangeRateManager fetching CoinMarketCap rates and Korbit or Coinone tickers from the local stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExchangeRateManagerStandInTest {
    /**
     * Filled by the observer callbacks and drained by await. The blocking queue lets the test
     * thread wait for callbacks that may arrive from other threads.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Context context;

    @Before
    public void startServer() {
        Servers.start();
        context = RuntimeEnvironment.getApplication();
    }

    private ExchangeRateManager manager() {
        // Each manager gets its own MetadataStorage over the same application context, so both
        // managers share the same preferences.
        ExchangeRateManager manager = new ExchangeRateManager(context, new MetadataStorage(context));
        manager.subscribe(new ExchangeRateManager.Observer() {
            @Override
            public void refreshingExchangeRatesSucceeded() {
                events.add("rates");
            }

            @Override
            public void refreshingExchangeRatesFailed() {
                events.add("failed");
            }

            @Override
            public void refreshingMarketExchangeRatesSucceeded() {
                events.add("market");
            }
        });
        return manager;
    }

    /** Waits for the event, passing over others. */
    private void await(String event) throws InterruptedException {
        // Waits at most 20 s for each event. A timeout yields null and fails the assertNotNull,
        // while other words are consumed and dropped. For example, if "market" arrives before
        // "rates", await("rates") throws "market" away, and a later await("market") would then
        // time out.
        for (String e = events.poll(20, TimeUnit.SECONDS); !event.equals(e); e = events.poll(20, TimeUnit.SECONDS)) {
            assertNotNull("no " + event, e);
        }
    }

    /**
     * Linear search on an exact, case-sensitive coinName match, which is why the callers pass
     * lowercase "btc" and "eth". It returns null when no entry matches.
     */
    private static MarketRate rate(List<MarketExchangeRate> rates, String coin) {
        for (MarketExchangeRate r : rates) {
            if (r.getExchangeRate().coinName.equals(coin)) {
                return r.getExchangeRate();
            }
        }
        return null;
    }

    @Test
    public void fiatRatesAndKorbitThenCoinoneTickers() throws Exception {
        ExchangeRateManager korbit = manager();
        // a fiat CoinMarketCap refuses is left out; the others still arrive
        korbit.setCurrencyList(new LinkedHashSet<>(Arrays.asList("XXX", "KRW")));
        await("rates");
        // The expected value is the product of two figures served by the local server, 130.2 ×
        // 1120.5 = 145889.1, with a tolerance of 0.1.
        assertEquals(130.2 * 1120.5, korbit.getExchangeRate("ETH", "KRW").price, 0.1);
        // Only the refused fiat is missing; KRW in the same set still resolved above.
        assertNull(korbit.getExchangeRate("BTC", "XXX"));
        await("market");
        assertEquals(6, korbit.getMarketExchangeRate().size());
        assertEquals(1.18f, rate(korbit.getMarketExchangeRate(), "btc").changePercent, 0.001f);

        // commit() writes the new market name synchronously before the second manager is created,
        // so that manager starts with this market already set.
        context.getSharedPreferences("wapi_exchange_rates", Context.MODE_PRIVATE).edit().putString("currentMarketName", "Coinone").commit();
        ExchangeRateManager coinone = manager();
        coinone.setCurrencyList(new LinkedHashSet<>(Arrays.asList("KRW")));
        await("market");
        MarketRate eth = rate(coinone.getMarketExchangeRate(), "eth");
        assertEquals(148000, eth.price);
        // Worked example: 148000 / 146000 × 100 − 100 ≈ 1.3699, a rise of about 1.37 %.
        assertEquals(148000f / 146000f * 100f - 100f, eth.changePercent, 0.001f);
    }
}
