/*
 * Connects the name, address and balance text views of one account row to the matching fields of
 * the view holder, and clears those fields again on unbind. The constructor must run on the UI
 * thread, and unbind may be called only once.
 */
package com.zenmebex.dcent.wallet.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class EthereumAccountSelectDialog$SyncAccountViewHolder_ViewBinding implements Unbinder {
  private EthereumAccountSelectDialog.SyncAccountViewHolder target;

  @UiThread
  public EthereumAccountSelectDialog$SyncAccountViewHolder_ViewBinding(EthereumAccountSelectDialog.SyncAccountViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails with an error naming the field if the row layout lacks the ID or the view
    // is not a TextView.
    target.tv_accountName = Utils.findRequiredViewAsType(source, R.id.tv_accountName, "field 'tv_accountName'", TextView.class);
    target.tv_accountAddress = Utils.findRequiredViewAsType(source, R.id.tv_accountAddress, "field 'tv_accountAddress'", TextView.class);
    target.tv_accountBalance = Utils.findRequiredViewAsType(source, R.id.tv_accountBalance, "field 'tv_accountBalance'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EthereumAccountSelectDialog.SyncAccountViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the fields makes any second unbind call hit the check above.
    this.target = null;

    target.tv_accountName = null;
    target.tv_accountAddress = null;
    target.tv_accountBalance = null;
  }
}
