// Stand-in for MPAndroidChart 2.2's com.github.mikephil.charting.charts.LineChart: a plain view that
// draws its axes and lines from the LineData it is given, selects the nearest entry on a tap and
// shows the marker there, and pans when more x values exist than the visible range holds.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

public class LineChart extends View {

    private LineData mData;
    private OnChartGestureListener mGestureListener;
    private OnChartValueSelectedListener mSelectionListener;
    private MarkerView mMarkerView;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();

    /**
     * Empty by default, so nothing is drawn until it is set, while the real chart shows the text
     * "Description" by default.
     */
    private String mDescription = "";
    private int mDescriptionColor = Color.BLACK;
    private float mDescriptionTextSize = 9f;
    private PointF mDescriptionPosition;
    private String mNoDataText = "No chart data available.";
    private String mNoDataTextDescription;
    private boolean mDrawGridBackground = true;
    private boolean mDrawBorders;

    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    /**
     * Zoom flags are only stored: pinch and double-tap never rescale this chart, unlike the real
     * one.
     */
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mPinchZoom;
    private boolean mDoubleTapToZoom = true;
    /**
     * Stored only; dragging never moves the highlight here, unlike the real chart.
     */
    private boolean mHighlightPerDrag = true;
    private boolean mHighlightPerTap = true;
    /**
     * Stored only; panning stops when the finger lifts, with no fling deceleration as in the real
     * chart.
     */
    private boolean mDragDeceleration = true;
    private float mDragDecelerationFrictionCoef = 0.9f;

    private float mVisibleXRangeMinimum;
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    private float mLowestVisibleX;
    private float mPhaseX = 1f;
    private Highlight mHighlight;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mDefaultFormat = new DecimalFormat("0.#");
    private final int mTouchSlop;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        mGestureListener = l;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDescription(String desc) {
        mDescription = desc != null ? desc : "";
    }

    public void setDescriptionColor(int color) {
        mDescriptionColor = color;
    }

    /** Top-left corner of the description text; without it the text sits at the bottom right. */
    public void setDescriptionPosition(float x, float y) {
        mDescriptionPosition = new PointF(x, y);
    }

