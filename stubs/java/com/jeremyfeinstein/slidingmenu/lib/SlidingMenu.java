// Stand-in for the SlidingMenu library's menu view, written from the app's calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A frame holding the menu (behind) under the content (above). Showing the menu makes the behind
 * view visible and shifts the content right, leaving behindOffset px of it in sight.
 */
public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;
	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mBehindOffset;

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

	public void toggle(boolean animate) {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}

	// Look and drag settings: the stand-in draws no fade or shadow and opens only on calls.
	public void setFadeDegree(float degree) {
	}

	public void setShadowWidthRes(int resID) {
	}

	public void setShadowDrawable(int resID) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setBehindScrollScale(float scale) {
	}
}
