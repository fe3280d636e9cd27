/*
 * Draws a grey ring and, over it, a coloured arc for mProgress out of mTotalProgress. The total
 * defaults to 100. Both setters invalidate the view, so every change is redrawn on the next frame.
 */
package com.example.oa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise with the progress of a task (the gallery's one-key cache).
 */
public class CircleCompletedView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mTotalProgress = 100;
	private int mProgress;

	public CircleCompletedView(Context context) {
		this(context, null);
	}

	public CircleCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setTotalProgress(int totalProgress) {
		mTotalProgress = totalProgress;
		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a tenth of the shorter side, and the oval is inset by one whole stroke so
		// the ring stays inside the view. A 200 px square gets a 20 px stroke.
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		mPaint.setStrokeWidth(stroke);
		mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawOval(mOval, mPaint);
		// A zero or negative total draws only the grey ring, which also avoids dividing by zero.
		// Progress above the total is drawn as a full circle. For example, 25 of 100 sweeps 90
		// degrees clockwise from -90 degrees, the top.
		if (mTotalProgress > 0) {
			mPaint.setColor(0xFF2E9BE6);
			canvas.drawArc(mOval, -90, 360f * Math.min(mProgress, mTotalProgress) / mTotalProgress, false, mPaint);
		}
	}
}
