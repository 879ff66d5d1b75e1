package com.zenmebex.dcent.wallet.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.dcent.wallet.CurrencySwitcher;
import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.event.ExchangeRatesRefreshed;
import com.zenmebex.dcent.wallet.event.SelectedCurrencyChanged;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * Shows the currency the app's currency switcher has selected, with the switch arrow
 * (ivSwitchable) of its own layout. It takes the switcher and the event bus from MbwManager and
 * listens on the bus while attached to a window; subclasses decide what a tap switches to.
 */
public abstract class ToggleableCurrencyDisplay extends LinearLayout {
    protected CurrencySwitcher currencySwitcher;
    protected Bus eventBus;
    /** Only fiat currencies are offered, no coin unit. */
    protected boolean fiatOnly = false;

    private TextView tvValue;
    private boolean registered;

    public ToggleableCurrencyDisplay(Context context) {
        super(context);
        init(context);
    }

    public ToggleableCurrencyDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToggleableCurrencyDisplay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.toggleable_currency_display, this, true);
        tvValue = findViewById(R.id.tv_value);
        if (!isInEditMode()) {
            MbwManager mbwManager = MbwManager.getInstance(context);
            currencySwitcher = mbwManager.getCurrencySwitcher();
            eventBus = mbwManager.getEventBus();
            updateUi();
        }
    }

    protected void updateUi() {
        tvValue.setText(currencySwitcher == null ? "" : currencySwitcher.getCurrentCurrency());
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
        if (eventBus != null && !registered) {
            eventBus.register(this);
            registered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (eventBus != null && registered) {
            eventBus.unregister(this);
            registered = false;
        }
        super.onDetachedFromWindow();
    }
}
