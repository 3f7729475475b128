// Stand-in for MPAndroidChart 2.2's com.github.mikephil.charting.data.LineData: the x labels and the
// line data sets of a chart, with their value range.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private List<String> mXVals;
    private List<ILineDataSet> mDataSets;

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        mXVals = xVals != null ? xVals : new ArrayList<String>();
        mDataSets = dataSets != null ? dataSets : new ArrayList<ILineDataSet>();
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<ILineDataSet> getDataSets() {
        return mDataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : mDataSets) count += set.getYVals().size();
        return count;
    }

    public float getYMin() {
        // With no data sets this returns Float.MAX_VALUE, unlike MPAndroidChart, which gives 0.
        float min = Float.MAX_VALUE;
        for (ILineDataSet set : mDataSets)
            for (Entry e : set.getYVals()) min = Math.min(min, e.getVal());
        return min;
    }

    public float getYMax() {
        // With no data sets this returns -Float.MAX_VALUE, unlike MPAndroidChart, which gives 0.
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : mDataSets)
            for (Entry e : set.getYVals()) max = Math.max(max, e.getVal());
        return max;
    }
}
