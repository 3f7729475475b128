/*
 * Chart marker that shows the highlighted point's PM value with its unit, plus the time label at
 * that point's x index. Labels come from setDate, which copies the caller's list into the view's
 * own list. refreshContent reads that list, and the offset methods center the view over the point
 * and place it above.
 */
package com.pelralia.iotree.formatter;

import android.content.Context;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;

public class MyMarkerView extends MarkerView {

    private TextView markTimeTv;
    private TextView markPmValueTv;
    /**
     * Owned copy of the x-axis labels, never null; setDate replaces its contents instead of
     * keeping the caller's list.
     */
    private ArrayList<String> xVals = new ArrayList<String>();

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        markTimeTv = (TextView) findViewById(R.id.mark_time_tv);
        markPmValueTv = (TextView) findViewById(R.id.mark_pm_value_tv);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Candle entries are not handled, so for them the marker keeps whatever text it showed
        // last.
        if(!(e instanceof CandleEntry)){
            try {
                // The text is the pm label, the raw float value, then the unit, with no number
                // formatting; a value of 35.5 shows as the pm string, then "35.5", then the unit.
                markPmValueTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.pm)+e.getVal() + PuremateApplication.getInstance().getResources().getString(R.string.pm_unit));
                if (xVals != null && e.getXIndex()>=0 && e.getXIndex()<=xVals.size()) {
                    markTimeTv.setText(xVals.get(e.getXIndex()));
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * For a view 120 pixels wide this returns -60, so the middle of the view sits on the point.
     */
    @Override
    public int getXOffset(float xpos) {
        // this will center the marker-view horizontally
        return -(getWidth() / 2);
    }

    /**
     * Shifting up by the full height puts the bottom edge of the view on the point.
     */
    @Override
    public int getYOffset(float ypos) {
        // this will cause the marker-view to be above the selected value
        return -getHeight();
    }

    /**
     * Passing null clears the labels, after which refreshContent leaves the time text unchanged.
     */
    public void setDate(ArrayList<String> xVals){
        this.xVals.clear();
        if(xVals != null){
            this.xVals.addAll(xVals);
        }
    }


}
