/*
 * Renders the choice strings as rows and, in multiple-choice mode, adds a check image that
 * reflects and toggles a private copy of the selected values. Each toggle updates that copy and
 * the image, then reports the value to DiaryChoiceActivity.instance.doMultiChoice, which flips its
 * own list. The two copies stay in step only while every change goes through this click path.
 */
package com.example.oa.diary;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.oa.R;

import java.util.ArrayList;

/**
 * 新建日志中选择表单时的选择列表的适配器，包括下拉列表和多实体两种类型
 */
public class DiaryChoiceAdapter extends BaseAdapter {

	/**
	 * 上下文
	 */
	private Context mContext;

	/**
	 * 初始文本
	 */
	private ArrayList<String> mChoiceList = new ArrayList<String>();

	/**
	 * 选择结果
	 */
	private ArrayList<String> mResultList;

	/**
	 * 选择模式
	 */
	private int choiceMode;

	/**
	 * 构造函数
	 * @param context 上下文
	 * @param choiceMode 选择模式
	 * @param resultList 结果列表
	 * @param choiceList 初始文本
	 */
	public DiaryChoiceAdapter(Context context, int choiceMode,
			ArrayList<String> resultList, ArrayList<String> choiceList) {
		mContext = context;
		this.choiceMode = choiceMode;
		mChoiceList = (ArrayList<String>) choiceList.clone();

		// The result list exists only in multiple mode; in other modes it stays null and getView
		// never touches it.
		if (this.choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
			if (resultList != null) {
				mResultList = (ArrayList<String>) resultList.clone();
			} else {
				mResultList = new ArrayList<String>();
			}
		}
	}

	@Override
	public int getCount() {
		return mChoiceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mChoiceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list_item_choice, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.list_item_choice_iv);
			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.list_item_choice_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String value = (String) getItem(position);
		if (!TextUtils.isEmpty(value)) {
			viewHolder.textView.setText(value);
		} else {
			viewHolder.textView.setText("");
		}

		convertView.setBackgroundResource(R.drawable.list_item_selector);
		if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {

			// 针对多实体的情形，设置check box
			viewHolder.imageView.setVisibility(View.VISIBLE);
			// The check state is set on every bind so that a recycled row doesn't keep the
			// previous row's mark.
			if (mResultList.contains(value)) {
				// 已选中
				viewHolder.imageView.setImageResource(R.drawable.check_selected);
			} else {
				viewHolder.imageView
						.setImageResource(R.drawable.check_unselected);
			}

			// Giving the row its own click listener makes it consume taps in multiple mode, so
			// toggling happens here instead of through the ListView's item click.
			final ViewHolder holder = viewHolder;
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the value by position at click time. A recycled row gets a new
					// listener, holding its new position, on each bind, replacing the old one.
					String itemValue = (String) getItem(position);
					if (mResultList.contains(itemValue)) {
						holder.imageView
								.setImageResource(R.drawable.check_unselected);
						mResultList.remove(itemValue);
					} else {
						holder.imageView
								.setImageResource(R.drawable.check_selected);
						mResultList.add(itemValue);
					}

					DiaryChoiceActivity.instance.doMultiChoice(itemValue);
				}
			});
		}
		return convertView;
	}

	// 对ListView中的控件的一个包装类
	private static class ViewHolder {

		// 图片
		ImageView imageView;

		// 文字
		TextView textView;
	}

}
