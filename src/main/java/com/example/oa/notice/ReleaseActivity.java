/*
 * Lets the user write a new notice, edit a published one or edit a draft, and returns the outcome
 * through result codes and serializable extras. The intent's editInfo and isDraftEdit extras pick
 * the mode. Editing a published notice commits as EDIT_NOTICE and closes on back without asking.
 * Every other case commits as RELEASE_NOTICE and offers a draft save on back. The scope comes from
 * DepmtSelectActivity through onActivityResult, where getRangeCon builds the scope text and the
 * selection lists that getDepmId and getStaffId join into id strings.
 */
package com.example.oa.notice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.R;
import com.example.oa.vo.DepmItemVo;
import com.example.oa.vo.NoticeEntityVo;
import com.example.oa.vo.StaffItemVo;

import java.util.ArrayList;
import java.util.List;

public class ReleaseActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code for the scope selector. The other four constants are result codes passed to
	 * setResult.
	 */
	public static final int RANGE = 1;
	public static final int RELEASE_NOTICE = 10;
	public static final int EDIT_NOTICE = 11;
	public static final int SAVE_DRAFT = 12;
	public static final int EDIT_DRAFT = 13;


	public TextView headTitle, scopeText;
	public RelativeLayout releaseScope;
	public ImageButton confirmBtn;
	public ImageView backBtn;
	public EditText noticeTitle,noticeContent;
	private boolean isDraftEdit;
	private List<DepmItemVo> depmItems;
	/**
	 * Read by getRangeCon, which only counts entries whose class is exactly StaffItemVo.
	 */
	private List<Object> staffItems;
	/**
	 * Rebuilt on every getRangeCon call. getStaffId and getDepmId fall back to editInfo's ids only
	 * when these lists are empty.
	 */
	private List<StaffItemVo> isSelectedStaff;
	private List<DepmItemVo> isSelectedDepms;
	/**
	 * Set when the department with id -100 is checked, and makes getDepmId return all.
	 */
	private boolean isAllCom;
	private NoticeEntityVo releaseInfo,editInfo;
	private String scopeCon,noticeTit,noticeCon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isSelectedDepms = new ArrayList<DepmItemVo>();
		isSelectedStaff = new ArrayList<StaffItemVo>();
		
		Intent intent = this.getIntent();
		editInfo = (NoticeEntityVo) intent.getSerializableExtra("editInfo");
		isDraftEdit = intent.getBooleanExtra("isDraftEdit", false);
		setContentView(R.layout.notice_release_act);
		initView();
		initListener();
		if(editInfo!=null){
			setValue();
		}
	}

	public void initView() {
		releaseScope = (RelativeLayout) this.findViewById(R.id.notice_release_range);
		scopeText = (TextView) this.findViewById(R.id.notice_release_which);
		noticeTitle = (EditText) this.findViewById(R.id.notice_release_releasetitle);
		noticeContent = (EditText) this.findViewById(R.id.notice_release_releasecontent);

		confirmBtn = (ImageButton) this.findViewById(R.id.notice_release_act_commit);
		backBtn= (ImageView) this.findViewById(R.id.notice_release_back);
		headTitle= (TextView) this.findViewById(R.id.notice_release_act_title);
	}

	public void initListener() {
		releaseScope.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}
	
	public void setValue(){
		// A non-empty stored scope is shown in black and copied into scopeCon, so the selector and
		// getScopeCon start from it.
		if(editInfo.getScopeCon()!=null&&editInfo.getScopeCon().length()>0){
			scopeText.setTextColor(this.getResources().getColor(R.color.content_black));
			scopeText.setText(editInfo.getScopeCon());
			scopeCon = editInfo.getScopeCon();
		}
		headTitle.setText("编辑通知");
		if(editInfo.getNoticeTitle()!=null){
			noticeTitle.setText(editInfo.getNoticeTitle());
		}
		if(editInfo.getNoticeCon()!=null){
			noticeContent.setText(editInfo.getNoticeCon());
		}
	}

	/**
	 * Needs depmItems and staffItems from onActivityResult, and clears earlier selections first so
	 * a new pick replaces the old one. Departments are walked in list order. A checked one adds
	 * its name, while an unchecked one adds its checked staff, e.g. A checked and B unchecked with
	 * Li checked gives "A,Li," and then "A,Li".
	 */
	public String getRangeCon() {
		isAllCom = false;
		isSelectedDepms.clear();
		isSelectedStaff.clear();
		StringBuffer stb = new StringBuffer();

		String range;
		for (DepmItemVo depm : depmItems) {
			if (!depm.isCheck()) {
				// 部门未整体选中时，收集该部门下选中的同事
				for (Object item : staffItems) {
					if (item.getClass() == StaffItemVo.class) {
						StaffItemVo temp = (StaffItemVo) item;
						if (temp.depmId == depm.depmId && temp.isCheck) {
							stb.append(temp.name).append(",");
							isSelectedStaff.add(temp);
						}
					}
				}
			} else {
				// 整个部门被选中时记录该部门
				if (depm.getDepmId() == -100) {
					// A checked department with id -100 ends the walk at once with the scope 全公司.
					isAllCom = true;
					range = scopeCon = "全公司";
					return range;
				}

				stb.append(depm.getName()).append(",");
				isSelectedDepms.add(depm);
			}
		}
		// The lists are dropped once read, so each later call needs fresh lists from
		// onActivityResult.
		depmItems = null;
		staffItems = null;
		System.gc();

		// With nothing selected the text becomes the blue 请选择 placeholder, which checkInput
		// rejects on commit.
		if (TextUtils.isEmpty(stb)) {
			scopeText.setTextColor(getResources().getColor(
					R.color.content_blue));
			range = "请选择";
		} else {
			scopeText.setTextColor(getResources().getColor(
					R.color.content_black));
			range = stb.toString().substring(0, stb.length() - 1);
			scopeCon = range;
		}
		return range;
	}
	
	public void getTitleCon(){
		noticeTit = noticeTitle.getText().toString();
		noticeCon = noticeContent.getText().toString();
	}
	
	/**
	 * Joins the selected staff ids and cuts the leading comma, e.g. 3 and 7 give ",3,7" and then
	 * "3,7". With no staff and no departments picked, an edit keeps editInfo's non-empty user ids.
	 * Otherwise the result is empty.
	 */
	public String getStaffId(){
		StringBuffer stb = new StringBuffer();
		for(StaffItemVo staff:isSelectedStaff){
			stb.append(",").append(staff.staffId);
		}
		return !TextUtils.isEmpty(stb)?stb.substring(1):(editInfo!=null&&isSelectedDepms.isEmpty()&&editInfo.getToUserId().length()>0)?editInfo.getToUserId():"";
	}
	
	public String getScopeCon(){
		return scopeCon!=null&&scopeCon.length()>0?scopeCon:
				(editInfo!=null&&editInfo.getScopeCon().length()>0)?editInfo.getScopeCon():"";
	}

	/**
	 * Same joining and editInfo fallback as getStaffId, with the two lists swapped. The
	 * whole-company case returns all.
	 */
	public String getDepmId() {
		if (!isAllCom) {
			StringBuffer stb = new StringBuffer();
			for (DepmItemVo depm : isSelectedDepms) {
				stb.append(",").append(depm.depmId);
			}
			return !TextUtils.isEmpty(stb)?stb.substring(1):(editInfo!=null&&isSelectedStaff.isEmpty()&&editInfo.getToDepmId().length()>0)?editInfo.getToDepmId():"";
		}
		return "all";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled selection leaves the previous scope text and lists unchanged.
		if (requestCode == RANGE && resultCode == RESULT_OK) {
			depmItems = (List<DepmItemVo>) data
					.getSerializableExtra("DepmList");
			staffItems = (List<Object>) data
					.getSerializableExtra("StaffList");

			String range = getRangeCon();
			scopeText.setText(range);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.notice_release_range) {
			getScopeCon();
			Intent intent = new Intent(ReleaseActivity.this, DepmtSelectActivity.class);
			// The current scope text goes to the selector, and the answer comes back to
			// onActivityResult under RANGE.
			intent.putExtra("scopeCon", scopeCon);
			startActivityForResult(intent, RANGE);
		} else if (v.getId() == R.id.notice_release_act_commit) {
			if (checkInput()) {
				// A published-notice edit updates editInfo in place and returns EDIT_NOTICE. Other
				// modes return a new NoticeEntityVo as RELEASE_NOTICE, flagged with isDraftEdit
				// when a draft was opened. getTitleCon runs first because the setters read
				// noticeTit and noticeCon.
				if(editInfo!=null&&isDraftEdit==false){
					getTitleCon();
					editInfo.setNoticeCon(noticeCon);
					editInfo.setNoticeTitle(noticeTit);
					editInfo.setToDepmId(getDepmId());
					editInfo.setToUserId(getStaffId());
					editInfo.setScopeCon(this.getScopeCon());
					
					Intent intent = new Intent();
					intent.putExtra("editInfo", editInfo);
					this.setResult(EDIT_NOTICE, intent);
					this.finish();
				}else{
					getTitleCon();
					releaseInfo = new NoticeEntityVo();
					releaseInfo.setNoticeCon(noticeCon);	// 获取标题，内容，和接收部门同事等信息
					releaseInfo.setNoticeTitle(noticeTit);
					releaseInfo.setToDepmId(getDepmId());
					releaseInfo.setToUserId(getStaffId());
					releaseInfo.setScopeCon(this.getScopeCon());
					
					Intent intent = new Intent();
					if(this.isDraftEdit==true){
						intent.putExtra("isDraftEdit", true);
					}
					intent.putExtra("releaseInfo", releaseInfo);
					this.setResult(RELEASE_NOTICE, intent);	// 告知调用方当前是发布通知动作
					this.finish();
				}
			}
		}else if(v.getId() == R.id.notice_release_back){
			if(editInfo!=null&&isDraftEdit==false){
				this.finish();
			}else{
				draftTip();
			}
		}
	}
	
	/**
	 * Reads the inputs first and asks only when the scope, title or content holds text. Otherwise
	 * the screen just closes.
	 */
	private void draftTip(){
		getTitleCon();
		if (getScopeCon().length()>0||noticeTit.length()>0||noticeCon.length()>0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ReleaseActivity.this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("提醒");
			builder.setMessage("是否保存草稿？");
			builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A new notice becomes a fresh object returned as SAVE_DRAFT, while an opened
					// draft is updated in place and returned as EDIT_DRAFT. Both go under the
					// draft extra.
					if(isDraftEdit==false){
						releaseInfo = new NoticeEntityVo();
						releaseInfo.setNoticeCon(noticeCon);
						releaseInfo.setNoticeTitle(noticeTit);
						releaseInfo.setToDepmId(getDepmId());
						releaseInfo.setToUserId(getStaffId());
						releaseInfo.setScopeCon(ReleaseActivity.this.getScopeCon());
						
						Intent intent = new Intent();
						intent.putExtra("draft", releaseInfo);
						ReleaseActivity.this.setResult(SAVE_DRAFT, intent);
					}else{
						editInfo.setNoticeCon(noticeCon);
						editInfo.setNoticeTitle(noticeTit);
						editInfo.setToDepmId(getDepmId());
						editInfo.setToUserId(getStaffId());
						editInfo.setScopeCon(ReleaseActivity.this.getScopeCon());
						
						Intent intent = new Intent();
						intent.putExtra("draft", editInfo);
						ReleaseActivity.this.setResult(EDIT_DRAFT, intent);
					}
					ReleaseActivity.this.finish();
				}
			});
			builder.setNegativeButton("不保存", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ReleaseActivity.this.finish();
				}
			});

			builder.create();
			builder.show();
		}else{
			this.finish();
		}
	}

	/*** 检查提交的信息是否完整并符合标准 */
	@SuppressLint("ShowToast")
	private boolean checkInput() {
		boolean valid = false;
		// The checks run in order and only the first failure is toasted. Limits are inclusive, so
		// a title of 2 to 25 characters and content of 1 to 2000 pass, while a 26-character title
		// fails.
		if (scopeText.getText().toString().equals("请选择")) {
			Toast.makeText(this, "请确定通知范围", Toast.LENGTH_SHORT)
					.show();
		} else if (noticeTitle.getText().toString().length() < 2) {
			Toast.makeText(this, "标题长度不能小于2",
					Toast.LENGTH_SHORT).show();
		} else if (noticeTitle.getText().toString().length() > 25) {
			Toast.makeText(this, "标题长度不能大于25",
					Toast.LENGTH_SHORT).show();
		} else if (noticeContent.getText().toString().length() < 1) {
			Toast.makeText(this, "内容长度不能小于1",
					Toast.LENGTH_SHORT).show();
		} else if (noticeContent.getText().toString().length() > 2000) {
			Toast.makeText(this, "内容长度不能大于2000", Toast.LENGTH_SHORT)
					.show();
		} else {
			valid = true;
		}
		return valid;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		setResult(RESULT_CANCELED);
	}
	
	@Override
	public void onBackPressed(){
		if(editInfo!=null&&isDraftEdit==false){
			this.finish();
		}else{
			draftTip();
		}
	}
}
