/*
 * Measures to a default of 120dp per side when the parent leaves the size open, then on each draw
 * fits the largest circle the padded area allows and sweeps an arc over it for the current
 * progress. The circle is inset by half a stroke on every side, so the stroke is not clipped at
 * the edges. The paints and the oval are built once and reused by onDraw, so drawing allocates
 * nothing.
 */
package com.pelralia.iotree.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelralia.iotree.R;

/**
 * Ring progress bar drawn in code: a grey ring with a blue arc from the top, clockwise, for
 * progress / max (max 100).
 */
public class BGAProgressBar extends ProgressBar {

    private Paint ringPaint;
    private Paint arcPaint;
    private RectF oval = new RectF();
    private float ringWidth;

    public BGAProgressBar(Context context) {
        this(context, null);
    }

    public BGAProgressBar(Context context, AttributeSet attrs) {
        // A horizontal style makes the bar determinate; the default style ignores setProgress.
        super(context, attrs, 0, R.style.RingProgressBar);
        setIndeterminate(false);
        setMax(100);
        // The stroke is 6dp converted to pixels, so a density-3 screen gives 18px.
        ringWidth = 6 * context.getResources().getDisplayMetrics().density;
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(Color.parseColor("#DDDDDD"));
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(ringWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.parseColor("#0E6BE2"));
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int def = (int) (120 * getResources().getDisplayMetrics().density);
        // resolveSize takes the 120dp default when unspecified, caps it at the limit under
        // AT_MOST, and takes the exact size under EXACTLY. Width and height resolve separately, so
        // the view itself need not be square.
        int w = resolveSize(def, widthMeasureSpec);
        int h = resolveSize(def, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Taking the stroke width off leaves half a stroke of room on each side. For example, a
        // 300x200 padded area with an 18px stroke gives a 182px circle centred in it. A view too
        // small for the stroke draws nothing.
        float size = Math.min(w, h) - ringWidth;
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (w - size) / 2f;
        float top = getPaddingTop() + (h - size) / 2f;
        oval.set(left, top, left + size, top + size);
        canvas.drawOval(oval, ringPaint);
        int max = getMax();
        if (max > 0 && getProgress() > 0) {
            // The sweep is clamped to max, so progress above max still draws a full ring, and the
            // max > 0 check keeps the division defined. For example, progress 25 of 100 sweeps 90
            // degrees, starting at -90, which is twelve o'clock.
            canvas.drawArc(oval, -90, 360f * Math.min(getProgress(), max) / max, false, arcPaint);
        }
    }
}
