/*
 * Turns a scanned QR code into a result for the caller. CameraFrameSource delivers preview frames
 * while the activity is resumed, and each frame is run through ZXing's QR reader until one yields
 * text. The camera is then stopped, and the text and handling config go to StringHandlerActivity.
 * Whatever result that returns is passed back unchanged. The decoded flag keeps queued frames and
 * the resume after StringHandlerActivity from reading or reopening the camera again.
 */
package com.zenmebex.dcent.wallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.StringHandleConfig;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code from the camera and hands its text to StringHandlerActivity, whose result
 * (the sorted text, or an "error") becomes this activity's result for the caller.
 */
public class ScanActivity extends AppCompatActivity implements CameraFrameSource.FrameListener {
    /**
     * Intent extra key shared by callMe and onCreate for the StringHandleConfig.
     */
    private static final String CONFIG = "config";
    private static final int REQUEST_HANDLE_STRING = 1;

    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Limits decoding to QR codes and asks ZXing to spend more effort per frame. Both hints are
     * set once in onCreate and reused for every frame.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private StringHandleConfig config;
    private CameraFrameSource frameSource;
    /** Set once a code is read, so later frames and resumes do not read again. */
    private boolean decoded;

    /**
     * The caller gets this activity's result in its own onActivityResult under requestCode.
     */
    public static void callMe(Activity currentActivity, int requestCode, StringHandleConfig config) {
        Intent intent = new Intent(currentActivity, ScanActivity.class).putExtra(CONFIG, config);
        currentActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_activity);
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setElevation(0);
            toolbar.setTitle(R.string.title_scan);
        }
        config = (StringHandleConfig) getIntent().getSerializableExtra(CONFIG);
        // A caller that omits the config gets the default from returnAllCoinAddressOrUri.
        if (config == null) {
            config = StringHandleConfig.returnAllCoinAddressOrUri();
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        frameSource = new CameraFrameSource(findViewById(R.id.fl_scan_preview));
        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (decoded) {
            return;
        }
        try {
            frameSource.start(this);
        } catch (RuntimeException e) {
            frameSource.stop();
            setResult(RESULT_CANCELED, new Intent().putExtra(StringHandlerActivity.RESULT_ERROR,
                    getString(R.string.scan_camera_unavailable)));
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Releasing the camera on every pause frees it for other apps, and onResume reopens it
        // unless a code was already read.
        frameSource.stop();
        super.onPause();
    }

    @Override
    public void onFrame(byte[] luminance, int width, int height) {
        // Frames can still arrive after a successful read until stop takes effect, so later ones
        // are dropped here.
        if (decoded) {
            return;
        }
        String text = decode(luminance, width, height);
        if (text == null) {
            return;
        }
        decoded = true;
        // Stopping before launching the next activity ensures no further frames reach onFrame
        // while StringHandlerActivity runs.
        frameSource.stop();
        startActivityForResult(StringHandlerActivity.getIntent(this, config, text), REQUEST_HANDLE_STRING);
    }

    /**
     * The text of the QR code in a luminance picture (one byte per pixel, row by row), or null
     * when none can be read.
     */
    String decode(byte[] luminance, int width, int height) {
        // Covers the whole frame from offset 0,0 without mirroring. Only the first width*height
        // bytes are read, so any chroma data after the luminance plane is ignored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height,
                0, 0, width, height, false);
        try {
            // HybridBinarizer turns the grey image into black and white for the reader. Any
            // ReaderException, such as no code found or a bad checksum, just means this frame gave
            // no text.
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Reset after every attempt, success or failure, so the single shared reader starts
            // clean on the next frame.
            reader.reset();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_HANDLE_STRING) {
            // Passes StringHandlerActivity's result code and data through unchanged, including any
            // error extra, then closes the scanner.
            setResult(resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow counts as a cancel without data, the same as the cancel button.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
