/*
 * Binds the address book screen's widgets from a view tree into fields of an AddressbookActivity
 * and sends clicks on six buttons to the activity's handler methods. The constructor looks up each
 * required view by id and casts it to the expected widget type. For each button it also keeps the
 * raw View here and attaches a debouncing click listener that calls the matching handler. unbind
 * reverses all of it. It may run only once per instance: it nulls the activity's fields and the
 * kept button views and detaches every listener, and a second call throws.
 */
package com.zenmebex.dcent.wallet.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class AddressbookActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind. That null value is the guard that makes a second unbind throw instead
   * of touching views that were already released.
   */
  private AddressbookActivity target;

  /**
   * The button views are kept here as well as on the activity, because unbind clears the
   * activity's fields first and still needs these references to detach the listeners.
   */
  private View btnRecentTransactionView;

  private View btnAddressbookView;

  private View btnCancelView;

  private View btnConfirmOrAddNewView;

  private View btnPasteView;

  private View btnCameraView;

  @UiThread
  public AddressbookActivity_ViewBinding(AddressbookActivity target) {
    // Uses the window's decor view as the root, so every id lookup searches the activity's whole
    // window content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AddressbookActivity_ViewBinding(final AddressbookActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if no view with this id exists under the root. The description
    // string names the field and handler so the error message points at both.
    view = Utils.findRequiredView(source, R.id.btn_recent_transaction, "field 'btnRecentTransaction' and method 'OnRecentTransactionButtonClick'");
    // castView throws if the found view is not a Button, so a layout that uses a different widget
    // type for this id fails at bind time rather than at first use.
    target.btnRecentTransaction = Utils.castView(view, R.id.btn_recent_transaction, "field 'btnRecentTransaction'", Button.class);
    btnRecentTransactionView = view;
    // The debouncing listener ignores repeat clicks that arrive before the main thread re-enables
    // it, so a quick double tap calls the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.OnRecentTransactionButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_address_book, "field 'btnAddressbook' and method 'OnAddressbookButtonClick'");
    target.btnAddressbook = Utils.castView(view, R.id.btn_address_book, "field 'btnAddressbook'", Button.class);
    btnAddressbookView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.OnAddressbookButtonClick();
      }
    });
    // Views with no click handler use findRequiredViewAsType, which does the lookup and cast in
    // one step and keeps no extra reference here.
    target.spCoinType = Utils.findRequiredViewAsType(source, R.id.sp_cointype, "field 'spCoinType'", AppCompatSpinner.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'OnCancelButtonClick'");
    target.btnCancel = Utils.castView(view, R.id.btn_cancel, "field 'btnCancel'", Button.class);
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.OnCancelButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_confirm_or_add_new, "field 'btnConfirmOrAddNew' and method 'OnConfirmOrAddNewButtonClick'");
    target.btnConfirmOrAddNew = Utils.castView(view, R.id.btn_confirm_or_add_new, "field 'btnConfirmOrAddNew'", Button.class);
    btnConfirmOrAddNewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.OnConfirmOrAddNewButtonClick();
      }
    });
    target.lvTransactionHistory = Utils.findRequiredViewAsType(source, R.id.lv_transaciton_history, "field 'lvTransactionHistory'", ListView.class);
    target.tvEmptyList = Utils.findRequiredViewAsType(source, R.id.tv_empty_list, "field 'tvEmptyList'", TextView.class);
    target.clAddNew = Utils.findRequiredViewAsType(source, R.id.cl_add_new, "field 'clAddNew'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_paste, "field 'btnPaste' and method 'onClickPaste'");
    target.btnPaste = Utils.castView(view, R.id.btn_paste, "field 'btnPaste'", ImageButton.class);
    btnPasteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickPaste();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_camera, "field 'btnCamera' and method 'onClickCamera'");
    target.btnCamera = Utils.castView(view, R.id.btn_camera, "field 'btnCamera'", ImageButton.class);
    btnCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickCamera();
      }
    });
    target.edtAddress = Utils.findRequiredViewAsType(source, R.id.et_dest_address, "field 'edtAddress'", EditText.class);
    target.edtDescription = Utils.findRequiredViewAsType(source, R.id.et_desc, "field 'edtDescription'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The field is read into a local and cleared before any other work, so the rest of this method
    // uses the local and any later call fails the null check.
    AddressbookActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these fields drops the activity's hold on the views. Any use of them after unbind
    // will then hit null.
    target.btnRecentTransaction = null;
    target.btnAddressbook = null;
    target.spCoinType = null;
    target.btnCancel = null;
    target.btnConfirmOrAddNew = null;
    target.lvTransactionHistory = null;
    target.tvEmptyList = null;
    target.clAddNew = null;
    target.btnPaste = null;
    target.btnCamera = null;
    target.edtAddress = null;
    target.edtDescription = null;

    // Each anonymous listener captures the activity, so detaching it stops the view tree from
    // holding the activity through the listener.
    btnRecentTransactionView.setOnClickListener(null);
    btnRecentTransactionView = null;
    btnAddressbookView.setOnClickListener(null);
    btnAddressbookView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    btnConfirmOrAddNewView.setOnClickListener(null);
    btnConfirmOrAddNewView = null;
    btnPasteView.setOnClickListener(null);
    btnPasteView = null;
    btnCameraView.setOnClickListener(null);
    btnCameraView = null;
  }
}
