/*
 * Binds the views of a BalanceFragment's layout to its fields and clears them again. The
 * constructor looks up each view in the inflated source by id, casts it, and stores it straight
 * into the fragment's package-visible fields, and unbind() sets those same fields back to null.
 */
package com.zenmebex.dcent.wallet.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.PieChart;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;

public class BalanceFragment_ViewBinding implements Unbinder {
  private BalanceFragment target;

  @UiThread
  public BalanceFragment_ViewBinding(BalanceFragment target, View source) {
    this.target = target;

    // Each lookup is a required view. Utils.findRequiredViewAsType throws if the id is missing
    // from source or the view is not of the given class, so the string names the field in that
    // error.
    target.cdFiatValue = Utils.findRequiredViewAsType(source, R.id.cd_fiat_value, "field 'cdFiatValue'", CurrencyDisplay.class);
    target.tvUpdatedTime = Utils.findRequiredViewAsType(source, R.id.tv_updated_time, "field 'tvUpdatedTime'", TextView.class);
    target.tvFiatExchanger = Utils.findRequiredViewAsType(source, R.id.tv_fiat_exchanger, "field 'tvFiatExchanger'", TextView.class);
    target.tvConnectionState = Utils.findRequiredViewAsType(source, R.id.tv_connection_state, "field 'tvConnectionState'", TextView.class);
    target.rvAccounts = Utils.findRequiredViewAsType(source, R.id.rv_accounts, "field 'rvAccounts'", RecyclerView.class);
    target.pcBalanceChart = Utils.findRequiredViewAsType(source, R.id.coin_chart, "field 'pcBalanceChart'", PieChart.class);
    target.tvMsg = Utils.findRequiredViewAsType(source, R.id.dcent_dongle_connect_message, "field 'tvMsg'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BalanceFragment target = this.target;
    // Calling unbind twice throws, because the first call already dropped the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before its fields so this binding no longer holds on to the fragment.
    this.target = null;

    target.cdFiatValue = null;
    target.tvUpdatedTime = null;
    target.tvFiatExchanger = null;
    target.tvConnectionState = null;
    target.rvAccounts = null;
    target.pcBalanceChart = null;
    target.tvMsg = null;
  }
}
