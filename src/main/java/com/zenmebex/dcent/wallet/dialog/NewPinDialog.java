/*
 * A PIN dialog for choosing a new PIN: it passes true as the base's third flag, uses its own
 * layout and title, and builds the result from the entered digits.
 */
package com.zenmebex.dcent.wallet.dialog;

import android.content.Context;
import android.widget.TextView;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.util.Pin;

public class NewPinDialog extends PinDialog {

    private TextView tvTitle;
    private Context mContext;

    public NewPinDialog(Context context, boolean cancelable) {
        super(context, cancelable, true);
        setTitle(R.string.pin_enter_new_pin);
        mContext = context;
        tvTitle = findViewById(R.id.tv_dialog_title);
    }

    /**
     * Replaces the title text with the string for the given resource ID.
     */
    public void updateTitle(int resId) {
        tvTitle.setText(mContext.getResources().getString(resId));
    }


    @Override
    protected void loadLayout() {
        setContentView(R.layout.enter_new_pin_dialog);
    }

    @Override
    protected Pin getPin() {
        // enteredPin comes from the base class; the Pin is built with false as its flag.
        return new Pin(enteredPin, false);
    }

}
