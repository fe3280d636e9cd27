/*
 * Keeps the image's zoom over its fitted size and its top-left position in view pixels. Every
 * gesture changes these values and then calls layoutImage, the one place that clamps them and
 * writes the image matrix. Pinch and double tap go through zoomTo, which keeps the point under the
 * finger still, while drags shift the position directly. canScrollHorizontally answers from the
 * same state, so a parent can tell whether the image can still move.
 */
package com.example.oa.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for viewing a picture: it is fitted into the view, zoomed by pinch or double tap and
 * dragged when larger than the view. A single tap is a click.
 */
public class ImageViewTouch extends ImageView {

	/**
	 * Largest zoom over the fitted size when a caller gives none above 1.
	 */
	private static final float DEFAULT_MAX_ZOOM = 3f;

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private float mMaxZoom = DEFAULT_MAX_ZOOM;
	// zoom over the fitted size, and the image's place and width on screen
	private float mZoom = 1f;
	/**
	 * mWidth is the image's drawn width, stored by layoutImage for canScrollHorizontally.
	 */
	private float mLeft, mTop, mWidth;

	public ImageViewTouch(Context context) {
		this(context, null);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type is what makes setImageMatrix take effect.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Once a pinch starts, the parent is told not to intercept, so a pager does not
				// turn the page mid-pinch.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// getScaleFactor is relative to the previous event, so it is multiplied into the
				// current zoom.
				zoomTo(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is required for GestureDetector to deliver the scroll and
				// tap events that follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distance is the previous position minus the current one, so subtracting it moves
				// the image with the finger. layoutImage then clamps the result.
				mLeft -= distanceX;
				mTop -= distanceY;
				layoutImage();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles between zoomed and fitted. From fit it zooms to 2, or to mMaxZoom when
				// that is smaller, for example 1.5.
				zoomTo(mZoom > 1f ? 1f : Math.min(2f, mMaxZoom), e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Fires only after the double-tap timeout has passed without a second tap, then
				// routes through performClick so an OnClickListener runs.
				return performClick();
			}
		});
	}

	/**
	 * Shows the bitmap fitted; maxZoom is the largest zoom over that (1 or less keeps the default).
	 * Every new image starts fitted, so reset and matrix change nothing.
	 */
	public void setImageBitmap(Bitmap bitmap, boolean reset, Matrix matrix, float maxZoom) {
		// maxZoom 0 gives 3 and maxZoom 5 gives 5. ImageView passes setImageBitmap on to
		// setImageDrawable, so the override below refits the image.
		mMaxZoom = maxZoom > 1f ? maxZoom : DEFAULT_MAX_ZOOM;
		setImageBitmap(bitmap);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Each new drawable starts fitted. At zoom 1 the image fits in both directions, so
		// layoutImage centres it.
		mZoom = 1f;
		layoutImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Refits after a size change. Before the first layout the width is 0, and layoutImage
		// returns early.
		layoutImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event. Returning true keeps the rest of the gesture coming to
		// this view.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		// Left is possible while the image's left edge is off-screen, and right while its right
		// edge lies past the view. A fitted image answers false both ways. With a 1080 px view,
		// width 2160 and mLeft -500, both directions are true.
		return direction < 0 ? mLeft < 0 : mLeft + mWidth > getWidth();
	}

	private void zoomTo(float zoom, float focusX, float focusY) {
		// Clamped to between 1 and mMaxZoom.
		zoom = Math.max(1f, Math.min(zoom, mMaxZoom));
		// Scales the focus point's offset from the image edge by the zoom ratio. With mLeft 0 and
		// focus 500, zooming from 1 to 2 gives mLeft -500: the image point that was at 500 moves
		// to offset 1000 and is drawn at 500 again.
		mLeft = focusX - (focusX - mLeft) * zoom / mZoom;
		mTop = focusY - (focusY - mTop) * zoom / mZoom;
		mZoom = zoom;
		layoutImage();
	}

	private void layoutImage() {
		Drawable d = getDrawable();
		int vw = getWidth(), vh = getHeight();
		// Skips when there is no drawable, the view is not laid out yet, or the drawable has no
		// intrinsic size. The previous matrix then stays.
		if (d == null || vw == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// The fit scale is the smaller of the two ratios, times the zoom. A 2000x1000 image in a
		// 1080x1920 view gets 0.54 and is drawn 1080x540 at zoom 1.
		float scale = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight()) * mZoom;
		float h = d.getIntrinsicHeight() * scale;
		mWidth = d.getIntrinsicWidth() * scale;
		// A side no larger than the view is centred. A larger side is clamped to [view - size, 0]
		// so no gap opens at an edge: at 2160 px in a 1080 px view, mLeft stays within -1080 to 0.
		mLeft = mWidth <= vw ? (vw - mWidth) / 2 : Math.min(0, Math.max(vw - mWidth, mLeft));
		mTop = h <= vh ? (vh - h) / 2 : Math.min(0, Math.max(vh - h, mTop));
		mMatrix.setScale(scale, scale);
		// postTranslate applies after the scale, so the offset is in view pixels.
		mMatrix.postTranslate(mLeft, mTop);
		setImageMatrix(mMatrix);
	}
}
