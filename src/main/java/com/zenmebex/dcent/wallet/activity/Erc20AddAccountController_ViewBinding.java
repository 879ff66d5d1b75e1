/*
 * Binds Erc20AddAccountController's views from a root view and wires its click handlers. The token
 * symbol text and the search button both call requestTokenList, and the account button calls
 * onClickLoadEthereumAccountList. The three clickable views are kept in fields so unbind can
 * detach their listeners after it nulls every bound field on the controller. A binding can be
 * unbound only once; a second unbind throws.
 */
package com.zenmebex.dcent.wallet.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class Erc20AddAccountController_ViewBinding implements Unbinder {
  private Erc20AddAccountController target;

  private View tvTokenSymbolClickView;
  private View btnSearchSymbolClickView;
  private View btnEthAccountClickView;

  @UiThread
  public Erc20AddAccountController_ViewBinding(Erc20AddAccountController target, View source) {
    this.target = target;

    // Each lookup fails with the quoted description when an id is missing or the view has the
    // wrong type, so the layout must contain all eight ids.
    target.ll_erc20 = Utils.findRequiredViewAsType(source, R.id.ll_erc20, "field 'll_erc20'", LinearLayout.class);
    target.pb_contactAddressValidate = Utils.findRequiredViewAsType(source, R.id.pb_contactAddressValidate, "field 'pb_contactAddressValidate'", ProgressBar.class);
    target.et_contractAddress = Utils.findRequiredViewAsType(source, R.id.et_contractAddress, "field 'et_contractAddress'", EditText.class);
    View view;
    // Clickable views are found and then cast in two steps, so the same view is both stored in the
    // field and given a listener.
    view = Utils.findRequiredView(source, R.id.tv_tokenSymbol, "field 'tv_tokenSymbol' and method 'requestTokenList'");
    target.tv_tokenSymbol = Utils.castView(view, R.id.tv_tokenSymbol, "field 'tv_tokenSymbol'", TextView.class);
    tvTokenSymbolClickView = view;
    // ButterKnife's debouncing listener ignores a click that comes while an earlier one is still
    // being debounced, so rapid taps run the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.requestTokenList();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_searchSymbol, "field 'btn_searchSymbol' and method 'requestTokenList'");
    target.btn_searchSymbol = Utils.castView(view, R.id.btn_searchSymbol, "field 'btn_searchSymbol'", Button.class);
    btnSearchSymbolClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.requestTokenList();
      }
    });
    target.tv_tokenDecimal = Utils.findRequiredViewAsType(source, R.id.tv_tokenDecimal, "field 'tv_tokenDecimal'", TextView.class);
    target.tv_ethAccount = Utils.findRequiredViewAsType(source, R.id.tv_ethAccount, "field 'tv_ethAccount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_ethAccount, "field 'btn_ethAccount' and method 'onClickLoadEthereumAccountList'");
    target.btn_ethAccount = Utils.castView(view, R.id.btn_ethAccount, "field 'btn_ethAccount'", Button.class);
    btnEthAccountClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickLoadEthereumAccountList();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Erc20AddAccountController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so the check above catches a repeated unbind even if later
    // steps fail.
    this.target = null;

    target.ll_erc20 = null;
    target.pb_contactAddressValidate = null;
    target.et_contractAddress = null;
    target.tv_tokenSymbol = null;
    target.btn_searchSymbol = null;
    target.tv_tokenDecimal = null;
    target.tv_ethAccount = null;
    target.btn_ethAccount = null;

    // Removing the listeners stops the retained views from calling into a controller whose view
    // fields are now null.
    tvTokenSymbolClickView.setOnClickListener(null);
    tvTokenSymbolClickView = null;
    btnSearchSymbolClickView.setOnClickListener(null);
    btnSearchSymbolClickView = null;
    btnEthAccountClickView.setOnClickListener(null);
    btnEthAccountClickView = null;
  }
}
