/*
 * Pull state lives in mHeaderHeight. Touch moves grow or shrink it through setHeaderHeight, which
 * relabels the header and requests layout, and the header's onMeasure then takes exactly that
 * height. mRefreshing and mLoading block repeated callbacks. The listener must therefore call
 * stopRefresh and stopLoadMore when its work ends, or the header stays open and load-more stays
 * off.
 */
package com.example.oa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-down refresh and load-more. Its constructor adds one header row (the refresh
 * header), so adapter item i is list position i + 1. Pulling the list down at its top past the
 * threshold and releasing calls onRefresh (refresh is on by default) until stopRefresh. The footer
 * "加载更多", shown while load-more is on, calls onLoadMore when clicked or when an upward drag
 * ends with it in view, until stopLoadMore.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final String TEXT_LOAD_MORE = "加载更多";

	private final TextView mHeader;
	private final TextView mFooter;
	/**
	 * 60 dp in pixels, for example 180 px at density 3. It is the release height needed to
	 * refresh, the height kept during a refresh, and four times the footer's padding.
	 */
	private final int mThreshold;
	private IXListViewListener mListener;
	/**
	 * Height of the header in pixels; 0 folds it away.
	 */
	private int mHeaderHeight;
	/**
	 * -1 means no previous Y, so a move without a prior down counts as no movement.
	 */
	private float mLastY = -1;
	/**
	 * Kept from the down event to tell an upward drag at release.
	 */
	private float mDownY;
	private boolean mPullRefresh = true;
	private boolean mRefreshing;
	private boolean mPullLoad;
	private boolean mLoading;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mHeader = new TextView(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The header is measured at exactly mHeaderHeight, whatever its text needs.
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mHeaderHeight, MeasureSpec.EXACTLY));
			}
		};
		mHeader.setGravity(Gravity.CENTER);
		// The header is not selectable and shifts every adapter item down one list position.
		addHeaderView(mHeader, null, false);
		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		// 15 dp above and below the text.
		mFooter.setPadding(0, mThreshold / 4, 0, mThreshold / 4);
		mFooter.setText(TEXT_LOAD_MORE);
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks go through the same guards as the drag-triggered load.
				startLoadMore();
			}
		});
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefresh = enable;
		if (!enable) {
			// Disabling also ends a running refresh and folds the header.
			stopRefresh();
		}
	}

	public void setPullLoadEnable(boolean enable) {
		// The footer is added or removed only when the state changes, so it is never added twice
		// or removed when absent.
		if (enable && !mPullLoad) {
			addFooterView(mFooter, null, false);
		} else if (!enable && mPullLoad) {
			removeFooterView(mFooter);
		}
		mPullLoad = enable;
	}

	public void stopRefresh() {
		mRefreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooter.setText(TEXT_LOAD_MORE);
	}

	private void setHeaderHeight(int height) {
		// Negative heights from pushing back up clamp to 0.
		mHeaderHeight = Math.max(0, height);
		// While refreshing, the header keeps its "正在刷新..." text.
		if (!mRefreshing) {
			mHeader.setText(mHeaderHeight >= mThreshold ? "松开刷新" : "下拉刷新");
		}
		mHeader.requestLayout();
	}

	private void startLoadMore() {
		// Does nothing when load-more is off, a load is running, or there is no listener.
		if (mPullLoad && !mLoading && mListener != null) {
			mLoading = true;
			mFooter.setText("正在加载...");
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = mDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement since the previous event, 0 on the first move after a reset.
			float dy = mLastY < 0 ? 0 : ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Pulls only when refresh is on and idle, the header row is at the top, and either the
			// header is already open or the finger moves down. Once the header is open, upward
			// moves shrink it.
			if (mPullRefresh && !mRefreshing && getFirstVisiblePosition() == 0 && (mHeaderHeight > 0 || dy > 0)) {
				// The header grows by half the finger's travel. At 180 px threshold a 360 px drag
				// reaches it.
				setHeaderHeight(mHeaderHeight + (int) (dy / 2));
				// Keeps the list at its top while the header grows. The event is consumed, so the
				// list does not scroll.
				setSelection(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// During a refresh, or with the header closed, the release falls through to the
			// load-more check.
			if (!mRefreshing && mHeaderHeight > 0) {
				// a pull, not a tap: refresh or fold back, and cancel the row press
				if (mHeaderHeight >= mThreshold && mListener != null) {
					mRefreshing = true;
					mHeader.setText("正在刷新...");
					// The header stays open at the threshold height while the refresh runs.
					setHeaderHeight(mThreshold);
					mListener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
				ev.setAction(MotionEvent.ACTION_CANCEL);
			} else if (ev.getRawY() < mDownY && getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
			break;
		}
		// Every event except a consumed pull move still reaches ListView, for scrolling and row
		// clicks.
		return super.onTouchEvent(ev);
	}
}
