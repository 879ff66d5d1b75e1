package com.zenmebex.dcent.wallet.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Groups the digits of a whole number with commas while it is typed, e.g. "21000" shows as
 * "21,000". Text that is not a whole number (after removing commas) is left as typed.
 */
public class NumberTextWatcher implements TextWatcher {
    private final EditText editText;
    private final DecimalFormat format = new DecimalFormat("#,###", DecimalFormatSymbols.getInstance(Locale.US));
    private boolean formatting;

    public NumberTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return; // the change made below
        }
        String text = s.toString();
        String digits = text.replace(",", "");
        if (digits.isEmpty() || !digits.matches("[0-9]+")) {
            return;
        }
        String grouped = format.format(new BigInteger(digits));
        if (grouped.equals(text)) {
            return;
        }
        // Keeps the cursor the same number of characters from the end.
        int fromEnd = text.length() - editText.getSelectionEnd();
        formatting = true;
        editText.setText(grouped);
        editText.setSelection(Math.max(0, Math.min(grouped.length(), grouped.length() - fromEnd)));
        formatting = false;
    }
}
