/*
 * Connects the dialog's swipe refresh layout, account list, empty label and title to its fields
 * from the inflated view, and nulls them on unbind. ButterKnife.bind in onCreateView uses this
 * binding, so the fields are set before onViewCreated uses them.
 */
package com.zenmebex.dcent.wallet.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class EthereumAccountSelectDialog_ViewBinding implements Unbinder {
  private EthereumAccountSelectDialog target;

  @UiThread
  public EthereumAccountSelectDialog_ViewBinding(EthereumAccountSelectDialog target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field if the layout lacks the ID or the view has
    // another type.
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.slr_accounts, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.rv_accounts = Utils.findRequiredViewAsType(source, R.id.rv_accounts, "field 'rv_accounts'", RecyclerView.class);
    target.tv_emptyAccounts = Utils.findRequiredViewAsType(source, R.id.tv_emptyAccounts, "field 'tv_emptyAccounts'", TextView.class);
    target.tv_coin_select_dialog_title = Utils.findRequiredViewAsType(source, R.id.tv_coin_select_dialog_title, "field 'tv_coin_select_dialog_title'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EthereumAccountSelectDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes a second unbind throw instead of touching the fields again.
    this.target = null;

    target.mSwipeRefreshLayout = null;
    target.rv_accounts = null;
    target.tv_emptyAccounts = null;
    target.tv_coin_select_dialog_title = null;
  }
}
