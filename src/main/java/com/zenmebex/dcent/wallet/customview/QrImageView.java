package com.zenmebex.dcent.wallet.customview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows the QR code of a text, one pixel per module scaled up without smoothing so the modules
 * stay sharp. When tap-to-cycle-brightness is on, a tap switches the screen between full and
 * normal brightness, which helps another phone read the code.
 */
public class QrImageView extends AppCompatImageView {
    private static final float FULL_BRIGHTNESS = 1f;

    private String qrCode;
    private boolean tapToCycleBrightness = true;

    public QrImageView(Context context) {
        super(context);
        init();
    }

    public QrImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QrImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        setOnClickListener(v -> {
            if (tapToCycleBrightness) {
                cycleBrightness();
            }
        });
    }

    public void setTapToCycleBrightness(boolean tapToCycleBrightness) {
        this.tapToCycleBrightness = tapToCycleBrightness;
    }

    public String getQrCode() {
        return qrCode;
    }

    /**
     * Draws the code of the given text; null or empty text clears the image.
     */
    public void setQrCode(String text) {
        qrCode = text;
        if (text == null || text.isEmpty()) {
            setImageDrawable(null);
            return;
        }
        BitmapDrawable drawable = new BitmapDrawable(getResources(), encode(text));
        drawable.setFilterBitmap(false);
        setImageDrawable(drawable);
    }

    /**
     * One pixel per module, black on white, with the quiet zone of one module the writer adds.
     */
    static Bitmap encode(String text) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix;
        try {
            // Size 0 asks for the code's own size: one pixel per module.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (WriterException e) {
            // Only text too long for any QR version ends here.
            throw new IllegalArgumentException("Text does not fit a QR code", e);
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private void cycleBrightness() {
        Activity activity = findActivity(getContext());
        if (activity == null) {
            return;
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = params.screenBrightness == FULL_BRIGHTNESS
                ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : FULL_BRIGHTNESS;
        activity.getWindow().setAttributes(params);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
