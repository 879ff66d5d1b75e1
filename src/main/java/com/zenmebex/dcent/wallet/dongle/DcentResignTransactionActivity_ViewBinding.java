/*
 * Connects DcentResignTransactionActivity to its layout. The constructor looks up each required
 * view by id, assigns it to the matching activity field, and gives each of the four buttons a
 * click listener that calls the activity's handler. unbind undoes this by clearing the fields and
 * removing the listeners, and it may run only once.
 */
package com.zenmebex.dcent.wallet.dongle;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class DcentResignTransactionActivity_ViewBinding implements Unbinder {
  private DcentResignTransactionActivity target;

  /**
   * The button views are kept here so unbind can remove their listeners after the activity's
   * fields are cleared.
   */
  private View rebroadcastButtonView;

  private View increaseFeeButtonView;

  private View cancelButtonView;

  private View okButtonView;

  @UiThread
  public DcentResignTransactionActivity_ViewBinding(DcentResignTransactionActivity target) {
    // Searches from the window's decor view, so the layout must already be set; onCreate calls
    // setContentView before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DcentResignTransactionActivity_ViewBinding(final DcentResignTransactionActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // text names the field in that error.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_dialog_title, "field 'tvTitle'", TextView.class);
    target.tvSignDesc = Utils.findRequiredViewAsType(source, R.id.tv_sign_desc, "field 'tvSignDesc'", TextView.class);
    target.pbProgress = Utils.findRequiredViewAsType(source, R.id.pb_progress, "field 'pbProgress'", ProgressBar.class);
    target.tvTransactionDetail = Utils.findRequiredViewAsType(source, R.id.tv_transaction_detail, "field 'tvTransactionDetail'", TextView.class);
    target.tvProgressMessage = Utils.findRequiredViewAsType(source, R.id.tv_progress_message, "field 'tvProgressMessage'", TextView.class);
    // Each button is looked up once, stored for unbind, cast to Button and given a
    // DebouncingOnClickListener, which filters rapid repeat clicks before calling the handler.
    view = Utils.findRequiredView(source, R.id.btn_rebroadcast, "field 'btnRebroadcast' and method 'onRebroadcastClick'");
    target.btnRebroadcast = Utils.castView(view, R.id.btn_rebroadcast, "field 'btnRebroadcast'", Button.class);
    rebroadcastButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onRebroadcastClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_increasefee, "field 'btnIncreaseFee' and method 'onIncreaseFeeClick'");
    target.btnIncreaseFee = Utils.castView(view, R.id.btn_increasefee, "field 'btnIncreaseFee'", Button.class);
    increaseFeeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onIncreaseFeeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onCancelClick'");
    target.btnCancel = Utils.castView(view, R.id.btn_cancel, "field 'btnCancel'", Button.class);
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCancelClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onOkClick'");
    target.btnOk = Utils.castView(view, R.id.btn_ok, "field 'btnOk'", Button.class);
    okButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onOkClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DcentResignTransactionActivity target = this.target;
    // A second call throws IllegalStateException, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvSignDesc = null;
    target.pbProgress = null;
    target.tvTransactionDetail = null;
    target.tvProgressMessage = null;
    target.btnRebroadcast = null;
    target.btnIncreaseFee = null;
    target.btnCancel = null;
    target.btnOk = null;

    // Removing the listeners means the views no longer hold the activity through them.
    rebroadcastButtonView.setOnClickListener(null);
    rebroadcastButtonView = null;
    increaseFeeButtonView.setOnClickListener(null);
    increaseFeeButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    okButtonView.setOnClickListener(null);
    okButtonView = null;
  }
}
