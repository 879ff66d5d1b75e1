// Stand-in for MPAndroidChart's charts.PieChart: a View drawing the slices of a PieData as a (part) ring in their
// colours, with centre text and a legend; a tap highlights a slice.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PieChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Set<PieEntry> highlighted = new HashSet<>();
    private PieData data;
    private CharSequence centerText = "";
    private int centerTextColor = Color.BLACK;
    private float centerTextSize = 12f;
    private float centerTextOffsetX;
    private float centerTextOffsetY;
    private boolean usePercentValues;
    private float[] extraOffsets = new float[4];
    private boolean drawHole = true;
    private boolean drawEntryLabels = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private boolean highlightPerTap = true;
    private float maxAngle = 360f;
    private float rotationAngle = 270f;
    private int entryLabelColor = Color.WHITE;
    /** Share of each slice drawn, 0..1, moved by animateY. */
    private float phase = 1f;
    private ValueAnimator animator;
    // Geometry of the last draw, used to find a tapped slice.
    private float centerX;
    private float centerY;
    private float radius;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    /** In dp. */
    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    /** In dp. */
    public void setCenterTextOffset(float x, float y) {
        centerTextOffsetX = x;
        centerTextOffsetY = y;
    }

    /** Values are written as their share of the total, in percent. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /**
     * The description is kept but never drawn by onDraw here, unlike MPAndroidChart, which draws
     * an enabled description in a corner of the chart.
     */
    public Description getDescription() {
        return description;
    }

    /** Space added around the chart, in dp; a negative value lets it take that side's padding, up to the view's edge. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets = new float[]{left, top, right, bottom};
    }

    /** Drag rotation is not provided by this stand-in (the app switches it off), so the friction has no effect. */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /** See setDragDecelerationFrictionCoef: the chart never rotates by drag. */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** In percent of the radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    /** Degrees the whole pie spans (180 gives a half ring). */
    public void setMaxAngle(float angle) {
        maxAngle = Math.max(90f, Math.min(360f, angle));
    }

    /** Degrees, clockwise from 3 o'clock, where the first slice starts. */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setData(PieData data) {
        this.data = data;
        highlighted.clear();
        invalidate();
    }

    /** Draws these slices moved out by the selection shift; null removes every highlight. */
    public void highlightValues(PieEntry[] entries) {
        // This takes the entries themselves, matched by the set's equality, where MPAndroidChart's
        // highlightValues takes Highlight objects.
        highlighted.clear();
        if (entries != null) {
            highlighted.addAll(Arrays.asList(entries));
        }
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    /** The chart reads its data on every draw, so a change only needs a redraw. */
    public void notifyDataSetChanged() {
        // Unlike MPAndroidChart, whose notifyDataSetChanged only recalculates and leaves the
        // redraw to a later invalidate(), this call redraws by itself. It also drops highlights of
        // entries that are no longer in the set.
        highlighted.retainAll(data == null ? new ArrayList<PieEntry>() : data.getDataSet().getValues());
        invalidate();
    }

    /** Grows the slices from nothing to their full angle over the duration. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        if (animator != null) {
            animator.cancel();
        }
        if (durationMillis <= 0) {
            phase = 1f;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private float total(List<PieEntry> entries) {
        float total = 0;
        for (PieEntry entry : entries) {
            total += Math.abs(entry.getValue());
        }
        return total;
    }

    /**
     * Lays the drawn part of the pie (a half ring reaches nothing below its centre) and the legend's rows out in the
     * content box, as large as they fit, then draws them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieDataSet dataSet = data == null ? null : data.getDataSet();
        float shift = dataSet == null ? 0 : dp(dataSet.getSelectionShift());
        // Inset by the selection shift, so that a highlighted slice stays inside too.
        RectF content = new RectF(Math.max(getPaddingLeft() + dp(extraOffsets[0]), 0) + shift,
                Math.max(getPaddingTop() + dp(extraOffsets[1]), 0) + shift,
                Math.min(getWidth() - getPaddingRight() - dp(extraOffsets[2]), getWidth()) - shift,
                Math.min(getHeight() - getPaddingBottom() - dp(extraOffsets[3]), getHeight()) - shift);
        List<Float> widths = new ArrayList<>();
        List<List<LegendEntry>> rows = legend.isEnabled() ? legendRows(legendEntries(dataSet), content.width(), widths) : new ArrayList<>();
        float legendHeight = rows.isEmpty() ? 0 : legendLineHeight() * rows.size();
        float yOffset = dp(legend.getYOffset());
        RectF pie = new RectF(content);
        if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
            pie.top += yOffset + legendHeight;
        } else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
            pie.bottom -= yOffset + legendHeight;
        }
        // A centred legend is centred on the pie's centre, yOffset above it (below it when negative).
        float legendBelow = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.CENTER && !rows.isEmpty()
                ? legendHeight / 2f - yOffset : 0;
        float left = reach(180);
        float right = reach(0);
        float up = reach(270);
        float down = reach(90);
        radius = Math.min(pie.width() / (left + right), pie.height() / (up + down));
        if (legendBelow > down * radius && up > 0) {
            // The rows reach further below the centre than the pie: the pie makes room for them above.
            radius = Math.max(Math.min(radius, (pie.height() - legendBelow) / up), 0);
        }
        centerX = pie.left + left * radius + (pie.width() - (left + right) * radius) / 2f;
        float below = Math.max(down * radius, legendBelow);
        centerY = pie.top + up * radius + (pie.height() - up * radius - below) / 2f;
        if (dataSet != null && radius > 0) {
            drawSlices(canvas, dataSet);
        }
        drawCenterText(canvas);
        if (!rows.isEmpty()) {
            float top;
            switch (legend.getVerticalAlignment()) {
                case TOP: top = content.top + yOffset; break;
                case CENTER: top = centerY - yOffset - legendHeight / 2f; break;
                default: top = content.bottom - yOffset - legendHeight; break;
            }
            drawLegend(canvas, rows, widths, content, top);
        }
    }

    /** How far, in radii, the swept part of the circle reaches from its centre in the direction (degrees, clockwise from 3 o'clock). */
    private float reach(float direction) {
        if (((direction - rotationAngle) % 360f + 360f) % 360f <= maxAngle) {
            return 1f;
        }
        double towards = Math.toRadians(direction);
        double start = Math.toRadians(rotationAngle);
        double end = Math.toRadians(rotationAngle + maxAngle);
        return (float) Math.max(0, Math.max(Math.cos(start - towards), Math.cos(end - towards)));
    }

    private void drawSlices(Canvas canvas, PieDataSet dataSet) {
        List<PieEntry> entries = dataSet.getValues();
        float total = total(entries);
        if (total <= 0) {
            return;
        }
        float inner = drawHole ? radius * holeRadius / 100f : 0f;
        float space = entries.size() > 1 ? (float) Math.toDegrees(dp(dataSet.getSliceSpace()) / radius) : 0f;
        float angle = rotationAngle;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            float sweep = Math.abs(entry.getValue()) / total * maxAngle * phase;
            float shift = highlighted.contains(entry) ? dp(dataSet.getSelectionShift()) : 0f;
            float outer = radius + shift;
            float start = angle + Math.min(space, sweep) / 2f;
            float drawn = Math.max(0f, sweep - space);
            Path path = new Path();
            path.arcTo(new RectF(centerX - outer, centerY - outer, centerX + outer, centerY + outer), start, drawn);
            if (inner > 0) {
                path.arcTo(new RectF(centerX - inner, centerY - inner, centerX + inner, centerY + inner), start + drawn, -drawn);
            } else {
                path.lineTo(centerX, centerY);
            }
            path.close();
            List<Integer> colors = dataSet.getColors();
            paint.setColor(colors.get(i % colors.size()));
            canvas.drawPath(path, paint);

            double middle = Math.toRadians(angle + sweep / 2f);
            float labelRadius = (outer + inner) / 2f;
            float x = centerX + (float) Math.cos(middle) * labelRadius;
            float y = centerY + (float) Math.sin(middle) * labelRadius;
            drawSliceTexts(canvas, dataSet, entry, total, x, y);
            angle += sweep;
        }
    }

    private void drawSliceTexts(Canvas canvas, PieDataSet dataSet, PieEntry entry, float total, float x, float y) {
        paint.setTextAlign(Paint.Align.CENTER);
        if (drawEntryLabels && entry.getLabel() != null) {
            paint.setColor(entryLabelColor);
            paint.setTextSize(dp(13f));
            canvas.drawText(entry.getLabel(), x, y, paint);
        }
        if (dataSet.isDrawValuesEnabled() && data.getValueTextSize() > 0) {
            float value = usePercentValues ? Math.abs(entry.getValue()) / total * 100f : entry.getValue();
            paint.setColor(data.getValueTextColor());
            paint.setTextSize(dp(data.getValueTextSize()));
            String text = data.getValueFormatter() != null ? data.getValueFormatter().getFormattedValue(value) : String.valueOf(value);
            canvas.drawText(text, x, y + paint.getTextSize(), paint);
        }
        Drawable icon = entry.getIcon();
        if (dataSet.isDrawIconsEnabled() && icon != null) {
            // Icons are always drawn as a 16 dp square here, whereas MPAndroidChart draws them at
            // the drawable's intrinsic size.
            int size = (int) dp(16f);
            int left = (int) (x + dp(dataSet.getIconsOffset().x)) - size / 2;
            int top = (int) (y + dp(dataSet.getIconsOffset().y)) - size / 2;
            icon.setBounds(left, top, left + size, top + size);
            icon.draw(canvas);
        }
    }

    private void drawCenterText(Canvas canvas) {
        if (centerText.length() == 0) {
            return;
        }
        paint.setColor(centerTextColor);
        paint.setTextSize(dp(centerTextSize));
        paint.setTextAlign(Paint.Align.CENTER);
        String[] lines = centerText.toString().split("\n");
        float lineHeight = paint.getFontSpacing();
        float y = centerY + dp(centerTextOffsetY) - lineHeight * (lines.length - 1) / 2f - (paint.ascent() + paint.descent()) / 2f;
        for (String line : lines) {
            canvas.drawText(line, centerX + dp(centerTextOffsetX), y, paint);
            y += lineHeight;
        }
    }

    /** The custom entries, or one per slice with its label and colour. */
    private List<LegendEntry> legendEntries(PieDataSet dataSet) {
        if (legend.getCustom() != null) {
            return legend.getCustom();
        }
        List<LegendEntry> entries = new ArrayList<>();
        if (dataSet != null) {
            List<PieEntry> values = dataSet.getValues();
            for (int i = 0; i < values.size(); i++) {
                entries.add(new LegendEntry(values.get(i).getLabel(), legend.getForm(), legend.getFormSize(),
                        legend.getFormLineWidth(), legend.getFormLineDashEffect(),
                        dataSet.getColors().get(i % dataSet.getColors().size())));
            }
        }
        return entries;
    }

    private float legendLineHeight() {
        paint.setTextSize(dp(legend.getTextSize()));
        return Math.max(paint.getFontSpacing(), dp(legend.getFormSize()));
    }

    /** Entries flow in rows (wrapping to the width when word wrap is on); each row's width goes into widths. */
    private List<List<LegendEntry>> legendRows(List<LegendEntry> entries, float available, List<Float> widths) {
        paint.setTextSize(dp(legend.getTextSize()));
        float gap = dp(5f);
        List<List<LegendEntry>> rows = new ArrayList<>();
        List<LegendEntry> row = new ArrayList<>();
        float rowWidth = 0;
        for (LegendEntry entry : entries) {
            float width = dp(entry.formSize) + gap + paint.measureText(entry.label == null ? "" : entry.label);
            float added = row.isEmpty() ? width : rowWidth + 2 * gap + width;
            if (legend.isWordWrapEnabled() && !row.isEmpty() && added > available) {
                rows.add(row);
                widths.add(rowWidth);
                row = new ArrayList<>();
                added = width;
            }
            row.add(entry);
            rowWidth = added;
        }
        if (!row.isEmpty()) {
            rows.add(row);
            widths.add(rowWidth);
        }
        return rows;
    }

    /** Draws the rows down from top, each placed in the content box by the horizontal alignment. */
    private void drawLegend(Canvas canvas, List<List<LegendEntry>> rows, List<Float> widths, RectF content, float top) {
        float lineHeight = legendLineHeight();
        paint.setTextAlign(Paint.Align.LEFT);
        float gap = dp(5f);
        for (int r = 0; r < rows.size(); r++) {
            float x;
            switch (legend.getHorizontalAlignment()) {
                case LEFT: x = content.left; break;
                case CENTER: x = centerX - widths.get(r) / 2f; break;
                default: x = content.right - widths.get(r); break;
            }
            float middle = top + lineHeight * r + lineHeight / 2f;
            for (LegendEntry entry : rows.get(r)) {
                float form = dp(entry.formSize);
                paint.setColor(entry.formColor);
                if (entry.form == Legend.LegendForm.CIRCLE) {
                    canvas.drawCircle(x + form / 2f, middle, form / 2f, paint);
                } else {
                    canvas.drawRect(x, middle - form / 2f, x + form, middle + form / 2f, paint);
                }
                x += form + gap;
                String label = entry.label == null ? "" : entry.label;
                // Legend labels always use dark grey here, whereas MPAndroidChart paints them in
                // the legend's own text colour.
                paint.setColor(Color.DKGRAY);
                canvas.drawText(label, x, middle - (paint.ascent() + paint.descent()) / 2f, paint);
                x += paint.measureText(label) + 2 * gap;
            }
        }
    }

    /** A tap on a slice highlights it, a second tap (or a tap elsewhere) removes the highlight. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highlightPerTap || data == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            PieEntry tapped = entryAt(event.getX(), event.getY());
            boolean wasHighlighted = tapped != null && highlighted.contains(tapped);
            highlighted.clear();
            if (tapped != null && !wasHighlighted) {
                highlighted.add(tapped);
            }
            invalidate();
            // A tap only leads to performClick here; MPAndroidChart would also report the
            // selection to a value-selected listener, which this chart has no way to register.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private PieEntry entryAt(float x, float y) {
        float distance = (float) Math.hypot(x - centerX, y - centerY);
        float inner = drawHole ? radius * holeRadius / 100f : 0f;
        List<PieEntry> entries = data.getDataSet().getValues();
        float total = total(entries);
        if (distance < inner || distance > radius || total <= 0) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
        float fromStart = ((angle - rotationAngle) % 360f + 360f) % 360f;
        float end = 0;
        for (PieEntry entry : entries) {
            end += Math.abs(entry.getValue()) / total * maxAngle * phase;
            if (fromStart < end) {
                return entry;
            }
        }
        return null;
    }
}
