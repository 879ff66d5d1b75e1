/*
 * Connects ReceiveActivityBitcoinLifecycleObserver to its layout by looking up the QR view, the
 * address text and the share button by id and storing them in the observer's fields; unbind nulls
 * them again and may run only once. It attaches no click listener, because the observer wires the
 * share button itself.
 */
package com.zenmebex.dcent.wallet.activity.lifecycleimpl;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.customview.QrImageView;

public class ReceiveActivityBitcoinLifecycleObserver_ViewBinding implements Unbinder {
    private ReceiveActivityBitcoinLifecycleObserver target;

    @UiThread
    public ReceiveActivityBitcoinLifecycleObserver_ViewBinding(ReceiveActivityBitcoinLifecycleObserver target,
                                                               View source) {
        this.target = target;

        // Each lookup fails, naming the field, when the id is missing or the view has another
        // type.
        target.mQrButton = Utils.findRequiredViewAsType(source, R.id.iv_qr, "field 'mQrButton'", QrImageView.class);
        target.mAddress = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'mAddress'", TextView.class);
        target.mShareButton = Utils.findRequiredViewAsType(source, R.id.btn_share, "field 'mShareButton'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ReceiveActivityBitcoinLifecycleObserver target = this.target;
        // Clearing target marks the binding as used, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mQrButton = null;
        target.mAddress = null;
        target.mShareButton = null;
    }
}
