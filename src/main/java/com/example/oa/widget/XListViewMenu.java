/*
 * XListView subclass that adds nothing. It keeps the header row at position 0 and all of
 * XListView's behaviour.
 */
package com.example.oa.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The XListView of the left menu and the contact list (same header row and API).
 */
public class XListViewMenu extends XListView {

	public XListViewMenu(Context context) {
		super(context);
	}

	public XListViewMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
