/*
 * Turns a downward drag on this layout into a pull-to-refresh, using a header inflated as child 0
 * whose top padding slides it into view. onInterceptTouchEvent takes the gesture from the children
 * once the drag is clearly downward, and onTouchEvent feeds moves and releases to a four-state
 * machine. updateRefreshState keeps the header's text, arrows and progress bar in step with
 * mRefreshState. While REFRESH_ING, moves are ignored and nothing is intercepted, and only
 * onComplete leaves that state. The listener hears onStart when a pull begins, onLoading on a
 * release past the threshold, and onEnd whenever the header hides again.
 */
package com.pelralia.iotree.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelralia.iotree.R;

/**
 * Vertical LinearLayout (an empty-state view) that can be pulled down to refresh. It puts the
 * same header as PullableListView above its children, hidden by negative top padding; dragging
 * moves it at a third of finger speed, and releasing past its height calls onLoading. The host
 * calls onComplete after every load reply.
 */
public class RefreshLinearLayout extends LinearLayout {

    /**
     * NORMAL: header hidden. PULL_REFRESH: header showing but not pulled far enough.
     * RELEASE_REFRESH: pulled past the header height, so a release would load. REFRESH_ING:
     * loading, with the header fully shown.
     */
    private enum RefreshState {
        NORMAL, PULL_REFRESH, RELEASE_REFRESH, REFRESH_ING
    }

    public interface IRefreshListener {
        void onStart();

        void onLoading();

        void onEnd();
    }

    private View mHeaderView;
    private ImageView mHeaderPullDownImageView;
    private ImageView mHeaderReleaseUpImageView;
    private ProgressBar mHeaderProgressBar;
    private TextView mHeaderTextView;

    /**
     * Measured once in the constructor; it sets both the hiding padding and the release threshold.
     */
    private int mHeaderHeight;
    private int mTouchSlop;
    private float mStartX;
    private float mStartY;
    /**
     * Changed only through updateRefreshState, which also updates the header views.
     */
    private RefreshState mRefreshState = RefreshState.NORMAL;
    private IRefreshListener mIRefreshListener;

    public RefreshLinearLayout(Context context) {
        this(context, null);
    }