    public void setDescriptionTextSize(float size) {
        mDescriptionTextSize = size;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoom = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDrag = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    public void setDragDecelerationEnabled(boolean enabled) {
        mDragDeceleration = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = coef;
    }

    public void setMarkerView(MarkerView v) {
        mMarkerView = v;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Handed out for settings but never drawn here, while the real chart draws a legend by
     * default.
     */
    public Legend getLegend() {
        return mLegend;
    }

    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        mLowestVisibleX = 0;
        mPhaseX = 1f;
        invalidate();
    }

    public void setVisibleXRangeMinimum(float minXRange) {
        mVisibleXRangeMinimum = minXRange;
        invalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /** Reveals the lines from left to right over durationMillis. */
    public void animateX(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** Selects the first given highlight, or none for null or empty. */
    public void highlightValues(Highlight[] highs) {
        mHighlight = highs == null || highs.length == 0 ? null : highs[0];
        invalidate();
    }

    private boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float textPx(float sizeDp) {
        // Raises sizes below 6 as the real chart does, but sets no 24 cap as the real one does.
        return dp(Math.max(6f, sizeDp));
    }

    private float visibleSpan() {
        float total = Math.max(1, mData.getXVals().size() - 1);
        float span = Math.max(Math.min(total, mVisibleXRangeMaximum), mVisibleXRangeMinimum);
        return span > 0 ? span : 1;
    }

    private float maxLowestVisibleX() {
        return Math.max(0, mData.getXVals().size() - 1 - visibleSpan());
    }

    private float xPos(int xIndex) {
        RectF r = mViewPortHandler.getContentRect();
        return r.left + (xIndex - mLowestVisibleX) * r.width() / visibleSpan();
    }

    private float yPos(float val, float yMin, float yMax) {
        RectF r = mViewPortHandler.getContentRect();
        return r.bottom - (val - yMin) / (yMax - yMin) * r.height();
    }

    private float[] yRange() {
        float yMin = mData.getYMin();
        float yMax = mData.getYMax();
        if (mAxisLeft.isStartAtZeroEnabled()) {
            // Forces the bottom to 0 even for negative data, so such points are clipped below the
            // plot; the real chart keeps a negative minimum.
            yMin = 0;
            yMax = Math.max(yMax, 0);
        }
        if (yMax <= yMin) yMax = yMin + 1;
        // Only the top gets 10% headroom, while the real chart by default also pads the bottom
        // when it does not start at zero.
        return new float[]{yMin, yMax + (yMax - yMin) * 0.1f};
    }

    private String yLabel(YAxis axis, float value) {
        YAxisValueFormatter f = axis.getValueFormatter();
        return f != null ? f.getFormattedValue(value, axis) : mDefaultFormat.format(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            drawNoData(canvas);
            return;
        }
        float[] range = yRange();
        int labelCount = mAxisLeft.isShowOnlyMinMaxEnabled() ? 2 : mAxisLeft.getLabelCount();
        float[] labelValues = new float[labelCount];
        // Labels sit at equal steps from the bottom to the padded top, not at the rounded
        // intervals the real chart picks; a range of 0 to 55 with 5 labels gives 0, 13.75, 27.5,
        // 41.25 and 55.
        for (int i = 0; i < labelCount; i++)
            labelValues[i] = range[0] + i * (range[1] - range[0]) / (labelCount - 1);

        mTextPaint.setTextSize(textPx(mAxisLeft.getTextSize()));
        float leftSpace = axisLabelWidth(mAxisLeft, labelValues);
        mTextPaint.setTextSize(textPx(mAxisRight.getTextSize()));
        float rightSpace = axisLabelWidth(mAxisRight, labelValues);
        float xTextSize = textPx(mXAxis.getTextSize());
        float bottomSpace = mXAxis.isEnabled() ? xTextSize + dp(6) : dp(8);
        RectF content = mViewPortHandler.getContentRect();
        content.set(getPaddingLeft() + leftSpace, getPaddingTop() + dp(8),
                getWidth() - getPaddingRight() - rightSpace, getHeight() - getPaddingBottom() - bottomSpace);
        mLowestVisibleX = Math.max(0, Math.min(mLowestVisibleX, maxLowestVisibleX()));

        mPaint.setStyle(Paint.Style.FILL);
        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, mPaint);
        }
        drawYAxis(canvas, mAxisLeft, labelValues, range, content.left, Paint.Align.RIGHT);
        // The right axis reuses the left axis's range and label values, while the real chart
        // scales each axis by the data sets that depend on it.
        drawYAxis(canvas, mAxisRight, labelValues, range, content.right, Paint.Align.LEFT);
        drawXAxis(canvas, xTextSize);

        canvas.save();
        canvas.clipRect(content);
        List<ILineDataSet> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) drawDataSet(canvas, sets.get(i), i, range);
        canvas.restore();

        mPaint.setStyle(Paint.Style.STROKE);
        if (mDrawBorders) {
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(dp(1));
            canvas.drawRect(content, mPaint);
        }
        drawDescription(canvas);
        drawHighlight(canvas, range);
    }

    private void drawNoData(Canvas canvas) {
        mTextPaint.setColor(Color.rgb(247, 189, 51));
        mTextPaint.setTextSize(dp(12));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float y = getHeight() / 2f;
        if (mNoDataText != null && mNoDataText.length() > 0)
            canvas.drawText(mNoDataText, getWidth() / 2f, y, mTextPaint);
        if (mNoDataTextDescription != null && mNoDataTextDescription.length() > 0)
            canvas.drawText(mNoDataTextDescription, getWidth() / 2f, y + dp(16), mTextPaint);
    }

