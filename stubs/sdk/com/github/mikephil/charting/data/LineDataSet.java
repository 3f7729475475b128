// Stand-in for MPAndroidChart 2.2's com.github.mikephil.charting.data.LineDataSet: the entries of
// one line and how to draw it.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {

    private List<Entry> mYVals;
    private String mLabel;
    private int mColor = Color.rgb(140, 234, 255);
    private float mLineWidth = 1f;
    private boolean mDrawCubic;
    private float mCubicIntensity = 0.2f;
    private boolean mDrawCircles = true;
    private boolean mDrawCircleHole = true;
    private int mCircleColor = Color.rgb(140, 234, 255);
    private float mCircleRadius = 4f;
    private boolean mDrawFilled;
    private Drawable mFillDrawable;
    private int mFillColor = Color.rgb(140, 234, 255);
    private boolean mDrawValues = true;
    private float mValueTextSize = 9f;
    private ValueFormatter mValueFormatter;

    public LineDataSet(List<Entry> yVals, String label) {
        mYVals = yVals != null ? yVals : new ArrayList<Entry>();
        mLabel = label;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setLineWidth(float width) {
        // Stores the width as given, unlike MPAndroidChart, which clamps it to 0.2–10 and converts
        // dp to pixels.
        mLineWidth = width;
    }

    public void setDrawCubic(boolean enabled) {
        mDrawCubic = enabled;
    }

    public void setCubicIntensity(float intensity) {
        // Stores any value, unlike MPAndroidChart, which clamps the intensity to 0.05–1.
        mCubicIntensity = intensity;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public void setFillDrawable(Drawable drawable) {
        mFillDrawable = drawable;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    @Override public List<Entry> getYVals() { return mYVals; }
    @Override public String getLabel() { return mLabel; }
    @Override public int getColor() { return mColor; }
    @Override public float getLineWidth() { return mLineWidth; }
    @Override public boolean isDrawCubicEnabled() { return mDrawCubic; }
    @Override public float getCubicIntensity() { return mCubicIntensity; }
    @Override public boolean isDrawCirclesEnabled() { return mDrawCircles; }
    @Override public boolean isDrawCircleHoleEnabled() { return mDrawCircleHole; }
    @Override public int getCircleColor() { return mCircleColor; }
    @Override public float getCircleRadius() { return mCircleRadius; }
    @Override public boolean isDrawFilledEnabled() { return mDrawFilled; }
    @Override public Drawable getFillDrawable() { return mFillDrawable; }
    @Override public int getFillColor() { return mFillColor; }
    @Override public boolean isDrawValuesEnabled() { return mDrawValues; }
    @Override public float getValueTextSize() { return mValueTextSize; }
    @Override public ValueFormatter getValueFormatter() { return mValueFormatter; }
}
