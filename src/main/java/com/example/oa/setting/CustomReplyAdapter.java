/*
 * Lists the user's custom replies from the list owned by CustomReplyActivity, with edit and delete
 * buttons on each row. Edit starts NewCustomReplyActivity for a result, passing the reply text and
 * an edit flag. Delete hands the row position back to the activity's updateAdapter.
 */
package com.example.oa.setting;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.oa.R;
import com.example.oa.vo.ReplyVo;

import java.util.List;

/**
 * 自定义回复语列表的适配器：每行一条回复语，可编辑、删除
 */
public class CustomReplyAdapter extends BaseAdapter {

	private CustomReplyActivity mActivity;
	private List<ReplyVo> mList;

	public CustomReplyAdapter(CustomReplyActivity activity, List<ReplyVo> list) {
		mActivity = activity;
		// 与CustomReplyActivity共用同一列表，删除时下标一致
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are reused when possible, and both listeners are replaced on every bind so they
		// always capture this row's position and text.
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.custom_reply_item, parent, false);
		}
		final String strReply = mList.get(position).getCustomReply();
		TextView tvReply = (TextView) convertView.findViewById(R.id.custom_reply_item_tv);
		tvReply.setText(strReply);

		// 编辑
		convertView.findViewById(R.id.custom_reply_item_btn_edit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, NewCustomReplyActivity.class);
						intent.putExtra("Edit_Custom_Reply", true);
						intent.putExtra("Reply_For_Edit", strReply);
						// startActivityForResult is called on the activity, so the result comes
						// back to CustomReplyActivity under REQUEST_EDIT_REPLY.
						mActivity.startActivityForResult(intent,
								CustomReplyActivity.REQUEST_EDIT_REPLY);
					}
				});

		// 删除
		convertView.findViewById(R.id.custom_reply_item_btn_del).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mActivity.updateAdapter(position);
					}
				});
		return convertView;
	}
}
