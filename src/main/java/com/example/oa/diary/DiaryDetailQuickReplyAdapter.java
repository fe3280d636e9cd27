/*
 * Flattens a list of Category objects into rows for a ListView. Each category contributes
 * getItemCount() rows, and the first row of each category is its header. getCount, getItem and
 * getItemViewType all walk the categories in order, subtracting each category's size from the
 * position. getView uses the resulting type to pick a header or reply layout and fills it from
 * getItem.
 */
package com.example.oa.diary;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.oa.R;
import com.example.oa.util.Category;
import com.example.oa.vo.ReplyVo;

import java.util.ArrayList;
import java.util.List;

public class DiaryDetailQuickReplyAdapter extends BaseAdapter {

	private List<Category> mList = new ArrayList<Category>();
	private Context mContext;
	public final int ITEM_TYPE_CATEGORY = 0;
	public final int ITEM_TYPE_REPLY = 1;
	
	public DiaryDetailQuickReplyAdapter(Context context,ArrayList<Category> list){
		mContext = context;
		// clone() makes a shallow copy of the list, so later changes to the caller's list don't
		// change the rows, while the Category objects themselves are shared.
		mList = (List<Category>) list.clone();
	}
	
	@Override
	public int getCount() {
		int nCount = 0;
		if(mList != null){
			for (Category category : mList) {
				nCount = nCount + category.getItemCount();
			}
			return nCount;
		}
		return nCount;
	}

	@Override
	public Object getItem(int position) {

		Object o = null;
		// Example with category sizes 3 and 2: for position 4, index 4 in the first category is
		// not below 3, so categoryFirstIndex becomes 3 and index 1 of the second category is
		// returned. The result is null when no category holds the position.
		if(mList != null && position >= 0 && position <= getCount()){
			int categoryFirstIndex = 0;
			for (Category category : mList) {
				int size = category.getItemCount();
				int categoryIndex = position - categoryFirstIndex;
				if(categoryIndex < size){
					return category.getItem(categoryIndex);
				}
				categoryFirstIndex += size;
			}
		}
		return o;
	}

	/**
	 * 0是标题， 1是回复
	 */
	@Override
	public int getItemViewType(int position) {
		int i = ITEM_TYPE_REPLY;
		// With category sizes 3 and 2, positions 0 and 3 give index 0 and are headers; every other
		// position falls through to ITEM_TYPE_REPLY.
		if(mList != null && position >= 0 && position <= getCount()){
			int categoryFirstIndex = 0;
			for (Category category : mList) {
				int size = category.getItemCount();
				int categoryIndex = position - categoryFirstIndex;
				if(categoryIndex == 0){
					return ITEM_TYPE_CATEGORY;
				}
				categoryFirstIndex += size;
			}
		}
		return i;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call. Header rows expect getItem to return a String and
		// reply rows a ReplyVo; a null reply or an empty custom reply leaves the text view as the
		// layout sets it.
		int itemViewType = getItemViewType(position);
		switch (itemViewType) {
		case ITEM_TYPE_CATEGORY:
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list_item_quick_reply_category, null);
			TextView tvCategory = (TextView) convertView
					.findViewById(R.id.list_item_quick_reply_category_tv);
			
			String itemValue = (String) getItem(position);
			tvCategory.setText(itemValue);
			
			break;
		case ITEM_TYPE_REPLY:
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list_item_quick_reply_content, null);
			
			TextView tvReply = (TextView) convertView
					.findViewById(R.id.list_item_quick_reply_content_tv);
			
			ReplyVo rv = (ReplyVo) getItem(position);
			if(rv != null){
				String customReply = rv.getCustomReply();
				if(!TextUtils.isEmpty(customReply)){
					tvReply.setText(customReply);
				}
			}
			break;

		default:
			
			break;
		}

		return convertView;
	}


}
