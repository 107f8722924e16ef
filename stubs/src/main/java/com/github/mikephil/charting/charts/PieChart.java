// Stand-in for the MPAndroidChart 2.2-style chart API: written for this app from its callers, not
// the library's own code. A pie with a hole holding the centre text; slice i has colour i and legend label xVals[i].
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

import java.util.List;

/**
 * No touch handling is added in this stub, so a tap selects no slice and a drag does not turn the
 * pie; MPAndroidChart's PieChart does both unless they are turned off.
 */
public class PieChart extends Chart<PieData> {

    private String centerText = "";
    private int centerTextColor = Color.DKGRAY;
    private float centerTextSize = 12f;
    private boolean drawSliceText = true, usePercentValues;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenterText(String text) {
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

    /** Whether the slices show their x label. */
    public void setDrawSliceText(boolean draw) {
        drawSliceText = draw;
    }

    /** The stand-in does not turn. */
    public void setRotationEnabled(boolean enabled) {
    }

    /** Whether the slices show their share in percent instead of the value. */
    public void setUsePercentValues(boolean use) {
        usePercentValues = use;
    }

    @Override
    protected String legendLabel(int i) {
        List<String> xVals = data.getXVals();
        return i < xVals.size() ? xVals.get(i) : null;
    }

    @Override
    protected int legendColor(int i) {
        return data.getDataSetByIndex(0).getColor(i);
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        DataSet<?> set = data.getDataSetByIndex(0);
        List<? extends Entry> entries = set.getEntries();
        float total = 0;
        for (Entry e : entries) total += e.getVal();
        float r = Math.min(area.width(), area.height()) / 2, cx = area.centerX(), cy = area.centerY();
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        float angle = -90;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size() && total > 0; i++) {
            float sweep = entries.get(i).getVal() / total * 360;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            double mid = Math.toRadians(angle + sweep / 2);
            float x = cx + (float) Math.cos(mid) * r * 0.75f, y = cy + (float) Math.sin(mid) * r * 0.75f;
            if (set.isDrawValuesEnabled()) {
                float v = entries.get(i).getVal();
                String value = set.format(usePercentValues ? v / total * 100 : v);
                Paint p = text(set.getValueTextColor(), set.getValueTextSize());
                canvas.drawText(value, x - p.measureText(value) / 2, y, p);
            }
            String label = legendLabel(i);
            if (drawSliceText && label != null) {
                Paint p = text(set.getValueTextColor(), 9);
                canvas.drawText(label, x - p.measureText(label) / 2, y + p.getTextSize(), p);
            }
            angle += sweep;
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r / 2, paint);
        Paint p = text(centerTextColor, centerTextSize);
        String[] lines = centerText.split("\n");
        float y = cy - (lines.length - 2) * p.getTextSize() / 2;
        for (String line : lines) {
            canvas.drawText(line, cx - p.measureText(line) / 2, y, p);
            y += p.getTextSize();
        }
    }
}
