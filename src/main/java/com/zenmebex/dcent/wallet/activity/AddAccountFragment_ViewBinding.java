/*
 * Connects AddAccountFragment's spinner, label field and save button to the inflated layout, and
 * clears them on unbind. The constructor finds each view by id and throws if one is missing.
 * Debounced clicks on the save button go to onSaveButtonClick, which takes no view argument. Only
 * the save button's view is kept here, since its listener is the only one to remove later.
 */
package com.zenmebex.dcent.wallet.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class AddAccountFragment_ViewBinding implements Unbinder {
  private AddAccountFragment target;

  private View btnSaveView;

  @UiThread
  public AddAccountFragment_ViewBinding(final AddAccountFragment target, View source) {
    this.target = target;

    View view;
    target.spCoinType = Utils.findRequiredViewAsType(source, R.id.sp_cointype, "field 'spCoinType'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.btn_save, "field 'btnSave' and method 'onSaveButtonClick'");
    target.btnSave = Utils.castView(view, R.id.btn_save, "field 'btnSave'", Button.class);
    btnSaveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSaveButtonClick();
      }
    });
    target.etLabel = Utils.findRequiredViewAsType(source, R.id.et_label, "field 'etLabel'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddAccountFragment target = this.target;
    // Clearing target first makes a repeated unbind throw; the fragment's fields are nulled so it
    // holds no detached views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spCoinType = null;
    target.btnSave = null;
    target.etLabel = null;

    btnSaveView.setOnClickListener(null);
    btnSaveView = null;
  }
}
