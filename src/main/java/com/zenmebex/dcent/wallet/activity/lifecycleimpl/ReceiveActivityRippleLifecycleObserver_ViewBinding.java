/*
 * Binds a Ripple receive observer to its layout. The constructor looks up the QR image, the
 * address text and the share button by id under the given root, with ButterKnife's Utils failing
 * fast on a missing or mistyped view, and wires share-button clicks to the observer's
 * onClickShare. unbind clears those fields and detaches the listener, and a second call is
 * rejected.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.customview.QrImageView;

public class ReceiveActivityRippleLifecycleObserver_ViewBinding implements Unbinder {
  private ReceiveActivityRippleLifecycleObserver target;

  /**
   * Kept apart from the observer's field so the listener can still be removed in unbind after that
   * field is nulled.
   */
  private View shareButtonView;

  @UiThread
  public ReceiveActivityRippleLifecycleObserver_ViewBinding(
      final ReceiveActivityRippleLifecycleObserver target, View source) {
    this.target = target;

    View view;
    target.mQrButton = Utils.findRequiredViewAsType(source, R.id.iv_qr, "field 'mQrButton'", QrImageView.class);
    target.mTvAddress = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'mTvAddress'", TextView.class);
    // The description string names both the field and the click method so a lookup failure reports
    // every binding that depends on this view.
    view = Utils.findRequiredView(source, R.id.btn_share, "field 'mShareButton' and method 'onClickShare'");
    target.mShareButton = Utils.castView(view, R.id.btn_share, "field 'mShareButton'", Button.class);
    shareButtonView = view;
    // Debounced, so a rapid second tap before the first click is processed is ignored instead of
    // opening two share choosers.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickShare(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ReceiveActivityRippleLifecycleObserver target = this.target;
    // Guards against double unbinding; target becomes null on the first call, so this check is
    // what a repeat call hits.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mQrButton = null;
    target.mTvAddress = null;
    target.mShareButton = null;

    // Without this, the anonymous listener would keep referencing the observer through the
    // captured target even after unbind.
    shareButtonView.setOnClickListener(null);
    shareButtonView = null;
  }
}
