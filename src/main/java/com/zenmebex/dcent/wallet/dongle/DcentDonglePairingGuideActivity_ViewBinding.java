/*
 * Connects the activity's title and guide text views and its OK button to views found by id, and
 * sends OK clicks through a debouncing listener to OnOkButtonClick. unbind reverses all of it and
 * can run only once.
 */
package com.zenmebex.dcent.wallet.dongle;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;

public class DcentDonglePairingGuideActivity_ViewBinding implements Unbinder {
    private DcentDonglePairingGuideActivity target;

    private View btnOkView;

    @UiThread
    public DcentDonglePairingGuideActivity_ViewBinding(DcentDonglePairingGuideActivity target) {
        // Uses the window's decor view as the search root, so the content view must be set before
        // this constructor runs.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public DcentDonglePairingGuideActivity_ViewBinding(final DcentDonglePairingGuideActivity target, View view) {
        this.target = target;

        target.tvTitle = Utils.findRequiredViewAsType(view, R.id.tv_dialog_title, "field 'tvTitle'", TextView.class);
        target.tvPairingGuide = Utils.findRequiredViewAsType(view, R.id.tv_pairing_guide, "field 'tvPairingGuide'",
                TextView.class);

        View okButton = Utils.findRequiredView(view, R.id.btn_ok, "method 'OnOkButtonClick'");
        btnOkView = okButton;
        okButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.OnOkButtonClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        DcentDonglePairingGuideActivity target = this.target;
        // The target is cleared on the first call, so a second unbind throws instead of quietly
        // doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitle = null;
        target.tvPairingGuide = null;

        // Removing the listener and dropping the button reference means the view no longer keeps
        // the activity alive through the click callback.
        btnOkView.setOnClickListener(null);
        btnOkView = null;
    }
}
