/*
 * Binds a Bitcoin send observer to the send form's views and routes user input to its handlers.
 * The constructor fills thirteen view fields by id under the given root and attaches listeners.
 * Click listeners on the camera, paste, send-confirm and favorite buttons call parameterless
 * handlers. Touch listeners on the amount and description fields pass the observer's boolean
 * result back as the touch outcome. unbind nulls every field, removes all six listeners, and
 * throws if called again.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatSpinner;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;

public class SendActivityBitcoinLifecycleObserver_ViewBinding implements Unbinder {
  private SendActivityBitcoinLifecycleObserver target;

  /**
   * Each of the six View fields below holds a view that received a listener, so unbind can remove
   * it independently of the observer's fields.
   */
  private View btnCameraView;

  private View btnPasteView;

  /**
   * Kept for removing the touch listener, which uses setOnTouchListener rather than a click
   * listener.
   */
  private View etAmountView;

  private View etTransactionLabelView;

  private View btnSendConfirmView;

  private View btnFavoriteView;

  /**
   * The lint suppression covers the touch listeners on the EditTexts, which are set without a
   * matching performClick call.
   */
  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public SendActivityBitcoinLifecycleObserver_ViewBinding(
      final SendActivityBitcoinLifecycleObserver target, View source) {
    this.target = target;

    View view;
    target.tvCoinValue = Utils.findRequiredViewAsType(source, R.id.tv_coin_value, "field 'tvCoinValue'", TextView.class);
    target.cdFiatValue = Utils.findRequiredViewAsType(source, R.id.cd_fiat_value, "field 'cdFiatValue'", CurrencyDisplay.class);
    view = Utils.findRequiredView(source, R.id.btn_camera, "field 'btnCamera' and method 'onClickCamera'");
    target.btnCamera = Utils.castView(view, R.id.btn_camera, "field 'btnCamera'", ImageButton.class);
    btnCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickCamera();
      }
    });
    // The paste button is both stored on the observer and wired to onClickPaste, so the same View
    // instance is used for the cast and the listener.
    view = Utils.findRequiredView(source, R.id.btn_paste, "field 'btnPaste' and method 'onClickPaste'");
    target.btnPaste = Utils.castView(view, R.id.btn_paste, "field 'btnPaste'", Button.class);
    btnPasteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickPaste();
      }
    });
    target.etDestinationAddress = Utils.findRequiredViewAsType(source, R.id.et_dest_address, "field 'etDestinationAddress'", EditText.class);
    view = Utils.findRequiredView(source, R.id.et_amount, "field 'etAmount' and method 'onTouchAmount'");
    target.etAmount = Utils.castView(view, R.id.et_amount, "field 'etAmount'", EditText.class);
    etAmountView = view;
    // Returning true from onTouch consumes the event, so the EditText's own touch handling (focus,
    // cursor) then does not run; the observer decides via onTouchAmount.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touched, MotionEvent event) {
        return target.onTouchAmount();
      }
    });
    view = Utils.findRequiredView(source, R.id.et_desc, "field 'etTransactionLabel' and method 'onTouchDesc'");
    target.etTransactionLabel = Utils.castView(view, R.id.et_desc, "field 'etTransactionLabel'", EditText.class);
    etTransactionLabelView = view;
    // Same pattern as the amount field; whether the description field still reacts to the touch
    // depends on what onTouchDesc returns.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touched, MotionEvent event) {
        return target.onTouchDesc();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_send_confirm, "field 'btnSendConfirm' and method 'onSendClick'");
    target.btnSendConfirm = Utils.castView(view, R.id.btn_send_confirm, "field 'btnSendConfirm'", Button.class);
    btnSendConfirmView = view;
    // Debounced so an immediate second tap does not start a second onSendClick before the first
    // one is processed.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSendClick();
      }
    });
    // The fee, fiat-value and own-address views are bound as fields only; no listener is set on
    // them here.
    target.etFee = Utils.findRequiredViewAsType(source, R.id.et_fee, "field 'etFee'", EditText.class);
    target.spFee = Utils.findRequiredViewAsType(source, R.id.sp_fee, "field 'spFee'", AppCompatSpinner.class);
    target.cdAmountFiatValue = Utils.findRequiredViewAsType(source, R.id.cd_amount_fiat_value, "field 'cdAmountFiatValue'", CurrencyDisplay.class);
    target.cdFeeFiatValue = Utils.findRequiredViewAsType(source, R.id.cd_fee_fiat_value, "field 'cdFeeFiatValue'", CurrencyDisplay.class);
    target.tvOwnAddress = Utils.findRequiredViewAsType(source, R.id.tv_own_address, "field 'tvOwnAddress'", TextView.class);
    // The favorite button has no observer field; it is looked up only to attach onClickFavorite,
    // so unbind clears btnFavoriteView but no target field for it.
    view = Utils.findRequiredView(source, R.id.btn_favorite, "method 'onClickFavorite'");
    btnFavoriteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickFavorite();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SendActivityBitcoinLifecycleObserver target = this.target;
    // A repeat unbind throws here, since target is set to null before anything else is cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the observer's view fields drops its references to the views; any later handler call
    // that reads them will hit null.
    target.tvCoinValue = null;
    target.cdFiatValue = null;
    target.btnCamera = null;
    target.btnPaste = null;
    target.etDestinationAddress = null;
    target.etAmount = null;
    target.etTransactionLabel = null;
    target.btnSendConfirm = null;
    target.etFee = null;
    target.spFee = null;
    target.cdAmountFiatValue = null;
    target.cdFeeFiatValue = null;
    target.tvOwnAddress = null;

    // Listeners are removed as well, because each one holds the captured observer and would keep
    // it reachable through the views.
    btnCameraView.setOnClickListener(null);
    btnCameraView = null;
    btnPasteView.setOnClickListener(null);
    btnPasteView = null;
    // Touch listeners are cleared with setOnTouchListener, matching how they were attached.
    etAmountView.setOnTouchListener(null);
    etAmountView = null;
    etTransactionLabelView.setOnTouchListener(null);
    etTransactionLabelView = null;
    btnSendConfirmView.setOnClickListener(null);
    btnSendConfirmView = null;
    btnFavoriteView.setOnClickListener(null);
    btnFavoriteView = null;
  }
}
