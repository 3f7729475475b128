/*
 * Hosts a row's content next to a holder view inflated from list_slide_view_holder and reveals the
 * holder by scrolling this layout's own content horizontally. The touch start is recorded in
 * dispatchTouchEvent, and drag moves arrive through onRequireTouchEvent, where they follow the
 * finger within 0 to the holder's width. A release snaps the row to one end through a Scroller
 * that computeScroll advances frame by frame. Listeners hear START_SCROLL once per drag and then
 * ON or OFF; shrink closes the row without notifying anyone.
 */
package com.pelralia.iotree.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.pelralia.iotree.R;

/**
 * List row that slides left to reveal its share and delete buttons (common_share_rel,
 * delete_rel). ListViewCompat decides when the row owns a drag and forwards the moves to
 * onRequireTouchEvent; on release the row settles open or closed and reports it through
 * OnSlideListener.
 */
public class ListSlideView extends LinearLayout {

    /**
     * Statuses passed to OnSlideListener: OFF after a release that closes the row, START_SCROLL on
     * the first move of a drag, and ON after a release that opens it.
     */
    public static final int SLIDE_STATUS_OFF = 0;
    public static final int SLIDE_STATUS_START_SCROLL = 1;
    public static final int SLIDE_STATUS_ON = 2;

    public interface OnSlideListener {
        void onSlide(View view, int status);
    }

    /**
     * True while this row owns the horizontal drag and while it stays open. ListViewCompat reads
     * and writes it.
     */
    public boolean isScrolled;

    private FrameLayout mViewContent;
    private View mHolder;
    private Scroller mScroller;
    private OnSlideListener mOnSlideListener;
    private int position;
    /**
     * NaN means there is no start point yet; the first move then takes its own x, so that step
     * moves nothing.
     */
    private float mLastX = Float.NaN;
    /**
     * Set on the first move of a drag so START_SCROLL is sent only once, and cleared on down and
     * on release.
     */
    private boolean mMoving;

    public ListSlideView(Context context) {
        this(context, null);
    }

    public ListSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mScroller = new Scroller(context);
        // Inflating with attachToRoot true puts the holder layout's views inside this
        // LinearLayout, so the content frame and the holder are found among its children.
        LayoutInflater.from(context).inflate(R.layout.list_slide_view_holder, this, true);
        mViewContent = (FrameLayout) findViewById(R.id.list_slide_view_content);
        mHolder = findViewById(R.id.list_slide_view_holder);
    }

    public void setContentView(View view) {
        // Replaces any earlier content, so the frame always holds a single view.
        mViewContent.removeAllViews();
        mViewContent.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        this.mOnSlideListener = onSlideListener;
    }

    /**
     * Closes the row.
     */
    public void shrink() {
        // The flag is cleared before the scroll, so the row counts as closed at once. A row
        // already at 0 with no running animation is left alone.
        isScrolled = false;
        if (getScrollX() != 0 || !mScroller.isFinished()) {
            smoothScrollTo(0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The list forwards only moves and the release, so the start point is taken here.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw screen x is used because the moves are forwarded from the list in the list's
            // coordinates; raw values agree between the two.
            mLastX = ev.getRawX();
            mMoving = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void onRequireTouchEvent(MotionEvent event) {
        float x = event.getRawX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (Float.isNaN(mLastX)) {
                    mLastX = x;
                }
                if (!mMoving) {
                    mMoving = true;
                    // Stops a running settle so the drag carries on from where the row actually
                    // is.
                    mScroller.forceFinished(true);
                    notifySlide(SLIDE_STATUS_START_SCROLL);
                }
                // A finger moving left lowers x, which raises scrollX and opens the row. Example:
                // with scrollX 40 and last x 300, a new x of 280 gives 40 - (280 - 300) = 60, then
                // clamped to 0..holder width.
                int scrollX = getScrollX() - (int) (x - mLastX);
                mLastX = x;
                scrollTo(Math.max(0, Math.min(scrollX, mHolder.getWidth())), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMoving = false;
                mLastX = Float.NaN;
                int holderWidth = mHolder.getWidth();
                // The row settles open only past half the holder width: with a 200 px holder,
                // scrollX 101 opens and 100 closes. A holder with width 0 always closes.
                if (holderWidth > 0 && getScrollX() > holderWidth / 2) {
                    isScrolled = true;
                    smoothScrollTo(holderWidth);
                    notifySlide(SLIDE_STATUS_ON);
                } else {
                    isScrolled = false;
                    smoothScrollTo(0);
                    notifySlide(SLIDE_STATUS_OFF);
                }
                break;
            default:
                break;
        }
    }

    private void notifySlide(int status) {
        if (mOnSlideListener != null) {
            mOnSlideListener.onSlide(this, status);
        }
    }

    /**
     * Cancels any running animation first. When the view has no window, no draw pass will run
     * computeScroll, so the row jumps straight to destX.
     */
    private void smoothScrollTo(int destX) {
        mScroller.forceFinished(true);
        int dx = destX - getScrollX();
        if (getWindowToken() == null) {
            scrollTo(destX, 0);
            return;
        }
        // The animation takes three ms per pixel, capped at 300 ms: 60 px takes 180 ms and 200 px
        // takes 300 ms.
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 3, 300));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each draw pass moves to the Scroller's current point and requests another pass until the
        // animation ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }
}
