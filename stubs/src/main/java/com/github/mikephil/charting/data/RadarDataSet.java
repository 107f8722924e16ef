// Stand-in for the MPAndroidChart 2.2-style chart API: written for this app from its callers, not
// the library's own code. A polygon on the radar web.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

public class RadarDataSet extends DataSet<Entry> implements IRadarDataSet {

    public RadarDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }
}
