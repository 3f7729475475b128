/*
 * A ListView that shows a pull-down refresh header above its rows and a tap-to-load-more footer
 * below them. Touch events drive the refresh state machine: a gesture is recorded only while the
 * first visible item is 0, moves turn drag distance into header top padding and switch states, and
 * lifting either hides the header or starts a refresh through OnPullListener.onRefresh. The header
 * is hidden by a negative top padding equal to its measured height, and that height is also the
 * pull threshold. Callers must call finishRefresh or finishLoadMore once their work is done,
 * because new pulls and footer clicks are ignored until then.
 */
package com.pelralia.iotree.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelralia.iotree.R;

public class PullableListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * NORMAL means the header is hidden, PULL_REFRESH means it is dragged but not past its height,
	 * RELEASE_REFRESH means lifting now starts a refresh, and REFRESH_ING holds until
	 * finishRefresh.
	 */
	private enum RefreshState {
		NORMAL,
		PULL_REFRESH,
		RELEASE_REFRESH,
		REFRESH_ING
	}
	
	/**
	 * While LOAD_ING, footer clicks are ignored until finishLoadMore resets the state.
	 */
	private enum LoadMoreState {
		NORMAL,
		LOAD_ING
	}
	
	private LinearLayout mHeaderLinearLayout;
	private LinearLayout mFooterLinearLayout;

	private ImageView mHeaderPullDownImageView;
	private ImageView mHeaderReleaseUpImageView;
	private ImageView mFooterArrowImageView;

	private ProgressBar mHeaderProgressBar;
	private ProgressBar mFooterProgressBar;
	
	private TextView mHeaderTextView;
	private TextView mFooterTextView;

	/**
	 * mStartY is the Y where the current pull was recorded, and mMoveY is the latest Y.
	 * mHeaderHeight is used both as the hidden offset and as the pull distance needed for
	 * RELEASE_REFRESH.
	 */
	private int mStartY;
	private int mMoveY;
	private int mHeaderHeight;
	/**
	 * Set once a start Y is taken for the current gesture and cleared in doActionUp, so later down
	 * and move events don't overwrite the start point.
	 */
	private boolean mIsRecord = false;
	/**
	 * Kept current by onScroll; a pull is only recorded while this is 0, that is, while the list
	 * is at its top.
	 */
	private int mFirstItemIndex = 0;
	
	private RefreshState mRefreshState = RefreshState.NORMAL;
	private LoadMoreState mLoadMoreState = LoadMoreState.NORMAL;
	private OnPullListener pullListener;
	
	/**
	 * When false, onTouchEvent consumes events without passing them to ListView, so the list does
	 * not scroll. It is set after a pull is pushed back above its start and reset on up or cancel.
	 */
	private boolean isScroller = true;

	public PullableListView(Context context) {
		super(context, null);
		initView(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		mHeaderLinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pullable_header_pad, null);
		mFooterLinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pullable_footer_pad, null);
		mHeaderLinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pullable_header_phone, null);
		mFooterLinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pullable_footer_phone, null);

		mHeaderTextView = (TextView) mHeaderLinearLayout.findViewById(R.id.bugu_pullable_header_text);
		mHeaderTextView.setText(getResources().getString(R.string.pull_down_refresh));

		mHeaderPullDownImageView = (ImageView) mHeaderLinearLayout.findViewById(R.id.bugu_pullable_header_pull_down);
		mHeaderReleaseUpImageView = (ImageView) mHeaderLinearLayout.findViewById(R.id.bugu_pullable_header_release_up);
		mHeaderProgressBar = (ProgressBar) mHeaderLinearLayout.findViewById(R.id.bugu_pullable_header_progressbar);

		// The header is measured before layout so its height is known for the padding offsets
		// below.
		measureView(mHeaderLinearLayout);
		mHeaderHeight = mHeaderLinearLayout.getMeasuredHeight();
		
		addHeaderView(mHeaderLinearLayout);

		// A top padding of minus the height moves the header's content fully out of view; pulling
		// shrinks this negative padding.
		mHeaderLinearLayout.setPadding(0, -1 * mHeaderHeight, 0, 0);

		mFooterTextView = (TextView) mFooterLinearLayout.findViewById(R.id.bugu_pullable_footer_text);
		mFooterTextView.setText(getResources().getString(R.string.click_load_more));

		mFooterArrowImageView = (ImageView) mFooterLinearLayout.findViewById(R.id.bugu_pullable_footer_arrow);
		mFooterProgressBar = (ProgressBar) mFooterLinearLayout.findViewById(R.id.bugu_pullable_footer_progressbar);
		
		
		addFooterView(mFooterLinearLayout);
		
		mFooterLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pullListener != null && mLoadMoreState == LoadMoreState.NORMAL){
					updateLoadMoreState(LoadMoreState.LOAD_ING);
					pullListener.onLoadMore();
				}
			}
		});
		
		setOnScrollListener(this);
	}
	
	/**
	 * Builds specs from the view's layout params, or default ones if none, and measures with an
	 * unspecified height unless a positive height is set; only getMeasuredHeight is read
	 * afterwards.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, layoutParams.width);
		int height = layoutParams.height;
		int heightSpec;

		if (height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

		child.measure(widthSpec, heightSpec);
	}
	
	private void updateLoadMoreState(LoadMoreState state) {
		switch (state) {
		case NORMAL:
			mFooterTextView.setText(getResources().getString(R.string.click_load_more));
			mFooterArrowImageView.setVisibility(View.VISIBLE);
			mFooterProgressBar.setVisibility(View.GONE);
			break;
		case LOAD_ING:
			mFooterTextView.setText(getResources().getString(R.string.now_loading));
			mFooterArrowImageView.setVisibility(View.GONE);
			mFooterProgressBar.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
		mLoadMoreState = state;
	}

	/**
	 * After updating pull state, events go to ListView for normal scrolling unless isScroller is
	 * false, in which case they are consumed here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			doActionDown(event);
			break;
		case MotionEvent.ACTION_UP:
			doActionUp(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled pull ends like a short one: the header goes back and nothing refreshes.
			if (mRefreshState == RefreshState.RELEASE_REFRESH) {
				updateRefreshState(RefreshState.PULL_REFRESH);
			}
			doActionUp(event);
			break;
		case MotionEvent.ACTION_MOVE:
			doActionMove(event);
			break;
		default:
			break;
		}

		if (isScroller)
			return super.onTouchEvent(event);
		else
			return true;
	}

	private void doActionDown(MotionEvent event) {
		if (!mIsRecord && mFirstItemIndex == 0) {
			mStartY = (int) event.getY();
			mIsRecord = true;
		}
	}

	private void doActionMove(MotionEvent event) {
		mMoveY = (int) event.getY();

		// This also starts recording when the list reaches its top partway through a drag, so that
		// no new down event is needed.
		if (!mIsRecord && mFirstItemIndex == 0) {
			mStartY = (int) event.getY();
			mIsRecord = true;
		}

		if (mIsRecord && mRefreshState != RefreshState.REFRESH_ING) {
			// Drag distance is divided by 3. With a header height of 60, a 90px drag gives offsetY
			// 30 and padding -30 (half shown, PULL_REFRESH). A 240px drag gives offsetY 80 and
			// padding 20, which is past 60, so the state becomes RELEASE_REFRESH.
			int offsetY = (mMoveY - mStartY) / 3;
			
			switch (mRefreshState) {
			case NORMAL:
				if (offsetY > 0) {
					mHeaderLinearLayout.setPadding(0, offsetY - mHeaderHeight, 0, 0);
					updateRefreshState(RefreshState.PULL_REFRESH);
				}
				break;
			case PULL_REFRESH:
				// This keeps the list pinned at its first row while the header grows.
				setSelection(0);
				mHeaderLinearLayout.setPadding(0, offsetY - mHeaderHeight, 0, 0);
				// The finger went back above its start point, so the pull ends here and further
				// events stay away from ListView until the finger lifts.
				if (offsetY < 0) {
					isScroller = false;
					updateRefreshState(RefreshState.NORMAL);
				} else if (offsetY > mHeaderHeight) {
					updateRefreshState(RefreshState.RELEASE_REFRESH);
				}
				break;
			case RELEASE_REFRESH:
				setSelection(0);
				mHeaderLinearLayout.setPadding(0, offsetY - mHeaderHeight, 0, 0);
				if (offsetY < 0) {
					updateRefreshState(RefreshState.NORMAL);
				} else if (offsetY >= 0 && offsetY <= mHeaderHeight) {
					updateRefreshState(RefreshState.PULL_REFRESH);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Recording always ends here. During REFRESH_ING the header stays as it is, so a new gesture
	 * cannot restart or hide a running refresh.
	 */
	public void doActionUp(MotionEvent event) {
		mIsRecord = false;
		isScroller = true;
		
		if (mRefreshState == RefreshState.REFRESH_ING) {
			return;
		}

		switch (mRefreshState) {
		case PULL_REFRESH:
			mHeaderLinearLayout.setPadding(0, -1 * mHeaderHeight, 0, 0);
			updateRefreshState(RefreshState.NORMAL);
			break;
		case RELEASE_REFRESH:
			// Zero padding shows the whole header while the refresh runs.
			mHeaderLinearLayout.setPadding(0, 0, 0, 0);
			updateRefreshState(RefreshState.REFRESH_ING);
			if (pullListener != null) {
				pullListener.onRefresh();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the header's text, arrows and progress bar, then stores the state. NORMAL and
	 * PULL_REFRESH look identical; they differ only in how doActionMove and doActionUp treat them.
	 */
	private void updateRefreshState(RefreshState state) {
		switch (state) {
		case NORMAL:
			mHeaderTextView.setText(getResources().getString(R.string.pull_down_refresh));
			mHeaderPullDownImageView.setVisibility(View.VISIBLE);
			mHeaderReleaseUpImageView.setVisibility(View.GONE);
			mHeaderProgressBar.setVisibility(View.GONE);
			break;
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
		default:
			break;
		}

		mRefreshState = state;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstItemIndex = firstVisibleItem;
	}

	public void setOnPullListener(OnPullListener listener) {
		pullListener = listener;
	}
	
	/**
	 * Hides the header and returns to NORMAL. Without this call the view stays in REFRESH_ING and
	 * ignores every later pull.
	 */
	public void finishRefresh() {
		mHeaderLinearLayout.setPadding(0, -1 * mHeaderHeight, 0, 0);
		updateRefreshState(RefreshState.NORMAL);
	}
	
	/**
	 * Puts the footer back to its clickable look and allows the next onLoadMore.
	 */
	public void finishLoadMore() {
		updateLoadMoreState(LoadMoreState.NORMAL);
	}
	
	/**
	 * 隐藏加载
	 */
	public void hideFooter() {
		removeFooterView(mFooterLinearLayout);
	}

	/**
	 * onRefresh is called once per release past the threshold, and onLoadMore once per footer
	 * click made while the footer is in NORMAL.
	 */
	public interface OnPullListener {
		public void onRefresh();
		public void onLoadMore();
	}
}
