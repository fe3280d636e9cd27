/*
 * Collects a closing remark for the task passed in as the serializable "taskDetail" extra and
 * posts it, with the task id, to the "task" service on a worker thread. The worker stores any
 * failure text in tips and signals the handler with message 0 for success or 2 for failure. On
 * success the handler writes the remark into the task, marks it complete and returns it with
 * RESULT_REMARK; on failure it shows tips and returns REMARK_FAIL.
 */
package com.example.oa.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.oa.R;
import com.example.oa.common.MyConstant;
import com.example.oa.vo.TaskDetailVo;
import com.example.oa.webservice.ClientRequest;
import com.example.oa.webservice.ServiceUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class RemarkActivity extends Activity implements View.OnClickListener {
	/**
	 * Result codes handed to setResult so the caller can tell a saved remark (with the updated
	 * task attached) from a failed one.
	 */
	public static final int RESULT_REMARK = 20;
	public static final int REMARK_FAIL = 21;
	private ImageView backBtn;
	private EditText taskRemark; // 备注
	private ImageButton confirmBtn;// 确认
	private TaskDetailVo detail;
	/**
	 * Written by the worker thread just before it sends message 2, so the handler finds the text
	 * already set when it shows the toast.
	 */
	private String tips;

	/**
	 * Created without an explicit Looper, so it runs on the thread that builds the activity, and
	 * the toast, setResult and finish calls happen there.
	 */
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				if (tips != null) {
					Toast.makeText(RemarkActivity.this, tips, Toast.LENGTH_SHORT).show();
				}
				RemarkActivity.this.setResult(REMARK_FAIL);
				finish();
				break;
			case 0:
				// The remark is read again from the text field here, and isComplete is set to 1
				// before the task goes back to the caller.
				detail.setTaskMark(taskRemark.getText().toString());
				detail.setIsComplete(1);
				Intent intent = new Intent();
				intent.putExtra("taskDetail", detail);
				RemarkActivity.this.setResult(RESULT_REMARK, intent);
				finish();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_remark_act);
		detail = (TaskDetailVo) this.getIntent().getSerializableExtra("taskDetail");
		backBtn = (ImageView) this.findViewById(R.id.task_remark_back);
		confirmBtn = (ImageButton) this.findViewById(R.id.task_remark_act_commit);
		taskRemark = (EditText) this.findViewById(R.id.notice_release_releasecontent);

		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.task_remark_back) {
			finish();
		} else if (v.getId() == R.id.task_remark_act_commit) {
			// The service call runs off the UI thread, and results come back only through handler
			// messages.
			new Thread() {
				@Override
				public void run() {
					ServiceUrl su = new ServiceUrl(RemarkActivity.this, "task", "post");
					// Keys and values are matched by position, so "taskid" gets the task id as a
					// string and "endcontent" gets the remark text.
					su.setServiceKey("user_id", "rand_code", "taskid", "endcontent");
					su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE, detail.getTaskId() + "",
							taskRemark.getText().toString());

					ClientRequest client = new ClientRequest(RemarkActivity.this.getApplicationContext());
					String json = null;
					json = client.getJson(su.getServiceValue());
					if (json == null) {
						tips = "操作失败,请检查网络";
						handler.sendEmptyMessage(2);
					} else {
						try {
							JSONObject jsonObj = new JSONObject(json);
							// optInt yields 0 when "code" is absent, so a reply without a code
							// takes the failure branch with the generic tip.
							if (jsonObj.optInt("code") == 80200) {
								handler.sendEmptyMessage(0);
							} else {
								// 拿错误信息
								if (jsonObj.optInt("code") == 99999) {
									tips = jsonObj.optString("msg");
								} else {
									tips = "操作失败,请检查网络";
								}
								handler.sendEmptyMessage(2);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
}
