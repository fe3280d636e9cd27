/*
 * Shows one avatar full screen in a zoomable view, taking its address from the Avatar_Url extra of
 * the launching intent. An empty address shows the bundled default head. Otherwise the inherited
 * image loader fetches the image with disc and memory caching while a progress bar is visible, and
 * the listener puts the result into the view itself. The screen closes with a fade on a confirmed
 * single tap on the image, on any touch on the backdrop, or on the back key.
 */
package com.example.oa.contact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.example.oa.R;
import com.example.oa.widget.BaseFragmentActivity;
import com.example.oa.widget.ImageViewTouch;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class AvatarDetailActivity extends BaseFragmentActivity
{
	private GestureDetector mDetector;
	private ProgressBar mProgressBar;
	private ImageViewTouch mImageViewTouch;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_activity_avatar_detail);

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.head_default).showImageOnFail(R.drawable.fail_photo)
				.cacheOnDisc(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		// 添加手势事件监听
		mDetector = new GestureDetector(this, new FlingListener());

		mProgressBar = (ProgressBar)findViewById(R.id.contact_avatar_detail_progressBar);
		mImageViewTouch = (ImageViewTouch)findViewById(R.id.contact_avatar_detail_imageViewTouch);
		// Every touch on the image goes to the detector, and the detector's result decides whether
		// the event counts as consumed.
		mImageViewTouch.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return mDetector.onTouchEvent(event);
			}
		});

		RelativeLayout thisView = (RelativeLayout)findViewById(R.id.contact_avatar_detail_layout);
		// The screen finishes on the first touch event it gets, the down press; returning false
		// leaves that event unconsumed.
		thisView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				finish();
				exitTransition();
				return false;
			}
		});
		
		Intent intent = getIntent();
		String url = intent.getStringExtra("Avatar_Url");
		if (TextUtils.isEmpty(url))
		{
			Bitmap resizeBmp = BitmapFactory.decodeResource(getResources(), R.drawable.head_default);
			// Scaled to 480 by 480 like a loaded image, ignoring aspect ratio, so a non-square
			// source is stretched; false turns bitmap filtering off.
			resizeBmp = Bitmap.createScaledBitmap(resizeBmp, 480, 480, false);

			mImageViewTouch.setImageBitmap(resizeBmp, true, null, 1.0f);
		}
		else
		{
			imageLoader.loadImage(url, options, new ImageLoadingListener()
			{
				public void onLoadingStarted(String imageUri, View view)
				{
					mProgressBar.setVisibility(View.VISIBLE);
				}

				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					// loadImage has no target view, so the fail image of the options is shown here.
					mProgressBar.setVisibility(View.GONE);
					mImageViewTouch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.fail_photo), true, null, 1.0f);
				}

				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					// Hidden on success and on failure; the progress bar is not touched when
					// loading is cancelled.
					mProgressBar.setVisibility(View.GONE);

					//resize
					loadedImage = Bitmap.createScaledBitmap(loadedImage, 480, 480, false);
					mImageViewTouch.setImageBitmap(loadedImage, true, null, 1.0f);

				} // END onLoadingComplete

				public void onLoadingCancelled(String imageUri, View view)
				{
				}
			});
		}
	}

	/**
	 * Only a confirmed single tap acts, and it closes the screen like the back key. The detector
	 * fires that tap only after ruling out a double tap, and a double tap returns false and does
	 * nothing.
	 */
	private class FlingListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			finish();
			exitTransition();
			return false;
		}
	}
	
	@Override
	public void onBackPressed(){
		finish();
		exitTransition();
	}

	/**
	 * This must run right after finish() to replace this exit's animation with a fade. The ECLAIR
	 * check (API 5), the level where overridePendingTransition first appeared, keeps older systems
	 * on the default animation.
	 */
	private void exitTransition()
	{
		int version = Integer.valueOf(Build.VERSION.SDK_INT);
		if (Build.VERSION_CODES.ECLAIR <= version)
		{
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
}
