/*
 * Wires MarketPriceFragment's view fields and click handlers when the binding is constructed, and
 * undoes that wiring in unbind. Four fields are looked up as required views, so a missing id fails
 * at bind time. The two clickable views are also stored here, because unbind needs them to detach
 * their listeners after the fragment's own fields are cleared.
 */
package com.zenmebex.dcent.wallet.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

/**
 * Connects the market tab's fields and click handlers to its inflated views (the binding
 * ButterKnife.bind(this, v) looks up for MarketPriceFragment). Each clickable view is kept so
 * unbind can detach its listener.
 */
public class MarketPriceFragment_ViewBinding implements Unbinder {
  private MarketPriceFragment target;

  private View tvCurrentMarketView;

  private View tvMarketPriceLiveView;

  @UiThread
  public MarketPriceFragment_ViewBinding(final MarketPriceFragment target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method that need this id; ButterKnife uses it in
    // the exception it throws when the view is absent.
    view = Utils.findRequiredView(source, R.id.tv_current_market, "field 'tvCurrentMarket' and method 'OnCurrentMarketClick'");
    target.tvCurrentMarket = Utils.castView(view, R.id.tv_current_market, "field 'tvCurrentMarket'", TextView.class);
    // Kept locally because unbind must still reach this view after target.tvCurrentMarket has been
    // set to null.
    tvCurrentMarketView = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been dispatched,
    // so a double tap calls OnCurrentMarketClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.OnCurrentMarketClick();
      }
    });
    target.tvUpdatedTime = Utils.findRequiredViewAsType(source, R.id.tv_latest_time, "field 'tvUpdatedTime'", TextView.class);
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'rvList'", RecyclerView.class);
    target.srlMarketprice = Utils.findRequiredViewAsType(source, R.id.srl_marketprice, "field 'srlMarketprice'", SwipeRefreshLayout.class);
    // This view has a click handler but no field in the fragment, so this binding holds the only
    // reference used to remove its listener.
    view = Utils.findRequiredView(source, R.id.tv_market_price_live, "method 'OnMarketPriceLiveClick'");
    tvMarketPriceLiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.OnMarketPriceLiveClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MarketPriceFragment target = this.target;
    // A second unbind throws. Clearing target first means the check fails on any later call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields drops its references to views that are about to be destroyed.
    target.tvCurrentMarket = null;
    target.tvUpdatedTime = null;
    target.rvList = null;
    target.srlMarketprice = null;

    // Listeners are detached so the views no longer hold the anonymous classes, which capture the
    // fragment.
    tvCurrentMarketView.setOnClickListener(null);
    tvCurrentMarketView = null;
    tvMarketPriceLiveView.setOnClickListener(null);
    tvMarketPriceLiveView = null;
  }
}
