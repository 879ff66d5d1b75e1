/*
 * Caches fiat exchange rates per currency and per-source market rates, refreshes them on a
 * background daemon thread, and tells registered observers how each refresh went. setCurrencyList
 * must run before any refresh or local restore, because both copy the currency list it sets. A
 * refresh queries CoinMarketCapApi per currency and merges the results through setLatestRates,
 * which writes changed values to MetadataStorage; if the query throws, rates are rebuilt from
 * those stored values instead. The market step then fetches from the selected source if the
 * network is up. _requestLock guards the fetcher slot and the currency list, while the instance
 * monitor guards subscribers and the rate map.
 */
package com.zenmebex.dcent.wallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.zenmebex.dcent.wallet.exchange.CoinMarketCapApi;
import com.zenmebex.dcent.wallet.exchange.CoinMarketCapRate;
import com.zenmebex.dcent.wallet.exchange.CoinoneApi;
import com.zenmebex.dcent.wallet.exchange.CoinoneRate;
import com.zenmebex.dcent.wallet.exchange.KorbitApi;
import com.zenmebex.dcent.wallet.exchange.KorbitRate;
import com.zenmebex.dcent.wallet.exchange.MarketExchangeRate;
import com.zenmebex.dcent.wallet.persistence.MetadataStorage;
import com.gallelin.wapi.model.ExchangeRate;
import com.gallelin.wapi.wallet.currency.ExchangeRateProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages the fetching and access to exchange rates.
 */
public class ExchangeRateManager implements ExchangeRateProvider {
    private static final String TAG = "ExchangeRateManager";
    /**
     * requestOptionalRefresh uses this to skip a refresh when the last merge was at most 5,000 ms
     * ago.
     */
    private final static int MIN_RATE_AGE_MS = 5 * 1000; // Low bound on rate maximum age - 5 sec
    /**
     * getExchangeRate reports rates as missing once the last merge is more than 300,000 ms old,
     * and this one timestamp covers all currencies.
     */
    private final static int MAX_RATE_AGE_MS = 5 * 60 * 1000; // High bound on rate maximum age - 5 minutes
    private MetadataStorage storage;

    /**
     * Lets only one Fetcher run at a time and gives a consistent copy of _fiatCurrencies;
     * setLatestRates is entered only while this lock is held, with the instance monitor taken
     * second.
     */
    private final Object _requestLock = new Object();
    private final Context _applicationContext;
    private String _currentExchangeSourceName;
    private String _currentMarketSourceName;
    private long _latestMarketRatesTime;
    private long _latestRatesTime;
    /**
     * Non-null while a fetch is running. requestRefresh treats it as the in-progress flag, and the
     * Fetcher clears it under _requestLock.
     */
    private volatile Fetcher _fetcher;
    private final List<Observer> _subscribers;
    /**
     * Keyed by fiat currency code. It is replaced as a whole only when setLatestRates sees a
     * change.
     */
    private Map<String, CoinMarketCapRate> _latestRates;
    /**
     * Keyed by market source name, so switching sources keeps the other source's last list.
     */
    private Map<String, List<MarketExchangeRate>> _latestMarketRates;
    private volatile List<String> _fiatCurrencies;

    private static final String EXCHANGE_DATA = "wapi_exchange_rates";
    /**
     * The groups are greedy, so with more than three underscore parts the first group takes the
     * extra; for example "a_b_BTC_USD" gives coin "BTC" (group 2) and currency "USD" (group 3).
     */
    private static final Pattern EXCHANGE_RATE_PATTERN = Pattern.compile("(.*)_(.*)_(.*)");

    public interface Observer {
        void refreshingExchangeRatesSucceeded();
        void refreshingExchangeRatesFailed();
        void refreshingMarketExchangeRatesSucceeded();
    }

    /**
     * Source names come from SharedPreferences with defaults. Rates start empty with time 0, so
     * getExchangeRate returns null until the first merge.
     */
    ExchangeRateManager(Context applicationContext, MetadataStorage storage) {
        _applicationContext = applicationContext;
        _latestRatesTime = 0;
        _latestMarketRatesTime = 0;
        _currentExchangeSourceName = getPreferences().getString("currentRateName", CoinMarketCapRate.getExchangeSourceName());
        _currentMarketSourceName = getPreferences().getString("currentMarketName", KorbitRate.getMarketSourceName());
        _subscribers = new LinkedList<>();
        _latestRates = new HashMap<>();
        // Synchronized because the Fetcher thread writes this map while other callers read it.
        _latestMarketRates = Collections.synchronizedMap(new HashMap<String, List<MarketExchangeRate>>());
        this.storage = storage;
    }

    public synchronized void subscribe(Observer observer) {
        _subscribers.add(observer);
    }

