/*
 * Binds twelve views from a layout to the fields of a TransactionDetailCommonLifecycleObserver,
 * and later clears them. The constructor finds each view under source by id, checks it against the
 * declared type and writes it into the target, including tvTxId and tvConfirmed. unbind forgets
 * the target and nulls the same twelve fields. A second unbind throws, so callers must unbind at
 * most once.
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

public class TransactionDetailCommonLifecycleObserver_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null afterwards signals that the bindings are
   * cleared.
   */
  private TransactionDetailCommonLifecycleObserver target;

  @UiThread
  public TransactionDetailCommonLifecycleObserver_ViewBinding(TransactionDetailCommonLifecycleObserver target,
      View source) {
    this.target = target;

    // A missing id or a view of the wrong type makes the lookup throw, leaving earlier fields
    // assigned and later ones unset.
    target.tvConfirmations = Utils.findRequiredViewAsType(source, R.id.tvConfirmations, "field 'tvConfirmations'", TextView.class);
    target.tcdConfirmations = Utils.findRequiredViewAsType(source, R.id.tcdConfirmations, "field 'tcdConfirmations'", TransactionConfirmationsDisplay.class);
    target.tvTxId = Utils.findRequiredViewAsType(source, R.id.tvTxId, "field 'tvTxId'", TextView.class);
    target.tvHash = Utils.findRequiredViewAsType(source, R.id.tvHash, "field 'tvHash'", TransactionDetailsLabel.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.llInputs = Utils.findRequiredViewAsType(source, R.id.llInputs, "field 'llInputs'", LinearLayout.class);
    target.llOutputs = Utils.findRequiredViewAsType(source, R.id.llOutputs, "field 'llOutputs'", LinearLayout.class);
    target.tvAmount = Utils.findRequiredViewAsType(source, R.id.tvAmount, "field 'tvAmount'", TextView.class);
    target.tvFee = Utils.findRequiredViewAsType(source, R.id.tvFee, "field 'tvFee'", TextView.class);
    target.tvDesc = Utils.findRequiredViewAsType(source, R.id.tvDesc, "field 'tvDesc'", TextView.class);
    target.tvConfirmed = Utils.findRequiredViewAsType(source, R.id.tvConfirmed, "field 'tvConfirmed'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // this.target is cleared before the fields, so a repeated call fails at the null check and
    // cannot null the fields twice.
    TransactionDetailCommonLifecycleObserver target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Releasing every reference keeps the observer from holding these views once unbind returns.
    target.tvConfirmations = null;
    target.tcdConfirmations = null;
    target.tvTxId = null;
    target.tvHash = null;
    target.tvDate = null;
    target.tvTime = null;
    target.llInputs = null;
    target.llOutputs = null;
    target.tvAmount = null;
    target.tvFee = null;
    target.tvDesc = null;
    target.tvConfirmed = null;
  }
}
