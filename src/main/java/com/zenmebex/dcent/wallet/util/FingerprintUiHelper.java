/*
 * Drives one fingerprint authentication and shows its progress in an icon and a status text.
 * startListening begins only when hardware is present and fingerprints are enrolled, and
 * stopListening cancels it. The framework callbacks update the views. Success and hard errors
 * reach the owner's Callback one second later, after the message has been on screen. After an
 * error, the status resets to the touch prompt one second later, unless MbwManager reports
 * fingerprints as blocked. A lockout error sets that block.
 */
package com.zenmebex.dcent.wallet.util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;

public class FingerprintUiHelper extends FingerprintManagerCompat.AuthenticationCallback {
    private static final long ERROR_TIMEOUT_MILLIS = 1000;
    private static final long SUCCESS_DELAY_MILLIS = 1000;

    private final Callback mCallback;
    private final FingerprintManagerCompat mFingerprintManager;
    private final Context mContext;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    /**
     * Non-null only while a listen started here is active.
     */
    private CancellationSignal mCancellationSignal;

    /**
     * Set before a cancel made by this class, so the error callback that the cancel triggers is
     * ignored.
     */
    private boolean mSelfCancelled;

    public interface Callback {
        void onAuthenticated();

        void onError(CharSequence err);
    }

    public FingerprintUiHelper(Context context, ImageView icon, TextView errorTextView, Callback callback) {
        mContext = context;
        mFingerprintManager = FingerprintManagerCompat.from(context);
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManagerCompat.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        mCancellationSignal = new CancellationSignal();
        // Cleared for each new session so real errors in it are reported again.
        mSelfCancelled = false;
        // The line below prevents the false positive inspection from Android Studio
        // noinspection ResourceType
        mFingerprintManager.authenticate(cryptoObject, 0 /* flags */, mCancellationSignal, this, null);
        mIcon.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            // The flag must be set before cancel, because cancel can report an error back into
            // onAuthenticationError.
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        if (!mSelfCancelled) {
            // After a lockout the block is recorded in MbwManager, which then stops showError from
            // resetting the message.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                final MbwManager mbwManager = MbwManager.getInstance(mContext);
                mbwManager.setBlockFingerprint();
            }

            showError(errString);
            mIcon.postDelayed(() -> mCallback.onError(errString), ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(mContext.getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // Removes any pending reset so it cannot overwrite the success message.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mErrorTextView.setTextColor(
                ContextCompat.getColor(mErrorTextView.getContext(), R.color.success_color));
        mErrorTextView.setText(
                mErrorTextView.getContext().getString(R.string.fingerprint_recognized));
        mIcon.postDelayed(() -> mCallback.onAuthenticated(), SUCCESS_DELAY_MILLIS);
    }

    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(
                ContextCompat.getColor(mErrorTextView.getContext(), R.color.warning_color));
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);

        final MbwManager mbwManager = MbwManager.getInstance(mContext);
        // While fingerprints are blocked, the error stays on screen and is not replaced by the
        // prompt.
        if(!mbwManager.isBlockedFingerprint()) {
            mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
        }
    }

    /**
     * Restores the idle state: hint colour, touch-sensor prompt and default icon.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setTextColor(
                    ContextCompat.getColor(mErrorTextView.getContext(), R.color.hint_color));
            mErrorTextView.setText(
                    mErrorTextView.getContext().getString(R.string.fingerprint_touch_sensor));
            mIcon.setImageResource(R.drawable.ic_fp_40px);
        }
    };
}
