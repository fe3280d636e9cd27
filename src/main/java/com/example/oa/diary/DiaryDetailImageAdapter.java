/*
 * Shows a diary's images in a grid, loading each one through the supplied ImageLoader from a local
 * file or a server URL, with a progress bar shown while it loads. Tapping an image opens
 * DiaryDetailImageActivity with the tapped position and the whole list. Entries of type
 * MyConstant.ADD_NEW_PHOTO get an empty cell with no image and no click handler.
 */
package com.example.oa.diary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.example.oa.R;
import com.example.oa.common.MyConstant;
import com.example.oa.vo.DiaryImageVo;
import com.example.oa.widget.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;

/**
 * 日志详情页中图片显示区域的Adapter
 */
public class DiaryDetailImageAdapter extends BaseAdapter {

	/**
	 * Activity上下文
	 */
	private Context mActivity;

	/**
	 * ImageLoader
	 */
	protected ImageLoader mImageLoader;

	/**
	 * DisplayImageOptions
	 */
	private DisplayImageOptions mOptions;

	/**
	 * 图片列表
	 */
	private ArrayList<DiaryImageVo> mImageList = new ArrayList<DiaryImageVo>();

	/**
	 * 构造方法
	 * @param activity Activity
	 * @param imageLoader ImageLoader
	 * @param imageList 图片列表
	 */
	public DiaryDetailImageAdapter(Activity activity,
			ImageLoader imageLoader, ArrayList<DiaryImageVo> imageList) {

		this.mActivity = activity;
		this.mImageLoader = imageLoader;
		// The list is a shallow copy. The options show fail_photo on errors, cache in memory and
		// on disk, and subsample by powers of two to limit the size of decoded bitmaps.
		this.mImageList = (ArrayList<DiaryImageVo>) imageList.clone();
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.fail_photo).cacheOnDisc(true)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	@Override
	public int getCount() {

		return mImageList.size();
	}

	@Override
	public Object getItem(int position) {
		return mImageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new cell is inflated on every call and convertView is ignored, so no cell carries over
		// an old image, listener or progress state.
		convertView = LayoutInflater.from(mActivity).inflate(
				R.layout.grid_item_image_display, null);

		final RoundImageView ivDisplay = (RoundImageView) convertView
				.findViewById(R.id.grid_item_image_display_iv);
		final ProgressBar progressBar = (ProgressBar) convertView
				.findViewById(R.id.grid_item_image_display_progress);

		DiaryImageVo divCur = mImageList.get(position);
		if (divCur.getType() == MyConstant.ADD_NEW_PHOTO) {
			return convertView;

		} else {

			String uri = "";
			if (!TextUtils.isEmpty(divCur.getImagePath())) {
				// 图片在本地，还未上传
				File file = new File(divCur.getImagePath());
				if (file.exists()) {
					uri = "file://" + divCur.getImagePath();
				}
			} else {
				// 图片已上传至服务器并且返回了图片url
				uri = divCur.getImageUrl();
			}
			if (!TextUtils.isEmpty(uri)) {
				// Each of the three end callbacks (complete, failed, cancelled) hides the progress
				// bar, so it is visible only from the start of loading until one of them fires.
				mImageLoader.displayImage(uri, ivDisplay, mOptions,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								progressBar.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								progressBar.setVisibility(View.GONE);
							}
						});
			}

			ivDisplay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 跳转到DiaryDetailImageActivity，依次显示所有的图片
					Intent intent = new Intent();
					// Position lets the next screen open at the tapped image; the list goes in as
					// a Serializable ArrayList extra.
					intent.putExtra("Current_Position", position);
					intent.putExtra("Image_List", mImageList);
					intent.setClass(mActivity, DiaryDetailImageActivity.class);
					mActivity.startActivity(intent);
				}
			});
		}

		return convertView;
	}
}
