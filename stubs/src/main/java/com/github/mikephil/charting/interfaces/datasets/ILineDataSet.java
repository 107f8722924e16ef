// Stand-in for the MPAndroidChart 2.2-style chart API: written for this app from its callers, not
// the library's own code. The type a chart data object takes its data sets as.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
