package com.zenmebex.dcent.wallet.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;

/**
 * Refuses an edit whose resulting text is a number outside [min, max] or no number at all. Empty
 * text, and a lone "." while a fraction is being typed, are let through.
 */
public class MinMaxInputFilter implements InputFilter {
    private final BigDecimal min;
    private final BigDecimal max;

    public MinMaxInputFilter(long min, long max) {
        this(BigDecimal.valueOf(min), BigDecimal.valueOf(max));
    }

    public MinMaxInputFilter(String min, String max) {
        this(new BigDecimal(min), new BigDecimal(max));
    }

    private MinMaxInputFilter(BigDecimal min, BigDecimal max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty() || result.equals(".")) {
            return null;
        }
        try {
            BigDecimal value = new BigDecimal(result);
            if (value.compareTo(min) >= 0 && value.compareTo(max) <= 0) {
                return null; // keep the edit
            }
        } catch (NumberFormatException ignore) {
        }
        // Refusing: an insertion becomes nothing, a deletion keeps the deleted text.
        return dest.subSequence(dstart, dend);
    }
}
