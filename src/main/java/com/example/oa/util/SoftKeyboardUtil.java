/*
 * Hides the soft keyboard of an activity, using the window token of whichever view currently holds
 * focus.
 */
package com.example.oa.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardUtil {

	/**
	 * 隐藏输入法
	 */
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager imManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token to pass, so nothing is hidden.
		// HIDE_NOT_ALWAYS keeps a keyboard that was shown with SHOW_FORCED on screen.
		if (imManager != null && view != null) {
			imManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
