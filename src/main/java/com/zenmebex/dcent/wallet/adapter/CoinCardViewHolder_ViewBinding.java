/*
 * Assigns the six view fields of a CoinCardViewHolder from a source view, and clears them again in
 * unbind. Each lookup goes through ButterKnife's findRequiredViewAsType, which requires the id to
 * exist in the source view with the expected class; the field description string is used in its
 * error message. The binding keeps the holder in target until unbind is called.
 */
package com.zenmebex.dcent.wallet.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class CoinCardViewHolder_ViewBinding implements Unbinder {
  private CoinCardViewHolder target;

  @UiThread
  public CoinCardViewHolder_ViewBinding(CoinCardViewHolder target, View source) {
    this.target = target;

    target.cvCoincard = Utils.findRequiredViewAsType(source, R.id.cv_coincard, "field 'cvCoincard'", CardView.class);
    target.llCardTitle = Utils.findRequiredViewAsType(source, R.id.llCardTitle, "field 'llCardTitle'", LinearLayout.class);
    target.ivCoinIcon = Utils.findRequiredViewAsType(source, R.id.ivCoinIcon, "field 'ivCoinIcon'", ImageView.class);
    target.tvCoinName = Utils.findRequiredViewAsType(source, R.id.tvCoinName, "field 'tvCoinName'", TextView.class);
    target.vpCoinAccounts = Utils.findRequiredViewAsType(source, R.id.vpCoinAccounts, "field 'vpCoinAccounts'", ViewPager.class);
    target.tlDots = Utils.findRequiredViewAsType(source, R.id.tlDots, "field 'tlDots'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CoinCardViewHolder target = this.target;
    // unbind works only once: the first call clears target, so a second call throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cvCoincard = null;
    target.llCardTitle = null;
    target.ivCoinIcon = null;
    target.tvCoinName = null;
    target.vpCoinAccounts = null;
    target.tlDots = null;
  }
}
