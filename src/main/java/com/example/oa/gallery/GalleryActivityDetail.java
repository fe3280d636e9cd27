/*
 * Shows a swipeable full-screen pager over the picture list passed in the intent, with a title, a
 * "(n/total)" counter and each picture's content text, and can save the current picture to the
 * device. onCreate reads the list and the starting index, builds a fixed-size ImagePagerAdapter
 * over the list, and fills the header; later page changes update it through pageChangeListener.
 * Saving derives a file name from the thumbnail URL, loads the full picture through imageLoader,
 * writes it as JPEG into a "yewu" folder and asks the media scanner to index it. showText shows or
 * hides the overlay views as one group.
 */
package com.example.oa.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.R;
import com.example.oa.vo.PictureVo;
import com.example.oa.widget.BaseFragmentActivity;
import com.example.oa.widget.ImageViewTouchViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivityDetail extends BaseFragmentActivity {

	private TextView mTvTitle;
	private TextView mTvNum;
	private TextView mTvContent;
	private ImageButton mBtnBack;
	private ImageViewTouchViewPager mPager;
	private ImagePagerAdapter mAdapter;
	private RelativeLayout LlTop;
	private LinearLayout LlBottom;
	private Button mBtnSave;
	/**
	 * Replaced from the "piclist" extra in onCreate and not reassigned afterwards; every page,
	 * counter and save call indexes into it.
	 */
	private List<PictureVo> alPics = new ArrayList<PictureVo>();
	/**
	 * 1 means the next showText call reveals the overlay and 0 means it hides it; each call flips
	 * the value.
	 */
	private int nShowText = 1;
	private DisplayImageOptions options;
	/**
	 * Set when a save starts and read in the load callback to name the output file.
	 */
	private String strFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery_activity_detail);

		// Caches in memory and on disk and shows empty_photo while loading or for an empty URI;
		// the save load reuses these options.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo).cacheOnDisc(true)
				.cacheInMemory(true).build();

		// The unchecked cast expects the list sent by the grid screen; without the extra the list
		// is null and alPics.size() below throws.
		alPics = (List<PictureVo>) getIntent().getSerializableExtra("piclist");
		String mStrAlbumTitle = getIntent().getStringExtra("title");
		mTvTitle = (TextView) findViewById(R.id.detail_title);
		mTvNum = (TextView) findViewById(R.id.detail_num);
		mTvContent = (TextView) findViewById(R.id.detail_content);
		mTvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		mBtnBack = (ImageButton) findViewById(R.id.detail_back);
		mBtnSave = (Button) findViewById(R.id.detail_save);
		LlBottom = (LinearLayout) findViewById(R.id.detail_bottom);
		LlTop = (RelativeLayout) findViewById(R.id.detail_top);

		// The page count is fixed here from the list size, and the adapter never reads it again.
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
				alPics.size());
		mPager = (ImageViewTouchViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// Keeps two pages on each side of the current one alive, so neighbouring images stay
		// loaded while swiping.
		mPager.setOffscreenPageLimit(2);
		mPager.setOnPageChangeListener(pageChangeListener);

		// -1 marks a missing extra; the starting page and the header texts are then not set here.
		final int extraCurrentItem = getIntent().getIntExtra("CurrentPage", -1);

		if (extraCurrentItem != -1) {
			mPager.setCurrentItem(extraCurrentItem);
			// The counter is 1-based: CurrentPage 4 in a list of 10 shows "(5/10)".
			StringBuffer sbNum = new StringBuffer();
			sbNum.append("(");
			sbNum.append(extraCurrentItem + 1);
			sbNum.append("/");
			sbNum.append(alPics.size());
			sbNum.append(")");
			String strNum = sbNum.toString();
			mTvNum.setText(strNum);
			if (mStrAlbumTitle != null) {
				mTvTitle.setText(mStrAlbumTitle);
			}
			mTvContent.setText(alPics.get(extraCurrentItem).getContent());
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Content is set for every page, so an empty text replaces the previous page's; the
			// later check only re-applies non-empty text.
			mTvContent.setText(alPics.get(position).getContent());
			StringBuffer sbNum = new StringBuffer();
			sbNum.append("(");
			sbNum.append(position + 1);
			sbNum.append("/");
			sbNum.append(alPics.size());
			sbNum.append(")");
			String strNum = sbNum.toString();
			mTvNum.setText(strNum);
			String strContent = alPics.get(position).getContent();

			if (null != strContent && strContent.length() != 0) {
				mTvContent.setText(strContent);

			}

		}
	};

	/**
	 * 点击滑动视图
	 */
	public void showText() {

		if (nShowText == 1) {
			mTvTitle.setVisibility(View.VISIBLE);
			mTvNum.setVisibility(View.VISIBLE);
			mTvContent.setVisibility(View.VISIBLE);
			LlTop.setVisibility(View.VISIBLE);
			LlBottom.setVisibility(View.VISIBLE);
			mBtnBack.setVisibility(View.VISIBLE);
			mBtnSave.setVisibility(View.VISIBLE);

			nShowText = 0;
		} else {
			mTvTitle.setVisibility(View.INVISIBLE);
			mTvContent.setVisibility(View.INVISIBLE);
			mTvNum.setVisibility(View.INVISIBLE);
			mBtnBack.setVisibility(View.INVISIBLE);
			mBtnSave.setVisibility(View.INVISIBLE);
			LlTop.setVisibility(View.INVISIBLE);
			LlBottom.setVisibility(View.INVISIBLE);
			nShowText = 1;
		}
	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void detail_onclick_back(View view) {
		finish();
	}

	/**
	 * 保存当前图片
	 * 
	 * @param view
	 */
	public void detail_onclick_save(View view) {
		// Saves the page currently shown, which may differ from the one the grid opened.
		int nItem = mPager.getCurrentItem();
		// The name comes from the thumbnail URL: backslashes become slashes, the last segment is
		// kept and its final 12 characters are dropped, so a 20-character segment leaves its first
		// 8. A URL with no slash leaves the name empty, and a segment shorter than 12 characters
		// makes substring throw.
		String url = alPics.get(nItem).getThumbUrl().replaceAll("\\\\", "/");
		String[] temp = url.split("/");
		String fileName = "";
		if (temp.length > 1) {
			fileName = temp[temp.length - 1];
			fileName = fileName.substring(0, fileName.length() - 12);
		}
		strFileName = fileName;
		Log.d("保存图片的url", fileName);
		// Loads the full-size picUrl rather than the thumbnail; the cache is used when the image
		// is already there, and the callback runs once the bitmap is ready.
		imageLoader.loadImage(alPics.get(nItem).getPicUrl(), options,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view,
							final Bitmap loadedImage) {
						// getExternalCacheDir and getDiskDir build the same yewu folder path, so
						// creating it here lets the file below be written inside it.
						File diskCacheDir = getExternalCacheDir(GalleryActivityDetail.this);
						if (!diskCacheDir.exists()) {
							diskCacheDir.mkdirs();
						}
						final File file = getDiskDir(GalleryActivityDetail.this,
								strFileName);

						// With a null bitmap nothing is written, but the scan broadcast and
						// completion toast below still run.
						if (loadedImage != null) {
							try {
								// Both branches leave the FileOutputStream to create or truncate
								// the file, which then receives the bitmap as JPEG at quality 70.
								if (file.exists()) {
									file.delete();
								} else {
									file.createNewFile();
								}
								FileOutputStream fOut = new FileOutputStream(
										file);
								loadedImage.compress(Bitmap.CompressFormat.JPEG,
										70, fOut);
								fOut.flush();
								fOut.close();
							} catch (IOException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "图片保存失败",
										Toast.LENGTH_SHORT).show();
								// Returning here skips the media scan and the completion toast.
								return;
							}
						}
						//通知图库更新
						Intent scanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						// The broadcast asks the media scanner to index the file so gallery apps
						// list it.
						Uri sel = Uri.fromFile(file);
						scanIntent.setData(sel);
						sendBroadcast(scanIntent);
						Toast.makeText(getApplicationContext(), "图片保存完成",
								Toast.LENGTH_SHORT).show();

					}

				});

	}
	public static File getExternalCacheDir(Context context){
		// Uses external storage when it is mounted and the data directory otherwise; a root of
		// /sdcard gives /sdcard/yewu/.
		boolean sdCardExist = Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);
		String cachePath;
		if (sdCardExist) {
			cachePath = Environment.getExternalStorageDirectory().getPath();
		} else {
			cachePath = Environment.getDataDirectory().getPath();
		}
		return new File(cachePath + "/yewu/");
	}
	public static File getDiskDir(Context context,String uniqueName) {
		// Same storage choice as getExternalCacheDir; returns the entry named uniqueName inside
		// that yewu folder.
		boolean sdCardExist = Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);
		String cachePath;
		if (sdCardExist) {
			cachePath = Environment.getExternalStorageDirectory()
					+ File.separator + "yewu";
		} else {
			cachePath = Environment.getDataDirectory() + File.separator
					+ "yewu";
		}
		return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * The main adapter that backs the mPager ViewPager. A subclass of
	 * FragmentStatePagerAdapter as there could be a large number of items in the
	 * ViewPager and we don't want to retain them all in memory at once but
	 * create/destroy them on the fly.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		private int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			// Entries with upload 0 get only their remote picUrl with mode 0; any other upload
			// value passes the whole PictureVo with mode 1, matching the grid, which shows those
			// entries from local file paths.
			int n = alPics.get(position).getUpload();
			if (n == 0) {
				return GalleryFragmentImageDetail.newInstance(alPics.get(
						position).getPicUrl(), null, 0);
			} else {
				return GalleryFragmentImageDetail.newInstance(null,
						alPics.get(position), 1);
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and recreate every page fragment whenever
			// notifyDataSetChanged is called.
			return POSITION_NONE;
		}
	}

	/**
	 * Returns the same loader this activity uses when saving pictures.
	 */
	public ImageLoader getImageFetcher() {
		return imageLoader;
	}

}
