package com.zenmebex.dcent.wallet.util;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.zenmebex.dcent.wallet.CurrencySwitcher;
import com.zenmebex.dcent.wallet.event.ExchangeRatesRefreshed;
import com.zenmebex.dcent.wallet.event.SelectedCurrencyChanged;
import com.gallelin.wapi.wallet.currency.CurrencyValue;
import com.gallelin.wapi.wallet.currency.ExactBitcoinValue;
import com.gallelin.wapi.wallet.currency.ExactMonacoinValue;
import com.megiontechnologies.Bitcoins;
import com.megiontechnologies.Monacoin;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * Shows a value in the currency the currency switcher has selected (fiat or BTC), with its unit. It is
 * redrawn when exchange rates or the selected currency change, while it is attached to a window
 * and has an event bus. Without a switcher or a value it stays empty.
 */
public class CurrencyDisplay extends AppCompatTextView {
    private CurrencySwitcher currencySwitcher;
    private Bus eventBus;
    private boolean registered;
    private CurrencyValue value;

    public CurrencyDisplay(Context context) {
        super(context);
    }

    public CurrencyDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurrencyDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCurrencySwitcher(CurrencySwitcher currencySwitcher) {
        this.currencySwitcher = currencySwitcher;
        updateUi();
    }

    /**
     * Setting the same bus again (as every resume does) keeps the one registration.
     */
    public void setEventBus(Bus eventBus) {
        if (eventBus == this.eventBus) {
            return;
        }
        unregister();
        this.eventBus = eventBus;
        if (isAttachedToWindow()) {
            register();
        }
    }

    public void setValue(CurrencyValue value) {
        this.value = value;
        updateUi();
    }

    /** A coin amount; a Monacoin amount is valued as MONA, any other as BTC. */
    public void setValue(Bitcoins coins) {
        if (coins == null) {
            setValue((CurrencyValue) null);
        } else if (coins instanceof Monacoin) {
            setValue(ExactMonacoinValue.from(coins.getLongValue()));
        } else {
            setValue(ExactBitcoinValue.from(coins.getLongValue()));
        }
    }

    @Subscribe
    public void onExchangeRateChange(ExchangeRatesRefreshed event) {
        updateUi();
    }

    @Subscribe
    public void onSelectedCurrencyChange(SelectedCurrencyChanged event) {
        updateUi();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        register();
    }

    @Override
    protected void onDetachedFromWindow() {
        unregister();
        super.onDetachedFromWindow();
    }

    private void register() {
        if (eventBus != null && !registered) {
            eventBus.register(this);
            registered = true;
        }
    }

    private void unregister() {
        if (eventBus != null && registered) {
            eventBus.unregister(this);
            registered = false;
        }
    }

    private void updateUi() {
        if (currencySwitcher == null || value == null) {
            setText("");
        } else {
            setText(currencySwitcher.getFormattedValue(value, true));
        }
    }
}
