/*
 * Shows the user's custom reply phrases from the "reply" table, lets the user add more through
 * NewCustomReplyActivity up to a cap of 10, and deletes them after a confirmation dialog. onCreate
 * sets up the shared DatabaseAdapter with the Reply model and database name before any query runs.
 * Every later database use opens the adapter and closes it again around one statement. replyList
 * backs the ListView: new replies are appended in memory, while an edit result reloads the whole
 * list and attaches a new adapter.
 */
package com.example.oa.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.example.oa.R;
import com.example.oa.bean.Reply;
import com.example.oa.common.MyConstant;
import com.example.oa.vo.ReplyVo;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Model;
import com.orm.androrm.OrderBy;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.util.ArrayList;
import java.util.List;

public class CustomReplyActivity extends Activity {

	/**
	 * Set to the most recently created activity and never cleared here.
	 */
	public static CustomReplyActivity instance = null;

	private ListView listView;
	private CustomReplyAdapter adapter;
	private DatabaseAdapter DbAdapter = null;
	/**
	 * getListFromDb replaces this list object outright, so after a reload setListViewAdapter must
	 * build a new adapter; the old adapter would still hold the previous list.
	 */
	private List<ReplyVo> replyList = new ArrayList<ReplyVo>();

	// 新增自定义回复请求码
	public static final int REQUEST_NEW_REPLY = 1;
	// 编辑自定义回复请求码
	public static final int REQUEST_EDIT_REPLY = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_reply_activity);

		instance = this;

		// 数据库初始
		DbAdapter = DatabaseAdapter.getInstance(this);
		// The model list and database name must be registered before the first open() call below.
		List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
		models.add(Reply.class);
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DbAdapter.setModels(models);

		listView = (ListView) findViewById(R.id.custom_reply_lv);

		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.custom_reply_list_head, null);
		// The header is added before setAdapter, which older Android versions require.
		listView.addHeaderView(view);

		getListFromDb();
		setListViewAdapter(replyList);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_NEW_REPLY: // 新增自定义回复
			// The new text is appended only to the in-memory list; the database is not queried
			// again here.
			if (RESULT_OK == resultCode && data != null) {
				String strReply = data.getStringExtra("New_Reply");
				ReplyVo rv = new ReplyVo();
				rv.setCustomReply(strReply);
				replyList.add(rv);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		case REQUEST_EDIT_REPLY: // 编辑自定义回复
			if (RESULT_OK == resultCode) {
				// After an edit the list is rebuilt from the database and rebound, because the
				// edited row's content is only known to the database.
				getListFromDb();
				setListViewAdapter(replyList);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 返回
	 * 
	 * @param v
	 */
	public void onClick_CostumReply_back(View v) {
		finish();
	}

	/**
	 * 新增自定义回复
	 * 
	 * @param v
	 */
	public void onClick_CostumReply_add(View v) {

		// The limit is checked against rows in the database, not against replyList.
		int nCount = 0;

		if (DbAdapter != null) {
			SelectStatement ss = new SelectStatement();
			ss.from("reply");

			DbAdapter.open();
			Cursor cursor = DbAdapter.query(ss);
			if (cursor != null) {
				nCount = cursor.getCount();
				cursor.close();
			}
			DbAdapter.close();
		}

		// With 10 or more rows stored the toast blocks the add; with 9 the editor opens.
		if (nCount >= 10) {
			Toast.makeText(getApplicationContext(), "自定义回复语数量为10条！",
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			intent.putExtra("New_Custom_Reply", true);
			intent.setClass(CustomReplyActivity.this,
					NewCustomReplyActivity.class);
			startActivityForResult(intent, REQUEST_NEW_REPLY);
		}
	}

	/**
	 * 从数据库查询回复语列表
	 */
	private void getListFromDb() {
		if (DbAdapter != null) {
			SelectStatement ss = new SelectStatement();
			ss.from("reply");
			// "+mId" sorts ascending by mId, so list positions follow that order.
			OrderBy ob = new OrderBy("+mId");
			ss.orderBy(ob);

			DbAdapter.open();
			Cursor cursor = DbAdapter.query(ss);
			// On a null cursor replyList keeps its previous contents.
			if (cursor != null) {
				replyList = CreateVoBySqlite.cursor2VOList(cursor,
						ReplyVo.class);
				cursor.close();
			}
			DbAdapter.close();
		}
	}

	/**
	 * 设置adapter
	 * 
	 * @param list
	 */
	private void setListViewAdapter(List<ReplyVo> list) {
		adapter = new CustomReplyAdapter(this, list);
		listView.setAdapter(adapter);
	}

	/**
	 * 列表item点击弹出删除提示
	 * 
	 * @param location
	 */
	public void updateAdapter(int location) {
		// Only asks for confirmation; the actual removal happens in the dialog's positive button.
		showDelTips(location);
	}

	/**
	 * 删除数据库指定回复
	 * 
	 * @param vo
	 */
	private void delReplyVo(ReplyVo vo) {
		// Matches on the reply text, so every stored row with identical text is deleted while only
		// one list entry is removed.
		Where where = new Where();
		where.and(new Statement("strReply", "=", vo
				.getCustomReply()));
		if (DbAdapter != null) {
			DbAdapter.open();
			DbAdapter.delete("reply", where);
			DbAdapter.close();
		}
	}

	/**
	 * 弹出删除提示框
	 * 
	 * @param location
	 */
	private void showDelTips(final int location) {
		// 弹出窗口
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提醒");
		builder.setMessage("确定删除");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// location indexes replyList directly; the row is deleted from the database first,
				// then from the list, then the view is refreshed.
				ReplyVo rv = replyList.get(location);
				delReplyVo(rv);
				replyList.remove(location);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
		// The negative button does nothing, so the dialog just dismisses.
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create();
		builder.show();
	}
}
