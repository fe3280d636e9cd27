/*
 * Shows diary search results through DiaryAdapter. The results arrive as a serialized list of
 * Category groups in the Result_List extra, and a default head image covers loading, empty and
 * failed avatars. Tapping a row opens DiaryDetailActivity only for diary rows whose post state is
 * 2. Header rows and other states are ignored.
 */
package com.example.oa.diary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.oa.R;
import com.example.oa.util.Category;
import com.example.oa.vo.DiaryVo;
import com.example.oa.widget.BaseFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * 按姓名搜索日志的结果，按栏目分组显示
 */
public class SearchResultActivity extends BaseFragmentActivity {

	private DiaryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_activity_search_result);

		ArrayList<Category> resultList = (ArrayList<Category>) getIntent().getSerializableExtra("Result_List");
		// These options cache avatars on disc only; memory caching is not turned on here.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.head_default)
		.showImageForEmptyUri(R.drawable.head_default)
		.showImageOnFail(R.drawable.head_default)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.build();
		adapter = new DiaryAdapter(this, resultList, imageLoader, options);

		ListView listView = (ListView) findViewById(R.id.diary_search_result_lv);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 与日志列表相同，已发送的日志打开详情
				if (adapter.getItemViewType(position) == adapter.ITEM_TYPE_DIARY) {
					// The cast is valid only because the view-type check above has ruled out
					// header rows.
					DiaryVo dv = (DiaryVo) adapter.getItem(position);
					if (dv.getPost() == 2) {
						Intent intent = new Intent();
						intent.setClass(SearchResultActivity.this, DiaryDetailActivity.class);
						// The DiaryVo goes to the detail screen as an extra, so it must stay
						// Serializable or Parcelable.
						intent.putExtra("Diary", dv);
						startActivity(intent);
					}
				}
			}
		});
	}

	public void onClick_diary_search_result_back(View v) {
		finish();
	}
}
