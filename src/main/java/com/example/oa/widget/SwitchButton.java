/*
 * CompoundButton that measures and paints itself and draws nothing from its superclass.
 * super.onDraw is never called, so any button text or drawable is not shown.
 */
package com.example.oa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch drawn as a track with a thumb: green with the thumb right when checked, grey with
 * the thumb left when not. A click toggles it.
 */
public class SwitchButton extends CompoundButton {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mTrack = new RectF();

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Being clickable lets CompoundButton's click handling toggle the checked state.
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		float density = getResources().getDisplayMetrics().density;
		// The default size is 52x30 dp, 104x60 px at density 2. resolveSize keeps an exact size
		// the parent gives and shrinks to an at-most limit.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A corner radius of half the height makes both track ends semicircles.
		float h = getHeight(), w = getWidth(), r = h / 2;
		mTrack.set(0, 0, w, h);
		mPaint.setColor(isChecked() ? 0xFF4CD964 : 0xFFCCCCCC);
		canvas.drawRoundRect(mTrack, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		// The thumb's radius is 2 px smaller than the track's half height, leaving a rim of track
		// around it. Its centre is r from the left edge when off and r from the right edge when
		// on.
		canvas.drawCircle(isChecked() ? w - r : r, r, r - 2, mPaint);
	}
}
