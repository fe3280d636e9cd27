/*
 * Form for composing a task, or for changing one passed in as a TaskEntityVo under "editInfo". The
 * extras select the mode: no editInfo means a new task, editInfo with isDraftEdit true means a
 * draft being reworked, and editInfo alone means an existing task being edited. A StaffItemVo
 * extra fixes the receiver and locks the receiver row. In that case, releasing a new task or
 * saving a new draft writes the form to the ValueRelay preferences instead of returning an intent.
 * Otherwise the result code (RELEASE_TASK, EDIT_TASK, SAVE_DRAFT or EDIT_DRAFT) tells the caller
 * which path ran. Leaving in new-task or draft mode offers to save a draft.
 */
package com.example.oa.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.R;
import com.example.oa.common.MyConstant;
import com.example.oa.util.MyApp;
import com.example.oa.util.TimeUtil;
import com.example.oa.vo.StaffItemVo;
import com.example.oa.vo.TaskEntityVo;

import java.util.Calendar;

/**
 * @purpose 新建任务
 * **/
public class NewTaskActivity extends Activity implements View.OnClickListener {

	private final static int RANGE = 1;// 接收人选择
	public static final int RELEASE_TASK = 10;// 发送任务
	public static final int EDIT_TASK = 11;        //编辑任务
	public static final int SAVE_DRAFT = 12;// 保存草稿
	public static final int EDIT_DRAFT = 13;// 编辑草稿
	private ImageButton releaseBtn;
	private RelativeLayout releaseScope, targetTimeRltv;
	private EditText taskTitle, taskContent;
	private TextView receiveMan, targetTime, headTitle;
	private ImageView backBtn;
	private String title, content, targetTimeT, receiveName;
	/**
	 * End time as TimeUtil.getLongTime divided by 1000; it stays 0 until a date is picked or
	 * loaded, and draftTip treats a value of 0 or less as empty.
	 */
	private long    targetTe;
	private int     receiveManId;
	/**
	 * releaseInfo is built fresh for a new task or draft, while editInfo is changed in place when
	 * an existing task or draft is edited.
	 */
	private TaskEntityVo releaseInfo,editInfo;
    private StaffItemVo siv;
    private boolean isDraftEdit;
    private int flag;
    

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		editInfo = (TaskEntityVo)intent.getSerializableExtra("editInfo");	
		// Defaults to false, so editInfo without this flag means an existing task is being edited.
		isDraftEdit = intent.getBooleanExtra("isDraftEdit",false);
		siv = (StaffItemVo)getIntent().getSerializableExtra("StaffItemVo");

