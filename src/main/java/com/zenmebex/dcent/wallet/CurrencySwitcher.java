package com.zenmebex.dcent.wallet;

import com.gallelin.wapi.model.ExchangeRate;
import com.gallelin.wapi.wallet.currency.CurrencyValue;
import com.gallelin.wapi.wallet.currency.ExactCurrencyValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Knows the fiat currencies the user chose and the one currently shown, and converts coin amounts
 * into it at the exchange rate manager's rates.
 */
public class CurrencySwitcher {
    private static final int COIN_DECIMALS = 8;
    private final ExchangeRateManager exchangeRateManager;
    private List<String> fiatCurrencies;
    private String currentCurrency;

    public CurrencySwitcher(ExchangeRateManager exchangeRateManager, List<String> fiatCurrencies) {
        this.exchangeRateManager = exchangeRateManager;
        setFiatCurrencies(fiatCurrencies);
    }

    synchronized void setFiatCurrencies(List<String> fiatCurrencies) {
        this.fiatCurrencies = new ArrayList<>(fiatCurrencies);
        Collections.sort(this.fiatCurrencies);
        if (currentCurrency == null || !this.fiatCurrencies.contains(currentCurrency)) {
            currentCurrency = this.fiatCurrencies.get(0);
        }
    }

    public ExchangeRateManager getExchangeRateManager() {
        return exchangeRateManager;
    }

    public synchronized List<String> getCurrencyList() {
        return new ArrayList<>(fiatCurrencies);
    }

    /**
     * The fiat currencies followed by the extra ones, e.g. "BTC" for a display that can show coins.
     */
    public synchronized List<String> getCurrencyList(String... extraCurrencies) {
        List<String> currencies = getCurrencyList();
        Collections.addAll(currencies, extraCurrencies);
        return currencies;
    }

    public synchronized String getCurrentCurrency() {
        return currentCurrency;
    }

    public synchronized void setCurrency(String currency) {
        currentCurrency = currency;
    }

    /**
     * The fiat currency values are shown in: the current one unless a coin is selected.
     */
    public synchronized String getCurrentFiatCurrency() {
        return fiatCurrencies.contains(currentCurrency) ? currentCurrency : fiatCurrencies.get(0);
    }

    public String getCurrentFiatCurrencySymbol() {
        return Currency.getInstance(getCurrentFiatCurrency()).getSymbol();
    }

    /**
     * The price of one bitcoin in the current fiat currency, or null while no rate is known.
     */
    public Double getExchangeRatePrice() {
        ExchangeRate rate = exchangeRateManager.getExchangeRate(getCurrentFiatCurrency());
        return rate == null ? null : rate.price;
    }

    /**
     * An amount whose coin has no known rate counts as zero, so totals over several coins still
     * add up.
     */
    public CurrencyValue getAsFiatValue(CurrencyValue value) {
        String fiat = getCurrentFiatCurrency();
        CurrencyValue fiatValue = CurrencyValue.fromValue(value, fiat, exchangeRateManager);
        return fiatValue == null ? ExactCurrencyValue.from(BigDecimal.ZERO, fiat) : fiatValue;
    }

    /**
     * The fraction digits of the current fiat currency, at least minDigits.
     */
    public int getPrecision(int minDigits) {
        return Math.max(minDigits, Currency.getInstance(getCurrentFiatCurrency()).getDefaultFractionDigits());
    }

    /**
     * The value in the currency currently shown: a fiat currency, or a coin such as "BTC" kept to 8
     * places. A coin without a direct rate goes through its fiat value, as the total does; without
     * any rate it reads as zero, as getAsFiatValue does.
     */
    public String getFormattedValue(CurrencyValue value, boolean includeCurrencyCode) {
        String currency;
        boolean fiat;
        synchronized (this) {
            currency = currentCurrency;
            fiat = fiatCurrencies.contains(currency);
        }
        if (fiat) {
            return getFormattedFiatValue(value, includeCurrencyCode);
        }
        CurrencyValue converted = CurrencyValue.fromValue(value, currency, exchangeRateManager);
        if (converted == null) {
            converted = CurrencyValue.fromValue(getAsFiatValue(value), currency, exchangeRateManager);
        }
        BigDecimal amount = converted == null ? BigDecimal.ZERO : converted.getValue();
        String text = amount.setScale(COIN_DECIMALS, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return includeCurrencyCode ? text + " " + currency : text;
    }

    public String getFormattedFiatValue(CurrencyValue value, boolean includeCurrencyCode) {
        return getFormattedFiatValue(value, includeCurrencyCode, getPrecision(0));
    }

    public String getFormattedFiatValue(CurrencyValue value, boolean includeCurrencyCode, int precision) {
        CurrencyValue fiatValue = getAsFiatValue(value);
        String text = fiatValue.getValue().setScale(precision, RoundingMode.HALF_UP).toPlainString();
        return includeCurrencyCode ? text + " " + fiatValue.getCurrency() : text;
    }
}
