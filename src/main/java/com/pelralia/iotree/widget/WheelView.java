/*
 * Draws a scrolling list of strings around a centre band and turns vertical touches into a pixel
 * offset, scrollPos, that onDraw reads. A drag moves scrollPos directly within
 * 0..(count-1)·itemHeight. A release projects the fling, rounds it to the nearest item, sets
 * selectedIndex at once and lets a Scroller animate scrollPos there through computeScroll.
 * setItems and setSeletion move without animation, and getSeletedItem reports the target item even
 * while the settle is still running.
 */
package com.pelralia.iotree.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel drawn in code: the selected item sits between two lines in the middle,
 * with offset items shown above and below it. Dragging or flinging moves the items; on release
 * the wheel settles on the nearest item.
 */
public class WheelView extends View {

    private List<String> items = new ArrayList<String>();
    /**
     * Rows shown above and below the centre row; the view measures 2·offset+1 rows tall.
     */
    private int offset = 1;
    /**
     * Index of the chosen item, set by setSeletion and at release, before the settle animation
     * ends.
     */
    private int selectedIndex;
    // Distance in px from item 0 to the item at the centre line.
    private int scrollPos;
    /**
     * 40 dp per row; once the wheel settles, scrollPos is a multiple of this.
     */
    private int itemHeight;
    /**
     * Finger y at the previous event, so each move applies only its own delta.
     */
    private float lastY;

    private Paint textPaint;
    private Paint linePaint;
    private float textSize;
    private float selectedTextSize;
    private Scroller scroller;
    private VelocityTracker velocityTracker;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = dp(40);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        selectedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.parseColor("#83CDE6"));
        linePaint.setStrokeWidth(dp(1));
        scroller = new Scroller(context);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 1.5, 1 dp is 1.5 and becomes 2.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Number of items shown above and below the selected one.
     */
    public void setOffset(int offset) {
        // Negative values count as 0, which shows the selected row alone. The height changes, so a
        // new layout is requested.
        this.offset = Math.max(0, offset);
        requestLayout();
        invalidate();
    }

    public void setItems(List<String> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        // A new list always starts at item 0; for an empty list, setSeletion returns at once.
        setSeletion(0);
        requestLayout();
    }

    public void setSeletion(int index) {
        // Out-of-range indexes, including any index on an empty list, are ignored.
        if (index < 0 || index >= items.size()) {
            return;
        }
        // Stops a running settle, which would otherwise pull scrollPos away from the new index on
        // the next frame.
        scroller.forceFinished(true);
        selectedIndex = index;
        scrollPos = index * itemHeight;
        invalidate();
    }

    public String getSeletedItem() {
        // An empty list gives an empty string instead of an index error.
        if (items.isEmpty()) {
            return "";
        }
        return items.get(selectedIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is measured at the larger selected text size so the centre item fits, with 40 dp
        // added to the widest text.
        textPaint.setTextSize(selectedTextSize);
        float maxText = 0;
        for (String item : items) {
            maxText = Math.max(maxText, textPaint.measureText(item));
        }
        int width = (int) maxText + dp(40) + getPaddingLeft() + getPaddingRight();
        // With offset 1 and 40 dp rows, the height is three rows, 120 dp, plus padding.
        int height = itemHeight * (offset * 2 + 1) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        // The item nearest the centre: with itemHeight 100 and scrollPos 160, 1.6 rounds to item
        // 2.
        int centerIndex = Math.round((float) scrollPos / itemHeight);
        // One extra row beyond offset on each side, so items sliding in at the edges are already
        // drawn.
        for (int i = centerIndex - offset - 1; i <= centerIndex + offset + 1; i++) {
            if (i < 0 || i >= items.size()) {
                continue;
            }
            // Item i sits i rows below item 0, shifted up by scrollPos: with centerY 150,
            // itemHeight 100 and scrollPos 160, item 2 draws at 190.
            float y = centerY + i * itemHeight - scrollPos;
            float distance = Math.abs(y - centerY) / itemHeight;
            if (i == centerIndex) {
                textPaint.setTextSize(selectedTextSize);
                textPaint.setColor(Color.parseColor("#0E6BE2"));
            } else {
                textPaint.setTextSize(textSize);
                textPaint.setColor(Color.GRAY);
                // Fades by 70 alpha per row of distance from the centre, never below 40: one row
                // away gives 185, three rows give 45.
                textPaint.setAlpha(Math.max(40, 255 - (int) (distance * 70)));
            }
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Moving the baseline by half of ascent plus descent centres the glyphs vertically on
            // y.
            canvas.drawText(items.get(i), centerX, y - (fm.ascent + fm.descent) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items, the wheel does not take touches.
        if (items.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int max = (items.size() - 1) * itemHeight;
                // Dragging down raises y, which lowers scrollPos and brings earlier items to the
                // centre. The clamp stops item 0 and the last item at the centre line.
                scrollPos = Math.max(0, Math.min(max, scrollPos - (int) (event.getY() - lastY)));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in px per second.
                velocityTracker.computeCurrentVelocity(1000);
                // A fling carries on for a fifth of a second at the release speed.
                int target = scrollPos - (int) (velocityTracker.getYVelocity() / 5);
                // Example: itemHeight 100, scrollPos 230 and an upward fling of -1000 px/s give
                // target 230 + 200 = 430. That rounds to item 4, then is clamped to the last
                // index.
                int index = Math.max(0, Math.min(items.size() - 1, Math.round((float) target / itemHeight)));
                selectedIndex = index;
                int dy = index * itemHeight - scrollPos;
                // Duration starts at 100 ms and grows 1 ms per pixel, capped at 600 ms: a 200 px
                // settle takes 300 ms.
                scroller.startScroll(0, scrollPos, 0, dy, Math.min(600, 100 + Math.abs(dy)));
                invalidate();
                // Released at every lift; the next down obtains a fresh tracker.
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Copies the animated y into scrollPos and redraws until the Scroller finishes.
            scrollPos = scroller.getCurrY();
            postInvalidate();
        }
    }
}