		setContentView(R.layout.task_new_act);
		initView();
		initListener();
		if(editInfo != null){
			setValue();
		}
		// This runs after setValue, so the fixed receiver overrides any from editInfo; disabling
		// the row keeps the picker from replacing it.
		if(siv != null){
			receiveMan.setText(siv.name);
			releaseScope.setEnabled(false);
			releaseScope.setFocusable(false);
			releaseScope.setFocusableInTouchMode(false);
			receiveName = siv.name;
			receiveManId = siv.staffId;
		}
	}

	/**
	 * 初始化所有控件
	 */
	public void initView() {
		backBtn = (ImageView) findViewById(R.id.task_new_back);
		releaseBtn = (ImageButton) findViewById(R.id.task_new_act_commit);
		releaseScope = (RelativeLayout) findViewById(R.id.task_new_range);
		targetTimeRltv = (RelativeLayout) findViewById(R.id.task_new_time_item);
		headTitle = (TextView) findViewById(R.id.task_new_act_title);
		receiveMan = (TextView) findViewById(R.id.task_new_range_receive);
		taskTitle = (EditText) findViewById(R.id.task_new_newtitle);
		targetTime = (TextView) findViewById(R.id.task_new_time);
		taskContent = (EditText) findViewById(R.id.task_new_newcontent);
	}

	/**
	 * 为所有需要监听的控件添加监听器
	 */
	public void initListener() {
		releaseScope.setOnClickListener(this);
		releaseBtn.setOnClickListener(this);
		targetTimeRltv.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	/**
	 * 为各控件填充文本数据
	 */
	public void setValue() {
		headTitle.setText("编辑任务");
		// Only a positive user id counts as an assigned receiver; otherwise receiveName stays
		// null, which draftTip reads as "no receiver".
		if (editInfo.getToUserId() > 0) {
			receiveMan.setTextColor(getResources().getColor(
					R.color.content_black2));
			receiveMan.setText(editInfo.getToUserName());
			receiveManId = editInfo.getToUserId();
			receiveName = editInfo.getToUserName();
		}
		if(editInfo.getEndTime()>0){
			targetTime.setTextColor(getResources().getColor(
			R.color.content_black2));
			// The stored end time is scaled by 1000 before formatting, matching the division in
			// onDateSet.
			targetTime.setText(TimeUtil.getStrTimeFromLong(
			editInfo.getEndTime()*1000, "yyyy-MM-dd"));
		}
		if(editInfo.getTaskTitle()!=null){
			taskTitle.setText(editInfo.getTaskTitle());
		}
		if(editInfo.getTaskCon() != null){
			taskContent.setText(editInfo.getTaskCon());
		}
		// Copied unscaled, so a commit without a new date writes back the same value.
		targetTe = editInfo.getEndTime();	
	}

	/**
	 * 读取输入的标题和内容
	 */
	public void getReleaseData() {
		title = taskTitle.getText().toString();
		content = taskContent.getText().toString();
	}

	public void setScope() {
		// Only the label changes here; onClick copies receiveName and receiveManId into the task
		// object at commit.
		receiveMan.setText(receiveName);
	}

	public void setDate() {
		targetTime.setText(targetTimeT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RANGE && resultCode == Activity.RESULT_OK && data.getStringExtra("receiveName") != null) {
			receiveName = data.getStringExtra("receiveName");
			receiveManId = data.getIntExtra("receiveManId", 0);
			setScope();
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.task_new_range) {
			Intent intent = new Intent(NewTaskActivity.this,StaffSelectActivity.class);
			// The current receiver id is forwarded only when one has been set.
			if (receiveManId > 0) {
				intent.putExtra("receiveManId", receiveManId);
			}
			startActivityForResult(intent, RANGE);
		} else if (v.getId() == R.id.task_new_act_commit) {
			if (checkInput()){
				// A new task and a reworked draft both produce a fresh TaskEntityVo rather than
				// changing editInfo.
				if(editInfo == null || isDraftEdit){
					getReleaseData();
					releaseInfo = new TaskEntityVo();
					releaseInfo.setTaskTo("我指派给" + receiveName);
					releaseInfo.setToUserId(receiveManId);
					releaseInfo.setToUserName(receiveName);
					releaseInfo.setEndTime(targetTe);
					releaseInfo.setTaskTitle(title);
					releaseInfo.setTaskCon(content);
					// With a fixed receiver, the form goes to preferences with the release type,
					// and the activity finishes without calling setResult.
					if(siv != null) {
						saveValue(MyConstant.RELAY_RELEASE_TYPE);
						((MyApp)getApplication()).toTaskList = 1;
					} else {
						Intent intent = new Intent();
						// The extra lets the caller tell a published draft from a brand-new task,
						// since both use RELEASE_TASK.
						if(isDraftEdit){
							intent.putExtra("isDraftEdit",true);
						}
						intent.putExtra("releaseInfo",releaseInfo);
						setResult(RELEASE_TASK, intent);
					}
					finish();
				}else{
					// Editing an existing task changes editInfo in place and returns it under
					// EDIT_TASK.
					getReleaseData();
					editInfo.setTaskTo("我指派给"+receiveName);
					editInfo.setToUserId(receiveManId);
					editInfo.setToUserName(receiveName);
					editInfo.setEndTime(targetTe);
					editInfo.setTaskTitle(title);
					editInfo.setTaskCon(content);
					Intent intent = new Intent();
					intent.putExtra("editInfo",editInfo);
					setResult(EDIT_TASK,intent);
					finish();
				};	
			}
		} else if (v.getId() == R.id.task_new_time_item) {
			showDialog(0);
		} else if (v.getId() == R.id.task_new_back) {
			// The back image follows the same rule as onBackPressed: only new tasks and drafts get
			// the save prompt.
			if(editInfo == null || isDraftEdit)
				draftTip();
			else
				finish();
		}
	}

	/**
	 * 保存任务数据到本地
	 */
	private void saveValue(int saveType){
		// saveType is 1 when releasing and 2 when saving a draft. commit
		// writes synchronously, so the values are stored before finish.
		SharedPreferences valueRelay = getSharedPreferences("ValueRelay",MODE_PRIVATE);
		SharedPreferences.Editor editor = valueRelay.edit();
		editor.putInt("saveType", saveType);
		editor.putString("receiveName", receiveName);
		editor.putInt("int_receiveManId", receiveManId);	
		editor.putLong("targetTe", targetTe);
		editor.putString("title", title);
		editor.putString("content", content);
		editor.commit();
	}
	
	/**
	 * 提醒是否保存草稿
	 */
	private void draftTip() {
		// Reading the inputs first makes title and content non-null before the length tests.
		this.getReleaseData();
		// With no fixed receiver and nothing entered or picked, the screen closes silently; with a
		// StaffItemVo receiveName is always set, so the prompt always appears.
		if(this.receiveName == null && this.targetTe <=0  && title.length()<=0 && content.length()<=0){
			finish();
		}else{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提醒");
		builder.setMessage("是否保存草稿？");
		builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				// A new draft goes to preferences or to a SAVE_DRAFT result, while a reworked
				// draft updates editInfo and returns EDIT_DRAFT.
				if(!isDraftEdit){
					if(siv != null) {
						saveValue(MyConstant.RELAY_DRAFT_TYPE);
						((MyApp)getApplication()).toTaskList = 1;
					} else {
						releaseInfo = new TaskEntityVo();
						releaseInfo.setTaskTo("我指派给" + receiveName);
						releaseInfo.setToUserId(receiveManId);
						releaseInfo.setToUserName(receiveName);
						releaseInfo.setEndTime(targetTe);
						releaseInfo.setTaskTitle(title);
						releaseInfo.setTaskCon(content);					
						Intent intent = new Intent();
						intent.putExtra("draft",releaseInfo);
						// The new draft is returned under the "draft" key, not "releaseInfo".
						setResult(SAVE_DRAFT,intent);
					}
				}else{
					editInfo.setTaskTo(receiveName);
					editInfo.setToUserId(receiveManId);
					editInfo.setToUserName(receiveName);
					editInfo.setEndTime(targetTe);
					editInfo.setTaskTitle(title);
					editInfo.setTaskCon(content);	
					Intent intent = new Intent();
					intent.putExtra("draft",editInfo);
					setResult(EDIT_DRAFT,intent);					
				}
				finish();
			}
		});
		builder.setNegativeButton("不保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Discarding closes the screen without setting a result.
				finish();
			}
		});
	
		builder.create();
		builder.show();
		}
	}

	/**
	 * 检查任务发放参数
	 */
	@SuppressLint("ShowToast")
	private boolean checkInput() {

		boolean flag = false;
		// Same ordered checks as in the edit screen: the first failure shows its toast and false
		// is returned; 请选择 marks an unchosen receiver or date.
		if (receiveMan.getText().toString()
				.equals("请选择")) {
			Toast.makeText(this, "请确定任务接收者", 3000).show();
		} else if (targetTime.getText().toString()
				.equals("请选择")) {
			Toast.makeText(this, "请确定任务截至时间", 3000).show();
		} else if (taskTitle.getText().toString().length() < 2) {
			Toast.makeText(this, "标题长度不能小于2", 3000).show();
		} else if (taskTitle.getText().toString().length() > 25) {
			Toast.makeText(this, "标题长度不能大于25", 3000).show();
		} else if (taskContent.getText().toString().length() < 1) {
			Toast.makeText(this, "内容长度不能小于1", 3000).show();
		} else if (taskContent.getText().toString().length() > 2000) {
			Toast.makeText(this, "内容长度不能大于2000", 3000).show();
		} else {
			flag = true;
		}
		return flag;
	}

	@Deprecated
	protected Dialog onCreateDialog(int id) {
		// The date picker always opens on today's date, even when a date is already loaded.
		Calendar c = Calendar.getInstance();
		return new DatePickerDialog(NewTaskActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The month gets +1 because DatePicker months are zero-based, and parts
						// are not zero-padded; the dotted string is parsed and the dashed one
						// shown.
						String date = year + "."
						+ (monthOfYear + 1) + "."
						+ dayOfMonth ;
						targetTimeT = year + "-"
						+ (monthOfYear + 1) + "-"
						+ dayOfMonth ;
						// Dividing by 1000 gives the unit that setValue multiplies back before
						// formatting.
						targetTe = TimeUtil.getLongTime(date)/1000;
						setDate();
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
						.get(Calendar.DAY_OF_MONTH));
	}
	/**
	 * The system back key uses the same rule as the back image, so draft prompting applies either
	 * way.
	 */
	public void onBackPressed() {
		if(editInfo == null || isDraftEdit)
			draftTip();
		else
			finish();
	}
}
