/*
 * Shows one task's details. onCreate reads taskFlag and taskId from the Intent, then GetDataTask
 * asks the "task/get" service for the task on a background thread. It saves a fresh reply into the
 * local taskdetail table, or falls back to that table when the request yields nothing. Back on the
 * UI thread the result fills the text views, and initVisibility picks one action area from the
 * sender, completion and lock values. Edit, close and complete actions go through
 * EditTaskActivity, RemarkActivity or straight to this screen's caller via result codes. The
 * shared detail field carries the loaded task between the loader, the views and those intents.
 */
package com.example.oa.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.oa.R;
import com.example.oa.bean.TaskDetail;
import com.example.oa.common.MyConstant;
import com.example.oa.util.MyApp;
import com.example.oa.util.TimeUtil;
import com.example.oa.vo.TaskDetailVo;
import com.example.oa.webservice.ClientRequest;
import com.example.oa.webservice.ServiceUrl;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Model;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务详情界面
 */
public class TaskDetailActivity extends Activity implements View.OnClickListener {
	/**
	 * Built once in onCreate from the application context and used only inside doInBackground to
	 * fetch the task JSON.
	 */
	private ClientRequest client;
	private ImageView backBtn;
	private TextView taskTit,releaseMan,receiveMan,releaseTime,targetTime,taskCon, modify,remark;
	private Button completeBtn, taskEditBtn, taskCloseBtn, cancelBtn;
	private RelativeLayout completeRltv,closeRltv,undoneRltv;
	/**
	 * Loaded task shared by the loader, setValue, initVisibility and the intents sent to the edit
	 * and remark screens; null until loading succeeds or a child result replaces it.
	 */
	private TaskDetailVo detail;
	private ScrollView scroll;
	private String taskRemark="";
	/**
	 * Request codes tell child results apart in onActivityResult, while the RESULT_ codes below go
	 * to whoever started this screen.
	 */
	public final static int REQUEST_REMARK = 1; // 任务完成操作的请求码
	public final static int REQUEST_EDIT = 2; // 任务编辑操作的请求码
	public final static int REMARK_FAIL = 13; // 任务完成反馈失败
	public final static int RESULT_REMARK = 10; // 任务完成操作的结果码
	public final static int RESULT_EDIT = 11; // 任务编辑操作的结果码
	public final static int RESULT_CLOSE = 12; // 关闭任务的结果码
	/**
	 * Built once by initTipsModify and only shown from onClick, so initTipsModify must run before
	 * any click on the modify view.
	 */
	private Dialog modifyTips; // 任务相关操作
	/**
	 * Read from the "taskFlag" extra with -1 as default; -1 means onPostExecute never calls
	 * updateDB.
	 */
	private int taskFlag;
	private int taskId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_detail_act);
		Intent intent = getIntent();
		taskFlag = intent.getIntExtra("taskFlag", -1);
		// A missing extra gives 0, which is still sent to the service and used as the cache key.
		taskId = intent.getIntExtra("taskId", 0);
		client = new ClientRequest(TaskDetailActivity.this
				.getApplicationContext());
		// Views must be looked up before listeners are attached, and both before the loader can
		// touch them in onPostExecute.
		initView();
		initListener();
		initTipsModify();
		// 获取任务详情
		GetDataTask task = new GetDataTask();
		task.execute();
	}

	/**
	 * Registers the TaskDetail model with the shared adapter under MyConstant.DB_NAME so the
	 * taskdetail table exists for the queries below.
	 */
	public void initDB() {
		List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
		models.add(TaskDetail.class);
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter
				.getInstance(getApplicationContext());
		adapter.setModels(models);
	}

	/**
	 * 初始化控件
	 */
	public void initView() {

		taskTit = (TextView) findViewById(R.id.task_detail_act_name_value);
		releaseMan = (TextView) findViewById(R.id.task_detail_act_release_value);
		receiveMan = (TextView) findViewById(R.id.task_detail_act_receive_value);
		releaseTime = (TextView) findViewById(R.id.task_detail_act_starttime_value);
		targetTime = (TextView) findViewById(R.id.task_detail_act_endtime_value);
		taskCon = (TextView) findViewById(R.id.task_detail_act_content);
		modify = (TextView) findViewById(R.id.task_detail_act_modify);
		backBtn = (ImageView) findViewById(R.id.task_detail_back);
		scroll = (ScrollView) findViewById(R.id.task_detail_act_scroll);
		completeRltv = (RelativeLayout) findViewById(R.id.task_detail_act_relati1);
		closeRltv = (RelativeLayout) findViewById(R.id.task_detail_act_relati2);
		undoneRltv = (RelativeLayout) findViewById(R.id.task_detail_act_relati3);
		remark = (TextView) findViewById(R.id.task_detail_act_relati1_description);
		completeBtn = (Button) findViewById(R.id.task_detail_act_finish_btn);
		taskEditBtn = (Button) findViewById(R.id.task_detail_act_btn_edit);
		taskCloseBtn = (Button) findViewById(R.id.task_detail_act_btn_close);
		cancelBtn = (Button) findViewById(R.id.task_detail_act_btn_cancle);
	}

	public void initListener() {
		modify.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		completeBtn.setOnClickListener(this);
		taskEditBtn.setOnClickListener(this);
		taskCloseBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	/**
	 * 初始化控件的状态
	 */
	public void initVisibility() {
		// 控件的状态
		if (MyConstant.USER_ID_INT == detail.releaseManId
				&& detail.isComplete == 0 && detail.isLock == 0) {
			// 任务填写人与用户登录人相符时，且任务非结束任务，可进行任务相关操作
			modify.setVisibility(View.VISIBLE);
		} else {
			modify.setVisibility(View.GONE);
		}
		// 是否完成 1是 0否
		if (MyConstant.USER_ID_INT != detail.releaseManId
				&& detail.getIsComplete() == 0 && detail.getIsLock() == 0) {
			completeBtn.setVisibility(View.VISIBLE);
			undoneRltv.setVisibility(View.GONE);
			closeRltv.setVisibility(View.GONE);
			completeRltv.setVisibility(View.GONE);
		} else if (MyConstant.USER_ID_INT == detail.releaseManId
				&& detail.getIsComplete() == 0 && detail.getIsLock() == 0) {
			// 登录号与任务填写人是同一人且任务未完成时
			completeBtn.setVisibility(View.GONE);
			undoneRltv.setVisibility(View.VISIBLE);
			closeRltv.setVisibility(View.GONE);
			completeRltv.setVisibility(View.GONE);
		} else if (detail.getIsLock() == 1) {
			// 任务被关闭时
			completeBtn.setVisibility(View.GONE);
			undoneRltv.setVisibility(View.GONE);
			closeRltv.setVisibility(View.VISIBLE);
			completeRltv.setVisibility(View.GONE);
		} else if (detail.getIsComplete() == 1 && detail.getIsLock() == 0) {
			// 任务完成时
			completeBtn.setVisibility(View.GONE);
			undoneRltv.setVisibility(View.GONE);
			closeRltv.setVisibility(View.GONE);
			completeRltv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置值
	 */
	public void setValue() {

		taskTit.setText(detail.getTaskTitle());
		releaseMan.setText(detail.getReleaseMan());
		// Times come as seconds and are turned into milliseconds; the long literal 1000l makes the
		// product long, so 1,700,000,000 seconds becomes 1,700,000,000,000 ms instead of
		// overflowing int.
		releaseTime.setText(TimeUtil.getStrTimeFromLong(
				detail.getPostTime() * 1000l, "yyyy-MM-dd HH:mm:ss"));
		receiveMan.setText(detail.getReceiveMan());
		taskCon.setText(detail.getTaskContent());
		targetTime.setText(TimeUtil.getStrTimeFromLong(
				detail.getEndTime() * 1000l, "yyyy-MM-dd"));
		remark.setText(detail.getTaskMark());

	}

	/**
	 * 在本地获取任务详情
	 */
	public TaskDetailVo getTaskDetl(int taskId) {
		// Reads the cached row whose taskId matches and maps the cursor to a TaskDetailVo; the
		// caller treats a null result as failed loading.
		TaskDetailVo detail;
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter
				.getInstance(getApplicationContext());
		SelectStatement ss = new SelectStatement();
		ss.select("*");
		ss.from("taskdetail");
		Where where = new Where();
		where.and(new Statement("taskId", taskId)); // 根据TaskID确定唯一的信息
		ss.where(where);
		adapter.open();
		Cursor cs = adapter.query(ss);
		detail = CreateVoBySqlite.cursor2VO(cs, TaskDetailVo.class);
		cs.close();
		adapter.close();
		return detail;
	}

	/**
	 * 更改本地数据库信息
	 */
	public void updateDB(int flag) {
		// Applies a local change to the cached row after a fresh load; any flag other than 7, 8 or
		// 9 changes nothing.
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapterDB = DatabaseAdapter
				.getInstance(getApplicationContext());
		Where where = new Where();
		where.and(new Statement("taskId", taskId)); // 根据TaskID确定唯一的信息
		ContentValues values = new ContentValues();
		
		switch (flag) {
		case 7:
			// Each handled flag resets MyApp.taskFlag to -1; 8 also marks the cached task locked
			// and 9 marks it complete.
			MyApp.taskFlag = -1;
			break;
		case 8:
			MyApp.taskFlag = -1;
			values.put("isLock", 1);
			adapterDB.doInsertOrUpdate("taskdetail", values, where);
			break;
		case 9:
			MyApp.taskFlag = -1;
			values.put("isComplete", 1);
			adapterDB.doInsertOrUpdate("taskdetail", values, where);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Each handled child result is passed on with the same extra key to this screen's caller,
		// and the screen closes; any other request and result pair, such as a cancelled child,
		// leaves the screen open.
		if (requestCode == REQUEST_REMARK && resultCode == RemarkActivity.RESULT_REMARK) {
			// 任务完成后
			detail = (TaskDetailVo) data.getSerializableExtra("taskDetail");
			Intent intent = new Intent();
			intent.putExtra("taskDetail", detail);
			setResult(RESULT_REMARK, intent);
			finish();
			return;
		} else if (requestCode == REQUEST_EDIT && resultCode == EditTaskActivity.RESULT_EDIT) { // 任务编辑后
			detail = (TaskDetailVo) data.getSerializableExtra("editInfo");
			Intent intent = new Intent();
			intent.putExtra("editInfo", detail);
			setResult(RESULT_EDIT, intent);
			finish();
		} else if (requestCode == REQUEST_REMARK && resultCode == RemarkActivity.REMARK_FAIL) {
			// 任务反馈失败时
			setResult(REMARK_FAIL);
			finish();
		}
	}

	/**
	 * 加载数据的异步线程AsyncTask
	 * 
	 */
	class GetDataTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Blocking loading dialog; the extra false makes it not cancelable by back, but
		 * setCanceledOnTouchOutside lets a tap outside dismiss it.
		 */
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(TaskDetailActivity.this, null,
					getResources().getString(R.string.loading_list), true,
					false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su = new ServiceUrl(TaskDetailActivity.this, "task",
					"get");
			// Keys and values are paired by position, so both lists must stay in the same order.
			su.setServiceKey("user_id", "rand_code", "taskid");
			su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE,
					taskId + "");
			String json = client.getJson(su.getServiceValue());
			if (json == null) {
				// 在网络失败的时候
				detail = getTaskDetl(taskId);
				return detail != null ? 1 : 2;// 为1表示成功读取
			}

			try {
				JSONObject jsonObj = new JSONObject(json);
				int nCode = jsonObj.optInt("code");
				// Only code 80200 reaches the parsing path; 80201 returns 3 and every other code,
				// including a missing one read as 0, returns 2.
				if (nCode != 80200) {
					if (nCode == 80201) {
						// 数据不存在
						return 3;
					} else {
						// 所有失败的情况
						return 2;
					}
				} else {
					String strList = jsonObj.optString("list_info");
					// list_info holds a nested JSON object as a string and is parsed a second
					// time; a malformed value lands in the catch and returns 2.
					JSONObject jsonObj1 = new JSONObject(strList);
					new TaskDetail();
					detail = new TaskDetailVo();
					// optInt and optString never throw on absent keys, giving 0 or an empty string
					// instead.
					detail.setEndTime(jsonObj1.optInt("endtime")); // Integer
					detail.setIsComplete(jsonObj1.optInt("is_end")); // Integer
					detail.setIsLock(jsonObj1.optInt("is_lock")); // Integer
					detail.setIsRead(jsonObj1.optInt("is_read")); // Integer
					detail.setPostTime(jsonObj1.optInt("posttime")); // Integer
					detail.setReleaseManId(jsonObj1.optInt("frommuserid"));
					detail.setReceiveManId(jsonObj1.optInt("tomuserid"));
					detail.setTaskId(jsonObj1.optInt("taskid"));
					detail.setTaskTitle(jsonObj1.optString("title"));
					detail.setReceiveMan(jsonObj1.optString("tomusername"));
					detail.setReleaseMan(jsonObj1.optString("frommusername"));
					detail.setTaskContent(jsonObj1.optString("content"));
					detail.setTaskMark(jsonObj1.optString("endcontent"));

					DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
					DatabaseAdapter adapterDB = DatabaseAdapter
							.getInstance(getApplicationContext());
					// The row is matched on taskId so a repeat load overwrites the same cached
					// task that getTaskDetl later reads offline.
					Where where = new Where();
					where.and(new Statement("taskId", detail.getTaskId()));
					ContentValues values = new ContentValues();
					values.put("taskId", detail.getTaskId());
					values.put("taskTitle", detail.getTaskTitle());
					values.put("taskContent", detail.getTaskContent());
					values.put("taskMark", detail.getTaskMark());
					values.put("releaseMan", detail.getReleaseMan());
					values.put("receiveMan", detail.getReceiveMan());
					values.put("postTime", detail.getPostTime());
					values.put("releaseManId", detail.getReleaseManId());
					values.put("receiveManId", detail.getReceiveManId());
					values.put("isComplete", detail.getIsComplete());
					values.put("isRead", detail.getIsRead());
					values.put("isLock", detail.getIsLock());
					values.put("endTime", detail.getEndTime());
					adapterDB.doInsertOrUpdate("taskdetail", values, where);
					return 0;// 表示成功读取
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return 2;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			// A screen left while loading shows no alert; a fresh load still updates the cache below.
			if (result > 1 && isFinishing()) {
				return;
			}
			// 刷新UI
			if(result==0||result==1){
				scroll.setVisibility(View.VISIBLE);
				setValue();
				initVisibility();
			} else if (result == 3) {
				// 数据不存在
				AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetailActivity.this);
				builder.setTitle("提示");
				builder.setPositiveButton("确定", null);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage("此详情数据已不存在...");
				builder.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetailActivity.this);
				builder.setTitle("提示");
				builder.setPositiveButton("确定", null);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(getResources().getString(R.string.loading_list_fail));
				builder.show();
			}
			// 刷新数据库
			if (taskFlag != -1 && result == 0) {
				updateDB(taskFlag);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * 任务属性弹窗
	 */
	public void initTipsModify() {
		// Item positions follow R.array.task_modify_array, so reordering that array changes which
		// action each switch case runs.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择");
		builder.setItems(R.array.task_modify_array,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							// 编辑
							Intent intent = new Intent(
									TaskDetailActivity.this,
									EditTaskActivity.class);
							intent.putExtra("editInfo", detail);
							startActivityForResult(intent, REQUEST_EDIT);
							break;
						case 1:
							// 关闭任务
							Intent data = new Intent();
							data.putExtra("taskId", taskId);
							setResult(RESULT_CLOSE, data);
							finish();
							break;

						}
					}

				});
		modifyTips = builder.create();
		modifyTips.setCanceledOnTouchOutside(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.task_detail_back:
			finish();
			// Returns at once because the screen is already finishing and no further handling
			// applies.
			return;
		case R.id.task_detail_act_modify:
			// 相应任务编辑等操作
			modifyTips.show();
			break;
		case R.id.task_detail_act_finish_btn:
			// 完成任务操作
			Intent remarkIntent = new Intent(TaskDetailActivity.this,
					RemarkActivity.class);
			// Sends the currently loaded detail; RemarkActivity's result comes back through
			// onActivityResult under REQUEST_REMARK.
			remarkIntent.putExtra("taskDetail", detail);

			startActivityForResult(remarkIntent, REQUEST_REMARK);
			break;
		default:
			break;
		}

	}
}
