/*
 * Binds the progress dialog's eight annotated fields to views in the inflated layout, and clears
 * them again on unbind. Every lookup is required: a missing id or a view of the wrong type throws,
 * and the message names the field.
 */
package com.zenmebex.dcent.wallet.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class DcentProgressDialog_ViewBinding implements Unbinder {
  private DcentProgressDialog target;

  @UiThread
  public DcentProgressDialog_ViewBinding(DcentProgressDialog target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_dialog_title, "field 'tvTitle'", TextView.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'tvMessage'", TextView.class);
    target.tvAccount = Utils.findRequiredViewAsType(source, R.id.tv_account, "field 'tvAccount'", TextView.class);
    target.tvAccountStatus = Utils.findRequiredViewAsType(source, R.id.tv_account_status, "field 'tvAccountStatus'", TextView.class);
    target.pbAccountProgress = Utils.findRequiredViewAsType(source, R.id.pb_account_progress, "field 'pbAccountProgress'", ProgressBar.class);
    target.tvAddress = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'tvAddress'", TextView.class);
    target.tvAddressStatus = Utils.findRequiredViewAsType(source, R.id.tv_address_status, "field 'tvAddressStatus'", TextView.class);
    target.pbAddressProgress = Utils.findRequiredViewAsType(source, R.id.pb_address_progress, "field 'pbAddressProgress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DcentProgressDialog target = this.target;
    // unbind works only once. The first call clears target, so any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the old view tree while the retained fragment lives on. Any
    // update method called afterwards would hit these null references.
    target.tvTitle = null;
    target.tvMessage = null;
    target.tvAccount = null;
    target.tvAccountStatus = null;
    target.pbAccountProgress = null;
    target.tvAddress = null;
    target.tvAddressStatus = null;
    target.pbAddressProgress = null;
  }
}
