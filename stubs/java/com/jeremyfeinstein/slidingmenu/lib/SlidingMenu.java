// Stand-in for the SlidingMenu library's menu view, written from the app's calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A frame holding the menu (behind) under the content (above). Showing the menu makes the behind
 * view visible and shifts the content right, leaving behindOffset px of it in sight. With
 * TOUCHMODE_FULLSCREEN a horizontal drag anywhere opens the menu (rightwards) or closes it (leftwards);
 * the drag is taken from the views under it, so they see it cancelled and not as a tap.
 */
public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;
	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mBehindOffset;
	/**
	 * Starts at 0, which here turns dragging off like any mode but FULLSCREEN; in the library 0 is
	 * TOUCHMODE_MARGIN, where a drag from the edge still opens the menu.
	 */
	private int mTouchMode;
	private float mDownX, mDownY;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(INVISIBLE);
		addView(mBehind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setContent(int layoutResID) {
		mAbove.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResID, mAbove);
	}

	public void setMenu(int layoutResID) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResID, mBehind);
	}

	public void setBehindOffset(int px) {
		mBehindOffset = px;
		((LayoutParams) mBehind.getLayoutParams()).rightMargin = px;
		mBehind.requestLayout();
	}

	public void setBehindOffsetRes(int resID) {
		setBehindOffset(getResources().getDimensionPixelSize(resID));
	}

	public boolean isMenuShowing() {
		return mBehind.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		mBehind.setVisibility(VISIBLE);
		mAbove.setTranslationX(getWidth() - mBehindOffset);
	}

	public void showContent() {
		mBehind.setVisibility(INVISIBLE);
		mAbove.setTranslationX(0);
	}

	/**
	 * animate is ignored and the switch is instant, where the library slides the content over when
	 * it is true.
	 */
	public void toggle(boolean animate) {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mTouchMode == TOUCHMODE_FULLSCREEN && isDrag(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mTouchMode != TOUCHMODE_FULLSCREEN)
			return super.onTouchEvent(ev);
		if (isDrag(ev)) {
			if (ev.getX() > mDownX)
				showMenu();
			else
				showContent();
		}
		return true;
	}

	/** Whether the touch that went down at mDownX/mDownY has moved sideways past the touch slop. */
	private boolean isDrag(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			return false;
		}
		float dx = Math.abs(ev.getX() - mDownX);
		return dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > Math.abs(ev.getY() - mDownY);
	}

	// Look settings: the stand-in draws no fade, shadow or scroll scale.
	public void setFadeDegree(float degree) {
	}

	public void setShadowWidthRes(int resID) {
	}

	public void setShadowDrawable(int resID) {
	}

	public void setBehindScrollScale(float scale) {
	}
}
