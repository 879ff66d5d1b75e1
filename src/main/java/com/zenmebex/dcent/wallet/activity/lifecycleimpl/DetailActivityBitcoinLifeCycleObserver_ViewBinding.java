/*
 * Connects the Bitcoin detail observer to its layout. The constructor looks up each view by id and
 * stores it in the observer's field, and gives the send and receive buttons debounced listeners
 * that call the observer's click handlers. unbind reverses all of this. Unbinding works once: the
 * target is nulled first, so a second call throws.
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

public class DetailActivityBitcoinLifeCycleObserver_ViewBinding implements Unbinder {
  private DetailActivityBitcoinLifeCycleObserver target;

  private View sendButtonView;
  private View receiveButtonView;

  @UiThread
  public DetailActivityBitcoinLifeCycleObserver_ViewBinding(
      final DetailActivityBitcoinLifeCycleObserver target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from the source or the view has another type, so the
    // layout must hold all five views and both buttons.
    target.mQrButton = Utils.findRequiredViewAsType(source, R.id.iv_qr, "field 'mQrButton'", QrImageView.class);
    target.mCoinValue = Utils.findRequiredViewAsType(source, R.id.tv_coin_value, "field 'mCoinValue'", TextView.class);
    target.mTransactionList = Utils.findRequiredViewAsType(source, R.id.lv_transaction, "field 'mTransactionList'", ListView.class);
    target.cdFiatValue = Utils.findRequiredViewAsType(source, R.id.cd_fiat_value, "field 'cdFiatValue'", CurrencyDisplay.class);
    target.mSrlTransaction = Utils.findRequiredViewAsType(source, R.id.srl_transaction, "field 'mSrlTransaction'", SwipeRefreshLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_send, "method 'onClickSendButton'");
    sendButtonView = view;
    // The debounced listener drops clicks that follow too soon after one already handled, so a
    // double tap starts one send screen, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickSendButton(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_receive, "method 'OnClickReceiveButton'");
    receiveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.OnClickReceiveButton(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DetailActivityBitcoinLifeCycleObserver t = this.target;
    if (t == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    t.mQrButton = null;
    t.mCoinValue = null;
    t.mTransactionList = null;
    t.cdFiatValue = null;
    t.mSrlTransaction = null;

    // The button views are kept in fields only so their listeners can be removed here, releasing
    // the listeners' references to the target.
    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
    receiveButtonView.setOnClickListener(null);
    receiveButtonView = null;
  }
}
