/*
 * Binds an Ethereum send observer to a layout that holds both an input scroll view and a second
 * scroll view named svSendLayoutCerity, with gas limit, gas price and max-fee views. The
 * constructor fills thirty-one view fields by id under the given root and attaches five debounced
 * click listeners. Camera, favorite and paste call parameterless handlers; the buttons for
 * onClickNext and onClickSend pass the clicked view. unbind nulls all thirty-one fields, removes
 * the five listeners, and throws on a second call.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.util.CurrencyDisplay;

public class SendActivityEthereumLifecycleObserver_ViewBinding implements Unbinder {
  private SendActivityEthereumLifecycleObserver target;

  /**
   * The five View fields below keep the buttons that got listeners, so unbind can detach them
   * after the observer's fields are cleared.
   */
  private View btnCameraView;

  private View btnFavoriteView;

  private View btnPasteView;

  /**
   * Refers to the view with id btn_send_confirm, which the observer knows as btn_send_next; the
   * field name and the id differ.
   */
  private View btnSendNextView;

  private View btnSendEthView;

  /**
   * Lookups run in order, and the first missing or mistyped view throws, so no listener is
   * attached to any later view.
   */
  @UiThread
  public SendActivityEthereumLifecycleObserver_ViewBinding(
      final SendActivityEthereumLifecycleObserver target, View source) {
    this.target = target;

    View view;
    // The balance, navigation, title and destination views are bound only as fields; no listener
    // is set on them here.
    target.tv_coin_value = Utils.findRequiredViewAsType(source, R.id.tv_coin_value, "field 'tv_coin_value'", TextView.class);
    target.cd_fiat_value = Utils.findRequiredViewAsType(source, R.id.cd_fiat_value, "field 'cd_fiat_value'", CurrencyDisplay.class);
    target.btn_send = Utils.findRequiredViewAsType(source, R.id.btn_send, "field 'btn_send'", Button.class);
    target.btn_receive = Utils.findRequiredViewAsType(source, R.id.btn_receive, "field 'btn_receive'", Button.class);
    target.svSendLayoutInput = Utils.findRequiredViewAsType(source, R.id.svSendLayoutInput, "field 'svSendLayoutInput'", ScrollView.class);
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
    target.et_dest_address = Utils.findRequiredViewAsType(source, R.id.et_dest_address, "field 'et_dest_address'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_camera, "field 'btn_camera' and method 'onClickCamera'");
    target.btn_camera = Utils.castView(view, R.id.btn_camera, "field 'btn_camera'", ImageButton.class);
    btnCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickCamera();
      }
    });
    // Unlike the Bitcoin binding, favorite is also stored as an ImageButton field on the observer,
    // besides getting its click handler.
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
    // The amount, fee, data and description inputs are plain field bindings; any reaction to their
    // input has to be set up by the observer itself.
    target.et_amount = Utils.findRequiredViewAsType(source, R.id.et_amount, "field 'et_amount'", EditText.class);
    target.tv_btc = Utils.findRequiredViewAsType(source, R.id.tv_btc, "field 'tv_btc'", TextView.class);
    target.cd_amount_fiat_value = Utils.findRequiredViewAsType(source, R.id.cd_amount_fiat_value, "field 'cd_amount_fiat_value'", CurrencyDisplay.class);
    target.et_fee = Utils.findRequiredViewAsType(source, R.id.et_fee, "field 'et_fee'", EditText.class);
    target.sp_fee = Utils.findRequiredViewAsType(source, R.id.sp_fee, "field 'sp_fee'", AppCompatSpinner.class);
    target.cd_fee_fiat_value = Utils.findRequiredViewAsType(source, R.id.cd_fee_fiat_value, "field 'cd_fee_fiat_value'", CurrencyDisplay.class);
    target.et_transaction_data = Utils.findRequiredViewAsType(source, R.id.et_transaction_data, "field 'et_transaction_data'", EditText.class);
    target.et_desc = Utils.findRequiredViewAsType(source, R.id.et_desc, "field 'et_desc'", EditText.class);
    // The id btn_send_confirm is bound to the field btn_send_next and to onClickNext, which
    // receives the tapped view.
    view = Utils.findRequiredView(source, R.id.btn_send_confirm, "field 'btn_send_next' and method 'onClickNext'");
    target.btn_send_next = Utils.castView(view, R.id.btn_send_confirm, "field 'btn_send_next'", Button.class);
    btnSendNextView = view;
    // Debouncing ensures that a fast double tap produces a single call to onClickNext.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickNext(clicked);
      }
    });
    // The svSendLayoutCerity scroll view and its children are bound at the same time as the input
    // views, so both scroll views must be present in the one layout.
    target.svSendLayoutCerity = Utils.findRequiredViewAsType(source, R.id.svSendLayoutCerity, "field 'svSendLayoutCerity'", ScrollView.class);
    target.tv_Cerifytitle = Utils.findRequiredViewAsType(source, R.id.tv_Cerifytitle, "field 'tv_Cerifytitle'", TextView.class);
    target.tv_etherRcpntsAddr = Utils.findRequiredViewAsType(source, R.id.tv_etherRcpntsAddr, "field 'tv_etherRcpntsAddr'", TextView.class);
    target.tv_etherSendAmount = Utils.findRequiredViewAsType(source, R.id.tv_etherSendAmount, "field 'tv_etherSendAmount'", TextView.class);
    target.tv_LabelGasLimit = Utils.findRequiredViewAsType(source, R.id.tv_LabelGasLimit, "field 'tv_LabelGasLimit'", TextView.class);
    // Gas limit and gas price are editable EditTexts here, while the labels beside them are
    // separate TextViews.
    target.et_GasLimit = Utils.findRequiredViewAsType(source, R.id.et_GasLimit, "field 'et_GasLimit'", EditText.class);
    target.tv_LabelGasPrice = Utils.findRequiredViewAsType(source, R.id.tv_LabelGasPrice, "field 'tv_LabelGasPrice'", TextView.class);
    target.et_GasPrice = Utils.findRequiredViewAsType(source, R.id.et_GasPrice, "field 'et_GasPrice'", EditText.class);
    target.linearLayout = Utils.findRequiredViewAsType(source, R.id.linearLayout, "field 'linearLayout'", LinearLayout.class);
    target.tv_max_fee = Utils.findRequiredViewAsType(source, R.id.tv_max_fee, "field 'tv_max_fee'", TextView.class);
    target.cd_max_fee_fiat_value = Utils.findRequiredViewAsType(source, R.id.cd_max_fee_fiat_value, "field 'cd_max_fee_fiat_value'", CurrencyDisplay.class);
    // The second action button calls onClickSend with the tapped view, separate from the
    // onClickNext path of the first button.
    view = Utils.findRequiredView(source, R.id.btn_send_eth, "field 'btn_send_eth' and method 'onClickSend'");
    target.btn_send_eth = Utils.castView(view, R.id.btn_send_eth, "field 'btn_send_eth'", Button.class);
    btnSendEthView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickSend(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SendActivityEthereumLifecycleObserver target = this.target;
    // The first unbind sets target to null, so a second call stops here with an exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, all thirty-one view fields are null, and any observer code that touches them
    // will fail.
    target.tv_coin_value = null;
    target.cd_fiat_value = null;
    target.btn_send = null;
    target.btn_receive = null;
    target.svSendLayoutInput = null;
    target.tv_title = null;
    target.et_dest_address = null;
    target.btn_camera = null;
    target.btn_favorite = null;
    target.btn_paste = null;
    target.et_amount = null;
    target.tv_btc = null;
    target.cd_amount_fiat_value = null;
    target.et_fee = null;
    target.sp_fee = null;
    target.cd_fee_fiat_value = null;
    target.et_transaction_data = null;
    target.et_desc = null;
    target.btn_send_next = null;
    target.svSendLayoutCerity = null;
    target.tv_Cerifytitle = null;
    target.tv_etherRcpntsAddr = null;
    target.tv_etherSendAmount = null;
    target.tv_LabelGasLimit = null;
    target.et_GasLimit = null;
    target.tv_LabelGasPrice = null;
    target.et_GasPrice = null;
    target.linearLayout = null;
    target.tv_max_fee = null;
    target.cd_max_fee_fiat_value = null;
    target.btn_send_eth = null;

    // Only the five views that got click listeners are detached; field-only views had no listener
    // to remove.
    btnCameraView.setOnClickListener(null);
    btnCameraView = null;
    btnFavoriteView.setOnClickListener(null);
    btnFavoriteView = null;
    btnPasteView.setOnClickListener(null);
    btnPasteView = null;
    btnSendNextView.setOnClickListener(null);
    btnSendNextView = null;
    btnSendEthView.setOnClickListener(null);
    btnSendEthView = null;
  }
}
