// Stand-in for the MPAndroidChart 2.2-style chart API: written for this app from its callers, not
// the library's own code. A polyline with a circle at each point and a highlight line.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    private int circleColor = 0xFF42A5F5, highlightColor = 0xFFFFBB73;
    private float circleRadius = 3f, highlightLineWidth = 1f;
    private boolean horizontalHighlight = true;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public int getCircleColor() {
        return circleColor;
    }

    /** In dp. */
    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setHighLightColor(int color) {
        highlightColor = color;
    }

    public int getHighLightColor() {
        return highlightColor;
    }

    /** In dp. */
    public void setHighlightLineWidth(float width) {
        highlightLineWidth = width;
    }

    public float getHighlightLineWidth() {
        return highlightLineWidth;
    }

    public void setDrawHorizontalHighlightIndicator(boolean draw) {
        horizontalHighlight = draw;
    }

    public boolean isHorizontalHighlightIndicatorEnabled() {
        return horizontalHighlight;
    }
}
