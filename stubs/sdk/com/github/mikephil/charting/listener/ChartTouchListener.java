// Stand-in for MPAndroidChart 2.2's com.github.mikephil.charting.listener.ChartTouchListener: here
// only the kinds of gesture a chart reports to its OnChartGestureListener.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    public enum ChartGesture {
        NONE, DRAG, SINGLE_TAP
    }
}
