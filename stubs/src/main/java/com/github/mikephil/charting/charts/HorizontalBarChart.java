// Stand-in for the MPAndroidChart 2.2-style chart API: written for this app from its callers, not
// the library's own code. Bar chart with horizontal bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class HorizontalBarChart extends BarLineChartBase<BarData> {

    public HorizontalBarChart(Context context) {
        this(context, null);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        horizontal = true;
    }
}
