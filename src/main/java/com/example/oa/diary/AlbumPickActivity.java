/*
 * Lists MediaStore image albums in a grid, each with a cover picture and a photo count, and opens
 * the tapped album in PhotoPickActivity. onCreate fills alAlbums through getAlbumColumnData before
 * building the adapter, so the grid shows the albums that existed at creation time. A tap forwards
 * the caller's already-chosen photos and counter together with the album id. When
 * PhotoPickActivity returns RESULT_OK with data, its selection is copied into this activity's
 * result and the activity closes, which makes this screen a pass-through between the caller and
 * PhotoPickActivity.
 */
package com.example.oa.diary;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.oa.R;
import com.example.oa.common.MyConstant;
import com.example.oa.vo.AlbumVo;
import com.example.oa.vo.DiaryImageVo;
import com.example.oa.widget.BaseFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumPickActivity extends BaseFragmentActivity {

	private GridView mGridView;
	/**
	 * Request code that onActivityResult uses to recognize the PhotoPickActivity result.
	 */
	private static final int REQUEST_PICK_PHOTO = 1;
	/**
	 * Filled once in onCreate; grid positions map to indices here after any leading spacer cells.
	 */
	private ArrayList<AlbumVo> alAlbums = new ArrayList<AlbumVo>();
	private DisplayImageOptions options;

	public class ViewHolder {
		public ImageView ivPhoto;
		public TextView tvTitle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_pick);

		// Loading and empty-URI states show the empty photo, while failures show the fail photo.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo) // resource
																								// or
																								// drawable
				.showImageForEmptyUri(R.drawable.empty_photo) // resource or
																	// drawable
				.showImageOnFail(R.drawable.fail_photo) // resource or drawable
				.cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		mGridView = (GridView) findViewById(R.id.album_pick_gridview);
		getAlbumColumnData();

		ListAdapter mAdapter = new ListAdapter(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startPhotoPickActivity(position);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_PICK_PHOTO) {
			if (resultCode == RESULT_OK) {
				if (data != null) {					
					// The selection and the count of newly selected photos (0 if absent) are
					// re-packed under the same keys, so the caller receives the extras
					// PhotoPickActivity produced. A cancelled pick or null data leaves this screen
					// open.
					ArrayList<DiaryImageVo> mSelectedArrayList = (ArrayList<DiaryImageVo>) data
							.getSerializableExtra("PickArrayList");
					int nSelected = data.getIntExtra("NewSelectedPhoto", 0);
					
					// 将数据返回给照片预览界面，关闭相册选择界面
					Intent intent = new Intent();
					Bundle bundle = new Bundle();

					bundle.putSerializable("PickArrayList", mSelectedArrayList);
					intent.putExtras(bundle);	
					intent.putExtra("NewSelectedPhoto", nSelected);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	/**
	 * 返回
	 * @param v
	 */
	public void ap_onclick_back(View v) {
		finish();
	}

	private void startPhotoPickActivity(int position) {

		List<DiaryImageVo> ToUploadArrayList = new ArrayList<DiaryImageVo>();
		// 从照片预览界面携带过来的数据中获得已选择的图片信息
		Bundle bdlOld = getIntent().getExtras();
		int nToUpload = 0;
		if(bdlOld != null){
			// Without caller extras, the pick starts with zero photos to upload and an empty list.
			nToUpload = bdlOld.getInt("PhotoToUpload", 0);
			if(bdlOld.containsKey("PhotoToUploadArrayList")){
				ToUploadArrayList = (ArrayList<DiaryImageVo>) bdlOld.getSerializable("PhotoToUploadArrayList");
			}
		}	

		Bundle bdlNew = new Bundle();
		// The bucket id is kept as a string and parsed here, so a non-numeric id would throw
		// NumberFormatException.
		bdlNew.putLong("albumid", Long.valueOf(alAlbums.get(position).album_id));
		bdlNew.putInt("PhotoToUpload", nToUpload);	

		if(bdlOld != null){
			// From_Activity is forwarded only when the caller supplied extras, and defaults to
			// MyConstant.FROM_NEW_ACTIVITY when that key is missing.
			bdlNew.putInt("From_Activity", bdlOld.getInt("From_Activity", MyConstant.FROM_NEW_ACTIVITY));
		}

		bdlNew.putSerializable("PhotoToUploadArrayList", (Serializable) ToUploadArrayList);

		Intent intent = new Intent(this, PhotoPickActivity.class);
		intent.putExtras(bdlNew);
		startActivityForResult(intent, REQUEST_PICK_PHOTO);

	}

	/**
	 * The first mNumColumns positions are blank spacer cells as tall as the action bar, and album
	 * i sits at position i + mNumColumns. With mNumColumns left at 0, position and album index
	 * coincide.
	 */
	private class ListAdapter extends BaseAdapter {

		private int mNumColumns = 0;
		private int mActionBarHeight = 0;
		private final Context mContext;

		public ListAdapter(Context context) {
			mContext = context;

			TypedValue tv = new TypedValue();
			// If the theme defines no action bar size, the spacer height stays 0.
			if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources()
						.getDisplayMetrics());
			}

		}

		@Override
		public int getCount() {
			return alAlbums.size() + mNumColumns;
		}

		@Override
		public Object getItem(int position) {
			return position < mNumColumns ? null : alAlbums.get(position - mNumColumns).url;
		}

		@Override
		public long getItemId(int position) {
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (position < mNumColumns) {
				if (convertView == null) {
					convertView = new View(mContext);
				}
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mActionBarHeight));
				return convertView;
			}

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.grid_item_album_pick, parent,
						false/* attachToRoot */);
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.gv_item_album_pick_iv);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.gv_item_album_pick_tv);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AlbumVo av = alAlbums.get(position - mNumColumns);
			// Each cell reads as the title followed by the count in parentheses, for example
			// "Camera(12)".
			holder.tvTitle.setText(av.title + "(" + av.size + ")");

			imageLoader.displayImage("file://" + av.url, holder.ivPhoto, options);
			return convertView;
		}
	}

	private void getAlbumColumnData() {

		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projImage = { MediaStore.Images.Media._ID, // 返回的列名
				MediaStore.Images.Media.DATA, // 返回数据的地址
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID };

		// the unbalanced parentheses wrap the provider's WHERE clause so that a GROUP BY can be appended
		String selection = MediaStore.Images.Media.MIME_TYPE + "=?" + " OR " + MediaStore.Images.Media.MIME_TYPE
				+ "=?)" + " GROUP BY(" + MediaStore.Images.Media.BUCKET_ID;
		String[] selectionArgs = { "image/jpeg", "image/png" };
		String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
		ContentResolver cr = getContentResolver();

		// The query returns one row per bucket, covering JPEG and PNG only, ordered by
		// modification date descending.
		Cursor cursor = cr.query(imageUri, projImage, selection, selectionArgs, sortOrder);

		// A null cursor or no matching images leaves alAlbums empty and the grid blank.
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}

		do {
			AlbumVo alb = new AlbumVo();
			String album_id = cursor
					.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
			alb.album_id = album_id;
			String title = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
			alb.title = title;

			// The DATA path of the row that the grouped query returns for this bucket becomes the
			// album cover.
			String strPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			alb.url = strPath;

			String selected_photo = MediaStore.Images.Media.BUCKET_ID + "=?";

			// This count query filters only by bucket id, so it counts every image in the bucket
			// regardless of MIME type; size stays unset when the query finds nothing.
			Cursor cursorAlbumPhotos = cr.query(imageUri, projImage, selected_photo, new String[] { album_id },
					sortOrder);

			if (cursorAlbumPhotos.moveToFirst()) {
				int size = cursorAlbumPhotos.getCount();
				alb.size = String.valueOf(size);
			}
			cursorAlbumPhotos.close();

			alAlbums.add(alb);
		} while (cursor.moveToNext());

		cursor.close();
	}
}
