/*
 * Shows one notice, reading it from the local noticedetail table and, when no row is found there,
 * fetching it from the server and saving it locally. onCreate reads the notice id and starts
 * GetDataTask, which fills the shared detail field in the background. onPostExecute then fills the
 * views and sets readFinish. Leaving the screen returns RESULT_OK with the notice id only once
 * that flag is set.
 */
package com.example.oa.notice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.oa.R;
import com.example.oa.bean.NoticeDetail;
import com.example.oa.common.MyConstant;
import com.example.oa.util.TimeUtil;
import com.example.oa.vo.NoticeDetailVo;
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

public class NoticeDetailActivity extends Activity implements View.OnClickListener {
	/**
	 * Set by GetDataTask.doInBackground, from either the local query or the server reply. Read by
	 * setValue, and by the back handlers only after readFinish is true.
	 */
	private NoticeDetailVo detail;
	private ImageView backBtn;
	private TextView noticeTit,releaseMan,releaseTime,noticeRange,noticeCon;
	private ScrollView scroll;
	/**
	 * Comes from the launching intent's noticeId extra, or 0 when that extra is absent. It is the
	 * key for the local query and the id parameter of the server request.
	 */
	private int noticeId;
	/**
	 * Becomes true only after a loaded notice has been shown, and gates the result set on leaving.
	 */
	private boolean readFinish;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readFinish = false;
		setContentView(R.layout.notice_detail_act);
		noticeId = this.getIntent().getIntExtra("noticeId", 0);
		initView();
		GetDataTask task = new GetDataTask();
		task.execute();
	}

	public void initView(){
		noticeTit = (TextView) this.findViewById(R.id.notice_detail_act_content_title);
		releaseMan = (TextView) this.findViewById(R.id.notice_detail_act_content_name);
		releaseTime = (TextView) this.findViewById(R.id.notice_detail_act_content_time);
		noticeRange = (TextView) this.findViewById(R.id.notice_detail_act_content_scope);
		noticeCon = (TextView) this.findViewById(R.id.notice_detail_act_content_detail);
		scroll = (ScrollView) this.findViewById(R.id.notice_detail_act_scroll);
		backBtn = (ImageView) this.findViewById(R.id.notice_detail_back);
		backBtn.setOnClickListener(this);
	}
	
	/**
	 * Registers NoticeDetail as the single model of the adapter for the database named
	 * MyConstant.DB_NAME.
	 */
	public void initDB(){
		List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
		models.add(NoticeDetail.class);

		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getApplicationContext());
		adapter.setModels(models);
	}
	
	public void setValue(){
		noticeTit.setText(detail.getNoticeTitle());
		releaseMan.setText(detail.getReleaseMan());
		System.out.println("************getReleaseTime = "+detail.getReleaseTime());
		// The release time is treated as seconds. Multiplying by 1000L gives milliseconds in long
		// arithmetic, e.g. 60 becomes 60000, before formatting.
		releaseTime.setText(TimeUtil.getStrTimeFromLong(detail.getReleaseTime()*1000L, "yyyy-MM-dd HH:mm:ss"));
		noticeRange.setText(getRangeCon());
		noticeCon.setText(detail.getNoticeContent());
	}
	
	/**
	 * Joins the receiving departments and staff with a comma. A value is skipped when it is null,
	 * empty or the literal text null. The trailing comma is then cut, e.g. department Sales with a
	 * null staff value gives "Sales," and then "Sales", while both missing gives an empty string.
	 */
	public String getRangeCon(){
		String temp="";
		if(detail.getReceiveDepm()!=null && !(detail.getReceiveDepm().equals("")) && !(detail.getReceiveDepm().equals("null"))){
			temp+=detail.getReceiveDepm();
			temp+=",";
		}
		if(detail.getReceiveStaff()!=null && !(detail.getReceiveStaff().equals("")) && !(detail.getReceiveStaff().equals("null"))){
			temp+=detail.getReceiveStaff();
			temp+=",";
		}
		if(temp.length()>0){
			temp = temp.substring(0,temp.length()-1);
		}
		return temp;
	}
	
	/**
	 * Sets the database name before getInstance, then selects every column of the noticedetail
	 * rows whose noticeId matches and maps the cursor into a NoticeDetailVo. doInBackground treats
	 * a null result as not stored locally.
	 */
	public NoticeDetailVo getNoticeDetl(int noticeId){
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getApplicationContext());
		
		SelectStatement ss = new SelectStatement();
		ss.select("*");
		ss.from("noticedetail");
		Where where = new Where();
		where.and(new Statement("noticeId", noticeId));
		ss.where(where);
		adapter.open();
		Cursor cs= adapter.query(ss);
		NoticeDetailVo detail = CreateVoBySqlite.cursor2VO(cs, NoticeDetailVo.class);
		cs.close();
		adapter.close();
		return detail;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.notice_detail_back){
			// Only after a successful load does the back arrow hand back the notice id with
			// RESULT_OK. Otherwise the activity finishes without setting a result here.
			if(readFinish){
				Intent intent = new Intent();
				intent.putExtra("noticeId", detail.getNoticeId());
				this.setResult(RESULT_OK, intent);
			}
			this.finish();
		}
	}
	
	@Override
	public void onBackPressed(){
		// Same rule as the back arrow, so the system back key and the on-screen arrow return the
		// same result.
		if(readFinish){
			Intent intent = new Intent();
			intent.putExtra("noticeId", detail.getNoticeId());
			this.setResult(RESULT_OK, intent);
		}
		this.finish();
	}
	
	/**
	 * Reports the load outcome as a code: 1 means found locally and 0 means fetched from the
	 * server and saved. 3 means the server answered 60201, and 2 covers a null reply, any other
	 * code or unparsable JSON.
	 */
	class GetDataTask extends AsyncTask<Void, Integer, Integer> {
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dismissed at the start of onPostExecute whatever the result.
			pd = ProgressDialog.show(NoticeDetailActivity.this, null,
					NoticeDetailActivity.this.getResources().getString(
							R.string.loading_list), true, false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// 从数据库读取通知详情
			detail = getNoticeDetl(noticeId);
			if(detail!=null){
				return 1;
			}else{
				// 本地数据库没有该通知时，从服务器获取
				ServiceUrl su = new ServiceUrl(NoticeDetailActivity.this, "notice", "get");	// 封装请求的URL
				su.setServiceKey("user_id","rand_code","id");			// 生成键值对
				su.setServiceValue(MyConstant.USER_ID,MyConstant.RAND_CODE,noticeId+"");	// 设置键值

				ClientRequest client = new ClientRequest(getApplicationContext());
				String json = client.getJson(su.getServiceValue());	// 获取服务器端的json数据
				
				if (null == json) {
					return 2;
				} else {
					try {
						JSONObject jsonObj = new JSONObject(json);
						int nCode = jsonObj.optInt("code");
						
						// Code 60200 carries the notice as nested JSON text under notice_info. Its
						// fields are copied into the view object and into a NoticeDetail row that
						// is saved, so a later load of the same id returns 1 from the local query.
						if (nCode == 60200) {
							String strList = jsonObj.optString("notice_info");
							JSONObject jsonObj1 = new JSONObject(strList);
							NoticeDetail detailDB = new NoticeDetail();
							detail = new NoticeDetailVo();
							detail.setNoticeId(jsonObj1.optInt("id"));
							detail.setNoticeTitle(jsonObj1.optString("title"));
							detail.setReceiveDepm(jsonObj1.optString("posttopart"));
							detail.setReceiveStaff(jsonObj1.optString("posttoid"));
							detail.setReleaseMan(jsonObj1.optString("post_name"));
							detail.setReleaseTime(jsonObj1.optInt("posttime"));
							detail.setLastDoTime(jsonObj1.optInt("lastdotime"));
							detail.setNoticeContent(jsonObj1.optString("content"));

							detailDB.setNoticeId(detail.getNoticeId());
							detailDB.setNoticeTitle(detail.getNoticeTitle());
							detailDB.setReceiveDepm(detail.getReceiveDepm());
							detailDB.setReceiveStaff(detail.getReceiveStaff());
							detailDB.setReleaseMan(detail.getReleaseMan());
							detailDB.setReleaseTime(detail.getReleaseTime());
							detailDB.setLastDoTime(detail.getLastDoTime());
							detailDB.setNoticeContent(detail.getNoticeContent());
							detailDB.save(NoticeDetailActivity.this);
							return 0;
						}else if (nCode == 60201) {
							// 通知数据已不存在
							return 3;
						}else{
							return 2;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return 2;
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			// A screen left while loading shows nothing more.
			if(isFinishing()){
				return;
			}
			// A local hit and a fresh download are shown the same way, and only here does
			// readFinish become true.
			if(result==0||result==1){
				scroll.setVisibility(View.VISIBLE);
				setValue();
				readFinish = true;
			}else if(result==3){
				AlertDialog.Builder builder = new AlertDialog.Builder(NoticeDetailActivity.this);
				builder.setTitle("提示");
				builder.setPositiveButton("确定", null);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage("此详情数据已不存在...");
				builder.show();
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(NoticeDetailActivity.this);
				builder.setTitle("提示");
				builder.setPositiveButton("确定", null);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(NoticeDetailActivity.this.getResources().getString(R.string.loading_list_fail));
				builder.show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}
	
}
