/*
 * Adapts Android's three-callback TextWatcher to a one-method listener. The before and during
 * callbacks do nothing, and each finished edit is passed on as a plain String.
 */
package com.zenmebex.dcent.wallet.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that only reports the finished text, as a String, after each change.
 */
public class AfterTextChangedTextWatcher implements TextWatcher {

    public interface AfterTextChanged {
        void afterTextChanged(String text);
    }

    private final AfterTextChanged listener;

    public AfterTextChangedTextWatcher(AfterTextChanged listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // toString takes a String copy of the text, so the listener gets a fixed value and not the
        // live Editable that later edits keep changing.
        listener.afterTextChanged(s.toString());
    }
}
