package com.gallelin.wapi.model;

import java.io.Serializable;

/**
 * The price of one coin in a currency as one exchange source gave it at a time (ms since 1970).
 * price is null when the rate is missing.
 */
public class ExchangeRate implements Serializable {
    public final String name;
    public final long time;
    public final Double price;
    public final String currency;

    public ExchangeRate(String name, long time, double price, String currency) {
        this(name, time, Double.valueOf(price), currency);
    }

    private ExchangeRate(String name, long time, Double price, String currency) {
        this.name = name;
        this.time = time;
        this.price = price;
        this.currency = currency;
    }

    public static ExchangeRate missingRate(String name, long time, String currency) {
        return new ExchangeRate(name, time, (Double) null, currency);
    }

    @Override
    public String toString() {
        return name + " " + currency + " " + price;
    }
}
