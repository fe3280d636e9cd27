/*
 * EditText whose only addition is a sideways shake.
 */
package com.example.oa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

/**
 * Login input field that shakes to point at a missing value.
 */
public class ClearableEditText extends EditText {

	public ClearableEditText(Context context) {
		super(context);
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShakeAnimation() {
		TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
		// The 10 px translation runs through five cycles in 1000 ms, about 200 ms per swing. The
		// animation moves only what is drawn; the view's layout position does not change.
		shake.setInterpolator(new CycleInterpolator(5));
		shake.setDuration(1000);
		startAnimation(shake);
	}
}
