/*
 * Extends ListView with a pull-down-to-refresh header, a tap-to-load-more footer, and routing
 * between vertical list scrolling and horizontal swipes of ListSlideView rows. onTouchEvent is the
 * entry point. On down it finds the touched row's slide view through the Device at that position.
 * On move it fixes the gesture direction once and either hands events to that slide view or feeds
 * doActionMove. On up or cancel it calls doActionUp. doActionMove and doActionUp drive the
 * RefreshState machine, moving the header through its top padding, while updateRefreshState keeps
 * the header's text and icons in step. The owner gets OnPullListener callbacks and must then call
 * finishRefresh or finishLoadMore, or later pulls and footer taps are ignored.
 */
package com.pelralia.iotree.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.domain.Device;

public class ListViewCompat extends ListView implements AbsListView.OnScrollListener  {
	private static final String TAG = "ListViewCompat";
	//最小滑动距离
	private static final int MIN_SCROLL_DISTANCE = ViewConfiguration.getEdgeSlop();

	//ListView顶部正在刷新的图片,文字说明
	private LinearLayout mHeaderLinearLayout;
	//下拉、释放的提示图片
	private ImageView mHeaderPullDownImageView;
	private ImageView mHeaderReleaseUpImageView;
	//加载进度条
	private ProgressBar mHeaderProgressBar;
	//文字说明
	private TextView mHeaderTextView;
	//ListView底部加载按钮，文字说明
	private LinearLayout mFooterLinearLayout;
	//下提箭头指示，进度条，文字说明
	private ImageView mFooterArrowImageView;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterTextView;

	private OnPullListener pullListener;

	//控件高度，点下事件Y,按住滑动Y
	private int mHeaderHeight;
	private int mStartY;
	private int mMoveY;

    /**
     * Coordinates of the last ACTION_DOWN; each ACTION_MOVE measures dx and dy from this point,
     * not from the previous move, and ACTION_UP resets both to 0.
     */
    private float mLastX = 0;
    private float mLastY = 0;

	//判断当前使用那种事件
    private boolean isListViewScrolled = false;
    /**
     * Per-gesture flags: once the finger passes MIN_SCROLL_DISTANCE with a row under it, the
     * chosen direction stays fixed until ACTION_UP or ACTION_CANCEL clears them.
     */
    private boolean isDirectionDecided = false;
  
    //决定刷新头部是否呈现的参数
    private boolean mIsRecord = false;
    //判断ListView 滑动Item位置
	private int mFirstItemIndex = 0;

	//控制刷新头部显示的状态
	private RefreshState mRefreshState = RefreshState.NORMAL;
	//控制加载底部显示的状态
	private LoadMoreState mLoadMoreState = LoadMoreState.NORMAL;
	//是否滑动事件
	private boolean isScroller = true;
	//获取焦点的设备view
	private ListSlideView mFocusedItemView;

	//下拉刷新状态
	private enum RefreshState {
		/**
		 * NORMAL hides the header, PULL_REFRESH follows the finger, RELEASE_REFRESH means lifting
		 * now calls onRefresh, and REFRESH_ING holds the header open until finishRefresh.
		 */
		NORMAL, PULL_REFRESH, RELEASE_REFRESH, REFRESH_ING;
	}

	//加载更多状态
	private enum LoadMoreState {
		/**
		 * LOAD_ING makes footer taps do nothing until finishLoadMore.
		 */
		NORMAL, LOAD_ING;
	}

	/**
	 * 接口，方便调用获取数据接口
	 */
	public interface OnPullListener {

		/**
		 * Called once when the finger lifts in RELEASE_REFRESH; the header stays open with its
		 * progress bar until finishRefresh is called.
		 */
		void onRefresh();

		/**
		 * Called from a footer tap only while no load is running; the footer shows progress until
		 * finishLoadMore is called.
		 */
		void onLoadMore();
	}
	public ListViewCompat(Context context) {
		super(context);
		initView(context);
	}

