package com.zenmebex.dcent.host;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * Stands in for the phone's back camera as the scanner (activity/ScanActivity through CameraFrameSource) reads it: the
 * run picks a text and the camera that is previewing delivers one NV21 preview frame showing a QR code of that text
 * (black modules on white, centred, quiet zone around). Register it with @Config(shadows = QrCameraShadow.class).
 */
@Implements(Camera.class)
public class QrCameraShadow extends ShadowCamera {
    private static volatile Camera previewing;

    @RealObject
    private Camera realCamera;

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        if (callback != null) {
            previewing = realCamera;
        } else if (previewing == realCamera) {
            previewing = null;
        }
    }

    /** Shows a QR code of the text to the camera that has a preview callback; false when none is looking. */
    public static boolean show(String text) {
        Camera camera = previewing;
        if (camera == null) {
            return false;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        return true;
    }

    /** An NV21 frame (luminance plane, then a neutral chroma plane) of the QR code of the text. */
    static byte[] frame(String text, int width, int height) {
        BitMatrix matrix;
        try {
            int side = Math.min(width, height);
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException("Cannot encode as QR: " + text, e);
        }
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 0xff);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80);
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    nv21[(top + y) * width + left + x] = 0;
                }
            }
        }
        return nv21;
    }
}
