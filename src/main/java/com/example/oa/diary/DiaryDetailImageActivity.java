/*
 * Full-screen pager over the diary images passed in the Image_List extra, opening at the
 * Current_Position page (0 when absent). Each page is a DiaryDetailImageFragment built from one
 * DiaryImageVo. The fragments call back into this activity to get its image loader and to toggle
 * the header.
 */
package com.example.oa.diary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.example.oa.R;
import com.example.oa.vo.DiaryImageVo;
import com.example.oa.widget.BaseFragmentActivity;
import com.example.oa.widget.ImageViewTouchViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 逐页查看日志的图片，从Current_Position开始。
 * 单击由DiaryDetailImageFragment的手势交给showHeader，本类不做图片的点击监听，免得一次单击切换两次。
 */
public class DiaryDetailImageActivity extends BaseFragmentActivity {

	private View mHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_activity_detail_image);
		mHeader = findViewById(R.id.diary_detail_image_activity_header);

		final ArrayList<DiaryImageVo> imageList = (ArrayList<DiaryImageVo>) getIntent().getSerializableExtra("Image_List");
		ImageViewTouchViewPager pager = (ImageViewTouchViewPager) findViewById(R.id.diary_detail_image_activity_pager);
		// FragmentStatePagerAdapter keeps only nearby page fragments alive and saves the others as
		// state.
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return imageList.size();
			}

			@Override
			public Fragment getItem(int position) {
				return DiaryDetailImageFragment.newInstance(imageList.get(position));
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra("Current_Position", 0));
	}

	/**
	 * Exposes the loader inherited from BaseFragmentActivity so the page fragments can reach it.
	 */
	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * 显示或隐藏标题栏
	 */
	public void showHeader() {
		// INVISIBLE rather than GONE keeps the header's layout space, so hiding it does not re-lay
		// out its siblings.
		mHeader.setVisibility(mHeader.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	}

	public void onClick_diary_detail_image_activity_back(View v) {
		finish();
	}
}
