/*
 * Shows a list of string choices passed in the launching Intent and returns the pick to the caller
 * through setResult. With a Text_Box of "select", one tap finishes with that value. With
 * "checkbox", rows toggle through DiaryChoiceAdapter, which calls doMultiChoice on the static
 * instance, and the complete button returns the values joined by commas along with the list
 * itself. Both kinds of result carry the caller's Form_Id back.
 */
package com.example.oa.diary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.oa.R;

import java.util.ArrayList;

/**
 * 多实体选择的activity，包括下拉列表选择和checkbox多选
 */
public class DiaryChoiceActivity extends Activity {

	/**
	 * 目标选择列表
	 */
	private ArrayList<String> mChoiceList = new ArrayList<String>();

	/**
	 * 选择结果列表
	 */
	private ArrayList<String> mResultList = new ArrayList<String>();

	/**
	 * 完成按钮
	 */
	private TextView tvComplete;

	/**
	 * instance,即自己本身，供其他Adapter调用
	 */
	public static DiaryChoiceActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_activity_choice);

		// 此为关键，需要声明
		instance = this;

		TextView tvTitle = (TextView) findViewById(R.id.new_diary_choice_activity_tv_title);

		// 完成按钮，选择“多实体”情形时需要
		tvComplete = (TextView) findViewById(R.id.new_diary_choice_activity_tv_complete);
		tvComplete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doMultiComplete();
			}
		});

		// 获取表头名
		String header = getIntent().getStringExtra("Header");
		if (!TextUtils.isEmpty(header)) {
			tvTitle.setText(header);
		}

		// 获取表单类型，选择型还是多实体型
		String textBox = getIntent().getStringExtra("Text_Box");

		// Any Text_Box value other than select or checkbox keeps CHOICE_MODE_NONE: a tap does
		// nothing and the adapter shows no check marks.
		int choiceMode = ListView.CHOICE_MODE_NONE;

		mChoiceList = getIntent().getStringArrayListExtra("Choice_List");

		if ("select".equalsIgnoreCase(textBox)) {
			choiceMode = ListView.CHOICE_MODE_SINGLE;
		} else if ("checkbox".equalsIgnoreCase(textBox)) {
			choiceMode = ListView.CHOICE_MODE_MULTIPLE;

			// Previously chosen values arrive as Result_List, so reopening the screen keeps the
			// earlier checks and the button shows their count; for example, 2 values give 确定（2）.
			mResultList = getIntent().getStringArrayListExtra("Result_List");
			int count = 0;
			if (mResultList != null) {
				count = mResultList.size();
			} else {
				// 兼容性处理，防止后期出现异常
				mResultList = new ArrayList<String>();
			}

			setCompleteText(count);
		}

		// Adapter，用于列表
		BaseAdapter adapter = new DiaryChoiceAdapter(getApplicationContext(),
				choiceMode, mResultList, mChoiceList);
		// Made final so the anonymous listener can read it. Only single mode reacts to
		// onItemClick; multiple mode is driven by the row click listeners the adapter sets.
		final boolean isSingle = (choiceMode == ListView.CHOICE_MODE_SINGLE);

		// ListView
		ListView listView = (ListView) findViewById(R.id.new_diary_choice_activity_lv);
		listView.setChoiceMode(choiceMode);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isSingle) {

					// 获取选择的filed_value
					String field_value = mChoiceList.get(position);

					// Form_Id defaults to -1 when the caller didn't send one.
					int form_id = getIntent().getIntExtra("Form_Id", -1);
					Intent intent = new Intent();
					intent.putExtra("Form_Id", form_id);
					intent.putExtra("Choice_Result", field_value);
					intent.setClass(DiaryChoiceActivity.this,
							NewDiaryActivity.class);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

	}

	/**
	 * 返回按钮
	 * @param v
	 */
	public void onClick_new_diary_choice_activity_back(View v) {
		finish();
	}

	/**
	 * 执行多实体选择
	 */
	private void doMultiComplete() {

		// 获取顶层界面的Form Id，以便回传
		int form_id = getIntent().getIntExtra("Form_Id", -1);
		Intent intent = new Intent();
		intent.putExtra("Form_Id", form_id);

		// 获取选择的filed_value
		int size = mResultList.size();
		StringBuilder builder = new StringBuilder();
		// Joins all but the last value with a comma, then appends the last; for example, [A, B, C]
		// gives "A,B,C". This needs at least one value, and in checkbox mode setCompleteText hides
		// the button whenever the count is 0.
		for (int i = 0; i < size - 1; i++) {
			builder.append(mResultList.get(i) + ',');
		}
		builder.append(mResultList.get(size - 1));
		intent.putExtra("Choice_Result", builder.toString());
		intent.putStringArrayListExtra("Result_List", mResultList);
		intent.setClass(this, NewDiaryActivity.class);
		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	/**
	 * 提供进行多选的方法，在适配器中勾选时调用
	 * @param itemText
	 */
	public void doMultiChoice(String itemText) {
		// Toggles the value. ArrayList.remove(Object) drops the first equal entry, so the list
		// holds no duplicates as long as only this method adds to it.
		if (mResultList.contains(itemText)) {
			mResultList.remove(itemText);
		} else {
			mResultList.add(itemText);
		}

		int count = mResultList.size();
		setCompleteText(count);
	}

	/**
	 * 设置完成按钮的文字
	 * 
	 * @param count
	 *            勾选的数目
	 */
	private void setCompleteText(int count) {
		// A negative count changes nothing.
		if (count == 0) {
			tvComplete.setVisibility(View.GONE);
		} else if (count >= 1) {
			StringBuilder b = new StringBuilder();
			b.append("确定（");
			b.append(count);
			b.append("）");
			tvComplete.setVisibility(View.VISIBLE);
			tvComplete.setText(b);
		}
	}
}
