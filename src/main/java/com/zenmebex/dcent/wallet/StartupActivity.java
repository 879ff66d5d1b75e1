/*
 * Runs the app's launch screen: it unlocks the wallet, optionally sends the user to dongle
 * pairing, then opens the main screen. onCreate posts delayedPinSetting, which fetches the shared
 * MbwManager and asks for a PIN or fingerprint as the stored security type requires. A successful
 * unlock posts delayedInitialization, which either starts the pairing guide or waits out the
 * splash time and posts delayedFinish. The pairing guide's result in onActivityResult also posts
 * delayedFinish. delayedFinish opens DcentMain, through a dcent deep link or after an optional
 * clipboard warning. Every later step and callback reads _mbwManager, so delayedPinSetting has to
 * run before any of them.
 */
package com.zenmebex.dcent.wallet;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.zenmebex.dcent.wallet.activity.DcentMain;
import com.zenmebex.dcent.wallet.dialog.FingerprintDialog;
import com.zenmebex.dcent.wallet.dialog.PinDialog;
import com.zenmebex.dcent.wallet.dialog.SingleChoiceDialog;
import com.zenmebex.dcent.wallet.dongle.DcentDonglePairingGuideActivity;
import com.zenmebex.dcent.wallet.util.CryptoObjectHelper;
import com.zenmebex.dcent.wallet.util.Utils;
import com.mrd.bitlib.crypto.InMemoryPrivateKey;
import com.mrd.bitlib.model.NetworkParameters;

public class StartupActivity extends FragmentActivity implements FingerprintDialog.FingerprintDialogListener, SingleChoiceDialog.SingleChoiceDialogListener {
    private static final String FINGERPRINT_DIALOG_TAG = "authdialogwithfingerprint";
    private static final String SECURITYTYPE_DIALOG_TAG = "securitytypedialog";
    /**
     * Request code for the pairing guide; its result always resumes at delayedFinish, whatever
     * resultCode says.
     */
    private static final int PAIRING_GUIDE_NOTIFIED = 7;

    /**
     * Lower bound on how long the splash stays up before delayedFinish runs.
     */
    private static final int MINIMUM_SPLASH_TIME = 500; // in millisecond

    /**
     * Request code whose result is trimmed to the transaction hash and passed back to the caller.
     */
    private static final int REQUEST_FROM_URI = 2;
    private static final String URI_HOST_GLIDERA_REGISTRATION = "glideraRegistration";
    private MbwManager _mbwManager;
    private PinDialog _pinDialog;
    private AlertDialog _alertDialog;
    private FingerprintManagerCompat _fingerprintManager;
    private SingleChoiceDialog _securityDialog;

    /**
     * Read by delayedFinish to choose between the clipboard warning and normal startup.
     */
    private boolean _hasClipboardExportedPrivateKeys;

