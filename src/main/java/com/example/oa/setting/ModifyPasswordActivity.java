/*
 * Lets the user change their password by checking the three fields locally, then sending the old
 * and new passwords to the server in a ConfirmPwdTask running off the UI thread. The task reports
 * its outcome as a toast through publishProgress. On success it stores the returned rand code and
 * password in the "User_Info" preferences and in MyApp. When started with the "First_Login" extra,
 * the screen hides the old-password row and fills it from the extras. After a successful change it
 * turns on auto-login and opens MainActivity; backing out of it instead kills the whole process.
 */
package com.example.oa.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.util.MyApp;
import com.example.oa.vo.DiaryFormVo;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends Activity {
	private static final String TAG = ModifyPasswordActivity.class.getSimpleName();
    /**
     * Outcome codes passed from doInBackground to onProgressUpdate to pick the toast shown.
     */
    private static final int NETWORK_ERROR  = 0;
    private static final int CONFIRM_ERROR   = 1;
    private static final int SERVER_ERROR    = 2;
    private static final int CONFIRM_SUCCESS = 3;
    private static final int VERSION_UPDATE  = 4;
    private Context mContext = null;
    private EditText edtOldPwd;
    private EditText edtNewPwd;
    private EditText edtConfirmNewPwd;
    private ConfirmPwdTask conTask;//负责验证任务的异步操作类
    /**
     * Stays false unless the extras set "First_Login"; it controls hiding the old-password row,
     * killing the process on exit, and the jump to MainActivity after success.
     */
    private boolean mIsFirstLogin;
    /**
     * Only filled on first login; it is passed unchanged to MainActivity after the password change
     * succeeds.
     */
    private List<DiaryFormVo> diaryList;
    private String mStrPwd;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password_activity);
		mContext = getApplicationContext();
		
		edtOldPwd = (EditText)findViewById(R.id.ModifyPassword_edit_old_pwd);
		edtNewPwd = (EditText)findViewById(R.id.ModifyPassword_edit_new_pwd);
		edtConfirmNewPwd = (EditText)findViewById(R.id.ModifyPassword_edit_confirm);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			mIsFirstLogin = bundle.getBoolean("First_Login", false);
			if(mIsFirstLogin){
				ImageButton ibtBack = (ImageButton)findViewById(R.id.ModifyPassword_btn_back);
				ibtBack.setVisibility(View.INVISIBLE);
				
				diaryList = (List<DiaryFormVo>)bundle.getSerializable("Diary_Form_List");
				mStrPwd = bundle.getString("pwd");
				LinearLayout llOldPwd = (LinearLayout)findViewById(R.id.ModifyPassword_ll_old_pwd);
				// The old-password field is filled from the "pwd" extra but its row is hidden, so
				// the empty-field check and the request still receive an old password.
				edtOldPwd.setText(mStrPwd, TextView.BufferType.EDITABLE);
				llOldPwd.setVisibility(View.GONE);
				showFirstTips();
			}
		}	
		
	}

	//onclick
    public void onClick_ModifyPassword_back(View v){
    	// Only a task that is still pending or running is cancelled; cancel(true) also interrupts
    	// a blocked HTTP call.
    	if(conTask != null && conTask.getStatus() != AsyncTask.Status.FINISHED){
   		 conTask.cancel(true);
    	}
    	finish();
    	// On first login the process is ended, so the app cannot be entered without setting a new
    	// password.
    	if(mIsFirstLogin){
	    	android.os.Process.killProcess(android.os.Process.myPid());
    	}	
    }
    
    /**
     * Checks run in order and stop at the first failure, so only one toast shows and no request is
     * sent until every check passes.
     */
    public void onClick_ModifyPassword_complete(View v){
    	String strOldPwd = edtOldPwd.getText().toString();
    	if("".equals(strOldPwd)){
    		Toast.makeText(getApplicationContext(), "请输入旧密码!", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	String strNewPwd = edtNewPwd.getText().toString();
    	if("".equals(strNewPwd)){
    		Toast.makeText(getApplicationContext(), "请输入新密码!", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	else if(strNewPwd.length()<6){
    		Toast.makeText(getApplicationContext(), "新密码长度少于6个字符!", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	else if(strNewPwd.length()>32){
    		Toast.makeText(getApplicationContext(), "新密码长度超过32个字符!", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	String strConfirmNewPwd = edtConfirmNewPwd.getText().toString();
    	if("".equals(strConfirmNewPwd)){
    		Toast.makeText(getApplicationContext(), "请确认新密码!", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	else if(!strConfirmNewPwd.equals(strNewPwd)){
    		Toast.makeText(getApplicationContext(), "两次输入密码不一致!", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	Log.d("eeeeeeeeeeeeeeeeeeeeeee","rrrrrrrrrrrrrr");
    	// A fresh task is created per submit because an AsyncTask instance can only be executed
    	// once.
    	conTask = new ConfirmPwdTask();
    	conTask.execute();
    	
    }
    
    /**
	 * 重载Activity返回键，取消任务并退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled like the on-screen back button and returns true so the default handling
		// does not also finish the activity.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_DOWN)){
			if(conTask != null && conTask.getStatus() != AsyncTask.Status.FINISHED){
	    		 conTask.cancel(true);
	    	}
	    	finish();
	    	if(mIsFirstLogin){
		    	android.os.Process.killProcess(android.os.Process.myPid());
	    	}
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
    
	//异步提交修改密码请求
	class ConfirmPwdTask extends AsyncTask<String, Integer, String>{
		private String strOldPwd;
		private String strNewPwd;
		private ProgressDialog mProgressDialog;
		private MyApp myApp;
		@Override
		protected void onPreExecute() {         
			// Fields are read here on the UI thread, and trimmed, before doInBackground runs.
			strOldPwd = edtOldPwd.getText().toString().trim();
			strNewPwd = edtNewPwd.getText().toString().trim();
			mProgressDialog = ProgressDialog.show(ModifyPasswordActivity.this, "", "正在提交...", true);
			// The dialog cannot be dismissed by the user; only onPostExecute closes it.
			mProgressDialog.setCancelable(false);
		}
		
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			// myApp is kept in a field because onPostExecute uses it to update the rand code.
			myApp = (MyApp) getApplication(); 
			
			// Only the passwords go through Uri.encode; user id, rand code and version are
			// appended as they are.
			String url ="http://rest.oa-service.example/?mod=user&fun=safe&user_id="
							+ myApp.getUserID() + "&rand_code="
							+ myApp.getRandCode() + "&old_pwd="
							+ Uri.encode(strOldPwd) + "&new_pwd="
							+ Uri.encode(strNewPwd)
							+ "&versions=" + myApp.getVersion()
							+"&stype=3";
			
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse;
			HttpEntity httpEntity;
			String result = null;
			try {
				httpResponse = httpClient.execute(httpGet, localContext);
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					// A cancel that arrives during the request stops the task before the body is
					// parsed.
					if(isCancelled()){
						return null;
					}
					httpEntity = httpResponse.getEntity();
			        result = EntityUtils.toString(httpEntity);
			        JSONObject jsonResult = new JSONObject(result);
			        int nCmdCode = jsonResult.optInt("code");
					// Only a "code" of 50200 returns the body, so it is the only case where
					// onPostExecute saves anything; 50500 and 50501 publish their own error codes.
					if(nCmdCode == 50200){
						//修改成功
						publishProgress(CONFIRM_SUCCESS);
						return result;
					}else if(nCmdCode == 50500){
						publishProgress(CONFIRM_ERROR);
						return null;
					}else if(nCmdCode ==50501){
						publishProgress(VERSION_UPDATE);
			        	return null;
					}else{
						// Any other code shows "unknown error" and then falls through to the final
						// return null.
						publishProgress(SERVER_ERROR);
					}
				}else{
					// A non-OK HTTP status shows no toast and returns null.
					httpGet.abort();
				}
			}catch (UnknownHostException ex) {
				ex.printStackTrace();
				Log.e(TAG, "修改密码线程网络错误,return");
				publishProgress(NETWORK_ERROR);
				return null;
			}catch (Exception ex ) {
				ex.printStackTrace();
				Log.e(TAG, "修改密码线程异常,return");
				publishProgress(SERVER_ERROR);
				return null;
			}finally {
				// The connection manager is shut down on every path, including the early returns.
				httpClient.getConnectionManager().shutdown();
			}
			
			return null;
		}
	
		//耗时操作的进度更新
		@Override
		protected void onProgressUpdate(Integer... values) {
			// This runs on the UI thread, so toasts are safe to show here; the application context
			// is used.
			switch(values[0]){
			case NETWORK_ERROR:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_LONG).show();
				break;
			case CONFIRM_ERROR:
				Toast.makeText(mContext, "旧密码填写错误!", Toast.LENGTH_SHORT).show();
				break;
			case SERVER_ERROR:
				Toast.makeText(mContext, "未知异常", Toast.LENGTH_LONG).show();
				break;
			case CONFIRM_SUCCESS:
				Toast.makeText(mContext, "修改成功", Toast.LENGTH_LONG).show();
				break;
			case VERSION_UPDATE:
				Toast.makeText(mContext, "验证码错误,操作不成功,请登出", Toast.LENGTH_LONG).show();
				break;
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A non-null result always means the server replied with 50200.
			if(result != null){
				try {
					SharedPreferences sp = getSharedPreferences("User_Info", MODE_PRIVATE);
					JSONObject jsonObjResult = new JSONObject(result);
					SharedPreferences.Editor editor = sp.edit();
					// The new rand code is saved to preferences and to MyApp, so later requests
					// use it; a missing key skips the rest of this block through the JSONException
					// catch.
					editor.putString("Rand_Code", jsonObjResult.getString("rand_code"));
					JSONObject jsonUserInfo = jsonObjResult.getJSONObject("user_info");
					editor.putString("Password", jsonUserInfo.getString("pwd"));
					editor.commit();
					myApp.setRandCode(jsonObjResult.getString("rand_code"));
				}catch (JSONException e) {
					e.printStackTrace();
				}
				// The first-login redirect runs even when the JSON parse above failed, because it
				// sits outside the try.
				if(mIsFirstLogin){
					SharedPreferences sp = getSharedPreferences("User_Info", MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("Is_LogAuto", true);//自动登录
					editor.putInt("One_Login", 1);
					editor.commit();
			    	Intent it = new Intent(ModifyPasswordActivity.this, MainActivity.class);
			    	it.putExtra("Diary_Form_List", (Serializable)diaryList);
			    	startActivity(it);
			    	finish();
				}
		    	
			}
			// Reached for null results as well, so the dialog closes after every failure too.
			if(mProgressDialog != null && mProgressDialog.isShowing()){
        		mProgressDialog.dismiss();
        	}
		}
	}
    //首次登录时提示先设置新密码
    private void showFirstTips(){
    	
		// The only button just closes the dialog, which lets the user carry on with the form.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提醒");
		builder.setMessage("首次登录，请先设置新密码");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int whichbutton) {
			}
		});

		builder.create();
		builder.show();				    	
    }
}
