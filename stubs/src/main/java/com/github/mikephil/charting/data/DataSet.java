// Stand-in for the MPAndroidChart 2.2-style chart API: written for this app from its callers, not
// the library's own code. What every data set holds: its entries, label, colours and how its values are shown; the
// fill settings serve line and radar sets.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet<E extends Entry> {

    private final List<E> entries;
    private final String label;
    private List<Integer> colors = Collections.singletonList(0xFF42A5F5);
    private int valueTextColor = Color.DKGRAY, fillColor = 0xFF42A5F5, fillAlpha = 85;
    private float valueTextSize = 9f, lineWidth = 1f;
    private boolean highlightEnabled = true, drawValues = true, drawFilled;
    private PercentFormatter formatter;

    public DataSet(List<E> entries, String label) {
        this.entries = entries == null ? new ArrayList<E>() : entries;
        this.label = label;
    }

    public List<E> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    /** The entry at the x index, or null. */
    public E getEntryForXIndex(int xIndex) {
        for (E e : entries) if (e.getXIndex() == xIndex) return e;
        return null;
    }

    public void setColor(int color) {
        colors = Collections.singletonList(color);
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    /** The i-th colour, repeating. */
    public int getColor(int i) {
        return colors.isEmpty() ? Color.GRAY : colors.get(i % colors.size());
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    /** In dp; 0 hides the values. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public void setDrawValues(boolean draw) {
        drawValues = draw;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues && valueTextSize > 0;
    }

    public void setValueFormatter(PercentFormatter formatter) {
        this.formatter = formatter;
    }

    public String format(float value) {
        return formatter != null ? formatter.getFormattedValue(value) : new DecimalFormat("0.##").format(value);
    }

    /** The stand-in draws every set against one value range. */
    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    /** The fill colour with the fill alpha. */
    public int getFillColor() {
        return (fillColor & 0xFFFFFF) | (fillAlpha << 24);
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
