/*
 * Draws a round confirmation gauge sized to the view minus its padding: setConfirmations stores
 * the count and asks for a redraw, and onDraw turns the count into a filled disc, a wedge or
 * nothing, then traces a gray ring on top in every case.
 */
package com.zenmebex.dcent.wallet.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small pie that fills up with a transaction's confirmations: empty while unconfirmed, a slice
 * per confirmation, and full (green) from six confirmations on.
 */
public class TransactionConfirmationsDisplay extends View {
    /**
     * Count at which the gauge is full, and also the divisor for the wedge angle, so each
     * confirmation adds 360 / 6 = 60 degrees.
     */
    private static final int FULLY_CONFIRMED = 6;

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int confirmations;

    public TransactionConfirmationsDisplay(Context context) {
        super(context);
        init();
    }

    public TransactionConfirmationsDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TransactionConfirmationsDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        outlinePaint.setColor(Color.GRAY);
        slicePaint.setStyle(Paint.Style.FILL);
    }

    public void setConfirmations(int confirmations) {
        // Negative input is clamped to 0, which draws no wedge; invalidate schedules onDraw with
        // the new count.
        this.confirmations = Math.max(0, confirmations);
        invalidate();
    }

    public int getConfirmations() {
        return confirmations;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is pulled in by the full stroke width on every side, so the ring, which is
        // stroked centered on the oval's edge, stays inside the view.
        float inset = outlinePaint.getStrokeWidth();
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        if (confirmations >= FULLY_CONFIRMED) {
            slicePaint.setColor(Color.rgb(0x2e, 0x9e, 0x44));
            canvas.drawOval(bounds, slicePaint);
        } else if (confirmations > 0) {
            slicePaint.setColor(Color.rgb(0xf0, 0xa0, 0x20));
            // Starts at 12 o'clock (-90 degrees) and sweeps clockwise; for 2 confirmations the
            // sweep is 360 * 2 / 6 = 120 degrees, drawn as a wedge through the center.
            canvas.drawArc(bounds, -90f, 360f * confirmations / FULLY_CONFIRMED, true, slicePaint);
        }
        // Drawn last so the ring lies over the edge of the wedge or disc.
        canvas.drawOval(bounds, outlinePaint);
    }
}
