/*
 * Asks for a fingerprint in a dialog and reports the outcome to a listener. onCreateView builds
 * the UI helper with the icon and status views and with this dialog as its callback. onResume
 * starts listening with the crypto object given before showing, and onPause stops it, so the
 * sensor is held only while the dialog is in the foreground. Success notifies the listener and
 * closes the dialog. An error notifies the listener and closes the dialog only once the manager
 * reports fingerprint use as blocked.
 */
package com.zenmebex.dcent.wallet.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.util.FingerprintUiHelper;

public class FingerprintDialog extends AppCompatDialogFragment implements FingerprintUiHelper.Callback  {
	private FingerprintUiHelper mFingerprintUiHelper;
	private FingerprintManagerCompat.CryptoObject mCryptoObject;
	private FingerprintDialogListener mListener;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the crypto object and listener across configuration
		// changes.
		setRetainInstance(true);
		setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		getDialog().setTitle(R.string.fingerprint_dialog_title);
		View fingerprintDialogContainer = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
		Button cancelButton = fingerprintDialogContainer.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(v -> dismiss());
		mFingerprintUiHelper = new FingerprintUiHelper(
				getActivity(),
				fingerprintDialogContainer.findViewById(R.id.fingerprint_icon),
				fingerprintDialogContainer.findViewById(R.id.fingerprint_status),
				this
		);
		return fingerprintDialogContainer;
	}

	@Override
	public void onResume() {
		super.onResume();
		// If setCryptoObject was never called, the helper receives null.
		mFingerprintUiHelper.startListening(mCryptoObject);
	}

	@Override
	public void onPause() {
		super.onPause();
		mFingerprintUiHelper.stopListening();
	}

	public void setCryptoObject(FingerprintManagerCompat.CryptoObject cryptoObject) {
		this.mCryptoObject = cryptoObject;
	}

	public void setListener(FingerprintDialogListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onAuthenticated() {
		if (mListener != null) {
			mListener.onAuthenticated();
		}
		dismiss();
	}

	@Override
	public void onError(CharSequence errorMsg) {
		if (mListener != null) {
			mListener.onError(errorMsg);
		}

		// When not blocked, the dialog stays open so the user can try again.
		if (MbwManager.getInstance(getContext()).isBlockedFingerprint()) {
			dismiss();
		}
	}

	public interface FingerprintDialogListener {
		void onAuthenticated();
		void onError(CharSequence errorMsg);
	}
}
