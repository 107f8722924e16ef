// Stand-in for the MPAndroidChart 2.2-style chart API: written for this app from its callers, not
// the library's own code. Bar and line data sets over one set of x labels.
package com.github.mikephil.charting.data;

import java.util.List;

public class CombinedData extends ChartData<DataSet<?>> {

    public CombinedData(List<String> xVals) {
        super(xVals, null);
    }

    /** Adds the data sets of a BarData or LineData. */
    public void setData(ChartData<?> data) {
        for (int i = 0; i < data.getDataSetCount(); i++) addDataSet(data.getDataSetByIndex(i));
    }
}