    public synchronized void unsubscribe(Observer observer) {
        _subscribers.remove(observer);
    }

    /**
     * Returns a snapshot, so an observer can subscribe or unsubscribe from inside a callback
     * without breaking the iteration.
     */
    private synchronized List<Observer> getSubscribers() {
        return new ArrayList<>(_subscribers);
    }

    /**
     * Each requested currency collects every stored key whose third group matches it into one
     * CoinMarketCapRate: the first match creates it and later matches add coins. For example,
     * stored keys ending "_BTC_USD" and "_ETH_USD" with list [USD, EUR] give one USD rate holding
     * two coins and no EUR rate. Returns true whenever any currency was rebuilt, even if
     * setLatestRates found nothing changed.
     */
    private boolean setLastRateFromLocal() {
        List<String> fiatCurrencies;
        synchronized (_requestLock) {
            // copy to ensure foreign changes don't affect the flow
            fiatCurrencies = new ArrayList<>(_fiatCurrencies);
        }

        Map<String, String> storedExchangeRates = storage.getAllExchangeRates();

        if (storedExchangeRates.entrySet().size() > 0) {
            List<CoinMarketCapRate> newRateList = new ArrayList<>();

            /**
             * For each wapi_currency from list.
             * Find all relativities to current wapi_currency and add to list. *
             */
            for (String wapi_currency : fiatCurrencies) {

                CoinMarketCapRate rate = null;
                // Every stored entry is scanned again for each currency, so the cost is currencies
                // times entries.
                for (Map.Entry<String, String> entry : storedExchangeRates.entrySet()) {

                    /**
                     * Extract stored rate from key and compare wapi_currency with the wapi_currency selected
                     */
                    String key = entry.getKey();
                    Matcher matcher = EXCHANGE_RATE_PATTERN.matcher(key);
                    if (matcher.find()) {
                        String coin = matcher.group(2);
                        String localWapiCurrency = matcher.group(3);

                        if (localWapiCurrency.equals(wapi_currency)) {

                            /**
                             * Create new rate
                             */

                            if (rate == null) {
                                rate = new CoinMarketCapRate(coin, localWapiCurrency, entry.getValue());
                            } else {
                                rate.addRate(coin, entry.getValue());
                            }

                        }

                    }
                }

                if (rate != null) newRateList.add(rate);
            }

            if (newRateList.size() == 0) {
                return false;
            }

            synchronized (_requestLock) {
                setLatestRates(newRateList);
                return true;
            }

        }
        return false;
    }

    /**
     * When a refresh calls these, observers run on the Fetcher's daemon thread, not the thread
     * that requested it.
     */
    private void notifyRefreshingExchangeRatesSucceeded() {
        for (Observer s : getSubscribers()) {
            s.refreshingExchangeRatesSucceeded();
        }
    }

    private void notifyRefreshingExchangeRatesFailed() {
        for (Observer s : getSubscribers()) {
            s.refreshingExchangeRatesFailed();
        }
    }

    private void notifyRefreshingMarketExchangeRatesSucceeded() {
        for (Observer s : getSubscribers()) {
            s.refreshingMarketExchangeRatesSucceeded();
        }
    }


    public void requestOptionalRefresh() {
        long now = System.currentTimeMillis();
        // For example, a call 3 s after the last merge does nothing, while a call after 6 s starts
        // a refresh.
        if (now - _latestRatesTime > MIN_RATE_AGE_MS) {
            requestRefresh();
        }
    }

