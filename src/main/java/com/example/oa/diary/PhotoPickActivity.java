/*
 * Lists the images of one MediaStore bucket in a grid and lets the user pick some of them, then
 * hands the picks back to the caller through setResult. onCreate reads from the intent how many
 * photos are already queued and which ones, loads the bucket's images into alPics with
 * getImagesColumnData, and binds ListAdapter to the grid. Each cell's click handler toggles its
 * image in mSelectedArrayList and nSelected. It refuses images that are already queued, and
 * refuses new picks once the queued ones plus the picks reach PHOTO_LIMIT. After each change it
 * refreshes the complete button through setCompleteText.
 */
package com.example.oa.diary;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.R;
import com.example.oa.common.MyConstant;
import com.example.oa.vo.DiaryImageVo;
import com.example.oa.widget.BaseFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoPickActivity extends BaseFragmentActivity {

	private GridView mGridView;
	/**
	 * Number of images picked on this screen; the click handler changes it together with
	 * mSelectedArrayList, so the two stay in step.
	 */
	private int nSelected;
	/**
	 * Photos the caller already has queued, read from the "PhotoToUpload" extra; they use up part
	 * of PHOTO_LIMIT.
	 */
	private int nToUpload;
	/**
	 * Upper bound on queued photos plus newly picked ones together.
	 */
	private static int PHOTO_LIMIT = 4;
	private DisplayImageOptions options;
	private List<DiaryImageVo> mSelectedArrayList;	//已选择照片列表
	private List<DiaryImageVo> mToUploadArrayList;	//要上传照片列表
	/**
	 * Every image of the chosen bucket, newest modification first; filled once in onCreate and
	 * read by the adapter by position.
	 */
	private ArrayList<DiaryImageVo> alPics = new ArrayList<DiaryImageVo>();
	private TextView tvComplete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_pick);
		
		// Without extras, nToUpload stays 0 and mToUploadArrayList stays null; ListContainsValue
		// reads the list only when nToUpload > 0.
		Bundle objBundle = getIntent().getExtras();
		if (objBundle != null) {
			nToUpload = objBundle.getInt("PhotoToUpload", 0);
			if (objBundle.containsKey("PhotoToUploadArrayList")) {
				mToUploadArrayList = (ArrayList<DiaryImageVo>) objBundle.getSerializable("PhotoToUploadArrayList");
			}
		} 
		mSelectedArrayList = new ArrayList<DiaryImageVo>();

		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.empty_photo)
			.showImageForEmptyUri(R.drawable.empty_photo)
			.showImageOnFail(R.drawable.fail_photo)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.build();
		
		tvComplete = (TextView) findViewById(R.id.photo_pick_tv_complete);
		// The button shows only when photos are already queued: 2 queued shows 确定（2）, and with
		// none queued it stays hidden until the first pick.
		setCompleteText(nToUpload);
		tvComplete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// nSelected counts only this screen's picks, so the caller's queued photos alone
				// cannot finish the screen.
				if (nSelected == 0) {
					Toast.makeText(PhotoPickActivity.this, "请选择要上传的图片！", Toast.LENGTH_SHORT).show();
				} else {
					Intent theIntent = new Intent();
					Bundle objBundle = new Bundle();
					// The caller gets the picked image objects under "PickArrayList" and their
					// count under "NewSelectedPhoto".
					objBundle.putSerializable("PickArrayList", (Serializable) mSelectedArrayList);
					theIntent.putExtras(objBundle);
					theIntent.putExtra("NewSelectedPhoto", nSelected);
					theIntent.setClass(PhotoPickActivity.this, AlbumPickActivity.class);
					PhotoPickActivity.this.setResult(RESULT_OK, theIntent);
					PhotoPickActivity.this.finish();
				}
			}
		});

		mGridView = (GridView) findViewById(R.id.photo_pick_gridview);
		// The album id picks the MediaStore bucket; if the extra is missing the id is 0.
		long nAlbumId = getIntent().getLongExtra("albumid", 0);
		// The images must be loaded before the adapter is set, because getCount reads the size of
		// alPics.
		getImagesColumnData(nAlbumId);
		ListAdapter mAdapter = new ListAdapter(this);
		mGridView.setAdapter(mAdapter);
	}
	
	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void pp_onclick_back(View view) {
		this.finish();
	}

	/**
	 * Queries external images whose bucket_id equals album_id, newest first, and builds a
	 * DiaryImageVo with each row's id and file path. A second query per image looks up a stored
	 * thumbnail file, and thumb_path stays unset when there is none.
	 */
	private void getImagesColumnData(long album_id) {
		String imageColumnPaths = MediaStore.Images.ImageColumns.DATA;
		String[] projections = {MediaStore.Images.Media.DATA};
		
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
		String selection = "bucket_id=" + album_id;
		String sortOrder = MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC";
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(uri, projection, selection, null, sortOrder);
		// moveToFirst is false for an empty bucket or an empty result, so alPics stays empty and
		// the grid shows no images.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				DiaryImageVo div = new DiaryImageVo();
				div.type = MyConstant.IMAGE_FROM_PICK;
				String imageid = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				div.image_id = imageid;
				String strpath = cursor.getString(cursor.getColumnIndex(imageColumnPaths));
				div.image_path = strpath;
				Cursor cursorTb = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projections, MediaStore.Images.Thumbnails.IMAGE_ID + "=" + imageid, null, null);
				if (cursorTb != null && cursorTb.moveToFirst()) {
					String strTbpath = cursorTb.getString(cursorTb.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
					div.thumb_path = strTbpath;
				}
				// Each thumbnail cursor is closed inside the loop, so only one stays open at a
				// time.
				if (cursorTb != null) {
					cursorTb.close();
				}
				alPics.add(div);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Reports whether the id matches an image the caller already queued. With nothing queued it
	 * returns false without touching the list.
	 */
	private boolean ListContainsValue(String _id) {
		boolean isContain = false;
		if (nToUpload > 0) {
			int nToUploadSize = mToUploadArrayList.size();
			DiaryImageVo divToUpload = new DiaryImageVo();
			for (int i = 0; i < nToUploadSize; i++) {
				divToUpload = mToUploadArrayList.get(i);
				if (divToUpload.image_id.equals(_id)) {
					isContain = true;
					return isContain;
				}
			}
		}
		return isContain;
	}

	/**
	 * nVal is the queued photos plus this screen's picks; 0 hides the button, and any positive
	 * count is shown in the button text.
	 */
	private void setCompleteText(int nVal) {
		if (nVal == 0) {
			tvComplete.setVisibility(View.GONE);
		} else if (nVal >= 1) {
			StringBuilder sb = new StringBuilder();
			sb.append("确定（").append(nVal).append("）");
			tvComplete.setVisibility(View.VISIBLE);
			tvComplete.setText(sb);
		}
	}

	/**
	 * Serves alPics to the grid. Positions below mNumColumns are blank spacer cells, and the rest
	 * are image cells with a selection frame.
	 */
	private class ListAdapter extends BaseAdapter {

		private int mNumColumns = 0;
		private int mActionBarHeight = 0;
		private final Context mContext;

		public ListAdapter(Context context){
			mContext = context;
			
			final TypedValue tv = new TypedValue();
			if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
				mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
						context.getResources().getDisplayMetrics());
			}
		}
		
		@Override
		public int getCount() {
			// Spacer cells are counted on top of the images.
			return alPics.size() + mNumColumns;
		}

		@Override
		public Object getItem(int position) {
			return position < mNumColumns? null : alPics.get(position - mNumColumns).image_path;
		}

		@Override
		public long getItemId(int position) {
			return position < mNumColumns? 0 : position - mNumColumns;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//mGridView 设置padding时，用一块空白区域表示排列的整齐
			if (position < mNumColumns) {
				// A spacer cell is a plain view as tall as the theme's action bar; the height is 0
				// when the theme does not define actionBarSize.
				if (convertView == null) {
					convertView = new View(mContext);
				}
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mActionBarHeight));
			}
			else {
				ViewHolder viewHolder;
				final ViewHolder holder;
				// Inflates a new cell and caches its views in a ViewHolder tag, or reuses the
				// holder of a recycled cell.
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = getLayoutInflater().inflate(R.layout.grid_item_photo_pick, parent, false);
					viewHolder.imageView = (ImageView) convertView.findViewById(R.id.gv_item_photo_pick_thumbImage);
					viewHolder.llFrame = (LinearLayout) convertView.findViewById(R.id.gv_item_photo_pick_ll_frame);
					convertView.setTag(viewHolder);
					holder = viewHolder;
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
					holder = viewHolder;
				}

				final DiaryImageVo divOriginal = alPics.get(position);
				File f = new File(divOriginal.image_path);
				if (f.exists()) {
					// With no stored thumbnail, the system builds a micro thumbnail right away
					// inside getView. Otherwise the stored file is loaded by imageLoader, using
					// the placeholder and failure images set in options.
					if (TextUtils.isEmpty(divOriginal.thumb_path)) {
						Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(
								mContext.getContentResolver(),
								Long.valueOf(divOriginal.image_id),
								MediaStore.Images.Thumbnails.MICRO_KIND,
								null);
						holder.imageView.setImageBitmap(bmp);
					} else {
						imageLoader.displayImage("file://" + divOriginal.thumb_path, holder.imageView, options);
					}
				}
				
				// A recycled cell must have its frame reset here, or another image's green border
				// would remain.
				if (mSelectedArrayList.contains(divOriginal)) {
					holder.llFrame.setBackgroundResource(R.drawable.photo_frame_green);
				} else {
					holder.llFrame.setBackgroundResource(0);
				}
				// The listener needs a final reference to this cell's frame to update its border
				// when tapped.
				final LinearLayout thellFrame = holder.llFrame;
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (ListContainsValue(divOriginal.image_id)) {
							Toast.makeText(getApplicationContext(), "该图片已选择过！", Toast.LENGTH_SHORT).show();
						} else {
							// This is true once queued photos plus picks reach PHOTO_LIMIT. For
							// example, with nToUpload = 1, the check is nSelected > 2, so a fourth
							// photo in total is refused while deselecting still works.
							if (nSelected > PHOTO_LIMIT - nToUpload - 1) {
								if (!mSelectedArrayList.contains(divOriginal)) {
									Toast.makeText(getApplicationContext(), "一次上传照片最多为4张", Toast.LENGTH_SHORT).show();
								} else {
									mSelectedArrayList.remove(divOriginal);
									nSelected--;
									thellFrame.setBackgroundResource(0);
								}
							} else {
								if (!mSelectedArrayList.contains(divOriginal)) {
									mSelectedArrayList.add(divOriginal);
									nSelected++;
									thellFrame.setBackgroundResource(R.drawable.photo_frame_green);
								} else {
									mSelectedArrayList.remove(divOriginal);
									nSelected--;
									thellFrame.setBackgroundResource(0);
								}
							}
							// Shows the combined total, so with 1 queued and 2 picked the button
							// reads 确定（3）.
							setCompleteText(nToUpload + nSelected);
						}
					}
				});
			}

			return convertView;
		}

	}
	
	private static class ViewHolder {
		ImageView imageView;
		LinearLayout llFrame;
	}
	
}
