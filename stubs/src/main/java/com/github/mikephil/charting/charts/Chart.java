// Stand-in for the MPAndroidChart 2.2-style chart API: written for this app from its callers, not
// the library's own code. What every chart has: its data, the no-data text, description, legend and highlight.
// The stand-in draws the final picture at once (the animate calls only redraw) and has no zoom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<D extends ChartData<?>> extends View {

    protected D data;
    private String description = "", noDataText = "暂无数据";
    private final Legend legend = new Legend();
    private Highlight[] highlighted;
    private OnChartValueSelectedListener listener;
    protected boolean touchEnabled = true, highlightPerTap = true;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setData(D data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public D getData() {
        return data;
    }

    public void clear() {
        setData(null);
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setLogEnabled(boolean enabled) {
    }

    public void animateX(int durationMillis) {
        invalidate();
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** The current highlight, or null. */
    public Highlight[] getHighlighted() {
        return highlighted;
    }

    /** Highlights the data set's entry at the x index and tells the listener; no such entry clears the highlight. */
    public void highlightValue(int xIndex, int dataSetIndex) {
        Entry e = null;
        if (data != null && dataSetIndex >= 0 && dataSetIndex < data.getDataSetCount())
            e = data.getDataSetByIndex(dataSetIndex).getEntryForXIndex(xIndex);
        Highlight h = e == null ? null : new Highlight(xIndex, dataSetIndex);
        highlighted = h == null ? null : new Highlight[]{h};
        invalidate();
        if (listener == null) return;
        if (h == null) listener.onNothingSelected();
        else listener.onValueSelected(e, dataSetIndex, h);
    }

    protected float dp(float value) {
        return value * density;
    }

    /** Sets the paint up for text of the colour and the size in dp. */
    protected Paint text(int color, float sizeDp) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(dp(sizeDp));
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.getDataSetCount() == 0) {
            Paint p = text(Color.GRAY, 12);
            p.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, p);
            p.setTextAlign(Paint.Align.LEFT);
            return;
        }
        RectF area = new RectF(getPaddingLeft() + dp(4), getPaddingTop() + dp(4),
                getWidth() - getPaddingRight() - dp(4), getHeight() - getPaddingBottom() - dp(4));
        if (description.length() > 0) {
            Paint p = text(Color.DKGRAY, 9);
            canvas.drawText(description, area.right - p.measureText(description), area.bottom, p);
            area.bottom -= dp(12);
        }
        if (legend.isEnabled()) drawLegend(canvas, area);
        drawData(canvas, area);
    }

    /** Draws the chart itself into the area. */
    protected abstract void drawData(Canvas canvas, RectF area);

    /** The legend's labels; its colours are legendColor(i). By default one per data set. */
    protected String legendLabel(int i) {
        return i < data.getDataSetCount() ? data.getDataSetByIndex(i).getLabel() : null;
    }

    protected int legendColor(int i) {
        return data.getDataSetByIndex(i).getColor(0);
    }

    /** Draws the legend above or right of the chart and takes its room from the area. */
    private void drawLegend(Canvas canvas, RectF area) {
        Paint p = text(legend.getTextColor(), 10);
        float box = dp(8), gap = dp(4), line = dp(14);
        boolean right = legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART_CENTER;
        float width = 0;
        int count = 0;
        for (String label; (label = legendLabel(count)) != null; count++)
            if (label.length() > 0) width = right ? Math.max(width, box + gap + p.measureText(label)) : width + box + 2 * gap + p.measureText(label);
        if (width == 0) return;
        float x = area.right - width, y = right ? area.centerY() - count * line / 2 : area.top;
        for (int i = 0; i < count; i++) {
            String label = legendLabel(i);
            if (label.length() == 0) continue;
            paint.setColor(legendColor(i));
            canvas.drawRect(x, y + (line - box) / 2, x + box, y + (line + box) / 2, paint);
            text(legend.getTextColor(), 10);
            canvas.drawText(label, x + box + gap, y + line * 0.75f, p);
            if (right) y += line;
            else x += box + 2 * gap + p.measureText(label);
        }
        if (right) area.right -= width + gap;
        else area.top += line + gap;
    }
}
