/*
 * Connects AccountItemFragment's view fields and click handlers to the inflated layout, and undoes
 * that on unbind. The constructor finds each view by id in the source view, casts it to the
 * field's type and stores it on the target. It keeps its own reference to the three clickable
 * views. Clicks pass through DebouncingOnClickListener, which drops rapid repeat taps, before
 * reaching the fragment's matching handler with the clicked view.
 */
package com.zenmebex.dcent.wallet.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;

public class AccountItemFragment_ViewBinding implements Unbinder {
  private AccountItemFragment target;

  /**
   * References to the clickable views are held here so unbind can remove their listeners even
   * after the fragment's fields are nulled.
   */
  private View llAccountView;

  private View btnSendView;

  private View btnReceiveView;

  @UiThread
  public AccountItemFragment_ViewBinding(final AccountItemFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the layout; the description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.llAccount, "field 'llAccount' and method 'onClickAccount'");
    target.llAccount = Utils.castView(view, R.id.llAccount, "field 'llAccount'", LinearLayout.class);
    llAccountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickAccount(clicked);
      }
    });
    target.tv_coin_value = Utils.findRequiredViewAsType(source, R.id.tv_coin_value, "field 'tv_coin_value'", TextView.class);
    target.cd_fiat_value = Utils.findRequiredViewAsType(source, R.id.cd_fiat_value, "field 'cd_fiat_value'", CurrencyDisplay.class);
    view = Utils.findRequiredView(source, R.id.btn_send, "field 'btn_send' and method 'onClickSend'");
    target.btn_send = Utils.castView(view, R.id.btn_send, "field 'btn_send'", Button.class);
    btnSendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickSend(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_receive, "field 'btn_receive' and method 'onClickReceive'");
    target.btn_receive = Utils.castView(view, R.id.btn_receive, "field 'btn_receive'", Button.class);
    btnReceiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickReceive(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AccountItemFragment target = this.target;
    // Nulling target first makes a second unbind call fail here instead of touching
    // already-cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llAccount = null;
    target.tv_coin_value = null;
    target.cd_fiat_value = null;
    target.btn_send = null;
    target.btn_receive = null;

    // Removing the listeners drops the anonymous classes, and with them their hold on the
    // fragment.
    llAccountView.setOnClickListener(null);
    llAccountView = null;
    btnSendView.setOnClickListener(null);
    btnSendView = null;
    btnReceiveView.setOnClickListener(null);
    btnReceiveView = null;
  }
}