    /**
     * Unlock gate that is rerun from several places: a content tap, PIN setup, a security type
     * choice and a fingerprint error. Each run re-reads the security type from scratch.
     */
    private Runnable delayedPinSetting = new Runnable() {
        @Override
        public void run() {
            _mbwManager = MbwManager.getInstance(getApplication());
            // Runs on every pass through the gate, reruns included.
            _mbwManager.getDcentManager().initialize();
            // Has user enabled Pin protection?
            if (_mbwManager.isUnlockPinRequired()) {
                // A tap anywhere restarts the gate, which brings the prompt back after onPause has
                // dismissed it or after a branch below stops early.
                getWindow().getDecorView().findViewById(android.R.id.content).setOnClickListener(v -> delayedPinSetting.run());
                // An unset type is stored as PIN, so the PIN branch handles it.
                if (_mbwManager.getSecurityType() == SecurityType.UNDEFINED)
                    _mbwManager.setSecurityType(SecurityType.PIN);

                if (_mbwManager.getSecurityType() == SecurityType.PIN) {
                    // Pin is not set, warn user to set it up first
                    if (!_mbwManager.getPin().isSet()) {
                        // The passed callback reruns this gate, which then takes the else branch
                        // and asks for the new PIN.
                        _mbwManager.showSetPinDialog(StartupActivity.this, Optional.of((Runnable) () -> delayedPinSetting.run()));
                    } else {
                        // Run PIN protected to enter PIN
                        Runnable onPinOk = () -> {
                            _mbwManager.setStartUpPinUnlocked(true);
                            startInitialization();
                        };

                        // Kept so onPause can dismiss the dialog.
                        _pinDialog = _mbwManager.runPinProtectedFunction(StartupActivity.this, onPinOk, true);
                    }

                } else if (_mbwManager.getSecurityType() == SecurityType.FINGERPRINT) {
                    // Without hardware the flow stops here; only a content tap retries.
                    if (!_fingerprintManager.isHardwareDetected()) {
                        Toast.makeText(StartupActivity.this, R.string.no_fingerprint_hardware, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!_fingerprintManager.hasEnrolledFingerprints()) {
                        // With no enrolled fingerprint, the user is offered the security settings
                        // and the flow stops until a tap reruns the gate.
                        initFingerprint();
                        return;
                    }

                    // Once fingerprint is blocked, the PIN is the fallback; onError reruns this
                    // gate to reach it.
                    if (_mbwManager.isBlockedFingerprint()) {
                        Runnable onPinOk = () -> {
                            _mbwManager.setStartUpPinUnlocked(true);
                            startInitialization();
                        };

                        _pinDialog = _mbwManager.runPinProtectedFunction(StartupActivity.this, onPinOk, true);
                    } else
                        runFingerprintDialog();
                }
            } else {
                // No unlock required, so startup continues directly.
                startInitialization();
            }
        }

        private void startInitialization() {
            // The Handler binds to the looper of the calling thread, which is the main thread,
            // since onCreate posted this runnable there.
            new Handler().postDelayed(delayedInitialization, 200);
        }
    };

    private Runnable delayedInitialization = new Runnable() {
        @Override
        public void run() {
            //Workaround/hack to imitate splashscreen behavior
            final long splashStart = System.currentTimeMillis();
            // A dongle that was never synced and is not connected sends the user to the pairing
            // guide. Its result resumes at delayedFinish and skips the splash wait.
            if (_mbwManager.getDcentManager().isNeverSyncedWithDongle() && !_mbwManager.getDcentManager().isConnected()) {
                startActivityForResult(new Intent(getApplicationContext(), DcentDonglePairingGuideActivity.class), PAIRING_GUIDE_NOTIFIED);
            } else {
                // The clipboard is not checked for private keys
                _hasClipboardExportedPrivateKeys = false;

                // calculate how long we delay, so the splash is up for MINIMUM_SPLASH_TIME in total
                long splashDelay = MINIMUM_SPLASH_TIME - (System.currentTimeMillis() - splashStart);
                // Clamp, because a negative delay would mean the minimum time has already passed.
                if (splashDelay < 0) {
                    splashDelay = 0;
                }
                // Launch main activity
                new Handler().postDelayed(delayedFinish, splashDelay);
            }
        }

        // Counts the clipboard as holding a key when InMemoryPrivateKey accepts its text for the
        // given network. Only IllegalArgumentException is read as "no key"; other exceptions
        // propagate.
        private boolean hasPrivateKeyOnClipboard(NetworkParameters network) {
            try {
                String clipboardString = Utils.getClipboardString(StartupActivity.this);
                new InMemoryPrivateKey(clipboardString, network);
                // No exception, found private key
                return true;
            } catch (IllegalArgumentException ignore) {
                return false;
            }
        }
    };

    private Runnable delayedFinish = new Runnable() {
        @Override
        public void run() {
            start();
        }

        private void start() {
            // A handled deep link has already started DcentMain and finished this activity, so
            // nothing else may launch.
            if (handleIntent()) {
                return;
            }

            if (_hasClipboardExportedPrivateKeys) {
                warnUserOnClipboardKeys();
            } else {
                normalStartup();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //hide the app title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        _fingerprintManager = FingerprintManagerCompat.from(this);

        // Comes after requestWindowFeature, which Android requires before the content view is set.
        setContentView(R.layout.startup_activity);

        // The unlock gate starts 200 ms later on the main thread, after the layout has been set.
        new Handler().postDelayed(delayedPinSetting, 200);
    }

    @Override
    public void onPause() {
        // The content tap listener set in delayedPinSetting can rerun the gate on return and show
        // the PIN prompt again.
        if (_pinDialog != null) {
            _pinDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (_alertDialog != null && _alertDialog.isShowing()) {
            _alertDialog.dismiss();
        }
        // _mbwManager stays null if the activity is destroyed before delayedPinSetting ran.
        if (_mbwManager != null) {
            _mbwManager.resetBlockFingerprint();
        }
        super.onDestroy();
    }


    @Override
    public void onAuthenticated() {
        // Fingerprint success takes the same path as a correct PIN.
        _mbwManager.setStartUpPinUnlocked(true);
        new Handler().postDelayed(delayedInitialization, 200);
    }

    @Override
    public void onError(CharSequence errorString) {
        Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
        // Only a blocked fingerprint reruns the gate, which switches to the PIN fallback;
        // otherwise the user just sees the toast.
        if (_mbwManager.isBlockedFingerprint())
            delayedPinSetting.run();
    }

    @Override
    public void onSelected(SingleChoiceDialog dialog, String value) {
        // value is an ordinal string from getEntryValues. An unknown number falls back to PIN, and
        // text that is not a number throws NumberFormatException.
        _mbwManager.setSecurityType(SecurityType.get(Integer.parseInt(value)));
        // The gate reruns with the newly chosen type before the dialog closes.
        delayedPinSetting.run();
        // Allowing state loss avoids an IllegalStateException if the activity state was already
        // saved.
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onCanceled(SingleChoiceDialog dialog) {
        dialog.dismissAllowingStateLoss();
    }

    private void runFingerprintDialog() {
        // Show the fingerprint dialog backed by a crypto object
        FingerprintDialog dialog = new FingerprintDialog();
        // Authentication is bound to a crypto object from CryptoObjectHelper, and results come
        // back through onAuthenticated and onError.
        dialog.setCryptoObject(CryptoObjectHelper.buildCryptoObject());
        dialog.setListener(this);
        // showNow adds the fragment at once, not in a later transaction.
        dialog.showNow(getSupportFragmentManager(), FINGERPRINT_DIALOG_TAG);
    }

    private void runSecurityTypeChoiceDialog() {

        if (_securityDialog != null && _securityDialog.isVisible())
            return;

        _securityDialog = new SingleChoiceDialog();
        _securityDialog.setTitle(getString(R.string.dialog_title_set_security));
        _securityDialog.setSecurityTypeData(this, SecurityType.UNDEFINED);
        _securityDialog.setListener(this);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        _securityDialog.show(ft, StartupActivity.SECURITYTYPE_DIALOG_TAG);
    }

    private void initFingerprint() {
        // The wrapper applies MyAlertDialogStyle to this dialog only.
        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
        alertDlgBuilder.setCancelable(true)
                .setTitle(R.string.dialog_title_no_fingerprint_found)
                .setMessage(R.string.no_fingerprint_found_message)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.settings, (dialog, which) -> startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)))
                .show();
    }

    private void warnUserOnClipboardKeys() {
        // Show warning dialog that clipboard might be compromised,
        // on Yes clear it, then call normalStartup either way
        _alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.found_clipboard_private_key_title)
                .setMessage(R.string.found_clipboard_private_keys_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // Clear the clipboard
                    Utils.clearClipboardString(StartupActivity.this);
                    // Go through, as everything is fine
                    normalStartup();
                    // Both buttons continue to normalStartup, so the warning never blocks startup.
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    normalStartup();
                    dialog.cancel();
                })
                .create();
        // Kept so onDestroy can dismiss it if it is still showing.
        _alertDialog.show();
    }

