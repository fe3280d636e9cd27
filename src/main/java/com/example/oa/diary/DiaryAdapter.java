/*
 * Flattens a list of Category groups into one ListView, each group showing a header row followed
 * by its diary rows. getCount, getItem, getItemViewType, removeItem and the position-based setItem
 * all walk the groups the same way, subtracting each group's item count until the position falls
 * inside one group; index 0 of a group is its header. getView uses the row type to inflate either
 * a title row or a diary row, whose status views are switched by the DiaryVo's isMine, isRead and
 * post values. The Category objects are shared with whoever passed the list in, so edits made
 * through this adapter change them as well.
 */
package com.example.oa.diary;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.oa.R;
import com.example.oa.util.Category;
import com.example.oa.util.MyApp;
import com.example.oa.util.TimeUtil;
import com.example.oa.vo.DiaryVo;
import com.example.oa.widget.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 刚打开日志界面时加载数据的适配器
 */
public class DiaryAdapter extends BaseAdapter {

	/**
	 * Category列表
	 */
	private ArrayList<Category> mCategoryList = new ArrayList<Category>();

	/**
	 * Activity的上下文
	 */
	private Activity mActivity;

	/**
	 * ImageLoader
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * DisplayImageOptions
	 */
	private DisplayImageOptions options;

	/**
	 * 构造方法
	 * @param activity 父Activity
	 * @param categoryList Category列表
	 * @param imageLoader ImageLoader
	 * @param options DisplayImageOptions
	 */
	public DiaryAdapter(Activity activity, ArrayList<Category> categoryList,
			ImageLoader imageLoader, DisplayImageOptions options) {
		// The list is cloned, but ArrayList.clone is shallow: later adds or removes on the
		// caller's list don't show here, while changes made inside a Category do.
		mActivity = activity;
		this.mCategoryList = (ArrayList<Category>) categoryList.clone();
		this.options = options;
		this.imageLoader = imageLoader;
	}

	/**
	 * 获取所有的category或日志的总数
	 */
	@Override
	public int getCount() {
		// Each category's item count includes its header row. For example, a group with a header
		// and 2 diaries (count 3) plus a group with a header and 1 diary (count 2) gives 5 rows.
		int totalCount = 0;
		if (mCategoryList != null) {
			for (Category category : mCategoryList) {
				totalCount += category.getItemCount();
			}
			return totalCount;
		} else {
			return totalCount;
		}
	}

	/**
	 * 获取指定索引处的category或日志
	 */
	@Override
	public Object getItem(int position) {

		// 若为空或索引不对，返回空
		if (mCategoryList == null || position < 0 || position > getCount()) {
			return null;
		}

		// 索引对，可以找到
		int categoryFirstIndex = 0;
		// Walks the groups while keeping the flat index of each group's first row. With counts 3
		// and 2, position 4 gives 4 - 0 = 4, which is not below 3, then 4 - 3 = 1, which is below
		// 2, so item 1 of the second group is returned; item 0 would have been its header title.
		for (Category category : mCategoryList) {
			int size = category.getItemCount();
			int categoryIndex = position - categoryFirstIndex;
			if (categoryIndex < size) {
				return category.getItem(categoryIndex);
			}
			categoryFirstIndex += size;
		}

		return null;
	}

	/**
	 * 删除指定索引处的日志
	 * @param position
	 */
	public void removeItem(int position) {
		// 若为空或索引不对，直接返回
		if (mCategoryList == null || position < 0 || position > getCount()) {
			return;
		}

		// 索引对，可以找到
		int categoryFirstIndex = 0;
		for (Category category : mCategoryList) {
			int size = category.getItemCount();
			int categoryIndex = position - categoryFirstIndex;
			if (categoryIndex < size) {
				// The pre-decrement passes Category.removeItem an index one lower than the one
				// getItem uses for the same row. A header position gives -1, so nothing is
				// removed; position 4 in the example above removes index 0 of the second group.
				if (--categoryIndex >= 0) {
					category.removeItem(categoryIndex);
				}
				return;
			}
			categoryFirstIndex += size;
		}

	}

