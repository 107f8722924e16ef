// Stand-in for the MPAndroidChart 2.2-style chart API: written for this app from its callers, not
// the library's own code. The x labels and the data sets of a chart; value settings made here go to every set.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T> {

    private final List<String> xVals;
    private final List<T> dataSets = new ArrayList<>();

    protected ChartData(List<String> xVals, List<? extends T> dataSets) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        if (dataSets != null) this.dataSets.addAll(dataSets);
    }

    public void addDataSet(T dataSet) {
        dataSets.add(dataSet);
    }

    public List<String> getXVals() {
        return xVals;
    }

    /** The number of x positions: the labels, or more if an entry lies beyond them. */
    public int getXValCount() {
        int n = xVals.size();
        for (int i = 0; i < getDataSetCount(); i++)
            for (Entry e : getDataSetByIndex(i).getEntries()) n = Math.max(n, e.getXIndex() + 1);
        return n;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public DataSet<?> getDataSetByIndex(int index) {
        return (DataSet<?>) dataSets.get(index);
    }

    public float getYMin() {
        float min = 0;
        for (int i = 0; i < getDataSetCount(); i++)
            for (Entry e : getDataSetByIndex(i).getEntries()) min = Math.min(min, e.getVal());
        return min;
    }

    public float getYMax() {
        float max = 0;
        for (int i = 0; i < getDataSetCount(); i++)
            for (Entry e : getDataSetByIndex(i).getEntries()) max = Math.max(max, e.getVal());
        return max;
    }

    public void setValueFormatter(PercentFormatter formatter) {
        for (int i = 0; i < getDataSetCount(); i++) getDataSetByIndex(i).setValueFormatter(formatter);
    }

    public void setValueTextColor(int color) {
        for (int i = 0; i < getDataSetCount(); i++) getDataSetByIndex(i).setValueTextColor(color);
    }

    public void setValueTextSize(float size) {
        for (int i = 0; i < getDataSetCount(); i++) getDataSetByIndex(i).setValueTextSize(size);
    }

    public void setHighlightEnabled(boolean enabled) {
        for (int i = 0; i < getDataSetCount(); i++) getDataSetByIndex(i).setHighlightEnabled(enabled);
    }
}