    public RefreshLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Inflated with this layout as parent but not attached, so the XML layout params are built
        // for this layout and can be read below.
        mHeaderView = LayoutInflater.from(context).inflate(R.layout.pullable_header_phone, this, false);
        mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.bugu_pullable_header_text);
        mHeaderPullDownImageView = (ImageView) mHeaderView.findViewById(R.id.bugu_pullable_header_pull_down);
        mHeaderReleaseUpImageView = (ImageView) mHeaderView.findViewById(R.id.bugu_pullable_header_release_up);
        mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.bugu_pullable_header_progressbar);

        // Measured by hand: its height is needed for the hiding padding before any layout pass.
        ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        // A fixed layout height is measured exactly; a wrap or match height falls back to the
        // content's own height.
        int heightSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mHeaderView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
        mHeaderHeight = mHeaderView.getMeasuredHeight();
        addView(mHeaderView, 0);
        mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
        updateRefreshState(RefreshState.NORMAL);
    }

    public void setIRefreshListener(IRefreshListener listener) {
        this.mIRefreshListener = listener;
    }

    /**
     * Ends a running refresh: hides the header and calls onEnd. Does nothing otherwise.
     */
    public void onComplete() {
        // The guard makes repeated or stray calls harmless, so onEnd is sent only once per
        // refresh.
        if (mRefreshState != RefreshState.REFRESH_ING) {
            return;
        }
        hideHeader();
    }

    /**
     * Shared by a short pull and by onComplete. Both end in NORMAL with onEnd, so a pull that
     * never loads still gets onEnd after its onStart.
     */
    private void hideHeader() {
        mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
        updateRefreshState(RefreshState.NORMAL);
        if (mIRefreshListener != null) {
            mIRefreshListener.onEnd();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down passes through here even when a child handles it. The start point used
                // by the slope test and by the pull distance in doActionMove comes from here.
                mStartX = ev.getX();
                mStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mStartY;
                float dx = ev.getX() - mStartX;
                // A downward drag takes the gesture from the children.
                if (mRefreshState != RefreshState.REFRESH_ING && dy > mTouchSlop && dy > Math.abs(dx)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down, so the layout tracks the gesture from its
                // start.
                mStartX = event.getX();
                mStartY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                doActionMove(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                doActionUp();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void doActionMove(MotionEvent event) {
        if (mRefreshState == RefreshState.REFRESH_ING) {
            return;
        }
        // The header moves a third of the finger's distance. With a 60 px header, a 150 px drag
        // gives offset 50, and a 200 px drag gives 66, past the threshold.
        int offsetY = (int) (event.getY() - mStartY) / 3;
        switch (mRefreshState) {
            case NORMAL:
                // The first downward step shows the header and fires onStart; moves above the
                // start point leave it hidden.
                if (offsetY > 0) {
                    mHeaderView.setPadding(0, offsetY - mHeaderHeight, 0, 0);
                    updateRefreshState(RefreshState.PULL_REFRESH);
                    if (mIRefreshListener != null) {
                        mIRefreshListener.onStart();
                    }
                }
                break;
            case PULL_REFRESH:
            case RELEASE_REFRESH:
                // Dragging back above the start clamps the offset to 0, so the padding never goes
                // below minus the header height.
                mHeaderView.setPadding(0, Math.max(offsetY, 0) - mHeaderHeight, 0, 0);
                // Crossing the header height in either direction swaps between the two states. The
                // checks avoid resetting the header views on every move.
                if (offsetY > mHeaderHeight) {
                    if (mRefreshState != RefreshState.RELEASE_REFRESH) {
                        updateRefreshState(RefreshState.RELEASE_REFRESH);
                    }
                } else if (mRefreshState != RefreshState.PULL_REFRESH) {
                    updateRefreshState(RefreshState.PULL_REFRESH);
                }
                break;
            default:
                break;
        }
    }

    private void doActionUp() {
        switch (mRefreshState) {
            // Released before the threshold: the header hides with no load.
            case PULL_REFRESH:
                hideHeader();
                break;
            case RELEASE_REFRESH:
                // The whole header stays shown until onComplete.
                mHeaderView.setPadding(0, 0, 0, 0);
                updateRefreshState(RefreshState.REFRESH_ING);
                if (mIRefreshListener != null) {
                    mIRefreshListener.onLoading();
                }
                break;
            // NORMAL (a tap with no pull) and REFRESH_ING need nothing on release.
            default:
                break;
        }
    }

    /**
     * Sets the header views first and the state last; NORMAL and PULL_REFRESH share the pull-down
     * look.
     */
    private void updateRefreshState(RefreshState refreshState) {
        switch (refreshState) {
            case NORMAL:
            case PULL_REFRESH:
                mHeaderTextView.setText(getResources().getString(R.string.pull_down_refresh));
                mHeaderPullDownImageView.setVisibility(View.VISIBLE);
                mHeaderReleaseUpImageView.setVisibility(View.GONE);
                mHeaderProgressBar.setVisibility(View.GONE);
                break;
            case RELEASE_REFRESH:
                mHeaderTextView.setText(getResources().getString(R.string.stop_refresh));
                mHeaderPullDownImageView.setVisibility(View.GONE);
                mHeaderReleaseUpImageView.setVisibility(View.VISIBLE);
                mHeaderProgressBar.setVisibility(View.GONE);
                break;
            case REFRESH_ING:
                mHeaderTextView.setText(getResources().getString(R.string.now_loading));
                mHeaderPullDownImageView.setVisibility(View.GONE);
                mHeaderReleaseUpImageView.setVisibility(View.GONE);
                mHeaderProgressBar.setVisibility(View.VISIBLE);
                break;
        }
        mRefreshState = refreshState;
    }
}