	public ListViewCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}


	public ListViewCompat(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	/**
	 * position is an index among the currently attached child views, which counts the header row
	 * and only the rows on screen; a child that is not a ListSlideView is left as it is after the
	 * caught exception is printed.
	 */
	public void shrinkListItem(int position) {

		View item = getChildAt(position);

		if (item != null) {
			try {
				((ListSlideView) item).shrink();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * 初始化视图，添加头部，底部
	 * @param context
     */
	private void initView(Context context) {
		//初始化ListView头部linelayout
		mHeaderLinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pullable_header_pad, null);
        //初始化ListView底部linelayout
		mFooterLinearLayout =  (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pullable_footer_pad, null);
		//初始化ListView头部linelayout
		mHeaderLinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pullable_header_phone, null);
		//初始化ListView底部linelayout
		mFooterLinearLayout =  (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pullable_footer_phone, null);

		mHeaderTextView = (TextView) mHeaderLinearLayout.findViewById(R.id.bugu_pullable_header_text);
		mHeaderTextView.setText(getResources().getString(R.string.pull_down_refresh));
		mHeaderPullDownImageView = (ImageView) mHeaderLinearLayout.findViewById(R.id.bugu_pullable_header_pull_down);
		mHeaderReleaseUpImageView = (ImageView) mHeaderLinearLayout.findViewById(R.id.bugu_pullable_header_release_up);
		mHeaderProgressBar = (ProgressBar) mHeaderLinearLayout.findViewById(R.id.bugu_pullable_header_progressbar);

		// The header has not been laid out yet, so it is measured by hand to learn the height used
		// to hide it.
		measureView(mHeaderLinearLayout);
		//拿到高度
		mHeaderHeight = mHeaderLinearLayout.getMeasuredHeight();
        //添加头部视图
		addHeaderView(mHeaderLinearLayout);
		//设置头部顶部负padding，隐藏头部
		mHeaderLinearLayout.setPadding(0, -1 * mHeaderHeight, 0, 0);
		//初始化参数
		mFooterTextView = (TextView) mFooterLinearLayout.findViewById(R.id.bugu_pullable_footer_text);
		mFooterTextView.setText(getResources().getString(R.string.click_load_more));
		mFooterArrowImageView = (ImageView) mFooterLinearLayout.findViewById(R.id.bugu_pullable_footer_arrow);
		mFooterProgressBar = (ProgressBar) mFooterLinearLayout.findViewById(R.id.bugu_pullable_footer_progressbar);
		
		addFooterView(mFooterLinearLayout);
		// onScroll keeps mFirstItemIndex, so a pull starts only at the top of the list.
		setOnScrollListener(this);

        //点击底部加载更多
		mFooterLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The state is set before the callback, so a listener that calls finishLoadMore
				// synchronously still leaves the footer in NORMAL.
				if(pullListener!=null && mLoadMoreState == LoadMoreState.NORMAL){
					updateLoadMoreState(LoadMoreState.LOAD_ING);
					pullListener.onLoadMore();
				}
			}
		});
	}
	/**
	 * 获得view的高度
	 * @param child
     */
	private void measureView(View child) {

		//得到view的属性
		ViewGroup.LayoutParams headerParams = child.getLayoutParams();
		//如果为空，new属性
		if (headerParams == null) {
			// A view inflated with a null root has no layout params, so this default is what the
			// header gets here.
			headerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		//根据当前ViewGroup的属性，来创建孩子，需要的大小类型规则码
		int childWidth = ViewGroup.getChildMeasureSpec(0, 0, headerParams.width);
		//得到高度
		int lpHeight = headerParams.height;
		//得到高度规则，进行测量
		int childHeight;
		// A positive height is measured exactly; MATCH_PARENT, WRAP_CONTENT or 0 are measured
		// unbounded, giving the content's natural height.
		if (lpHeight > 0) {
			childHeight = MeasureSpec.makeMeasureSpec(lpHeight,MeasureSpec.EXACTLY);
		} else {
			childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		// With a parent spec of 0 (unspecified, size 0), getChildMeasureSpec gives an exact width
		// only for a fixed pixel width; otherwise the width is unbounded too.
		child.measure(childWidth, childHeight);
	}

	//更新上拉按钮显示状态
	private void updateLoadMoreState(LoadMoreState loadMoreState){
		switch (loadMoreState) {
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
		// The click handler reads this stored state to decide whether a tap may start a load.
		mLoadMoreState = loadMoreState;
   }
	/**
	 * 处理action down事件
	 * @param event
     */
	private void doActionDown(MotionEvent event){
		if(!mIsRecord && mFirstItemIndex==0){
			mStartY = (int) event.getY();
			mIsRecord = true;
		}
	}
	/**
	 * 执行action move事件
	 * @param event
     */
	private void doActionMove(MotionEvent event) {

		mMoveY = (int) event.getY();

		// The start point is recorded only while the header row is the first visible item, so a
		// drag begun mid-list starts counting once the list is back at the top.
		if(!mIsRecord && mFirstItemIndex==0){
				//记录起始位置
				mStartY = (int) event.getY();
				mIsRecord = true;
		}
		//刷新
		if(mIsRecord && mRefreshState != RefreshState.REFRESH_ING){

			// Finger travel is divided by 3 so the header moves at a third of the finger's speed.
			// For example, with a 60 px header, dragging 90 px gives offsetY 30 and padding -30,
			// so half the header shows. Past 180 px, offsetY exceeds 60 and the state becomes
			// RELEASE_REFRESH.
			int offsetY = (mMoveY - mStartY)/3;

			switch (mRefreshState) {
			// Only a downward drag leaves NORMAL; upward moves change nothing here.
			case NORMAL:
				//下拉
				if(offsetY>0){
					mHeaderLinearLayout.setPadding(0, offsetY-mHeaderHeight, 0, 0);
					updateRefreshState(RefreshState.PULL_REFRESH);
				}
				break;
			case PULL_REFRESH:
				//选中第0行，随拉动距离显示头部
				setSelection(0);
				mHeaderLinearLayout.setPadding(0, offsetY-mHeaderHeight, 0, 0);
				//回退，不显示任何东西
				if(offsetY<0){
					isScroller=false;
					updateRefreshState(RefreshState.NORMAL);
				}else if(offsetY>mHeaderHeight){
					updateRefreshState(RefreshState.RELEASE_REFRESH);
				}
				break;
			case RELEASE_REFRESH:
				setSelection(0);
				mHeaderLinearLayout.setPadding(0, offsetY-mHeaderHeight, 0, 0);
				// Dropping back to between 0 and mHeaderHeight returns to PULL_REFRESH, so lifting
				// there hides the header without refreshing.
				if(offsetY >= 0 && offsetY <= mHeaderHeight){
					updateRefreshState(RefreshState.PULL_REFRESH);
				}else if(offsetY < 0){
					updateRefreshState(RefreshState.NORMAL);
				}
				break;
			}
		}
	}
	/**
	 * 执行actionup 事件
	 * @param event
     */
	public void doActionUp(MotionEvent event) {
		// Cleared first so the next gesture records a fresh start point, even while a refresh is
		// running.
		mIsRecord = false;
		isScroller = true;
		if(mRefreshState==RefreshState.REFRESH_ING){
			return;
		}
		// NORMAL needs nothing here, since its header is already hidden.
		switch (mRefreshState) {
		case PULL_REFRESH:
			mHeaderLinearLayout.setPadding(0, -1*mHeaderHeight, 0, 0);
			updateRefreshState(RefreshState.NORMAL);
			break;
		case RELEASE_REFRESH:
			// Padding 0 shows the whole header with its progress bar while the listener loads.
			mHeaderLinearLayout.setPadding(0, 0, 0, 0);
			updateRefreshState(RefreshState.REFRESH_ING);
			if (pullListener != null) {
				pullListener.onRefresh();
			}
			break;
		}
	}
	//更新刷新头部状态
	private void updateRefreshState(RefreshState refreshState){
		// NORMAL and PULL_REFRESH show the same views; they differ only in how doActionMove and
		// doActionUp treat them.
		switch (refreshState) {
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
		}
		mRefreshState = refreshState;
	}

	//记录第一个可见条目的位置
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
		mFirstItemIndex = firstVisibleItem;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }

	public void setOnPullListener(OnPullListener listener){
		this.pullListener = listener;
	}

	//停止刷新
	public void finishRefresh(){
		// Returning to NORMAL lets doActionMove react to pulls again, since moves are ignored
		// while REFRESH_ING.
		mHeaderLinearLayout.setPadding(0, -1*mHeaderHeight, 0, 0);
		updateRefreshState(RefreshState.NORMAL);
	}

	//停止加载更多
	public void finishLoadMore() {
		// Reopens the footer to taps.
		updateLoadMoreState(LoadMoreState.NORMAL);
	}

	//隐藏该视图
	public void hideFooter(){
		// Once removed, the footer can't be tapped, so onLoadMore is no longer called.
		removeFooterView(mFooterLinearLayout);
	}

    /**
     * 区分ListView的纵向滑动和条目的横向滑动
     */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			// A tap while a row is swiped open only closes that row. Otherwise the list is
			// re-enabled, since a row swipe disables it, and the row under the finger becomes
			// mFocusedItemView.
			case MotionEvent.ACTION_DOWN:

                //能缩小条目
				if (mFocusedItemView != null && mFocusedItemView.isScrolled) {
					//就缩小该条目
					mFocusedItemView.shrink();
					mFocusedItemView.isScrolled = false;
				} else {
					//能滑动
					setEnabled(true);
					setClickable(true);
					//点的位置
					int x = (int) event.getX();
					int y = (int) event.getY();

					mLastX = event.getX();
					mLastY = event.getY();

					//点击的位置
					int position = pointToPosition(x, y);

					//记录点中条目的滑动view
					if (position != INVALID_POSITION) {

						// Header and footer rows carry null data, so device is null there; every
						// other row must hold a Device or the cast throws.
						Device device = (Device) getItemAtPosition(position);

						if (device != null) {
							mFocusedItemView = device.getSlideView();//获得slideView
							Log.e(TAG,"FocusedItemView="+mFocusedItemView);
						}
					} else {
						mFocusedItemView = null;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				//滑动
				float dx = event.getX() - mLastX;
				float dy = event.getY() - mLastY;

				//滑动距离大于了边界误差
				if (Math.abs(dx) > MIN_SCROLL_DISTANCE
						|| Math.abs(dy) > MIN_SCROLL_DISTANCE) {
					// The direction is fixed once per gesture: a move counts as a list scroll when
					// |dx| < 1.5 |dy|, else as a row swipe. For example, dx 20 and dy 15 give 20 <
					// 22.5, a list scroll, while dx 30 and dy 15 give a swipe. With no row under
					// the finger, nothing is decided.
					if (!isDirectionDecided) {
						if (mFocusedItemView != null) {
							if (Math.abs(dx) < Math.abs(dy) * 1.5) {
								isListViewScrolled = true;
							} else {
								mFocusedItemView.isScrolled = true;
							}
							isDirectionDecided = true;
						}
					}
				}

				if (mFocusedItemView != null) {
					if (mFocusedItemView.isScrolled || !isListViewScrolled) {
						// For a row swipe outside a refresh, the list is disabled and the move
						// goes only to the slide view. Returning true here keeps ListView from
						// scrolling and skips doActionMove.
						if (!isListViewScrolled && mFocusedItemView.isScrolled) {
							if (mRefreshState != RefreshState.REFRESH_ING) {
								clearFocus();
								setEnabled(false);
								setClickable(false);
								mFocusedItemView.onRequireTouchEvent(event);
								return true;
							}
						}
						doActionMove(event);
					} else {
						doActionMove(event);
					}
				}else{
					doActionMove(event);
				}
			    doActionMove(event);
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled pull ends like a short one: the header goes back and nothing refreshes.
				if (mRefreshState == RefreshState.RELEASE_REFRESH) {
					updateRefreshState(RefreshState.PULL_REFRESH);
				}
			// Also reached by ACTION_CANCEL through fall-through; it resets the direction flags
			// and passes the event to a swiped row so that row sees its gesture end.
			case MotionEvent.ACTION_UP:

				doActionUp(event);
				isListViewScrolled = false;

				isDirectionDecided=false;

				if (mFocusedItemView != null && mFocusedItemView.isScrolled) {
					mFocusedItemView.onRequireTouchEvent(event);
				}

				mLastX = 0;
				mLastY = 0;

				break;
			default:
				break;
		}


		// Apart from a row swipe handled above, every event also reaches ListView for its normal
		// scrolling, clicks and selection.
		return super.onTouchEvent(event);
	}
}