    /**
     * Returns at once. If a fetch is already running, the request is dropped, not queued. The
     * daemon flag keeps the thread from holding the process open.
     */
    public void requestRefresh() {
        synchronized (_requestLock) {
            if (_fetcher == null) {
                _fetcher = new Fetcher();
                Thread thread = new Thread(_fetcher);
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    private class Fetcher implements Runnable {

        @Override
        public void run() {
            List<String> fiatCurrencies;
            synchronized (_requestLock) {
                // copy to ensure foreign changes don't affect the flow
                fiatCurrencies = new ArrayList<>(_fiatCurrencies);
            }
            try {
                List<CoinMarketCapRate> allRates = new ArrayList<>();

                Stopwatch watch = Stopwatch.createStarted();
                // Currencies are queried one after another. A null result is skipped, but an
                // exception from any one currency abandons the whole batch and goes to the
                // fallback.
                for (String currency : fiatCurrencies) {
                    CoinMarketCapRate rate = CoinMarketCapApi.getRate(currency);
                    if (rate != null) {
                        allRates.add(rate);
                    }
                }
                watch.stop();
                Log.i(TAG, String.format(Locale.ENGLISH, "queryExchangeRate finished (%dms)", watch.elapsed(TimeUnit.MILLISECONDS)));

                synchronized (_requestLock) {
                    // _fetcher is cleared before the merge so the next request can start a thread.
                    // Observers hear of success only when setLatestRates reports a change.
                    _fetcher = null;
                    if (setLatestRates(allRates)) {
                        notifyRefreshingExchangeRatesSucceeded();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "queryExchangeRate failed. use previous values.");
                // The failure callback fires only when storage also yields no rates; a successful
                // local restore sends no notification.
                boolean isOk = setLastRateFromLocal();
                if (isOk) {
                    synchronized (_requestLock) {
                        _fetcher = null;
                    }
                } else {
                    synchronized (_requestLock) {
                        _fetcher = null;
                        notifyRefreshingExchangeRatesFailed(); // Call only after exceptions
                    }
                }

            }

            // Do not try to access Market If the Network is not connected.
            if (!MbwManager.getInstance(_applicationContext).isNetworkConnected()) return;

            List<MarketExchangeRate> marketAllRates = new ArrayList<>();
            Stopwatch watch = Stopwatch.createStarted();
            // This step runs even after the fiat fetch failed, and it sits outside the try, so an
            // exception here ends the thread. _fetcher is already null by now, so another refresh
            // can start while this step is still running. An unknown source name falls to default
            // and leaves the previous list in place.
            switch (_currentMarketSourceName){
                case "Korbit":
                    List<KorbitRate> marketKorbitRates = KorbitApi.getRates();
                    watch.stop();
                    Log.i(TAG, String.format(Locale.ENGLISH, "queryKorbitRate finished (%dms)", watch.elapsed(TimeUnit.MILLISECONDS)));

                    for (KorbitRate rate : marketKorbitRates) {
                        storage.storeMarketExchangeRate(rate);
                        marketAllRates.add(rate);
                    }
                    _latestMarketRates.put(_currentMarketSourceName, marketAllRates);
                    // Korbit results are stamped with the local clock, whereas Coinone uses the
                    // timestamp from its response.
                    _latestMarketRatesTime = System.currentTimeMillis();

                    notifyRefreshingMarketExchangeRatesSucceeded();
                    break;
                case "Coinone":
                    CoinoneRate marketCoinoneRate = CoinoneApi.getRate();
                    watch.stop();
                    Log.i(TAG, String.format(Locale.ENGLISH, "queryCoinoneRate finished (%dms)", watch.elapsed(TimeUnit.MILLISECONDS)));
                    // Only a non-null, successful Coinone response replaces the cached list and
                    // notifies observers.
                    if (marketCoinoneRate != null && marketCoinoneRate.isSuccess()) {
                        for (String key : marketCoinoneRate.getCoins().keySet()) {
                            CoinoneRate.Coinrate rate = marketCoinoneRate.getCoins().get(key);
                            storage.storeMarketExchangeRate(rate);
                            marketAllRates.add(rate);
                        }

                        _latestMarketRates.put(_currentMarketSourceName, marketAllRates);
                        _latestMarketRatesTime = marketCoinoneRate.getTimestamp();

                        notifyRefreshingMarketExchangeRatesSucceeded();
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Set the latest rates when newly arrived.
     *
     * @param rates all new rates
     * @return true if the rates changed
     */
    private synchronized boolean setLatestRates(List<CoinMarketCapRate> rates) {

        // Each coin's new string is compared with the old one, and any difference is written to
        // storage and marks a change. Values are compared as text, so "100" and "100.0" count as
        // different. On a change the map becomes just this batch, dropping any currency missing
        // from it. An empty list changes nothing but still refreshes the timestamp.
        boolean changed = false;

        /**
         * Rearrange data by currency.
         */
        Map<String, CoinMarketCapRate> newRates = new HashMap<>();

        for (CoinMarketCapRate rate : rates) {

            newRates.put(rate.currency, rate);
            Map<String, String> newRate = rate.getExchangeRate();

            /**
             * Set new or update.
             */
            Map<String, String> oldRate = null;

            CoinMarketCapRate rateObject = _latestRates.get(rate.currency);

            if (rateObject == null) {

                /**
                 * No previous rate for this currency.
                 */
                changed = true;

            } else {
                oldRate = rateObject.getExchangeRate();
            }


            /**
             * Store each coin's exchange rate
             */
            Set<String> coinKeys = newRate.keySet();
            for (String key : coinKeys) {

                String newRateExchangeRate = newRate.get(key);
                // With no previous rate the comparison is against "", so any non-empty value
                // counts as new.
                String oldRateExchangeRate = (oldRate != null) ? oldRate.get(key) : "";

                /**
                 * Set Changed
                 */
                if (!newRateExchangeRate.equals(oldRateExchangeRate)) {
                    storage.storeExchangeRate(key, rate.currency, _currentExchangeSourceName, newRate.get(key));
                    changed = true;
                }

            }
        }
        // Updated even when nothing changed, so an unchanged refresh still keeps cached rates from
        // going stale.
        _latestRatesTime = System.currentTimeMillis();

        /**
         * Changed
         *   - if newly updated
         *   - if latest rate string changed
         */

        if (changed) _latestRates = newRates;
        return changed;
    }

    /**
     * Display label for the current exchange source.
     */
    public String getCurrentExchangeSourceNameBy() {
        // Prepends "By " to the stored fiat source name.
        return "By " + _currentExchangeSourceName;
    }

    public String getCurrentMarketSourceName() {
        return _currentMarketSourceName;
    }

    public void setCurrentMarketSourceName(String currentMarketSourceName) {
        // A refresh is requested only when the name actually differs. The new name is saved to
        // preferences asynchronously through apply.
        if (!_currentMarketSourceName.equals(currentMarketSourceName)) {
            requestRefresh();
        }
        _currentMarketSourceName = currentMarketSourceName;
        getEditor().putString("currentMarketName", _currentMarketSourceName).apply();
    }

    /**
     * Get the recent values for all wapi_currency.
     *
     * @return List<MarketExchangeRate>
     */
    public List<MarketExchangeRate> getMarketExchangeRate() {

        return getMarketExchangeRate(_currentMarketSourceName);
    }

    private List<MarketExchangeRate> getMarketExchangeRate(String rateName) {
        // Returns null if this source has never been fetched successfully.
        return _latestMarketRates.get(rateName);
    }

    public long getLatestMarketRatesTime() {
        return _latestMarketRatesTime;
    }

    /**
     * Get the last value for a currency name.
     *
     * @param coin the coin, for example "BTC"
     * @param currencyName name of the currency
     * @param rateName name of the exchange source
     * @return the exchange rate or null if unknown
     */
    private ExchangeRate getExchangeRate(String coin, String currencyName, String rateName) {


        // Returns null when the currency has no cached entry. Returns a missing rate when the
        // cache is stale or the entry is null. A non-null rateName other than the CoinMarketCap
        // source name, or an absent coin, also gives a missing rate. Otherwise it parses the
        // stored string and uses that rate's own timestamp. With a null rateName, a missing coin
        // returns null and a present one gives a real rate.
        ExchangeRate rate;
        if (_latestRates == null ||
                _latestRates.isEmpty() ||
                !_latestRates.containsKey(currencyName)) {

            rate = null;

        } else if (_latestRatesTime + MAX_RATE_AGE_MS < System.currentTimeMillis() ||
                   _latestRates.get(currencyName) == null) {

            rate = ExchangeRate.missingRate(rateName, System.currentTimeMillis(), currencyName);

        } else {

            CoinMarketCapRate everything = _latestRates.get(currencyName);
            String val = everything.getExchangeRate().get(coin);

            if (rateName != null && (!rateName.equals(CoinMarketCapRate.getExchangeSourceName()) || val == null)) {
                rate = ExchangeRate.missingRate(rateName, System.currentTimeMillis(), currencyName);
            } else {

                if (val==null) {
                    return null;

                } else {
                    long ts = everything.getTimeStamp();
                    String name = CoinMarketCapRate.getExchangeSourceName();

                    rate = new ExchangeRate(name, ts, Double.parseDouble(val), currencyName);
                }

            }

        }

        return rate;
    }

    @Override
    public ExchangeRate getExchangeRate(String currencyName) {
        // Uses "BTC" as the coin when none is given.
        return getExchangeRate("BTC", currencyName, _currentExchangeSourceName);

    }

    @Override
    public ExchangeRate getExchangeRate(String coin, String currencyName) {
        return getExchangeRate(coin, currencyName, _currentExchangeSourceName);
    }

    /**
     * Get the editor
     *
     * @return SharedPreferences.Editor
     */
    private SharedPreferences.Editor getEditor() {
        return _applicationContext
                .getSharedPreferences(EXCHANGE_DATA, Context.MODE_PRIVATE)
                .edit();
    }

    /**
     * Get the preferences
     *
     * @return SharedPreferences
     */
    private SharedPreferences getPreferences() {
        return _applicationContext
                .getSharedPreferences(EXCHANGE_DATA, Context.MODE_PRIVATE);
    }

    void setCurrencyList(Set<String> fiatCurrencies) {
        synchronized (_requestLock) {
            // The set is copied into an immutable list so later changes to the caller's set don't
            // reach running fetches.
            _fiatCurrencies = new ImmutableList.Builder<String>().addAll(fiatCurrencies).build();
        }
        // Stored rates are restored first so readers have values before the network fetch
        // finishes.
        setLastRateFromLocal();
        requestRefresh();
    }
}
