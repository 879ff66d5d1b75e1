package com.zenmebex.dcent.wallet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.util.Pin;

/**
 * Asks for a PIN and hands it to the listener once OK is pressed. The layout is loaded in the
 * constructor, so subclasses can look up their views right after super().
 */
public class PinDialog extends Dialog {
    public static final int MIN_PIN_LENGTH = 4;

    public interface OnPinEntered {
        void pinEntered(PinDialog dialog, Pin pin);
    }

    protected String enteredPin = "";
    protected EditText etPin;
    private OnPinEntered mListener;

    public PinDialog(Context context, boolean cancelable, boolean hidden) {
        super(context);
        setCancelable(cancelable);
        loadLayout();
        setTitle(R.string.pin_enter_pin);
        etPin = findViewById(R.id.et_pin);
        etPin.setInputType(InputType.TYPE_CLASS_NUMBER
                | (hidden ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
        Button btnOk = findViewById(R.id.btn_pin_ok);
        btnOk.setOnClickListener(v -> {
            enteredPin = etPin.getText().toString();
            if (enteredPin.length() < MIN_PIN_LENGTH) {
                etPin.setError(getContext().getString(R.string.pin_too_short));
                return;
            }
            if (mListener != null) {
                mListener.pinEntered(PinDialog.this, getPin());
            }
        });
    }

    /**
     * The layout shows the title in its own view, so it follows every title change.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        TextView tvTitle = findViewById(R.id.tv_dialog_title);
        if (tvTitle != null) {
            tvTitle.setText(titleId);
        }
    }

    public void setOnPinEntered(OnPinEntered listener) {
        mListener = listener;
    }

    /**
     * Clears the field and its error for the next entry, e.g. after a wrong PIN or to confirm a
     * new one.
     */
    public void clearPin() {
        enteredPin = "";
        etPin.setText("");
        etPin.setError(null);
    }

    public void showPinError(int resId) {
        clearPin();
        etPin.setError(getContext().getString(resId));
    }

    protected void loadLayout() {
        setContentView(R.layout.enter_new_pin_dialog);
    }

    protected Pin getPin() {
        return new Pin(enteredPin, false);
    }
}
