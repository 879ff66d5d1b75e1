/*
 * Connects DetailActivityRippleLifecycleObserver to its layout. The constructor looks up each
 * required view by id and assigns it to the observer's fields, then attaches click listeners that
 * call the observer's send and receive handlers. unbind reverses this by nulling the fields and
 * detaching the listeners, and it may be called only once.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.customview.QrImageView;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;

public class DetailActivityRippleLifecycleObserver_ViewBinding implements Unbinder {
  private DetailActivityRippleLifecycleObserver target;

  /**
   * Kept so unbind can detach the listeners from the same views they were set on.
   */
  private View sendButtonView;
  private View receiveButtonView;

  @UiThread
  public DetailActivityRippleLifecycleObserver_ViewBinding(DetailActivityRippleLifecycleObserver target,
      View source) {
    this.target = target;

    // Each lookup fails with the quoted field name in its message when the id is missing or the
    // view has another type, so a layout lacking any of these ids cannot be bound.
    target.mQrButton = Utils.findRequiredViewAsType(source, R.id.iv_qr, "field 'mQrButton'", QrImageView.class);
    target.mCoinValue = Utils.findRequiredViewAsType(source, R.id.tv_coin_value, "field 'mCoinValue'", TextView.class);
    target.mTransactionList = Utils.findRequiredViewAsType(source, R.id.lv_transaction, "field 'mTransactionList'", ListView.class);
    target.cdFiatValue = Utils.findRequiredViewAsType(source, R.id.cd_fiat_value, "field 'cdFiatValue'", CurrencyDisplay.class);
    target.mSrlTransaction = Utils.findRequiredViewAsType(source, R.id.srl_transaction, "field 'mSrlTransaction'", SwipeRefreshLayout.class);

    sendButtonView = Utils.findRequiredView(source, R.id.btn_send, "method 'onClickSendButton'");
    // The debouncing listener drops repeat clicks until the first one has been handled, so a quick
    // double tap does not start the screen twice.
    sendButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickSendButton(clicked);
      }
    });
    receiveButtonView = Utils.findRequiredView(source, R.id.btn_receive, "method 'OnClickReceiveButton'");
    receiveButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.OnClickReceiveButton(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DetailActivityRippleLifecycleObserver target = this.target;
    // Clearing target marks this binding as used, so a second unbind throws instead of nulling
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mQrButton = null;
    target.mCoinValue = null;
    target.mTransactionList = null;
    target.cdFiatValue = null;
    target.mSrlTransaction = null;

    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
    receiveButtonView.setOnClickListener(null);
    receiveButtonView = null;
  }
}
