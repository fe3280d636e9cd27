/*
 * Shows a three-page swipeable intro with a row of three dot indicators, and leaves for the login
 * screen once the button on the last page is tapped. onCreate inflates the pages into pageViews,
 * and the inner GuideAdapter serves them to the ViewPager by index. A page-change listener
 * repaints the dots so that only the selected page's dot is marked current. The button stores
 * is_ShowGuide=false in the USER_INFO preferences, then starts LoginActivity and finishes this
 * activity.
 */
package com.example.oa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;

public class GuideActivity extends Activity {
	/**
	 * The order of the views sets the page positions 0..2; getCount reads this list, so it is
	 * filled before the adapter is set.
	 */
	private ArrayList<View> pageViews;// 引导页
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		LayoutInflater inflater = getLayoutInflater();
		
		//将引导页转为View
		View pagerViewFirst = inflater.inflate(R.layout.guide_pager_first, null);
		View pagerViewSecond = inflater.inflate(R.layout.guide_pager_second, null);
		View pagerViewThird = inflater.inflate(R.layout.guide_pager_third, null);
		
		//引导页最后点击体验按钮
		Button btnExp = (Button) pagerViewThird.findViewById(R.id.guide_pager_third_btn);
		// Only the third page has this button, so the guide can be left only from the last page.
		btnExp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				//记录不再显示引导页
				SharedPreferences sp = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
				if(sp != null){
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("is_ShowGuide", false);
					editor.commit();
				
					//启动登录活动
					Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
					startActivity(intent);
					// Finishing removes the guide from the back stack, so Back from the login
					// screen does not return here.
					GuideActivity.this.finish();
				}
			}
		});

		//生成ViewPager
		pageViews = new ArrayList<View>();
		pageViews.add(pagerViewFirst);
		pageViews.add(pagerViewSecond);
		pageViews.add(pagerViewThird);
		
		//生成底部焦点图
		final ImageView[] imageViews = {(ImageView)findViewById(R.id.guide_ll_bottom_iv_first), (ImageView)findViewById(R.id.guide_ll_bottom_iv_second), (ImageView)findViewById(R.id.guide_ll_bottom_iv_third)};
		// The first dot starts as current to match the pager's opening page; the listener below
		// only repaints on later page changes.
		imageViews[0].setBackgroundResource(R.drawable.guide_point_current);
		imageViews[1].setBackgroundResource(R.drawable.guide_point_normal);
		imageViews[2].setBackgroundResource(R.drawable.guide_point_normal);
		
		//设置ViewPager
		ViewPager viewPager = (ViewPager)findViewById(R.id.guide_viewPager);
		viewPager.setAdapter(new GuideAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {
				// Each pass marks the selected dot current and resets any other dot; e.g. position
				// 1 leaves dot 1 current and dots 0 and 2 normal.
				for(int i = 0; i < imageViews.length; i++){
					imageViews[position].setBackgroundResource(R.drawable.guide_point_current);
					
					if(position != i){
						imageViews[i].setBackgroundResource(R.drawable.guide_point_normal);
					}
				}
			}
		});
	}

	//引导页适配器
	private class GuideAdapter extends PagerAdapter {
		// return the number of pages
		@Override
		public int getCount() {
			// Three pages, which must match the three dots in imageViews.
			return pageViews.size();
		}
		
		/**
		 * The prebuilt view is added to the pager and also returned as the page key, which is what
		 * the identity check in isViewFromObject relies on.
		 */
		@Override
		public Object instantiateItem(View v, int position) {
			((ViewPager)v).addView(pageViews.get(position));
			return pageViews.get(position);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
		
		/**
		 * Only detaches the view; it stays in pageViews and is added again when its page comes
		 * back into range.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup) container).removeView((View) object);
		}
	}
}
