/*
 * Binds the six row views of a transaction-history view holder and releases them again. The
 * constructor looks each view up by id in the inflated row, casts it to the field's type and
 * stores it on the target holder. unbind clears the holder's fields and its own reference, so it
 * works once per binding.
 */
package com.zenmebex.dcent.wallet.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class AddressbookActivity$TransactionHistoryAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AddressbookActivity.TransactionHistoryAdapter.ViewHolder target;

  @UiThread
  public AddressbookActivity$TransactionHistoryAdapter$ViewHolder_ViewBinding(AddressbookActivity.TransactionHistoryAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from source or the view has another type;
    // the quoted field name appears in that error.
    target.tv_date = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tv_date'", TextView.class);
    target.cl_row = Utils.findRequiredViewAsType(source, R.id.cl_row, "field 'cl_row'", ConstraintLayout.class);
    target.tv_send_or_receive = Utils.findRequiredViewAsType(source, R.id.tv_send_or_receive, "field 'tv_send_or_receive'", TextView.class);
    target.tv_time = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tv_time'", TextView.class);
    target.tv_address = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'tv_address'", TextView.class);
    target.tv_label = Utils.findRequiredViewAsType(source, R.id.tv_label, "field 'tv_label'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddressbookActivity.TransactionHistoryAdapter.ViewHolder target = this.target;
    // Clearing target first makes a second unbind call fail here instead of silently nulling
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_date = null;
    target.cl_row = null;
    target.tv_send_or_receive = null;
    target.tv_time = null;
    target.tv_address = null;
    target.tv_label = null;
  }
}
