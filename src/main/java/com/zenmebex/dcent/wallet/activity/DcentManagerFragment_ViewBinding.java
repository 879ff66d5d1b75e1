/*
 * Binds three views of DcentManagerFragment: the constructor looks them up in the given root view
 * and assigns them to the fragment's fields, and unbind clears those fields again.
 */
package com.zenmebex.dcent.wallet.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class DcentManagerFragment_ViewBinding implements Unbinder {
  private DcentManagerFragment target;

  @UiThread
  public DcentManagerFragment_ViewBinding(DcentManagerFragment target, View source) {
    this.target = target;

    // Each lookup fails with the quoted field description if the id is absent or the view has
    // another type.
    target.lvList = Utils.findRequiredViewAsType(source, R.id.lv_list, "field 'lvList'", ListView.class);
    target.tvCurrentHardware = Utils.findRequiredViewAsType(source, R.id.tv_current_hardware, "field 'tvCurrentHardware'", TextView.class);
    target.tvNowWsing = Utils.findRequiredViewAsType(source, R.id.tv_now_using, "field 'tvNowWsing'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DcentManagerFragment target = this.target;
    // A second unbind call fails here because the first call already nulled the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvList = null;
    target.tvCurrentHardware = null;
    target.tvNowWsing = null;
  }
}
