/*
 * Wires an already-inflated activity layout to fields and handlers on a
 * VerifyPaymentRequestActivity, then undoes that wiring. The constructor finds each view by
 * resource id inside a source view, casts it, and stores it in the activity's field. It also
 * installs listeners that forward button clicks and memo touches to the activity's methods. Views
 * that carry listeners are kept here as well, so unbind can detach them after the activity's
 * fields are cleared.
 */
package com.zenmebex.dcent.wallet.paymentrequest;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class VerifyPaymentRequestActivity_ViewBinding implements Unbinder {
  private VerifyPaymentRequestActivity target;

  /**
   * Views that received a listener, kept so unbind can remove it even after the matching activity
   * field has been set to null.
   */
  private View btAcceptView;
  private View btDismissView;
  private View etMerchantMemoView;
  private View ivSignatureWarningView;

  @UiThread
  public VerifyPaymentRequestActivity_ViewBinding(VerifyPaymentRequestActivity target) {
    // The window's decor view is the search root, so every id must be in the activity's current
    // content view; construct this only after the content view is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  @SuppressLint("ClickableViewAccessibility")
  public VerifyPaymentRequestActivity_ViewBinding(final VerifyPaymentRequestActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws, naming the field, when the id is absent or the view has
    // another type, so a layout change fails at bind time rather than as a later null.
    target.tvMerchant = Utils.findRequiredViewAsType(source, R.id.tvMerchant, "field 'tvMerchant'", TextView.class);
    target.tvAmount = Utils.findRequiredViewAsType(source, R.id.tvAmount, "field 'tvAmount'", TextView.class);
    target.tvFiatAmount = Utils.findRequiredViewAsType(source, R.id.tvFiatAmount, "field 'tvFiatAmount'", TextView.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tvMessage, "field 'tvMessage'", TextView.class);
    target.tvErrorDetails = Utils.findRequiredViewAsType(source, R.id.tvErrorDetails, "field 'tvErrorDetails'", TextView.class);
    target.tvTimeExpires = Utils.findRequiredViewAsType(source, R.id.tvTimeExpires, "field 'tvTimeExpires'", TextView.class);
    target.tvTimeCreated = Utils.findRequiredViewAsType(source, R.id.tvTimeCreated, "field 'tvTimeCreated'", TextView.class);
    target.tvValid = Utils.findRequiredViewAsType(source, R.id.tvValid, "field 'tvValid'", TextView.class);
    // The view is looked up once and then cast separately because the same object becomes both the
    // field value and the listener holder. The description names both uses, so an error for a
    // missing id mentions both.
    view = Utils.findRequiredView(source, R.id.btAccept, "field 'btAccept' and method 'onAcceptClick'");
    target.btAccept = Utils.castView(view, R.id.btAccept, "field 'btAccept'", Button.class);
    btAcceptView = view;
    // The debouncing listener drops any click that arrives before the main thread has moved past
    // the current one, so a quick double tap reaches onAcceptClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAcceptClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btDismiss, "field 'btDismiss' and method 'onDismissClick'");
    target.btDismiss = Utils.castView(view, R.id.btDismiss, "field 'btDismiss'", Button.class);
    btDismissView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDismissClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.etMerchantMemo, "field 'etMerchantMemo' and method 'scrollIntoView'");
    target.etMerchantMemo = Utils.castView(view, R.id.etMerchantMemo, "field 'etMerchantMemo'", EditText.class);
    etMerchantMemoView = view;
    // The result of scrollIntoView becomes the touch result. True consumes the event, so the
    // EditText's own handling, such as focus and cursor placement, does not run; false lets that
    // handling proceed.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.scrollIntoView();
      }
    });
    target.llAmount = Utils.findRequiredViewAsType(source, R.id.llAmount, "field 'llAmount'", LinearLayout.class);
    target.llMessage = Utils.findRequiredViewAsType(source, R.id.llMessage, "field 'llMessage'", LinearLayout.class);
    target.llTime = Utils.findRequiredViewAsType(source, R.id.llTime, "field 'llTime'", LinearLayout.class);
    target.llTimeExpires = Utils.findRequiredViewAsType(source, R.id.llTimeExpires, "field 'llTimeExpires'", LinearLayout.class);
    target.llMessageToMerchant = Utils.findRequiredViewAsType(source, R.id.llMessageToMerchant, "field 'llMessageToMerchant'", LinearLayout.class);
    target.llErrorDetailsDisplay = Utils.findRequiredViewAsType(source, R.id.llErrorDetailsDisplay, "field 'llErrorDetailsDisplay'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.ivSignatureWarning, "field 'ivSignatureWarning' and method 'onSignatureWarningClick'");
    target.ivSignatureWarning = Utils.castView(view, R.id.ivSignatureWarning, "field 'ivSignatureWarning'", ImageView.class);
    ivSignatureWarningView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSignatureWarningClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VerifyPaymentRequestActivity target = this.target;
    // The target field is cleared before anything else, so a second call finds null here and
    // throws instead of touching views already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvMerchant = null;
    target.tvAmount = null;
    target.tvFiatAmount = null;
    target.tvMessage = null;
    target.tvErrorDetails = null;
    target.tvTimeExpires = null;
    target.tvTimeCreated = null;
    target.tvValid = null;
    target.btAccept = null;
    target.btDismiss = null;
    target.etMerchantMemo = null;
    target.llAmount = null;
    target.llMessage = null;
    target.llTime = null;
    target.llTimeExpires = null;
    target.llMessageToMerchant = null;
    target.llErrorDetailsDisplay = null;
    target.ivSignatureWarning = null;

    // The anonymous handlers capture the activity, so each listener is removed from its held view;
    // otherwise these views would keep the activity reachable.
    btAcceptView.setOnClickListener(null);
    btAcceptView = null;
    btDismissView.setOnClickListener(null);
    btDismissView = null;
    etMerchantMemoView.setOnTouchListener(null);
    etMerchantMemoView = null;
    ivSignatureWarningView.setOnClickListener(null);
    ivSignatureWarningView = null;
  }
}
