package com.gallelin.wapi.wallet.currency;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A sum of values that may be in different currencies; each currency is added up apart. As a value
 * it is in the currency of its parts when they share one; converted, all parts are converted.
 */
public class CurrencySum extends CurrencyValue {
    private final Map<String, BigDecimal> _sums = new LinkedHashMap<>();

    public void add(CurrencyValue value) {
        if (value instanceof CurrencySum) {
            for (CurrencyValue part : ((CurrencySum) value).getValues()) {
                add(part);
            }
            return;
        }
        if (value == null || value.getValue() == null) {
            return;
        }
        BigDecimal sum = _sums.get(value.getCurrency());
        _sums.put(value.getCurrency(), sum == null ? value.getValue() : sum.add(value.getValue()));
    }

    /** the currency of the parts, BTC while empty, null when the parts have several */
    @Override
    public String getCurrency() {
        if (_sums.isEmpty()) {
            return BTC;
        }
        return _sums.size() == 1 ? _sums.keySet().iterator().next() : null;
    }

    /** the sum when the parts share one currency, else null */
    @Override
    public BigDecimal getValue() {
        if (_sums.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return _sums.size() == 1 ? _sums.values().iterator().next() : null;
    }

    /** one exact value per currency, in the order they were first added */
    public List<CurrencyValue> getValues() {
        List<CurrencyValue> values = new ArrayList<>();
        for (Map.Entry<String, BigDecimal> entry : _sums.entrySet()) {
            values.add(ExactCurrencyValue.from(entry.getValue(), entry.getKey()));
        }
        return values;
    }

    /**
     * The whole sum in one currency, each part converted at the current rate; null when a part
     * has no rate.
     */
    public CurrencyValue getSumAsCurrency(String currency, ExchangeRateProvider exchangeRateProvider) {
        BigDecimal total = BigDecimal.ZERO;
        for (CurrencyValue value : getValues()) {
            CurrencyValue converted = CurrencyValue.fromValue(value, currency, exchangeRateProvider);
            if (converted == null) {
                return null;
            }
            total = total.add(converted.getValue());
        }
        return ExactCurrencyValue.from(total, currency);
    }
}
