/*
 * Displays one diary image in an ImageViewTouch; the fragment is created through newInstance,
 * which stores the image value object in the arguments bundle. onCreate builds the display
 * options. onCreateView inflates the layout and routes touches on the image to a gesture detector.
 * onActivityCreated then picks a local file or a remote URL and passes it to the host activity's
 * ImageLoader. The loader's callbacks toggle the progress bar, and a confirmed single tap asks the
 * host activity to show its header.
 */
package com.example.oa.diary;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.example.oa.R;
import com.example.oa.gallery.Utils;
import com.example.oa.vo.DiaryImageVo;
import com.example.oa.widget.ImageViewTouch;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

public class DiaryDetailImageFragment extends Fragment{
	
	private DisplayImageOptions mOptions;
	private GestureDetector mDetector;
	private ImageViewTouch mImageViewTouch;
	private ProgressBar mProgressBar;
	
	/**
	 * The key "Diary_Image" must match the one onActivityCreated reads back, and the value object
	 * is stored as a Serializable.
	 */
	public static DiaryDetailImageFragment newInstance(DiaryImageVo div){
		
		DiaryDetailImageFragment ddif = new DiaryDetailImageFragment();
		Bundle args = new Bundle();
		args.putSerializable("Diary_Image", div);
		ddif.setArguments(args);
		return ddif;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once per fragment and reused by the displayImage call in onActivityCreated. That
		// call runs after onCreate, so mOptions is already set there. Memory and disk caching are
		// both on, so reopening the same image can skip the download.
		mOptions = new DisplayImageOptions.Builder()
	    .showImageOnLoading(R.drawable.empty_photo)		//设置图片正在加载时显示的图片
	    .showImageForEmptyUri(R.drawable.empty_photo) 	// 设置图片Uri为空或是错误的时候显示的图片
	    .showImageOnFail(R.drawable.fail_photo)       	// 设置图片加载或解码过程中发生错误显示的图
	    .cacheOnDisc(true)								//设置图片下载后保存在磁盘
	    .cacheInMemory(true)							//设置加载图片保存到缓存内存
	    .bitmapConfig(Bitmap.Config.ARGB_8888)    	// 使用的图片质量 
	    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2) // 设置图片缩放方式  
		.build();
		
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.diary_detail_fragment_image, container, false);
		mDetector = new GestureDetector(getActivity(), new FlingListener());
		mProgressBar = (ProgressBar) view.findViewById(R.id.diary_detail_image_fragment_progressBar);
		mImageViewTouch = (ImageViewTouch) view.findViewById(R.id.diary_detail_image_fragment_imageViewTouch);
		// Every touch on the image goes to the gesture detector, whose return value decides
		// whether the touch is consumed; this is how taps reach FlingListener.
		mImageViewTouch.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mDetector.onTouchEvent(event);
			}
		});
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading happens only when the host is DiaryDetailImageActivity, because the ImageLoader
		// comes from it; under any other host the image view keeps what the layout gives it.
		if(DiaryDetailImageActivity.class.isInstance(getActivity())){
			DiaryImageVo div = (DiaryImageVo)getArguments().getSerializable("Diary_Image");
			ImageLoader imageLoader = ((DiaryDetailImageActivity) getActivity()).getImageLoader();
			String strUri = "";
			
			if(!TextUtils.isEmpty(div.image_path)){
				File file = new File(div.getImagePath());
				if(file.exists()){
					strUri = "file://" + div.getImagePath();
				}
			}else{
				strUri = div.getImageUrl();
			}
			
			// An empty URI skips the loader entirely, so the progress bar is never shown for it.
			if(!TextUtils.isEmpty(strUri)){
				imageLoader.displayImage(strUri, mImageViewTouch, mOptions, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// The progress bar is shown when loading starts and hidden when loading
						// ends.
						if(!mProgressBar.isShown()){
							mProgressBar.setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						mProgressBar.setVisibility(View.GONE);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if(mProgressBar.isShown()){
							mProgressBar.setVisibility(View.GONE);
						}
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						mProgressBar.setVisibility(View.GONE);
					}
				});
			}
		}
		// Clicks go to the host activity only when it implements View.OnClickListener and
		// Utils.hasHoneycomb() returns true.
		if(View.OnClickListener.class.isInstance(getActivity()) && Utils.hasHoneycomb()){
			mImageViewTouch.setOnClickListener((View.OnClickListener)getActivity());
		}
	}
	
	private class FlingListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		/**
		 * A single tap that is not part of a double tap makes the host show its header; the cast
		 * assumes the host is DiaryDetailImageActivity.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			((DiaryDetailImageActivity)getActivity()).showHeader();
			return false;
		}
	}
	
}
