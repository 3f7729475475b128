// Stand-in for MPAndroidChart 2.2's com.github.mikephil.charting.data.CandleEntry: a candle entry,
// here known by its type only (the line chart holds plain entries).
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {

    /**
     * MPAndroidChart's CandleEntry takes x index, high, low, open and close instead.
     */
    public CandleEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
