/*
 * ViewPager subclass that adds only the two constructors. The drag-before-turn behaviour relies on
 * ViewPager asking the touched child's canScrollHorizontally before it intercepts a horizontal
 * drag.
 */
package com.example.oa.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager of ImageViewTouch pages: a zoomed page is dragged first (it tells the pager through
 * canScrollHorizontally), and a page turns once its image edge is reached.
 */
public class ImageViewTouchViewPager extends ViewPager {

	public ImageViewTouchViewPager(Context context) {
		super(context);
	}

	public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
