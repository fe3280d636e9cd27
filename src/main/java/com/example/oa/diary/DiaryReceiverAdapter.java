/*
 * Feeds the receiver list view a flat run of rows built from staff categories. Each category
 * supplies getItemCount positions: the first is a header and the rest are staff rows with name,
 * position and a check mark. A position is mapped to its category by walking the list and
 * subtracting each category's size. The adapter draws check marks from its cloned id list. A row
 * tap toggles this copy and then calls DiaryReceiverActivity.instance.doMultiChoice, so the
 * activity toggles its own lists. setIdResultList replaces the copy when the activity changes the
 * selection itself.
 */
package com.example.oa.diary;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.oa.R;
import com.example.oa.util.Category;
import com.example.oa.vo.StaffItemVo;

import java.util.ArrayList;

public class DiaryReceiverAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Category> mCategoryList;
	private ArrayList<Integer> mIdList;
	
	/**
	 * These are the values getItemViewType returns; Android needs them to stay between 0 and
	 * getViewTypeCount() minus 1.
	 */
	public final int ITEM_TYPE_CATEGORY = 0;
	public final int ITEM_TYPE_STAFF = 1;

	public DiaryReceiverAdapter(Context context, ArrayList<Integer> idList, ArrayList<Category> categoryList) {
		mContext = context;
		// Both lists are cloned, so the caller's later edits are not seen here until
		// setIdResultList runs.
		mIdList = (ArrayList<Integer>) idList.clone();
		mCategoryList = (ArrayList<Category>) categoryList.clone();
	}

	@Override
	public int getCount() {
		int nCount = 0;

		if (mCategoryList != null) {
			for (Category category : mCategoryList) {
				// Each category's count includes its header position, since getItemViewType and
				// getItem both treat a category's first index as its title.
				nCount += category.getItemCount();
			}
			return nCount;
		}

		return nCount;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;

		if (mCategoryList == null) {
			return o;
		}
		
		if (position < 0 || position > getCount()) {
			return o;
		}

		int categoryFirstIndex = 0;
		// Example with category sizes 3 and 4, position 5: 5 is not below 3, so the start moves to
		// 3, and 5 minus 3 gives item 2 of the second category.
		for (Category category : mCategoryList) {
			int size = category.getItemCount();

			int categoryIndex = position - categoryFirstIndex;
			if (categoryIndex < size) {
				o = category.getItem(categoryIndex);
				break;
			}
			
			categoryFirstIndex += size;
		}

		return o;
	}

	@Override
	public int getItemViewType(int position) {
		int result = ITEM_TYPE_STAFF;
		
		if (mCategoryList == null) {
			return result;
		}
		
		if (position < 0 || position > getCount()) {
			return result;
		}
		
		int categoryFirstIndex = 0;
		// With the same sizes, positions 0 and 3 are headers and all others are staff rows.
		for (Category category : mCategoryList) {
			int size = category.getItemCount();
			int categoryIndex = position - categoryFirstIndex;

			if (categoryIndex == 0) {
				result = ITEM_TYPE_CATEGORY;
				break;
			}

			categoryFirstIndex += size;
		}

		return result;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int itemViewType = getItemViewType(position);
		switch (itemViewType) {
			case ITEM_TYPE_CATEGORY:
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_category, null);
				}

				TextView tvCategory = (TextView) convertView.findViewById(R.id.list_item_category_tv_title);

				// The item at a category's first index is expected to be its title string.
				String itemValue = (String) getItem(position);
				tvCategory.setText(itemValue);

				break;

			case ITEM_TYPE_STAFF:
				final ViewHolder holder;

				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_receiver, null);

					holder = new ViewHolder();
					holder.imageView = (ImageView) convertView.findViewById(R.id.list_item_choose_receiver_iv);
					holder.tvName = (TextView) convertView.findViewById(R.id.list_item_chooser_receiver_tv_name);
					holder.tvPosition = (TextView) convertView.findViewById(R.id.list_item_chooser_receiver_tv_position);

					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Every non-header position is expected to hold a StaffItemVo.
				final StaffItemVo siv = (StaffItemVo) getItem(position);

				if (!TextUtils.isEmpty(siv.name)) {
					holder.tvName.setText(siv.name);
				}
				else {
					holder.tvName.setText("");
				}

				if (!TextUtils.isEmpty(siv.positionName)) {
					StringBuilder sb = new StringBuilder();
					sb.append("（");
					sb.append(siv.positionName);
					sb.append("）");
					
					holder.tvPosition.setText(sb);
				}
				else {
					holder.tvPosition.setText("");
				}

				if (mIdList.contains(siv.staffId)) {
					holder.imageView.setImageResource(R.drawable.check_selected);
				}
				else {
					holder.imageView.setImageResource(R.drawable.check_unselected);
				}
				
				// Each bind sets a new listener that captures this position and holder, so a
				// recycled view acts on the row it now shows.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
	                public void onClick(View v) {
	            		StaffItemVo siv = (StaffItemVo) getItem(position);
	            		
	            		int user_id = siv.staffId;
	            		
	        			if (mIdList.contains(user_id)) {
	        				holder.imageView.setImageResource(R.drawable.check_unselected);
	    					// The Integer cast makes this remove by value, not by index.
	    					mIdList.remove((Integer) user_id);
	        			}
	        			else {
	        				holder.imageView.setImageResource(R.drawable.check_selected);
	    					mIdList.add(user_id);
	        			}
	                	
	                	// Both toggles use the same staffId, so they flip together when the two id
	                	// lists held the same ids beforehand.
	                	DiaryReceiverActivity.instance.doMultiChoice(siv);
	                }
				});
				break;

			default:
				break;
		}
		
		return convertView;
	}

	/**
	 * The list is cloned, so the adapter never shares the activity's list, and callers must call
	 * notifyDataSetChanged afterwards to redraw.
	 */
	public void setIdResultList(ArrayList<Integer> idList) {
		mIdList = (ArrayList<Integer>) idList.clone();
	}
	
	private static class ViewHolder {
		ImageView imageView;
		TextView tvName;
		TextView tvPosition;
	}
}
