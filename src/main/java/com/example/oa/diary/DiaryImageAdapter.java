/*
 * Backs the photo grid on the new-diary and edit-diary screens, where each cell is either the
 * add-photo button or a picked local photo with a delete icon. The adapter keeps its own shallow
 * copy of the host's image list. It reaches the host through the static instance of
 * NewDiaryActivity or EditDiaryActivity, chosen by checking the activity's class. Adding goes
 * through the host's showAlertDialogForPhoto while its mImageCount is under IMAGE_COUNT_LIMIT.
 * Deleting removes the item from the copy, refreshes the grid, then updates the host's list and
 * count.
 */
package com.example.oa.diary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.oa.R;
import com.example.oa.common.MyConstant;
import com.example.oa.util.SoftKeyboardUtil;
import com.example.oa.vo.DiaryImageVo;
import com.example.oa.widget.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class DiaryImageAdapter extends BaseAdapter {
	private Activity mActivity;
	private ArrayList<DiaryImageVo> mImageList;

	protected ImageLoader mImageLoader;
	/**
	 * Built once per adapter and reused for every cell's displayImage call.
	 */
	private DisplayImageOptions mOptions;

	public DiaryImageAdapter(Activity act, ImageLoader imageLoader, ArrayList<DiaryImageVo> imageList) {
		mActivity = act;
		mImageLoader = imageLoader;
		// The clone is shallow, so this list and the activity's list hold the same DiaryImageVo
		// objects, which lets remove(divCur) below find the item in both.
		mImageList = (ArrayList<DiaryImageVo>) imageList.clone();

		// The placeholders cover loading, empty and failed URIs. Power-of-two subsampling decodes
		// large photos at a reduced size for the grid.
		mOptions = new DisplayImageOptions.Builder()
           .showImageOnLoading(R.drawable.empty_photo)
           .showImageForEmptyUri(R.drawable.empty_photo)
           .showImageOnFail(R.drawable.fail_photo)
           .cacheOnDisc(true)
           .cacheInMemory(true)
           .bitmapConfig(Bitmap.Config.ARGB_8888)
           .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
           .build();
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
		// The position doubles as the id, so ids shift after a delete and are not stable across
		// refreshes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are recycled, so the holder saves repeated findViewById calls and every branch
		// below must reset its listeners and visibility.
		if (convertView == null) {
			// Inflating with a null parent means the layout_ attributes on the item's root in the
			// XML are not applied.
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.grid_item_image_upload, null);
			holder = new ViewHolder();
			holder.ivDisplay = (RoundImageView) convertView.findViewById(R.id.grid_item_image_upload_iv_display);
			holder.ivDelete = (ImageView) convertView.findViewById(R.id.grid_item_image_upload_iv_del);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Read fresh on every bind, so a recycled cell always reflects the item now at this
		// position.
		final DiaryImageVo divCur = mImageList.get(position);
		// type -3 marks the "add photo" button item
		if (divCur.type == MyConstant.ADD_NEW_PHOTO) {
			// The add button cannot be deleted, so its delete icon is hidden.
			holder.ivDelete.setVisibility(View.GONE);
			holder.ivDisplay.setImageResource(R.drawable.add_new_photo_selector);

			holder.ivDisplay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The limit of 4 is checked against the host activity's mImageCount, not
					// getCount(), because this list also holds the add button item.
					if (NewDiaryActivity.class.isInstance(mActivity)) {
						// At or above the limit only a toast is shown and no picker opens.
						if (NewDiaryActivity.instance.mImageCount >= NewDiaryActivity.IMAGE_COUNT_LIMIT) {
			    			Toast.makeText(mActivity, "一次上传照片最多为4张", Toast.LENGTH_SHORT).show();
						}
						else {
							// The keyboard is hidden first so it does not cover the photo choice
							// dialog.
							SoftKeyboardUtil.hideSoftKeyboard(mActivity);
							NewDiaryActivity.instance.showAlertDialogForPhoto();
						}
					}
					
					if (EditDiaryActivity.class.isInstance(mActivity)) {
						if (EditDiaryActivity.instance.mImageCount >= EditDiaryActivity.IMAGE_COUNT_LIMIT) {
			    			Toast.makeText(mActivity, "一次上传照片最多为4张", Toast.LENGTH_SHORT).show();
						}
						else {
							SoftKeyboardUtil.hideSoftKeyboard(mActivity);
							EditDiaryActivity.instance.showAlertDialogForPhoto();
						}
					}
				}
			});
		} else {
			holder.ivDelete.setVisibility(View.VISIBLE);
			try {
				// An empty image_path skips loading. A failure inside displayImage is caught and
				// logged, so one bad file does not stop the grid from binding.
				if(!TextUtils.isEmpty(divCur.image_path))
					mImageLoader.displayImage("file://" + divCur.image_path, holder.ivDisplay, mOptions);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// divCur is captured per bind, so a recycled view's delete icon always removes the
			// item it currently shows.
			holder.ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The adapter's copy and the activity's list and counter must all change
					// together, or the 4-photo limit drifts.
					mImageList.remove(divCur);
					// The grid is refreshed from the adapter's own copy before the host's state
					// changes. Both removals rely on divCur being the same object in both lists.
					notifyDataSetChanged();

					if (NewDiaryActivity.class.isInstance(mActivity)) {
						NewDiaryActivity.instance.mImageCount--;
						NewDiaryActivity.instance.mImageList.remove(divCur);
					}
					
					if (EditDiaryActivity.class.isInstance(mActivity)) {
						EditDiaryActivity.instance.mImageCount--;
						EditDiaryActivity.instance.mImageList.remove(divCur);
					}
				}
			});
		}
		return convertView;
	}

	private static class ViewHolder {
		public RoundImageView ivDisplay;
		public ImageView ivDelete;
	}

}
