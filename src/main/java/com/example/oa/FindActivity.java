/*
 * Runs a three-step password reset. An 11-character mobile number is sent to request a code, and
 * the reply's list_info fills strCaptchaIndex, strCaptcha and user data in MyApp. The user's
 * 4-character entry is then checked with that index plus MyApp's user id and rand code; on success
 * the screen swaps to the new-password layout. The final request sends the stored index and code
 * with the new password and closes the activity when the server answers "70200". Each step runs as
 * an AsyncTask whose failures surface through publishProgress as toasts.
 */
package com.example.oa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.util.JSONHelper;
import com.example.oa.util.MyApp;

import org.json.JSONObject;

import java.net.URLEncoder;

public class FindActivity extends Activity {

	private LinearLayout llGetCaptcha;
	private EditText edtCaptcha;
	private Button btnGetCaptcha;
	private Button btnGetConfirm;
	private LinearLayout llNewPwd;
	private EditText edtNewPwd;
	private EditText edtConfirm;
	private Button btnNewConfirm;
	private FindCountDownTimer timer;
	/**
	 * Set only by parseCaptchaInfo from the get-code reply. strCaptchaIndex is sent by both later
	 * requests and shown in the code hint; strCaptcha is sent by SetNewPwdTask.
	 */
	private String strCaptchaIndex;
	private String strCaptcha;
	private Context mContext = null;

