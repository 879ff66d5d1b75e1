/*
 * Fills the four views of a token row into the holder's fields by id, and empties them again on
 * unbind. The constructor looks up each view in the row and casts it to the field's type. After
 * unbind the holder keeps no view references, and a second unbind call fails.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class TokenAdapter$TokenViewHolder_ViewBinding implements Unbinder {
  private TokenAdapter.TokenViewHolder target;

  @UiThread
  public TokenAdapter$TokenViewHolder_ViewBinding(TokenAdapter.TokenViewHolder target,
      View source) {
    this.target = target;

    // Each lookup is required, so a missing id or a view of a different type fails here rather
    // than later during binding.
    target.iv_tokenIcon = Utils.findRequiredViewAsType(source, R.id.iv_tokenIcon, "field 'iv_tokenIcon'", ImageView.class);
    target.tv_tokenName = Utils.findRequiredViewAsType(source, R.id.tv_tokenName, "field 'tv_tokenName'", TextView.class);
    target.tv_symbol = Utils.findRequiredViewAsType(source, R.id.tv_symbol, "field 'tv_symbol'", TextView.class);
    target.tv_contractAddress = Utils.findRequiredViewAsType(source, R.id.tv_contractAddress, "field 'tv_contractAddress'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TokenAdapter.TokenViewHolder target = this.target;
    // Clearing target first makes a repeated unbind throw instead of silently running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv_tokenIcon = null;
    target.tv_tokenName = null;
    target.tv_symbol = null;
    target.tv_contractAddress = null;
  }
}
