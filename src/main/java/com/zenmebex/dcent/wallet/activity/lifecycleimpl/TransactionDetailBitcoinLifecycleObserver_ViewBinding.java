/*
 * Binds eleven views from a layout to the fields of a TransactionDetailBitcoinLifecycleObserver,
 * and later clears them. The constructor finds each view under source by its id and stores it,
 * cast to the expected type, in the matching target field. unbind sets the same fields back to
 * null. unbind may run only once, because it clears the stored target and a second call then
 * throws.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.customview.TransactionConfirmationsDisplay;
import com.zenmebex.dcent.wallet.customview.TransactionDetailsLabel;

public class TransactionDetailBitcoinLifecycleObserver_ViewBinding implements Unbinder {
  /**
   * Holds the target from construction until unbind; a null here means the bindings are already
   * cleared.
   */
  private TransactionDetailBitcoinLifecycleObserver target;

  @UiThread
  public TransactionDetailBitcoinLifecycleObserver_ViewBinding(TransactionDetailBitcoinLifecycleObserver target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing under source or the view has another type. Fields
    // assigned before such a failure stay set.
    target.tvHash = Utils.findRequiredViewAsType(source, R.id.tvHash, "field 'tvHash'", TransactionDetailsLabel.class);
    target.transactionConfirmationsDisplay = Utils.findRequiredViewAsType(source, R.id.tcdConfirmations, "field 'transactionConfirmationsDisplay'", TransactionConfirmationsDisplay.class);
    target.tvConfirmations = Utils.findRequiredViewAsType(source, R.id.tvConfirmations, "field 'tvConfirmations'", TextView.class);
    target.tvConfirmed = Utils.findRequiredViewAsType(source, R.id.tvConfirmed, "field 'tvConfirmed'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.llInputs = Utils.findRequiredViewAsType(source, R.id.llInputs, "field 'llInputs'", LinearLayout.class);
    target.llOutputs = Utils.findRequiredViewAsType(source, R.id.llOutputs, "field 'llOutputs'", LinearLayout.class);
    target.tvAmount = Utils.findRequiredViewAsType(source, R.id.tvAmount, "field 'tvAmount'", TextView.class);
    target.tvFee = Utils.findRequiredViewAsType(source, R.id.tvFee, "field 'tvFee'", TextView.class);
    target.tvDesc = Utils.findRequiredViewAsType(source, R.id.tvDesc, "field 'tvDesc'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The local copy lets this.target be cleared before the fields are, so a repeated call stops
    // at the null check and never reaches the field writes.
    TransactionDetailBitcoinLifecycleObserver target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field means the target no longer holds these views after unbind.
    target.tvHash = null;
    target.transactionConfirmationsDisplay = null;
    target.tvConfirmations = null;
    target.tvConfirmed = null;
    target.tvDate = null;
    target.tvTime = null;
    target.llInputs = null;
    target.llOutputs = null;
    target.tvAmount = null;
    target.tvFee = null;
    target.tvDesc = null;
  }
}