    private void normalStartup() {
        // Launch main activity
        Intent intent = new Intent(StartupActivity.this, DcentMain.class);
        startActivity(intent);
        // Finishing removes the launch screen from the back stack, so Back does not return to it.
        finish();
    }

    private boolean handleIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri uri = intent.getData();
        String scheme = uri != null ? uri.getScheme() : null;
        // A VIEW or NDEF intent with data counts as handled only for the dcent scheme, which
        // opens DcentMain.
        if (uri != null && (Intent.ACTION_VIEW.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))) {
            switch (scheme) {
                case "dcent": // D'CENT Wallet scheme
                    startActivity(new Intent(StartupActivity.this, DcentMain.class));
                    finish();
                    break;
                default:
                    // Any other scheme falls back to the clipboard check and normal startup in
                    // delayedFinish.
                    return false; // not handled
            }
            return true; // handled
        }
        return false; // not handled
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_FROM_URI: {
                if (resultCode == RESULT_OK) {
                    // Keep only the transaction hash
                    for (String key : Preconditions.checkNotNull(intent.getExtras()).keySet()) {
                        if (!key.equals("transaction_hash")) {
                            intent.removeExtra(key);
                        }
                    }
                    // The trimmed intent goes back to whoever started this activity.
                    setResult(RESULT_OK, intent);
                } else {
                    // Nothing more to do in this activity now, lets go back to the startup
                    setResult(RESULT_CANCELED);
                }
            }
            break;
            case PAIRING_GUIDE_NOTIFIED:
                // Returns early so the activity stays open until delayedFinish launches the main
                // screen.
                new Handler().postDelayed(delayedFinish, 200);
                return;
            default:
                // Unknown request codes report cancellation.
                setResult(RESULT_CANCELED);
                break;
        }

        // Reached for REQUEST_FROM_URI and unknown codes, so those results end this activity.
        finish();
    }
}
