/*
 * Adds a dropdown to the currency display for choosing the shown currency, and rebuilds that menu
 * on every UI refresh from the switcher's current list. Choosing an entry sets the currency, then
 * either posts SelectedCurrencyChanged or redraws directly when there is no event bus. Refreshed
 * exchange rates and currency changes from the bus both lead back to updateUi, so the menu follows
 * the current list.
 */
package com.zenmebex.dcent.wallet.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zenmebex.dcent.wallet.CurrencySwitcher;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.event.ExchangeRatesRefreshed;
import com.zenmebex.dcent.wallet.event.SelectedCurrencyChanged;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuItem;
import com.shehabic.droppy.DroppyMenuPopup;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ToggleableCurrencyButton extends ToggleableCurrencyDisplay {
   public ToggleableCurrencyButton(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ToggleableCurrencyButton(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public ToggleableCurrencyButton(Context context) {
      super(context);
   }

   @Override
   protected void updateUi() {
      super.updateUi();

      // The list is requested with "BTC" unless the display is limited to fiat currencies.
      final List<String> currencies = !fiatOnly ? currencySwitcher.getCurrencyList("BTC")
              : currencySwitcher.getCurrencyList();

      // The switch icon is shown only when there are at least two choices; INVISIBLE keeps its
      // space in the layout.
      findViewById(R.id.ivSwitchable).setVisibility(currencies.size() > 1 ? View.VISIBLE : View.INVISIBLE);

      DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(getContext(), this);
      if (currencies.size() > 1) {
         for (int i = 0; i < currencies.size(); i++) {
               String currency = currencies.get(i);
               builder.addMenuItem(new DroppyMenuItem(currency));
               // Separators go only between items, so three currencies give two separators.
               if (i < currencies.size() - 1) {
                  builder.addSeparator();
               }
         }
         builder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
               // The menu id is used as an index into the same list captured when this menu was
               // built.
               currencySwitcher.setCurrency(currencies.get(id));
               if (eventBus != null) {
                  eventBus.post(new SelectedCurrencyChanged());
               } else {
                  updateUi();
               }

            }
         }).build();
      } else {
         // With one currency or none, any click listener on the button is removed.
         setOnClickListener(null);
      }
   }

   /**
    * Both bus handlers redraw, which also rebuilds the menu from the switcher's new state.
    */
   @Override
   @Subscribe
   public void onExchangeRateChange(ExchangeRatesRefreshed event) {
      updateUi();
   }

   @Override
   @Subscribe
   public void onSelectedCurrencyChange(SelectedCurrencyChanged event) {
      updateUi();
   }
}
