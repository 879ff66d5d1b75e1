/*
 * Connects the activity's annotated view fields and its two click handlers to views in a layout,
 * and releases them again. The constructors look up each required view by ID and assign it to the
 * activity's field. They also attach debounced click listeners that call onOkButtonClick and
 * onCancelButtonClick. unbind clears those fields and listeners, and may be called only once per
 * binding.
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

public class DcentEthSignTransactionActivity_ViewBinding implements Unbinder {
  private DcentEthSignTransactionActivity target;

  private View okButtonView;

  private View cancelButtonView;

  @UiThread
  public DcentEthSignTransactionActivity_ViewBinding(DcentEthSignTransactionActivity target) {
    // Uses the window's decor view as the search root, so it must run after setContentView has
    // inflated the layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DcentEthSignTransactionActivity_ViewBinding(final DcentEthSignTransactionActivity target,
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
    // The button views are kept in their own fields so that unbind can remove their listeners
    // after the activity's fields are set to null.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onCancelButtonClick'");
    target.btnCancel = Utils.castView(view, R.id.btn_cancel, "field 'btnCancel'", Button.class);
    cancelButtonView = view;
    // DebouncingOnClickListener drops a click that arrives while an earlier click from these
    // listeners is still being handled, so rapid double taps do not run the handler twice.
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
    DcentEthSignTransactionActivity target = this.target;
    // Nulling target marks this binding as released, so a second unbind call throws here instead
    // of clearing the fields again.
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
