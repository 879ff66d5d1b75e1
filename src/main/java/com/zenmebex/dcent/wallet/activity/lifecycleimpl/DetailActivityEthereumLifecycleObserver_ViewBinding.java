/*
 * Connects the Ethereum detail observer to its layout. Six views, including the transaction
 * history link text, are looked up by id and stored in the observer's fields. The send and receive
 * buttons get debounced listeners that call the observer's click handlers. unbind clears the
 * fields and the listeners and can run once; a later call throws IllegalStateException.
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

public class DetailActivityEthereumLifecycleObserver_ViewBinding implements Unbinder {
  private DetailActivityEthereumLifecycleObserver target;

  private View sendButtonView;
  private View receiveButtonView;

  @UiThread
  public DetailActivityEthereumLifecycleObserver_ViewBinding(
      final DetailActivityEthereumLifecycleObserver target, View source) {
    this.target = target;

    View view;
    // Every lookup is required, so the layout must contain each id with the named view type, or
    // the constructor throws before the buttons are wired.
    target.mQrButton = Utils.findRequiredViewAsType(source, R.id.iv_qr, "field 'mQrButton'", QrImageView.class);
    target.mCoinValue = Utils.findRequiredViewAsType(source, R.id.tv_coin_value, "field 'mCoinValue'", TextView.class);
    target.mTransactionList = Utils.findRequiredViewAsType(source, R.id.lv_transaction, "field 'mTransactionList'", ListView.class);
    target.cdFiatValue = Utils.findRequiredViewAsType(source, R.id.cd_fiat_value, "field 'cdFiatValue'", CurrencyDisplay.class);
    target.mTxHistoryLink = Utils.findRequiredViewAsType(source, R.id.tv_transaction_history_link, "field 'mTxHistoryLink'", TextView.class);
    target.mSrlTransaction = Utils.findRequiredViewAsType(source, R.id.srl_transaction, "field 'mSrlTransaction'", SwipeRefreshLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_send, "method 'onClickSendButton'");
    sendButtonView = view;
    // Clicks that follow too soon after one already handled are ignored, which keeps a single tap
    // from opening two send screens.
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
    DetailActivityEthereumLifecycleObserver t = this.target;
    if (t == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields makes it the marker that unbinding has already happened.
    this.target = null;

    t.mQrButton = null;
    t.mCoinValue = null;
    t.mTransactionList = null;
    t.cdFiatValue = null;
    t.mTxHistoryLink = null;
    t.mSrlTransaction = null;

    // Removing the listeners drops the buttons' hold on the observer, whose fields were already
    // nulled above.
    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
    receiveButtonView.setOnClickListener(null);
    receiveButtonView = null;
  }
}
