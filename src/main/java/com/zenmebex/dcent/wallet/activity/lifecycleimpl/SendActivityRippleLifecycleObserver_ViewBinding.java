/*
 * Connects the observer's bound fields and click handlers to the views under a source view. The
 * constructor looks up each required view by id and casts it to the field's type. For the five
 * clickable views it also installs a DebouncingOnClickListener that calls the matching handler
 * method, and keeps the view in a field of its own. unbind clears every target field and removes
 * those listeners, and it may run only once, since a second call throws IllegalStateException.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatSpinner;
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

/**
 * Holds the target only until unbind; a null target marks the bindings as cleared.
 */
public class SendActivityRippleLifecycleObserver_ViewBinding implements Unbinder {
  private SendActivityRippleLifecycleObserver target;

  /**
   * Kept here so unbind can remove the listener after the target's own field has been nulled.
   */
  private View btnCameraView;

  private View btnFavoriteView;

  private View btnPasteView;

  private View btnSendConfirmView;

  private View btnTagView;

  @UiThread
  public SendActivityRippleLifecycleObserver_ViewBinding(
      final SendActivityRippleLifecycleObserver target, View source) {
    this.target = target;

    View view;
    // ButterKnife throws if the id is absent or the view has another type; the quoted description
    // names the failing field in that message.
    target.tvCoinValue = Utils.findRequiredViewAsType(source, R.id.tv_coin_value, "field 'tvCoinValue'", TextView.class);
    target.cdFiatValue = Utils.findRequiredViewAsType(source, R.id.cd_fiat_value, "field 'cdFiatValue'", CurrencyDisplay.class);
    target.btn_send = Utils.findRequiredViewAsType(source, R.id.btn_send, "field 'btn_send'", Button.class);
    target.btn_receive = Utils.findRequiredViewAsType(source, R.id.btn_receive, "field 'btn_receive'", Button.class);
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
    target.etDestinationAddress = Utils.findRequiredViewAsType(source, R.id.et_dest_address, "field 'etDestinationAddress'", EditText.class);
    // Lookup and cast are split so that the same View object is stored, cast into the field, and
    // given the listener.
    view = Utils.findRequiredView(source, R.id.btn_camera, "field 'btn_camera' and method 'onClickCamera'");
    target.btn_camera = Utils.castView(view, R.id.btn_camera, "field 'btn_camera'", ImageButton.class);
    btnCameraView = view;
    // The debouncing listener drops repeat clicks that arrive before the next frame, so a double
    // tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickCamera();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_favorite, "field 'btn_favorite' and method 'onClickFavorite'");
    target.btn_favorite = Utils.castView(view, R.id.btn_favorite, "field 'btn_favorite'", ImageButton.class);
    btnFavoriteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickFavorite();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_paste, "field 'btn_paste' and method 'onClickPaste'");
    target.btn_paste = Utils.castView(view, R.id.btn_paste, "field 'btn_paste'", Button.class);
    btnPasteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickPaste();
      }
    });
    target.etAmount = Utils.findRequiredViewAsType(source, R.id.et_amount, "field 'etAmount'", EditText.class);
    target.tv_btc = Utils.findRequiredViewAsType(source, R.id.tv_btc, "field 'tv_btc'", TextView.class);
    target.cdAmountFiatValue = Utils.findRequiredViewAsType(source, R.id.cd_amount_fiat_value, "field 'cdAmountFiatValue'", CurrencyDisplay.class);
    target.etFee = Utils.findRequiredViewAsType(source, R.id.et_fee, "field 'etFee'", EditText.class);
    target.spFee = Utils.findRequiredViewAsType(source, R.id.sp_fee, "field 'spFee'", AppCompatSpinner.class);
    target.cdFeeFiatValue = Utils.findRequiredViewAsType(source, R.id.cd_fee_fiat_value, "field 'cdFeeFiatValue'", CurrencyDisplay.class);
    target.etTag = Utils.findRequiredViewAsType(source, R.id.et_tag, "field 'etTag'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_tag, "field 'btnTag' and method 'onTagClick'");
    target.btnTag = Utils.castView(view, R.id.btn_tag, "field 'btnTag'", Button.class);
    btnTagView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onTagClick();
      }
    });
    target.etDesc = Utils.findRequiredViewAsType(source, R.id.et_desc, "field 'etDesc'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_send_confirm, "field 'btnSendConfirm' and method 'onClickSend'");
    target.btnSendConfirm = Utils.castView(view, R.id.btn_send_confirm, "field 'btnSendConfirm'", Button.class);
    btnSendConfirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // onClickSend is the only handler that takes the clicked view, so the clicked view is forwarded.
        target.onClickSend(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SendActivityRippleLifecycleObserver target = this.target;
    // Guards against a second unbind, whose listener clean-up would dereference the fields nulled
    // the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared before the views, and the local copy is used for the rest of the
    // method.
    this.target = null;

    // Nulling the views stops the observer from holding them once the screen's views are gone.
    target.tvCoinValue = null;
    target.cdFiatValue = null;
    target.btn_send = null;
    target.btn_receive = null;
    target.tv_title = null;
    target.etDestinationAddress = null;
    target.btn_camera = null;
    target.btn_favorite = null;
    target.btn_paste = null;
    target.etAmount = null;
    target.tv_btc = null;
    target.cdAmountFiatValue = null;
    target.etFee = null;
    target.spFee = null;
    target.cdFeeFiatValue = null;
    target.etTag = null;
    target.btnTag = null;
    target.etDesc = null;
    target.btnSendConfirm = null;

    // Removing the listeners drops each listener's reference to the target, then the stored views
    // are released.
    btnCameraView.setOnClickListener(null);
    btnCameraView = null;
    btnFavoriteView.setOnClickListener(null);
    btnFavoriteView = null;
    btnPasteView.setOnClickListener(null);
    btnPasteView = null;
    btnTagView.setOnClickListener(null);
    btnTagView = null;
    btnSendConfirmView.setOnClickListener(null);
    btnSendConfirmView = null;
  }
}