    private float axisLabelWidth(YAxis axis, float[] labelValues) {
        if (!axis.isEnabled()) return dp(8);
        float width = 0;
        for (float v : labelValues) width = Math.max(width, mTextPaint.measureText(yLabel(axis, v)));
        return width + dp(8);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] labelValues, float[] range, float x,
                           Paint.Align align) {
        if (!axis.isEnabled()) return;
        RectF content = mViewPortHandler.getContentRect();
        mPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextSize(textPx(axis.getTextSize()));
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setTextAlign(align);
        float textX = align == Paint.Align.RIGHT ? x - dp(4) : x + dp(4);
        for (float v : labelValues) {
            float y = yPos(v, range[0], range[1]);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(axis.getGridColor());
                mPaint.setStrokeWidth(dp(axis.getGridLineWidth()));
                canvas.drawLine(content.left, y, content.right, y, mPaint);
            }
            canvas.drawText(yLabel(axis, v), textX, y + mTextPaint.getTextSize() / 3f, mTextPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setColor(axis.getAxisLineColor());
            mPaint.setStrokeWidth(dp(axis.getAxisLineWidth()));
            canvas.drawLine(x, content.top, x, content.bottom, mPaint);
        }
    }

    private void drawXAxis(Canvas canvas, float textSize) {
        if (!mXAxis.isEnabled()) return;
        RectF content = mViewPortHandler.getContentRect();
        List<String> xVals = mData.getXVals();
        mPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(mXAxis.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < xVals.size(); i += mXAxis.getLabelsToSkip() + 1) {
            float x = xPos(i);
            if (x < content.left - 1 || x > content.right + 1) continue;
            if (mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setColor(mXAxis.getGridColor());
                mPaint.setStrokeWidth(dp(mXAxis.getGridLineWidth()));
                canvas.drawLine(x, content.top, x, content.bottom, mPaint);
            }
            String label = xVals.get(i);
            if (label == null) continue;
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                float half = mTextPaint.measureText(label) / 2f;
                x = Math.max(half, Math.min(getWidth() - half, x));
            }
            // Labels always go below the plot, while the real x axis sits on top unless its
            // position is changed.
            canvas.drawText(label, x, content.bottom + dp(3) + textSize, mTextPaint);
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setColor(mXAxis.getAxisLineColor());
            mPaint.setStrokeWidth(dp(mXAxis.getAxisLineWidth()));
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, mPaint);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, int dataSetIndex, float[] range) {
        List<Entry> entries = set.getYVals();
        int count = (int) Math.ceil(entries.size() * mPhaseX);
        if (count == 0) return;
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            xs[i] = xPos(entries.get(i).getXIndex());
            ys[i] = yPos(entries.get(i).getVal(), range[0], range[1]);
        }
        Path line = new Path();
        line.moveTo(xs[0], ys[0]);
        float k = set.getCubicIntensity();
        for (int i = 1; i < count; i++) {
            if (set.isDrawCubicEnabled()) {
                int before = Math.max(0, i - 2);
                int after = Math.min(count - 1, i + 1);
                line.cubicTo(xs[i - 1] + (xs[i] - xs[before]) * k, ys[i - 1] + (ys[i] - ys[before]) * k,
                        xs[i] - (xs[after] - xs[i - 1]) * k, ys[i] - (ys[after] - ys[i - 1]) * k, xs[i], ys[i]);
            } else {
                line.lineTo(xs[i], ys[i]);
            }
        }
        RectF content = mViewPortHandler.getContentRect();
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(xs[count - 1], content.bottom);
            fill.lineTo(xs[0], content.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(85);
                canvas.drawPath(fill, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(line, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(textPx(set.getValueTextSize()));
        // Value labels take the line colour, while the real chart uses the set's value text
        // colour, black by default.
        mTextPaint.setColor(set.getColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        ValueFormatter formatter = set.getValueFormatter();
        for (int i = 0; i < count; i++) {
            if (set.isDrawCirclesEnabled()) {
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(xs[i], ys[i], dp(set.getCircleRadius()), mPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(xs[i], ys[i], dp(set.getCircleRadius()) / 2f, mPaint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                float v = entries.get(i).getVal();
                String text = formatter != null
                        ? formatter.getFormattedValue(v, entries.get(i), dataSetIndex, mViewPortHandler)
                        : mDefaultFormat.format(v);
                canvas.drawText(text, xs[i], ys[i] - dp(set.getCircleRadius()) - dp(3), mTextPaint);
            }
        }
    }

    private void drawDescription(Canvas canvas) {
        if (mDescription.length() == 0) return;
        mTextPaint.setTextSize(dp(mDescriptionTextSize));
        mTextPaint.setColor(mDescriptionColor);
        if (mDescriptionPosition != null) {
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(mDescription, mDescriptionPosition.x,
                    mDescriptionPosition.y + mTextPaint.getTextSize(), mTextPaint);
        } else {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - getPaddingRight() - dp(8),
                    getHeight() - getPaddingBottom() - dp(8), mTextPaint);
        }
    }

    private Entry entryFor(Highlight h) {
        List<ILineDataSet> sets = mData.getDataSets();
        if (h.getDataSetIndex() < 0 || h.getDataSetIndex() >= sets.size()) return null;
        for (Entry e : sets.get(h.getDataSetIndex()).getYVals())
            if (e.getXIndex() == h.getXIndex()) return e;
        return null;
    }

    private void drawHighlight(Canvas canvas, float[] range) {
        if (mHighlight == null || mPhaseX < 1f) return;
        Entry e = entryFor(mHighlight);
        if (e == null) return;
        RectF content = mViewPortHandler.getContentRect();
        float x = xPos(e.getXIndex());
        float y = yPos(e.getVal(), range[0], range[1]);
        if (x < content.left || x > content.right) return;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.rgb(255, 187, 115));
        mPaint.setStrokeWidth(dp(1));
        // Only a vertical line in a fixed colour, while the real chart by default also draws a
        // horizontal line and takes the colour from the data set.
        canvas.drawLine(x, content.top, x, content.bottom, mPaint);
        if (mMarkerView != null) {
            mMarkerView.refreshContent(e, mHighlight);
            mMarkerView.draw(canvas, x, Math.max(content.top, Math.min(content.bottom, y)));
        }
    }

    /** Selects the entry nearest to the touch in x (then in y); tapping the selected one clears it. */
    private void highlightTouch(float touchX, float touchY) {
        if (!hasData()) return;
        float[] range = yRange();
        List<ILineDataSet> sets = mData.getDataSets();
        Entry best = null;
        int bestSet = -1;
        float bestDx = Float.MAX_VALUE, bestDy = Float.MAX_VALUE;
        for (int s = 0; s < sets.size(); s++) {
            for (Entry e : sets.get(s).getYVals()) {
                float dx = Math.abs(xPos(e.getXIndex()) - touchX);
                float dy = Math.abs(yPos(e.getVal(), range[0], range[1]) - touchY);
                if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                    best = e;
                    bestSet = s;
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }
        if (best == null || (mHighlight != null && mHighlight.getXIndex() == best.getXIndex()
                && mHighlight.getDataSetIndex() == bestSet)) {
            mHighlight = null;
            if (mSelectionListener != null) mSelectionListener.onNothingSelected();
        } else {
            mHighlight = new Highlight(best.getXIndex(), bestSet);
            if (mSelectionListener != null) mSelectionListener.onValueSelected(best, bestSet, mHighlight);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTouchEnabled) return false;
        // Long presses, double taps, flings and pinches are never detected, so the gesture
        // listener never hears of them, unlike with the real chart.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = mLastY = ev.getY();
                mDragging = false;
                if (mGestureListener != null) mGestureListener.onChartGestureStart(ev, ChartGesture.NONE);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    float dX = ev.getX() - mLastX;
                    float dY = ev.getY() - mLastY;
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                    if (mDragEnabled && hasData() && maxLowestVisibleX() > 0) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        float width = mViewPortHandler.getContentRect().width();
                        if (width > 0) mLowestVisibleX -= dX * visibleSpan() / width;
                        mLowestVisibleX = Math.max(0, Math.min(mLowestVisibleX, maxLowestVisibleX()));
                        invalidate();
                    }
                    if (mGestureListener != null) mGestureListener.onChartTranslate(ev, dX, dY);
                }
                return true;
            case MotionEvent.ACTION_UP:
                ChartGesture gesture = mDragging ? ChartGesture.DRAG : ChartGesture.SINGLE_TAP;
                if (!mDragging) {
                    if (mGestureListener != null) mGestureListener.onChartSingleTapped(ev);
                    if (mHighlightPerTap) highlightTouch(ev.getX(), ev.getY());
                    performClick();
                }
                mDragging = false;
                if (mGestureListener != null) mGestureListener.onChartGestureEnd(ev, gesture);
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (mGestureListener != null) mGestureListener.onChartGestureEnd(ev, ChartGesture.NONE);
                return true;
        }
        return true;
    }
}
