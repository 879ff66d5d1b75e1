package com.gallelin.wapi.wallet.currency;

import com.megiontechnologies.Bitcoins;
import com.gallelin.wapi.model.ExchangeRate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An amount in a currency: a coin ("BTC", "MONA", "ETH", a token symbol) or a fiat currency
 * ("USD"). Exact values are what an account holds; exchange based values were converted at a rate
 * and remember the value they came from.
 */
public abstract class CurrencyValue implements Serializable {
    public static final String BTC = "BTC";

    /** decimal places kept when a fiat amount is converted into a coin */
    private static final int CONVERSION_SCALE = 18;

    public abstract String getCurrency();

    public abstract BigDecimal getValue();

    public boolean isBtc() {
        return BTC.equals(getCurrency());
    }

    /**
     * The value this one was converted from, or this one if it was not converted.
     */
    public CurrencyValue getExactValueIfPossible() {
        return this;
    }

    /**
     * The amount in bitcoins, converted at the current rate unless it is in bitcoins already; null
     * when there is no rate.
     */
    public Bitcoins getAsBitcoin(ExchangeRateProvider exchangeRateProvider) {
        BitcoinValue bitcoinValue = ExchangeBasedBitcoinValue.fromValue(this, exchangeRateProvider);
        return bitcoinValue == null ? null : bitcoinValue.getAsBitcoin();
    }

    public static boolean isNullOrZero(CurrencyValue value) {
        return value == null || value.getValue() == null || value.getValue().signum() == 0;
    }

    /**
     * Converts a value into the target currency at the provider's rate: a coin into fiat with the
     * coin's price in that fiat currency, fiat into a coin by dividing by the coin's price. Null
     * when either rate is missing. A value already in the target currency comes back unchanged.
     */
    public static CurrencyValue fromValue(CurrencyValue value, String targetCurrency, ExchangeRateProvider exchangeRateProvider) {
        if (value instanceof CurrencySum) {
            return ((CurrencySum) value).getSumAsCurrency(targetCurrency, exchangeRateProvider);
        }
        if (value == null || value.getValue() == null) {
            return null;
        }
        if (value.getCurrency().equals(targetCurrency)) {
            return value;
        }
        // The value's currency as a coin priced in the target currency.
        BigDecimal price = priceOf(exchangeRateProvider.getExchangeRate(value.getCurrency(), targetCurrency));
        if (price != null) {
            return ExchangeBasedCurrencyValue.from(value.getValue().multiply(price), targetCurrency, value);
        }
        // The target currency as a coin priced in the value's currency.
        price = priceOf(exchangeRateProvider.getExchangeRate(targetCurrency, value.getCurrency()));
        if (price != null && price.signum() > 0) {
            BigDecimal converted = value.getValue().divide(price, CONVERSION_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
            return ExchangeBasedCurrencyValue.from(converted, targetCurrency, value);
        }
        return null;
    }

    private static BigDecimal priceOf(ExchangeRate rate) {
        return rate == null || rate.price == null ? null : BigDecimal.valueOf(rate.price);
    }

    @Override
    public String toString() {
        return (getValue() == null ? "?" : getValue().toPlainString()) + " " + getCurrency();
    }
}
