/*
 * Connects an Ethereum receive observer to its layout. The constructor finds the QR image, the
 * address text and the share button under the given root by id, stores them in the observer's
 * fields, and sends share-button clicks to onClickShare. ButterKnife's Utils throws if a required
 * view is missing or has the wrong type. unbind undoes all of this and may run only once.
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

public class ReceiveActivityEthereumLifecycleObserver_ViewBinding implements Unbinder {
  private ReceiveActivityEthereumLifecycleObserver target;

  /**
   * Holds the share button as a plain View so unbind can remove its listener after the observer's
   * field is cleared.
   */
  private View shareButtonView;

  @UiThread
  public ReceiveActivityEthereumLifecycleObserver_ViewBinding(
      final ReceiveActivityEthereumLifecycleObserver target, View source) {
    this.target = target;

    View view;
    target.mQrButton = Utils.findRequiredViewAsType(source, R.id.iv_qr, "field 'mQrButton'", QrImageView.class);
    target.mTvAddress = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'mTvAddress'", TextView.class);
    // The button is fetched once as a View so the same instance serves both the field cast and the
    // listener registration.
    view = Utils.findRequiredView(source, R.id.btn_share, "field 'mShareButton' and method 'onClickShare'");
    target.mShareButton = Utils.castView(view, R.id.btn_share, "field 'mShareButton'", Button.class);
    shareButtonView = view;
    // The debouncing listener drops a click that arrives before the previous one has been handled,
    // so a double tap calls onClickShare once.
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
    ReceiveActivityEthereumLifecycleObserver target = this.target;
    // A second unbind throws here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mQrButton = null;
    target.mTvAddress = null;
    target.mShareButton = null;

    // Removing the listener lets the button drop the captured observer, so the view no longer
    // keeps it reachable.
    shareButtonView.setOnClickListener(null);
    shareButtonView = null;
  }
}
