// Stand-in for MPAndroidChart 2.2's com.github.mikephil.charting.utils.ViewPortHandler: the area of
// the chart the data is drawn in.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    /**
     * Never resized here, so it stays empty; in the library the chart sets it to the area the data
     * is drawn in.
     */
    private final RectF mContentRect = new RectF();

    public RectF getContentRect() {
        return mContentRect;
    }
}
