/*
 * Binds the sign-transaction activity's ten view fields and its two button handlers to views in
 * its layout, and clears them again in unbind. The one-argument constructor uses the window's
 * decor view as the root for lookups. findRequiredView fails with an error naming the field if a
 * layout id is missing. Clicks pass through DebouncingOnClickListener before reaching
 * onCancelButtonClick or onOkButtonClick.
 */
package com.zenmebex.dcent.wallet.dongle;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class DcentSignTransactionActivity_ViewBinding implements Unbinder {
  private DcentSignTransactionActivity target;

  /**
   * These keep references to the button views so unbind can remove their click listeners later.
   */
  private View cancelButtonView;
  private View okButtonView;

  @UiThread
  public DcentSignTransactionActivity_ViewBinding(DcentSignTransactionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DcentSignTransactionActivity_ViewBinding(final DcentSignTransactionActivity target,
      View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_dialog_title, "field 'tvTitle'", TextView.class);
    target.ivDongle = Utils.findRequiredViewAsType(source, R.id.iv_dcent, "field 'ivDongle'", ImageView.class);
    target.tvSignDesc = Utils.findRequiredViewAsType(source, R.id.tv_sign_desc, "field 'tvSignDesc'", TextView.class);
    target.pbProgress = Utils.findRequiredViewAsType(source, R.id.pb_progress, "field 'pbProgress'", ProgressBar.class);
    target.tvTransactionDetail = Utils.findRequiredViewAsType(source, R.id.tv_transaction_detail, "field 'tvTransactionDetail'", TextView.class);
    target.tvProgressMessage = Utils.findRequiredViewAsType(source, R.id.tv_progress_message, "field 'tvProgressMessage'", TextView.class);
    target.tvAddress = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'tvAddress'", TextView.class);
    target.etLabel = Utils.findRequiredViewAsType(source, R.id.et_label, "field 'etLabel'", EditText.class);
    // The cancel button is found once and used both for the btnCancel field and for its click
    // listener.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onCancelButtonClick'");
    target.btnCancel = Utils.castView(view, R.id.btn_cancel, "field 'btnCancel'", Button.class);
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCancelButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onOkButtonClick'");
    target.btnOk = Utils.castView(view, R.id.btn_ok, "field 'btnOk'", Button.class);
    okButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onOkButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DcentSignTransactionActivity target = this.target;
    // target is cleared first, so a second unbind call throws instead of clearing the bindings
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.ivDongle = null;
    target.tvSignDesc = null;
    target.pbProgress = null;
    target.tvTransactionDetail = null;
    target.tvProgressMessage = null;
    target.tvAddress = null;
    target.etLabel = null;
    target.btnCancel = null;
    target.btnOk = null;

    // Removing the listeners stops later clicks from calling into an activity whose fields are now
    // null.
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    okButtonView.setOnClickListener(null);
    okButtonView = null;
  }
}