	/** 获取验证码操作成功 */
	private final static int GET_CAPTCHA_SUCCESS = -9;
	/** 获取验证码操作超时 */
	private final static int GET_CAPTCHA_TIME_OUT = -10;
	/** 获取验证码操作失败-服务器异常 */
	private final static int GET_CAPTCHA_EXCEPTION = -6;
	/** 获取验证码操作失败-手机不存在 */
	private final static int GET_CAPTCHA_CHECK_ERROR = -8;
	/** 获取验证码操作失败-未知 */
	private final static int GET_CAPTCHA_UNKNOWN = -7;
	/** 校验验证码操作成功 */
	private final static int CHECK_CAPTCHA_SUCCESS = -4;
	/** 校验验证码操作超时 */
	private final static int CHECK_CAPTCHA_TIME_OUT = -5;
	/** 校验验证码操作失败-服务器异常 */
	private final static int CHECK_CAPTCHA_EXCEPTION = -1;
	/** 校验验证码操作失败-激活码错误 */
	private final static int CHECK_CAPTCHA_CHECK_ERROR = -3;
	/** 校验验证码操作失败-未知 */
	private final static int CHECK_CAPTCHA_UNKNOWN = -2;
	/** 修改密码操作成功 */
	private final static int SET_PASSWORD_SUCCESS = 2;
	/** 修改密码操作超时 */
	private final static int SET_PASSWORD_TIME_OUT = 1;
	/** 修改密码操作失败-服务器异常 */
	private final static int SET_PASSWORD_EXCEPTION = 5;
	/** 修改密码操作失败-激活码错误 */
	private final static int SET_PASSWORD_CHECK_ERROR = 3;
	/** 修改密码操作失败-未知 */
	private final static int SET_PASSWORD_UNKNOWN = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.find_activity);
		mContext = getApplicationContext();
		iniView();
	}

	public void onClick_find_back(View v) {
		this.finish();
	}

	private void iniView() {
		// The timer runs 60 000 ms with a 1 000 ms tick, so the get-code button stays locked for
		// up to one minute after each request unless a success or timeout cancels the timer.
		timer = new FindCountDownTimer(60000, 1000);

		llGetCaptcha = (LinearLayout) findViewById(R.id.find_layout_get_captcha);
		final EditText edtMobile = (EditText) findViewById(R.id.find_edt_mobile);
		edtCaptcha = (EditText) findViewById(R.id.find_edt_captcha);
		btnGetCaptcha = (Button) findViewById(R.id.find_btn_get_captcha);
		btnGetConfirm = (Button) findViewById(R.id.get_captcha_layout_btn_confirm);
		btnGetConfirm.setClickable(false);

		llNewPwd = (LinearLayout) findViewById(R.id.find_layout_set_new_password);
		edtNewPwd = (EditText) findViewById(R.id.set_new_password_layout_edit_input);
		edtConfirm = (EditText) findViewById(R.id.set_new_password_layout_edit_confirm);
		btnNewConfirm = (Button) findViewById(R.id.set_new_password_layout_btn_confirm);

		btnGetCaptcha.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String strMobile = null;

				strMobile = edtMobile.getText().toString().trim();

				// The trimmed input must be non-empty and exactly 11 characters long. Only its
				// length is checked, not whether it contains digits.
				if (TextUtils.isEmpty(strMobile)) {
					Toast.makeText(FindActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				} else if (strMobile.length() != 11) {
					Toast.makeText(FindActivity.this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
				} else {
					// The timer starts before the request, so the button is locked during the
					// call. GetCaptchaTask re-reads the mobile field itself in onPreExecute.
					timer.start();
					new GetCaptchaTask().execute();
				}
			}
		});

		btnGetConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String strText = edtCaptcha.getText().toString().trim();
				// The typed code must be exactly 4 characters after trimming. CheckCaptchaTask
				// reads it again from the field.
				if (TextUtils.isEmpty(strText)) {
					Toast.makeText(FindActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
				} else if (strText.length() != 4) {
					Toast.makeText(FindActivity.this, "请输入4位验证码", Toast.LENGTH_SHORT).show();
				} else {
					new CheckCaptchaTask().execute();
				}
			}
		});

		btnNewConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String strNewPwd = edtNewPwd.getText().toString().trim();
				String strNewConfirm = edtConfirm.getText().toString().trim();

				// If either password field is empty, the click does nothing and shows no message.
				// Only two equal, non-empty values start SetNewPwdTask.
				if (!TextUtils.isEmpty(strNewPwd) && !TextUtils.isEmpty(strNewConfirm)) {
				    if (!strNewConfirm.equals(strNewPwd)) {
						Toast.makeText(FindActivity.this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
					} else {
						new SetNewPwdTask().execute();
					}
				}
			}
		});
	}

	private class FindCountDownTimer extends CountDownTimer {

		public FindCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Runs once per second. The remaining seconds come from integer division, so 59 400 ms
			// left shows as 重新获取 (59).
			btnGetCaptcha.setClickable(false);
			btnGetCaptcha.setText(new StringBuilder().append("重新获取").append(" (").append(millisUntilFinished / 1000)
					.append(")"));
		}

		@Override
		public void onFinish() {
			// On expiry the label and clickability are restored, allowing a new request.
			btnGetCaptcha.setText("获取验证码");
			btnGetCaptcha.setClickable(true);
		}

	}

	private class GetCaptchaTask extends AsyncTask<String, Integer, Integer> {

		private ProgressDialog mProgressDialog;
		private String strMobile;

		@Override
		protected void onPreExecute() {
			// The mobile number is read here on the UI thread because doInBackground must not
			// touch views.
			EditText edtMobile = (EditText) findViewById(R.id.find_edt_mobile);
			strMobile = edtMobile.getText().toString().trim();
			// Shows an indeterminate, non-cancelable dialog with an empty title and message.
			// onPostExecute dismisses it on every path.
			mProgressDialog = ProgressDialog.show(FindActivity.this, "", "", true);
			mProgressDialog.setCancelable(false);
		}

		@Override
		protected Integer doInBackground(String... params) {
			int nReturn = 0;
			MyApp oaApp = (MyApp) getApplication();
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("http://api.example/").append("?mod=getpwd&fun=sendcode")
						.append("&versions=").append(oaApp.getVersion()).append("&mobile=")
						.append(URLEncoder.encode(strMobile, "UTF-8"))
						.append("&stype=").append(3);

				// A null reply is treated as a timeout. Otherwise "code" selects the outcome, and
				// a missing code throws a JSONException that is caught and reported as unknown.
				JSONObject jsonObjResult = JSONHelper.getJSONObject(sb.toString());

				if (jsonObjResult == null) {
					publishProgress(GET_CAPTCHA_TIME_OUT);
				} else {
					// On "70200", parseCaptchaInfo stores the index, code and user data before
					// nReturn becomes 1, so onPostExecute can read strCaptchaIndex.
					if (jsonObjResult.getString("code").equals("70200")) {
						JSONObject jsonListInfo = jsonObjResult.getJSONObject("list_info");
						parseCaptchaInfo(jsonListInfo);
						nReturn = 1;
					} else if (jsonObjResult.getString("code").equals("70403")) {
						publishProgress(GET_CAPTCHA_CHECK_ERROR);
					} else if (jsonObjResult.getString("code").equals("50501")) {
						publishProgress(GET_CAPTCHA_EXCEPTION);
					} else {
						publishProgress(GET_CAPTCHA_UNKNOWN);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(GET_CAPTCHA_UNKNOWN);
			}
			return nReturn;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread for each publishProgress value. Only the timeout case cancels
			// the timer and unlocks the get-code button, so other failures leave it counting down.
			switch (progress[0]) {
			case GET_CAPTCHA_EXCEPTION:
				Toast.makeText(mContext, "获取验证码失败", Toast.LENGTH_LONG).show();
				break;
			case GET_CAPTCHA_CHECK_ERROR:
				Toast.makeText(mContext, "您输入的手机号不存在，请重新输入", Toast.LENGTH_LONG).show();
				break;
			case GET_CAPTCHA_TIME_OUT:
				timer.cancel();
				btnGetCaptcha.setClickable(true);
				Toast.makeText(mContext, "获取超时，请重新获取验证码", Toast.LENGTH_LONG).show();
				break;
			case GET_CAPTCHA_SUCCESS:
				Toast.makeText(mContext, "获取验证码成功", Toast.LENGTH_LONG).show();
				break;
			case GET_CAPTCHA_UNKNOWN:
				Toast.makeText(mContext, "获取验证码失败", Toast.LENGTH_LONG).show();
				break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Success stops the countdown early, unlocks both buttons and puts the server's code
			// index into the hint; for example, codenum "3" gives 请输入序号为3的验证码.
			if (result == 1) {
				timer.cancel();
				btnGetCaptcha.setText("获取验证码");
				btnGetCaptcha.setClickable(true);
				btnGetConfirm.setClickable(true);
				final String s = strCaptchaIndex;
				edtCaptcha.setHint("请输入序号为" + s + "的验证码");
			}
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}

	}

	private class CheckCaptchaTask extends AsyncTask<String, Integer, Integer> {

		private ProgressDialog mProgressDialog;
		private String strCaptcha;

		@Override
		protected void onPreExecute() {
			// This task's own strCaptcha field shadows the activity field. The typed code is what
			// gets sent, while the server-supplied value stays untouched for SetNewPwdTask.
			EditText edtCaptcha = (EditText) findViewById(R.id.find_edt_captcha);
			strCaptcha = edtCaptcha.getText().toString().trim();
			mProgressDialog = ProgressDialog.show(FindActivity.this, "", "", true);
			mProgressDialog.setCancelable(false);
		}

		@Override
		protected Integer doInBackground(String... params) {
			int nReturn = 0;
			MyApp oaApp = (MyApp) getApplication();
			try {
				StringBuilder sb = new StringBuilder();
				// Besides the typed code, the request carries strCaptchaIndex and MyApp's user id
				// and rand code, all of which parseCaptchaInfo set during the get-code step.
				sb.append("http://api.example/").append("?mod=getpwd&fun=getcode")
						.append("&versions=").append(oaApp.getVersion()).append("&user_id=").append(oaApp.getUserID())
						.append("&rand_code=").append(oaApp.getRandCode()).append("&codenum=").append(strCaptchaIndex)
						.append("&mobilecode=").append(URLEncoder.encode(strCaptcha, "UTF-8")).append("&stype=")
						.append(3);

				JSONObject jsonObjResult = JSONHelper.getJSONObject(sb.toString());

				if (jsonObjResult == null) {
					publishProgress(CHECK_CAPTCHA_TIME_OUT);
				} else {
					// Only "70200" yields 1. The other codes map to the CHECK_* values handled in
					// onProgressUpdate.
					if (jsonObjResult.getString("code").equals("70200")) {
						nReturn = 1;
						publishProgress(CHECK_CAPTCHA_SUCCESS);
					} else if (jsonObjResult.getString("code").equals("70403")) {
						publishProgress(CHECK_CAPTCHA_CHECK_ERROR);
					} else if (jsonObjResult.getString("code").equals("50501")) {
						publishProgress(CHECK_CAPTCHA_EXCEPTION);
					} else {
						publishProgress(CHECK_CAPTCHA_UNKNOWN);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(CHECK_CAPTCHA_UNKNOWN);

			}
			return nReturn;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The server-exception, check-error and unknown cases all show the same failure toast.
			// The timeout case also unlocks the get-code button.
			switch (progress[0]) {
			case CHECK_CAPTCHA_EXCEPTION:
				Toast.makeText(mContext, "校验失败", Toast.LENGTH_LONG).show();
				break;
			case CHECK_CAPTCHA_CHECK_ERROR:
				Toast.makeText(mContext, "校验失败", Toast.LENGTH_LONG).show();
				break;
			case CHECK_CAPTCHA_TIME_OUT:
				timer.cancel();
				btnGetCaptcha.setClickable(true);
				Toast.makeText(mContext, "校验超时，请重新获取验证码", Toast.LENGTH_LONG).show();
				break;
			case CHECK_CAPTCHA_SUCCESS:
				Toast.makeText(mContext, "校验成功", Toast.LENGTH_LONG).show();
				break;
			case CHECK_CAPTCHA_UNKNOWN:
				Toast.makeText(mContext, "校验失败", Toast.LENGTH_LONG).show();
				break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
			// On success the captcha layout is hidden and the new-password layout is shown,
			// labelled with MyApp's company code and account.
			if (result == 1) {
				llGetCaptcha.setVisibility(View.GONE);
				llNewPwd.setVisibility(View.VISIBLE);
				MyApp myApp = (MyApp) getApplication();
				TextView tvComCode = (TextView) findViewById(R.id.set_new_password_layout_tv_com_code);
				TextView tvUser = (TextView) findViewById(R.id.set_new_password_layout_tv_user);
				tvComCode.setText(myApp.getComCode());
				tvUser.setText(myApp.getAccount());
			}
		}

	}

	private class SetNewPwdTask extends AsyncTask<String, Integer, Integer> {

		private ProgressDialog mProgressDialog;
		private String strNewPwd;

		@Override
		protected void onPreExecute() {
			// Reads the confirmation field, which the click handler already required to equal the
			// first password.
			strNewPwd = edtConfirm.getText().toString().trim();
			mProgressDialog = ProgressDialog.show(FindActivity.this, "", "", true);
			mProgressDialog.setCancelable(false);
		}

		@Override
		protected Integer doInBackground(String... params) {
			int nReturn = 0;
			MyApp oaApp = ((MyApp) getApplication());
			try {
				StringBuilder sb = new StringBuilder();
				// The code sent here is the activity's strCaptcha, the value parseCaptchaInfo took
				// from the get-code reply, sent next to the same index.
				sb.append("http://api.example/").append("?mod=getpwd&fun=setpwd")
						.append("&user_id=").append(oaApp.getUserID()).append("&rand_code=").append(oaApp.getRandCode())
						.append("&codenum=").append(strCaptchaIndex).append("&mobilecode=").append(strCaptcha)
						.append("&new_pwd=").append(URLEncoder.encode(strNewPwd, "UTF-8")).append("&versions=")
						.append(oaApp.getVersion()).append("&stype=").append(3);

				JSONObject jsonObjResult = JSONHelper.getJSONObject(sb.toString());

				if (jsonObjResult == null) {
					publishProgress(SET_PASSWORD_TIME_OUT);
				} else {
					// "70200" yields 1 with no toast. Other codes are reported through the SET_*
					// values.
					if (jsonObjResult.getString("code").equals("70200")) {
						nReturn = 1;
					} else if (jsonObjResult.getString("code").equals("70403")) {
						publishProgress(SET_PASSWORD_CHECK_ERROR);
					} else if (jsonObjResult.getString("code").equals("50501")) {
						publishProgress(SET_PASSWORD_EXCEPTION);
					} else {
						publishProgress(SET_PASSWORD_UNKNOWN);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(SET_PASSWORD_UNKNOWN);
			}
			return nReturn;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			switch (progress[0]) {
			case SET_PASSWORD_EXCEPTION:
				Toast.makeText(mContext, "修改密码失败", Toast.LENGTH_SHORT).show();
				break;
			case SET_PASSWORD_CHECK_ERROR:
				Toast.makeText(mContext, "修改密码失败", Toast.LENGTH_SHORT).show();
				break;
			case SET_PASSWORD_TIME_OUT:
				timer.cancel();
				btnGetCaptcha.setClickable(true);
				Toast.makeText(mContext, "提交修改超时，请重新修改", Toast.LENGTH_SHORT).show();
				break;
			case SET_PASSWORD_SUCCESS:
				Toast.makeText(mContext, "修改密码成功", Toast.LENGTH_SHORT).show();
				break;
			case SET_PASSWORD_UNKNOWN:
				Toast.makeText(mContext, "修改密码失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
			// Success closes the activity. On failure the form stays open for another attempt.
			if (result == 1) {
				FindActivity.this.finish();
			}
		}

	}

	/**
	 * 封装用户数据保存到myApp
	 * 
	 * @param jsonListInfo
	 */
	private void parseCaptchaInfo(JSONObject jsonListInfo) {

		MyApp myApp = (MyApp) getApplication();

		try {
			// Called from GetCaptchaTask.doInBackground, so it runs off the UI thread. optString
			// returns "" and optInt returns 0 for missing keys, so absent fields are stored as
			// empty or zero rather than failing.
			String user = jsonListInfo.optString("user");
			String com_code = jsonListInfo.optString("com_code");
			int user_id = jsonListInfo.optInt("user_id");
			String rand_code = jsonListInfo.optString("rand_code");
			String com_name = jsonListInfo.optString("com_name");
			final String captcha_index = jsonListInfo.optString("codenum");
			final String captcha = jsonListInfo.optString("mobilecode");
			// These two fields are read later by onPostExecute and by both later tasks.
			strCaptcha = captcha;
			strCaptchaIndex = captcha_index;
			myApp.setUser(user);
			myApp.setComCode(com_code);
			myApp.setUserId(user_id);
			myApp.setRandCode(rand_code);
			myApp.setComName(com_name);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
