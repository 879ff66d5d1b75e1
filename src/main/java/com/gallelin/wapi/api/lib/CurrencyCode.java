/*
 * Lists the fiat currencies with their display names, keyed by the constant name as the
 * three-letter code. sortedFrequentArray builds the order for pickers: the six frequent codes
 * first in their fixed order, then every other constant in declaration order, which is
 * alphabetical by code. A new constant therefore has to be inserted alphabetically to keep that
 * order.
 */
package com.gallelin.wapi.api.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fiat currencies the exchange rates can be had in.
 */
public enum CurrencyCode {
    AUD("Australian Dollar"),
    BRL("Brazilian Real"),
    CAD("Canadian Dollar"),
    CHF("Swiss Franc"),
    CLP("Chilean Peso"),
    CNY("Chinese Yuan"),
    CZK("Czech Koruna"),
    DKK("Danish Krone"),
    EUR("Euro"),
    GBP("British Pound"),
    HKD("Hong Kong Dollar"),
    HUF("Hungarian Forint"),
    IDR("Indonesian Rupiah"),
    ILS("Israeli New Shekel"),
    INR("Indian Rupee"),
    JPY("Japanese Yen"),
    KRW("South Korean Won"),
    MXN("Mexican Peso"),
    MYR("Malaysian Ringgit"),
    NOK("Norwegian Krone"),
    NZD("New Zealand Dollar"),
    PHP("Philippine Peso"),
    PKR("Pakistani Rupee"),
    PLN("Polish Zloty"),
    RUB("Russian Ruble"),
    SEK("Swedish Krona"),
    SGD("Singapore Dollar"),
    THB("Thai Baht"),
    TRY("Turkish Lira"),
    TWD("New Taiwan Dollar"),
    USD("US Dollar"),
    ZAR("South African Rand");

    /** listed first, in this order */
    private static final CurrencyCode[] FREQUENT = {USD, EUR, KRW, JPY, CNY, GBP};

    private final String _name;

    CurrencyCode(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /** the three-letter code, e.g. "USD" */
    public String getShortString() {
        // The constant's own name, so renaming a constant changes its code.
        return name();
    }

    /**
     * The frequent currencies first, then all others by code.
     */
    public static CurrencyCode[] sortedFrequentArray() {
        // Copied into an ArrayList because the list from Arrays.asList is fixed in size and cannot
        // take the add below.
        List<CurrencyCode> result = new ArrayList<>(Arrays.asList(FREQUENT));
        for (CurrencyCode code : values()) {
            // Skips the frequent codes already placed, so each currency appears once: USD, EUR,
            // KRW, JPY, CNY, GBP, then AUD, BRL and so on.
            if (!result.contains(code)) {
                result.add(code);
            }
        }
        return result.toArray(new CurrencyCode[0]);
    }
}
