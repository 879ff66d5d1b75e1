/*
 * Binds the token search dialog's six views by required lookups, which throw when an id is missing
 * or a view has the wrong type. It also routes search-button clicks to requestSearchToken through
 * a DebouncingOnClickListener, which ignores rapid repeat clicks. unbind clears the fields and
 * detaches that click listener.
 */
package com.zenmebex.dcent.wallet.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class Erc20TokenSearchDialog_ViewBinding implements Unbinder {
  private Erc20TokenSearchDialog target;

  /**
   * The button view is kept so unbind can remove its click listener.
   */
  private View btnSearchTokenView;

  @UiThread
  public Erc20TokenSearchDialog_ViewBinding(final Erc20TokenSearchDialog target, View source) {
    this.target = target;

    View view;
    target.tx_tokenSearchTitle = Utils.findRequiredViewAsType(source, R.id.tx_tokenSearchTitle, "field 'tx_tokenSearchTitle'", TextView.class);
    target.et_tokenSymbol = Utils.findRequiredViewAsType(source, R.id.et_tokenSymbol, "field 'et_tokenSymbol'", EditText.class);
    // The button is looked up once as a plain View and then cast. The message names both the field
    // and the click method, since both depend on this id.
    view = Utils.findRequiredView(source, R.id.btn_searchToken, "field 'btn_searchToken' and method 'requestSearchToken'");
    target.btn_searchToken = Utils.castView(view, R.id.btn_searchToken, "field 'btn_searchToken'", Button.class);
    btnSearchTokenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.requestSearchToken();
      }
    });
    target.pb_tokens = Utils.findRequiredViewAsType(source, R.id.pb_tokens, "field 'pb_tokens'", ProgressBar.class);
    target.rv_tokens = Utils.findRequiredViewAsType(source, R.id.rv_tokens, "field 'rv_tokens'", RecyclerView.class);
    target.tv_emptyTokens = Utils.findRequiredViewAsType(source, R.id.tv_emptyTokens, "field 'tv_emptyTokens'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Erc20TokenSearchDialog target = this.target;
    // unbind works only once. The first call clears target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tx_tokenSearchTitle = null;
    target.et_tokenSymbol = null;
    target.btn_searchToken = null;
    target.pb_tokens = null;
    target.rv_tokens = null;
    target.tv_emptyTokens = null;

    // Detaching the listener stops a late click from calling requestSearchToken on a dialog whose
    // view fields are now null.
    btnSearchTokenView.setOnClickListener(null);
    btnSearchTokenView = null;

  }
}
