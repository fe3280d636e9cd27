/*
 * Edits an existing task received as a TaskDetailVo under the "editInfo" extra and hands the
 * changed object back to the caller. onCreate fills the form from that object. The staff picker
 * (request RANGE) and the date dialog write their choices straight into the same object through
 * setScope and setDate. The commit button validates the form, copies title and content in, and
 * finishes with RESULT_EDIT and the object. The back image finishes without setting a result.
 */
package com.example.oa.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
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
import com.example.oa.util.TimeUtil;
import com.example.oa.vo.TaskDetailVo;

import java.util.Calendar;

/**
 * @purpose 编辑任务
 **/
public class EditTaskActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code for the staff picker; onActivityResult acts only on results carrying this code.
	 */
	private final int RANGE = 1;
	private ImageButton releaseBtn;
	private RelativeLayout releaseScope,targetTimeRltv;
	private EditText taskTitle,taskContent;
	private TextView receiveMan,targetTime,headTitle;
	private ImageView backBtn;
	private String 	  title,content,targetTimeT,receiveName;
	/**
	 * Picked date as returned by TimeUtil.getLongTime divided by 1000; setDate narrows it to int
	 * before storing it in detail.
	 */
	private long  	  targetTe;
	/**
	 * Filled from detail by setValue and replaced by each picker result; it is forwarded to the
	 * picker only when positive.
	 */
	private int		  receiveManId;
	private TaskDetailVo detail;
	/**
	 * Custom result code returned with the edited detail, used instead of RESULT_OK.
	 */
	public  final static int RESULT_EDIT = 10;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_new_act);
		// This one deserialized object is changed by setScope, setDate and the commit branch, and
		// is then sent back whole.
		detail = (TaskDetailVo)getIntent().getSerializableExtra("editInfo");
		initView();
		initListener();
		if(detail != null){
			setValue();
		}
	}
	/**
	 * 初始化所有控件
	 */
	public void initView(){
		backBtn			=	(ImageView)findViewById(R.id.task_new_back);
		releaseBtn 		= 	(ImageButton)findViewById(R.id.task_new_act_commit);
		releaseScope 	= 	(RelativeLayout)findViewById(R.id.task_new_range);
		targetTimeRltv  =   (RelativeLayout)findViewById(R.id.task_new_time_item);
		headTitle    	= 	(TextView)findViewById(R.id.task_new_act_title);
		receiveMan	 	=	(TextView)findViewById(R.id.task_new_range_receive);
		taskTitle		=	(EditText)findViewById(R.id.task_new_newtitle);
		targetTime		=	(TextView)findViewById(R.id.task_new_time);
		taskContent		=	(EditText)findViewById(R.id.task_new_newcontent);
		
		headTitle.setText("编辑任务");
		receiveMan.setTextColor(getResources().getColor(R.color.content_black2));
		receiveMan.setText(detail.getReceiveMan());
		targetTime.setTextColor(getResources().getColor(R.color.content_black2));
		// This formats the raw end time; when detail is present onCreate calls setValue next,
		// which replaces this text with the end time multiplied by 1000.
		targetTime.setText(TimeUtil.getStrTimeFromLong(detail.getEndTime(), "yyyy-MM-dd"));
		taskTitle.setText(detail.getTaskTitle());
		taskContent.setText(detail.getTaskContent());
		
	}
	/**
	 * 为所有需要监听的控件添加监听器
	 */
	public void initListener(){
		releaseScope.setOnClickListener(this);
		releaseBtn.setOnClickListener(this);
		targetTimeRltv.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}
	/**
	 * 为各控件填充文本数据
	 */
	public void setValue(){
		headTitle.setText("编辑任务");
		// The label is replaced only when the name is non-empty.
		if(detail.getReceiveMan() != null && detail.getReceiveMan().length() > 0){
			receiveMan.setTextColor(getResources().getColor(R.color.content_black2));
			receiveMan.setText(detail.getReceiveMan());
		}
		
		targetTime.setTextColor(getResources().getColor(R.color.content_black2));
		// The stored end time is one thousandth of the formatter's input, so it is scaled back up;
		// the 1000L literal makes the product long.
		targetTime.setText(TimeUtil.getStrTimeFromLong(detail.getEndTime()*1000L,"yyyy-MM-dd"));
		taskTitle.setText(detail.getTaskTitle());		
		taskContent.setText(detail.getTaskContent());
		
		// Keeping the id lets the picker receive the current receiver, and a commit without a new
		// pick keeps it.
		receiveManId = detail.getReceiveManId();

	}
	/**
	 * 读取输入的标题和内容
	 */
	public void getReleaseData(){
		title = taskTitle.getText().toString();
		content = taskContent.getText().toString();
	}
	/**
	 * Both the label and detail are updated, so commit does not need to copy the receiver again.
	 */
	public void setScope(){
		receiveMan.setText(receiveName);
		detail.setReceiveMan(receiveName);
		detail.setReceiveManId(receiveManId);
	}
	public void setDate(){
		targetTime.setText(targetTimeT);
		// The long value is narrowed to int to fit detail's setter.
		detail.setEndTime((int)targetTe);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker, a result without a name (the confirm button, a header row) or another
		// request code leaves the receiver unchanged.
		if(requestCode == RANGE && resultCode == Activity.RESULT_OK && data.getStringExtra("receiveName") != null){
			receiveName = data.getStringExtra("receiveName");
			receiveManId = data.getIntExtra("receiveManId", 0);
			setScope();
		}
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.task_new_range){
			Intent intent = new Intent(EditTaskActivity.this,StaffSelectActivity.class);
			if(receiveManId > 0)
				intent.putExtra("receiveManId",receiveManId);
			startActivityForResult(intent, RANGE);
		}else if(v.getId()==R.id.task_new_act_commit){
			// Receiver and date were already written into detail when they were picked, so commit
			// copies only title and content.
			if(checkInput()){
				getReleaseData();			
				detail.setTaskTitle(title);
				detail.setTaskContent(content);
				Intent intent = new Intent();
				intent.putExtra("editInfo",detail);
				setResult(RESULT_EDIT,intent);
				finish();			
			}
		}else if(v.getId() == R.id.task_new_time_item){
			// Shows the activity's managed dialog; onCreateDialog ignores the id and always builds
			// the date picker.
			showDialog(0);
		}else if(v.getId() == R.id.task_new_back){
			finish();
		}
	}
	/**
	 * 检查任务发放参数
	 */
	@SuppressLint("ShowToast")
	private boolean checkInput(){
		boolean	flag=false;
		// Checks run in order; the first failing one shows a toast and the method returns false.
		// The literal 请选择 marks a field that was never chosen.
		if(receiveMan.getText().toString().equals("请选择")){
			Toast.makeText(this, "请确定任务接收者",3000).show();
		}else if(targetTime.getText().toString().equals("请选择")){
			Toast.makeText(this, "请确定任务截至时间",3000).show();	
		}else if(taskTitle.getText().toString().length()<2){
			Toast.makeText(this, "标题长度不能小于2",3000).show();
		}else if(taskTitle.getText().toString().length()>25){
			Toast.makeText(this, "标题长度不能大于25",3000).show();
		}else if(taskContent.getText().toString().length()<1){
			Toast.makeText(this, "内容长度不能小于1",3000).show();
		}else if(taskContent.getText().toString().length()>2000){
			Toast.makeText(this, "内容长度不能大于2000",3000).show();
		}else{
			flag = true;
		}
		return flag;
	}
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		// The picker opens on the current date.
		Calendar c = Calendar.getInstance();
		return new DatePickerDialog(EditTaskActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based, hence +1, and nothing is zero-padded, so
						// month index 2 with day 5 gives "3.5". The dotted form is parsed by
						// TimeUtil and the dashed form is displayed.
						String date = year + "."
						+ (monthOfYear + 1) + "."
						+ dayOfMonth ;
						targetTimeT = year + "-"
						+ (monthOfYear + 1) + "-"
						+ dayOfMonth ;
						targetTe = TimeUtil.getLongTime(date)/1000;
						setDate();
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
						.get(Calendar.DAY_OF_MONTH));
	}

}
