// Stand-in for the MPAndroidChart 2.2-style chart API: written for this app from its callers, not
// the library's own code. A web with one spoke per x label and a polygon per data set.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;

import java.util.List;

/**
 * No touch handling is added in this stub, so a drag does not turn the web; MPAndroidChart's
 * RadarChart rotates on a drag unless rotation is turned off.
 */
public class RadarChart extends Chart<RadarData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis yAxis = new YAxis();
    private float webLineWidth = 1f, webLineWidthInner = 0.5f;

    public RadarChart(Context context) {
        this(context, null);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** The stand-in labels no rings, so these settings show nothing. */
    public YAxis getYAxis() {
        return yAxis;
    }

    /** In dp: the spokes. */
    public void setWebLineWidth(float width) {
        webLineWidth = width;
    }

    /** In dp: the rings. */
    public void setWebLineWidthInner(float width) {
        webLineWidthInner = width;
    }

    /** The stand-in does not turn. */
    public void setRotationEnabled(boolean enabled) {
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        int n = Math.max(3, data.getXValCount());
        float max = Math.max(data.getYMax(), 1);
        float r = Math.min(area.width(), area.height()) / 2 - dp(xAxis.getTextSize()) * 2;
        float cx = area.centerX(), cy = area.centerY();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        for (int ring = 1; ring <= 4; ring++) {
            paint.setStrokeWidth(dp(webLineWidthInner));
            canvas.drawPath(polygon(n, cx, cy, r * ring / 4, null, 0), paint);
        }
        paint.setStrokeWidth(dp(webLineWidth));
        for (int i = 0; i < n; i++) canvas.drawLine(cx, cy, x(i, n, cx, r), y(i, n, cy, r), paint);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            DataSet<?> set = data.getDataSetByIndex(s);
            Path shape = polygon(n, cx, cy, r, set.getEntries(), max);
            if (set.isDrawFilledEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                canvas.drawPath(shape, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor(0));
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(shape, paint);
            if (!set.isDrawValuesEnabled()) continue;
            Paint p = text(set.getValueTextColor(), set.getValueTextSize());
            for (Entry e : set.getEntries()) {
                float d = r * e.getVal() / max;
                canvas.drawText(set.format(e.getVal()), x(e.getXIndex(), n, cx, d), y(e.getXIndex(), n, cy, d), p);
            }
        }
        if (!xAxis.isEnabled()) return;
        Paint p = text(xAxis.getTextColor(), xAxis.getTextSize());
        List<String> xVals = data.getXVals();
        for (int i = 0; i < xVals.size(); i++) {
            String s = xVals.get(i);
            float d = r + p.getTextSize();
            canvas.drawText(s, x(i, n, cx, d) - p.measureText(s) / 2, y(i, n, cy, d) + p.getTextSize() / 3, p);
        }
    }

    private static float x(int i, int n, float cx, float d) {
        return cx + (float) Math.sin(2 * Math.PI * i / n) * d;
    }

    private static float y(int i, int n, float cy, float d) {
        return cy - (float) Math.cos(2 * Math.PI * i / n) * d;
    }

    /** A ring of radius r, or (with entries) the shape of the entries' values out of max. */
    private static Path polygon(int n, float cx, float cy, float r, List<? extends Entry> entries, float max) {
        Path path = new Path();
        int count = entries == null ? n : entries.size();
        for (int k = 0; k < count; k++) {
            int i = entries == null ? k : entries.get(k).getXIndex();
            float d = entries == null ? r : r * entries.get(k).getVal() / max;
            if (k == 0) path.moveTo(x(i, n, cx, d), y(i, n, cy, d));
            else path.lineTo(x(i, n, cx, d), y(i, n, cy, d));
        }
        path.close();
        return path;
    }
}
