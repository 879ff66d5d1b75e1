/*
 * Binds the signing activity's views and button handlers. The constructor looks up each field's
 * view by id, casts it to the field's type and installs click listeners that call the activity's
 * cancel and OK handlers. unbind reverses this by clearing the fields and the listeners, and it
 * may be called only once. The activity reaches this class through ButterKnife.bind(this), after
 * setContentView.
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

public class DcentRippleSignTransactionActivity_ViewBinding implements Unbinder {
  private DcentRippleSignTransactionActivity target;

  private View cancelButtonView;

  private View okButtonView;

  @UiThread
  public DcentRippleSignTransactionActivity_ViewBinding(
      DcentRippleSignTransactionActivity target) {
    // Defaults to the window's decor view, so the lookups cover the whole content set by
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DcentRippleSignTransactionActivity_ViewBinding(
      final DcentRippleSignTransactionActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has another type; the quoted text names
    // the field in that error.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_dialog_title, "field 'tvTitle'", TextView.class);
    target.ivDongle = Utils.findRequiredViewAsType(source, R.id.iv_dcent, "field 'ivDongle'", ImageView.class);
    target.tvSignDesc = Utils.findRequiredViewAsType(source, R.id.tv_sign_desc, "field 'tvSignDesc'", TextView.class);
    target.pbProgress = Utils.findRequiredViewAsType(source, R.id.pb_progress, "field 'pbProgress'", ProgressBar.class);
    target.tvTransactionDetail = Utils.findRequiredViewAsType(source, R.id.tv_transaction_detail, "field 'tvTransactionDetail'", TextView.class);
    target.tvProgressMessage = Utils.findRequiredViewAsType(source, R.id.tv_progress_message, "field 'tvProgressMessage'", TextView.class);
    target.tvAddress = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'tvAddress'", TextView.class);
    target.etLabel = Utils.findRequiredViewAsType(source, R.id.et_label, "field 'etLabel'", EditText.class);
    // The buttons are also kept as plain views, so unbind can remove their listeners after the
    // fields are cleared.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onCancelButtonClick'");
    target.btnCancel = Utils.castView(view, R.id.btn_cancel, "field 'btnCancel'", Button.class);
    cancelButtonView = view;
    // The debouncing listener drops a repeated tap that arrives before the previous click's reset
    // has run on the main thread.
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
    DcentRippleSignTransactionActivity target = this.target;
    // A second call finds target already null and throws, so the bindings can be cleared only
    // once.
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

    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    okButtonView.setOnClickListener(null);
    okButtonView = null;
  }
}
