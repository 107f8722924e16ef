// Stand-in for the MPAndroidChart 2.2-style chart API: written for this app from its callers, not
// the library's own code. What bar, line and combined charts share: axes, border and the drawing of bars and lines
// over x slots (one slot per x index). A tap highlights the slot's entry of the first data set.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class BarLineChartBase<D extends ChartData<?>> extends Chart<D> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private int borderColor = Color.LTGRAY, gridBackgroundColor = Color.TRANSPARENT;
    private float borderWidth = 1f;
    private boolean drawBorders, valueAboveBar = true;
    /** Bars grow to the right, x index 0 at the bottom (HorizontalBarChart). */
    protected boolean horizontal;
    private final RectF plot = new RectF();
    private float slot, min, max;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    /** In dp. */
    public void setBorderWidth(float width) {
        borderWidth = width;
    }

    public void setDrawBorders(boolean draw) {
        drawBorders = draw;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setDrawValueAboveBar(boolean above) {
        valueAboveBar = above;
    }

    /**
     * Empty in this stub, which has no zoom at all; in MPAndroidChart this turns zooming by double
     * tap on or off.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /**
     * Empty here; in the library it makes a pinch scale both axes together.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Empty here; in the library it allows or blocks scaling along the x axis.
     */
    public void setScaleXEnabled(boolean enabled) {
    }

    /**
     * Empty here; in the library it allows or blocks scaling along the y axis.
     */
    public void setScaleYEnabled(boolean enabled) {
    }

    /** Where a value lies on the value axis. */
    private float pos(float value) {
        float f = (value - min) / (max - min);
        return horizontal ? plot.left + f * plot.width() : plot.bottom - f * plot.height();
    }

    /** The middle of an x index's slot. */
    private float center(int xIndex) {
        return horizontal ? plot.bottom - (xIndex + 0.5f) * slot : plot.left + (xIndex + 0.5f) * slot;
    }

    private static String format(float value) {
        return new DecimalFormat("0.#").format(value);
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        List<String> xVals = data.getXVals();
        int n = Math.max(1, data.getXValCount());
        min = data.getYMin();
        max = Math.max(data.getYMax() * 1.1f, min + 1); // room for the value texts
        boolean valueAxis = axisLeft.isEnabled() || axisRight.isEnabled();
        YAxis axis = axisLeft.isEnabled() ? axisLeft : axisRight;
        float xLine = dp(xAxis.getTextSize()) * 1.4f, yLine = dp(axis.getTextSize()) * 1.4f;
        float xWidth = 0, yWidth = text(0, axis.getTextSize()).measureText(format(max)) + dp(4);
        text(0, xAxis.getTextSize());
        for (String s : xVals) xWidth = Math.max(xWidth, paint.measureText(s) + dp(4));
        plot.set(area);
        if (horizontal) {
            if (xAxis.isEnabled()) plot.left += xWidth;
            if (valueAxis) plot.bottom -= yLine;
        } else {
            if (xAxis.isEnabled()) plot.bottom -= xLine;
            if (axisLeft.isEnabled()) plot.left += yWidth;
            if (axisRight.isEnabled()) plot.right -= yWidth;
        }
        slot = (horizontal ? plot.height() : plot.width()) / n;
        paint.setColor(gridBackgroundColor);
        canvas.drawRect(plot, paint);

        // value grid lines and labels
        for (int k = 0; k <= 4; k++) {
            float v = min + (max - min) * k / 4, at = pos(v);
            String label = format(v);
            if (valueAxis && axis.isDrawGridLinesEnabled()) {
                stroke(Color.LTGRAY, 0.5f);
                if (horizontal) canvas.drawLine(at, plot.top, at, plot.bottom, paint);
                else canvas.drawLine(plot.left, at, plot.right, at, paint);
            }
            if (horizontal && valueAxis) {
                Paint p = text(axis.getTextColor(), axis.getTextSize());
                canvas.drawText(label, at - p.measureText(label) / 2, plot.bottom + yLine * 0.85f, p);
            }
            if (!horizontal && axisLeft.isEnabled()) {
                Paint p = text(axisLeft.getTextColor(), axisLeft.getTextSize());
                canvas.drawText(label, plot.left - dp(2) - p.measureText(label), at + yLine / 4, p);
            }
            if (!horizontal && axisRight.isEnabled()) {
                text(axisRight.getTextColor(), axisRight.getTextSize());
                canvas.drawText(label, plot.right + dp(2), at + yLine / 4, paint);
            }
        }

        List<DataSet<?>> bars = new ArrayList<>(), lines = new ArrayList<>();
        for (int i = 0; i < data.getDataSetCount(); i++)
            (data.getDataSetByIndex(i) instanceof BarDataSet ? bars : lines).add(data.getDataSetByIndex(i));
        drawBars(canvas, bars);
        drawLines(canvas, lines);
        drawHighlight(canvas);

        // X labels always go below the plot, or left of it for horizontal bars, whatever the axis
        // position; MPAndroidChart places them by the XAxis position, which is top by default.
        if (xAxis.isEnabled()) {
            Paint p = text(xAxis.getTextColor(), xAxis.getTextSize());
            int step = horizontal ? 1 : Math.max(1, (int) Math.ceil(xWidth / slot));
            for (int i = 0; i < xVals.size(); i += step) {
                String s = xVals.get(i);
                if (horizontal) canvas.drawText(s, plot.left - dp(2) - p.measureText(s), center(i) + xLine / 4, p);
                else canvas.drawText(s, center(i) - p.measureText(s) / 2, plot.bottom + xLine * 0.85f, p);
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            stroke(xAxis.getTextColor(), 1);
            if (horizontal) canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
            else canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        }
        if (!horizontal && axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            stroke(axisLeft.getTextColor(), 1);
            canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        }
        if (drawBorders) {
            stroke(borderColor, borderWidth);
            canvas.drawRect(plot, paint);
        }
    }

    private Paint stroke(int color, float widthDp) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(dp(widthDp));
        return paint;
    }

    /** Bars of several sets stand side by side in each slot. */
    private void drawBars(Canvas canvas, List<DataSet<?>> bars) {
        float thick = slot * 0.8f / Math.max(1, bars.size()), base = pos(0);
        for (int b = 0; b < bars.size(); b++) {
            DataSet<?> set = bars.get(b);
            List<? extends Entry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float start = e.getXIndex() * slot + slot * 0.1f + b * thick, end = pos(e.getVal());
                RectF bar = horizontal
                        ? new RectF(Math.min(base, end), plot.bottom - start - thick, Math.max(base, end), plot.bottom - start)
                        : new RectF(plot.left + start, Math.min(base, end), plot.left + start + thick, Math.max(base, end));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor(i));
                canvas.drawRect(bar, paint);
                if (!set.isDrawValuesEnabled()) continue;
                Paint p = text(set.getValueTextColor(), set.getValueTextSize());
                String value = set.format(e.getVal());
                float w = p.measureText(value), h = p.getTextSize();
                if (horizontal) canvas.drawText(value, valueAboveBar ? bar.right + dp(2) : bar.right - w - dp(2), bar.centerY() + h / 3, p);
                else canvas.drawText(value, bar.centerX() - w / 2, valueAboveBar ? bar.top - dp(2) : bar.top + h, p);
            }
        }
    }

    /** A polyline through the slot middles, optionally filled down to zero, with its circles. */
    private void drawLines(Canvas canvas, List<DataSet<?>> lines) {
        for (DataSet<?> set : lines) {
            List<? extends Entry> entries = set.getEntries();
            if (entries.isEmpty()) continue;
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                if (i == 0) path.moveTo(center(e.getXIndex()), pos(e.getVal()));
                else path.lineTo(center(e.getXIndex()), pos(e.getVal()));
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(center(entries.get(entries.size() - 1).getXIndex()), pos(0));
                fill.lineTo(center(entries.get(0).getXIndex()), pos(0));
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                canvas.drawPath(fill, paint);
            }
            canvas.drawPath(path, stroke(set.getColor(0), set.getLineWidth()));
            for (Entry e : entries) {
                float x = center(e.getXIndex()), y = pos(e.getVal());
                if (set instanceof LineDataSet) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(((LineDataSet) set).getCircleColor());
                    canvas.drawCircle(x, y, dp(((LineDataSet) set).getCircleRadius()), paint);
                }
                if (set.isDrawValuesEnabled()) {
                    Paint p = text(set.getValueTextColor(), set.getValueTextSize());
                    String value = set.format(e.getVal());
                    canvas.drawText(value, x - p.measureText(value) / 2, y - dp(4), p);
                }
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        Highlight[] highlighted = getHighlighted();
        if (highlighted == null) return;
        for (Highlight h : highlighted) {
            DataSet<?> set = data.getDataSetByIndex(h.getDataSetIndex());
            Entry e = set.getEntryForXIndex(h.getXIndex());
            // Only line sets show a highlight in this stub; MPAndroidChart also marks a
            // highlighted bar by drawing it again in the set's highlight colour and alpha.
            if (!(set instanceof LineDataSet) || !set.isHighlightEnabled() || e == null) continue;
            LineDataSet line = (LineDataSet) set;
            stroke(line.getHighLightColor(), line.getHighlightLineWidth());
            float x = center(h.getXIndex());
            canvas.drawLine(x, plot.top, x, plot.bottom, paint);
            if (line.isHorizontalHighlightIndicatorEnabled())
                canvas.drawLine(plot.left, pos(e.getVal()), plot.right, pos(e.getVal()), paint);
        }
    }

    /**
     * Only a tap is handled in this stub, with no dragging, panning or zooming as MPAndroidChart
     * has, and the highlight always goes to data set 0, whereas the library picks the data set
     * whose value lies nearest the touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !highlightPerTap || data == null || data.getDataSetCount() == 0 || slot <= 0)
            return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && data.getDataSetByIndex(0).isHighlightEnabled()) {
            int x = (int) Math.floor((horizontal ? plot.bottom - event.getY() : event.getX() - plot.left) / slot);
            Highlight[] h = getHighlighted();
            // a second tap on the highlighted slot clears the highlight
            highlightValue(h != null && h[0].getXIndex() == x ? -1 : x, 0);
        }
        return true;
    }
}