	/**
	 * Replaces the diary at a flat list position, using the same walk and the same one-lower index
	 * as removeItem; header positions are left unchanged.
	 */
	public void setItem(int position, DiaryVo dv) {
		// 若为空或索引不对，直接返回
		if (mCategoryList == null || position < 0 || position > getCount()) {
			return;
		}

		// 索引对，可以找到
		int categoryFirstIndex = 0;
		for (Category category : mCategoryList) {
			int size = category.getItemCount();
			int categoryIndex = position - categoryFirstIndex;
			if (categoryIndex < size) {
				if (--categoryIndex >= 0) {
					category.setItem(categoryIndex, dv);
				}
				return;
			}
			categoryFirstIndex += size;
		}
	}

	/**
	 * Replaces the diary whose postTime equals the given one, searching only the group that
	 * DiaryDBHelper.detectDiaryVoCategoryIndex picks for that time. The scan starts at 1 to skip
	 * the header, and a match at item i is written at i - 1, the same offset removeItem uses. A
	 * group index past the last group, an empty group or no match leaves everything as it was.
	 */
	public void setItem(String postTime, DiaryVo dv) {
		if ((mCategoryList == null) || (TextUtils.isEmpty(postTime))) {
			return;
		}

		int categorySize = mCategoryList.size();
		int categoryIndex = DiaryDBHelper.detectDiaryVoCategoryIndex(postTime);
		if (categoryIndex < categorySize) {
			Category category = mCategoryList.get(categoryIndex);

			if (!category.isEmpty()) {
				int itemSize = category.getItemCount();
				if (itemSize > 1) {
					for (int i = 1; i < itemSize; i++) {
						DiaryVo diary = (DiaryVo) category.getItem(i);
						if (diary != null) {
							String pt = diary.getPostTime();
							if (postTime.equals(pt)) {
								category.setItem(i - 1, dv);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the adapter's own list rather than a copy, so changes made to it show up at the next
	 * getCount or getView.
	 */
	public ArrayList<Category> getCategoryList() {
		return mCategoryList;
	}

	/**
	 * Replaces the rows with a shallow copy of the given list; this method doesn't call
	 * notifyDataSetChanged itself.
	 */
	public void setCategoryList(ArrayList<Category> categories) {
		mCategoryList = (ArrayList<Category>) categories.clone();
	}

	/**
	 * 已发送的日志的数目
	 * @return 已发送的日志的数目
	 */
	public int getPostedDiaryCount() {

		// Counts diaries whose post value is 2 across all groups, skipping index 0 of each group
		// because that is the header; every other item is cast to DiaryVo.
		int postCount = 0;
		if (mCategoryList != null && !mCategoryList.isEmpty()) {
			int size = mCategoryList.size();
			if (size == 0) {
				return postCount;
			}

			for (int i = 0; i < size; i++) {
				Category category = mCategoryList.get(i);
				if (!category.isEmpty()) {

					int itemCount = category.getItemCount();
					if(itemCount>1){
						for(int j=1;j<itemCount;j++){
							DiaryVo diaryVo = (DiaryVo)category.getItem(j);
							int post = diaryVo.getPost();
							if(post==2){//已发送
								postCount+=1;
							}
						}
								
					}
				}
				
			}
			
			
		}
		return postCount;
	}

	/*
	 * Item Type:0 Category，1 日志
	 */
	public final int ITEM_TYPE_CATEGORY = 0;
	public final int ITEM_TYPE_DIARY = 1;

	@Override
	public int getItemViewType(int position) {

		// 若为空或索引不对，为列表的普通的item，其type值为ITEM_TYPE_DIARY
		if (mCategoryList == null || position < 0 || position > getCount()) {
			return ITEM_TYPE_DIARY;
		}

		// 索引对，检查是否为category元素
		int categoryFirstIndex = 0;
		// A position is a header exactly when it equals some group's first flat index. With counts
		// 3 and 2, positions 0 and 3 are headers and every other position is a diary row.
		for (Category category : mCategoryList) {
			int size = category.getItemCount();
			int categoryIndex = position - categoryFirstIndex;
			if (categoryIndex == 0) {
				return ITEM_TYPE_CATEGORY;
			}
			categoryFirstIndex += size;
		}

		return ITEM_TYPE_DIARY;

	}

	@Override
	public int getViewTypeCount() {
		// Declaring two types makes the ListView hand back only convertViews of the matching kind,
		// so the ViewHolder cast in the diary branch always sees a diary row.
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);
		ViewHolder viewHolder;
		switch (type) {
		case ITEM_TYPE_CATEGORY:
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.list_item_category, null);
			}
			// Header rows keep no holder, so the title view is looked up on each bind; the header
			// item is a String, hence the cast below.
			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.list_item_category_tv_title);
			String title = (String) getItem(position);
			tvTitle.setText(title);

			break;
		case ITEM_TYPE_DIARY:
			// Binds each child view once and stores the holder in the tag, so recycled diary rows
			// skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.diary_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.ivHead = (RoundImageView) convertView
						.findViewById(R.id.diary_list_item_iv_head);
				viewHolder.tvName = (TextView) convertView
						.findViewById(R.id.diary_list_item_tv_name);
				viewHolder.tvSummary = (TextView) convertView
						.findViewById(R.id.diary_list_item_tv_summary);
				viewHolder.llRead = (LinearLayout) convertView
						.findViewById(R.id.diary_list_item_ll_read);
				viewHolder.tvTimeRead = (TextView) convertView
						.findViewById(R.id.diary_list_item_tv_time_read);
				viewHolder.tvReplyNum = (TextView) convertView
						.findViewById(R.id.diary_list_item_tv_reply_num);
				viewHolder.llUnread = (LinearLayout) convertView
						.findViewById(R.id.diary_list_item_ll_unread);
				viewHolder.tvTimeUnread = (TextView) convertView
						.findViewById(R.id.diary_list_item_tv_time_unread);
				viewHolder.tvFail = (TextView) convertView
						.findViewById(R.id.diary_list_item_tv_fail);
				viewHolder.llSending = (LinearLayout) convertView
						.findViewById(R.id.diary_list_item_ll_sending);
				viewHolder.tvEditing = (TextView) convertView
						.findViewById(R.id.diary_list_item_tv_editing);
				viewHolder.tvDraft = (TextView) convertView
						.findViewById(R.id.diary_list_item_tv_draft);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			DiaryVo dv = (DiaryVo) getItem(position);
			// A null item leaves the row with whatever the inflated or recycled view already
			// showed.
			if (dv == null) {
				break;
			}

			// For the user's own diaries the avatar is the signed-in user's picture from MyApp
			// rather than a per-diary URL. A blank name keeps whatever text the recycled row
			// already had.
			if (dv.getIsMine() == 1) {
				// 自己发的日志
				MyApp app = (MyApp) mActivity.getApplication();
				imageLoader.displayImage(app.getUserPicUrl(), viewHolder.ivHead,
						options);
				if (!TextUtils.isEmpty(dv.getName())) {
					viewHolder.tvName.setText(dv.getName());
				}
			} else {
				// 别人发的日志
				imageLoader.displayImage(dv.getHeadUrl(), viewHolder.ivHead,
						options);
				if (!TextUtils.isEmpty(dv.getFromUserName())) {
					viewHolder.tvName.setText(dv.getFromUserName());
				}
			}

			// 摘要
			if (!TextUtils.isEmpty(dv.getContent())) {
				viewHolder.tvSummary.setText(dv.getContent());
			} else {
				// Cleared explicitly so that a recycled row doesn't keep an earlier diary's
				// summary.
				viewHolder.tvSummary.setText("");
			}

			// Every branch below sets all six status views, one visible and the rest GONE, because
			// a recycled row may still show a previous diary's status. An isMine value other than
			// 0 or 1 takes the other-user avatar branch above but the own-diary status branch
			// here.
			if (dv.getIsMine() == 0) { // 别人发的日志
				if (dv.getIsRead() == 0) { // 未读
					viewHolder.llRead.setVisibility(View.GONE);
					viewHolder.llUnread.setVisibility(View.VISIBLE);
					viewHolder.tvFail.setVisibility(View.GONE);
					viewHolder.llSending.setVisibility(View.GONE);
					viewHolder.tvEditing.setVisibility(View.GONE);
					viewHolder.tvDraft.setVisibility(View.GONE);

					// 时间
					if (TextUtils.isDigitsOnly(dv.getPostTime())) {
						// The time is drawn only when postTime passes isDigitsOnly; it is parsed
						// as a long and formatted by TimeUtil.convertTime, otherwise the old text
						// stays.
						long time = Long.parseLong(dv.getPostTime());
						String time_str = TimeUtil.convertTime(time);
						viewHolder.tvTimeUnread.setText(time_str);
					}
				} else { // 已读
					viewHolder.llRead.setVisibility(View.VISIBLE);
					viewHolder.llUnread.setVisibility(View.GONE);
					viewHolder.tvFail.setVisibility(View.GONE);
					viewHolder.llSending.setVisibility(View.GONE);
					viewHolder.tvEditing.setVisibility(View.GONE);
					viewHolder.tvDraft.setVisibility(View.GONE);

					// 时间
					if (TextUtils.isDigitsOnly(dv.getPostTime())) {
						long time = Long.parseLong(dv.getPostTime());
						String time_str = TimeUtil.convertTime(time);
						viewHolder.tvTimeRead.setText(time_str);
					}

					// 回复数目
					viewHolder.tvReplyNum.setText("回复：" + dv.getReplyNum());
				}
			} else { // 自己发的日志

				// post codes: -2 is a draft, -1 is not yet edited, 0 means the send failed and 1
				// means sending. Any other value, including the 2 that getPostedDiaryCount counts,
				// shows the read layout with the time and reply count.
				if (dv.getPost() == -2) {// 草稿

					viewHolder.llRead.setVisibility(View.GONE);
					viewHolder.llUnread.setVisibility(View.GONE);
					viewHolder.tvFail.setVisibility(View.GONE);
					viewHolder.llSending.setVisibility(View.GONE);
					viewHolder.tvEditing.setVisibility(View.GONE);
					viewHolder.tvDraft.setVisibility(View.VISIBLE);

				} else if (dv.getPost() == -1) {// 未编辑

					viewHolder.llRead.setVisibility(View.GONE);
					viewHolder.llUnread.setVisibility(View.GONE);
					viewHolder.tvFail.setVisibility(View.GONE);
					viewHolder.llSending.setVisibility(View.GONE);
					viewHolder.tvEditing.setVisibility(View.VISIBLE);
					viewHolder.tvDraft.setVisibility(View.GONE);

				} else if (dv.getPost() == 0) {// 发送失败

					viewHolder.llRead.setVisibility(View.GONE);
					viewHolder.llUnread.setVisibility(View.GONE);
					viewHolder.tvFail.setVisibility(View.VISIBLE);
					viewHolder.llSending.setVisibility(View.GONE);
					viewHolder.tvEditing.setVisibility(View.GONE);
					viewHolder.tvDraft.setVisibility(View.GONE);

				} else if (dv.getPost() == 1) {// 正在发送

					viewHolder.llRead.setVisibility(View.GONE);
					viewHolder.llUnread.setVisibility(View.GONE);
					viewHolder.tvFail.setVisibility(View.GONE);
					viewHolder.llSending.setVisibility(View.VISIBLE);
					viewHolder.tvEditing.setVisibility(View.GONE);
					viewHolder.tvDraft.setVisibility(View.GONE);

				} else { // 已发送

					viewHolder.llRead.setVisibility(View.VISIBLE);
					viewHolder.llUnread.setVisibility(View.GONE);
					viewHolder.tvFail.setVisibility(View.GONE);
					viewHolder.llSending.setVisibility(View.GONE);
					viewHolder.tvEditing.setVisibility(View.GONE);
					viewHolder.tvDraft.setVisibility(View.GONE);

					// 时间
					if (TextUtils.isDigitsOnly(dv.getPostTime())) {
						long time = Long.parseLong(dv.getPostTime());
						String time_str = TimeUtil.convertTime(time);
						viewHolder.tvTimeRead.setText(time_str);
					}

					// 回复数目
					viewHolder.tvReplyNum.setText("回复：" + dv.getReplyNum());
				}
			}
			break;
		}
		// For a header row or a null diary, the view is returned exactly as it was inflated or
		// recycled.
		return convertView;
	}

	// 对ListView中的控件的一个包装类
	private static class ViewHolder {
		public RoundImageView ivHead;// 头像
		public TextView tvName;// 姓名
		public TextView tvSummary;// 内容摘要

		/**
		 * The read and unread layouts each carry their own time view, so the time is written to
		 * whichever one the status branch makes visible.
		 */
		public LinearLayout llRead;// 已读
		public TextView tvTimeRead;// 发布时间
		public TextView tvReplyNum;// 回复数目

		public LinearLayout llUnread;// 未读
		public TextView tvTimeUnread;// 发布时间

		public TextView tvFail;// 发送失败
		public LinearLayout llSending;// 正在发送
		public TextView tvEditing;// 未编辑
		public TextView tvDraft;// 草稿
	}

}
