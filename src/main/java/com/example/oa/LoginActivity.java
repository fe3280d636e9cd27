/*
 * Drives the sign-in screen of an office client. It checks company code, account and password,
 * sends them to a login web service on a worker thread, and routes the reply to the main thread
 * through LoginHandler. A successful reply is written to the "User_Info" preferences, the MyApp
 * object and static MyConstant fields. Then a database file per company and user is opened, diary
 * forms are fetched when their version differs, and GetStaffTask reloads the staff directory when
 * its version is newer. Navigation then goes to MainActivity, or to the password change screen on
 * a first login; saved preferences allow auto-login on later launches, and the class also serves
 * as the database upgrade callback.
 */
package com.example.oa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.oa.bean.Album;
import com.example.oa.bean.Diary;
import com.example.oa.bean.DiaryForm;
import com.example.oa.bean.DiaryReply;
import com.example.oa.bean.Dynamic;
import com.example.oa.bean.NoticeDepm;
import com.example.oa.bean.NoticeDetail;
import com.example.oa.bean.NoticeListItems;
import com.example.oa.bean.NoticeStaff;
import com.example.oa.bean.Picture;
import com.example.oa.bean.Registration;
import com.example.oa.bean.Reply;
import com.example.oa.bean.TaskDetail;
import com.example.oa.bean.TaskListItems;
import com.example.oa.bean.WaitInfo;
import com.example.oa.bean.WaitNoticeTask;
import com.example.oa.bean.WaitTogether;
import com.example.oa.common.MyConstant;
import com.example.oa.dao.OADao;
import com.example.oa.setting.ModifyPasswordActivity;
import com.example.oa.util.JSONHelper;
import com.example.oa.util.MyApp;
import com.example.oa.util.NetworkUtil;
import com.example.oa.util.SoftKeyboardUtil;
import com.example.oa.vo.DiaryFormVo;
import com.example.oa.vo.WaitTogetherVo;
import com.example.oa.webservice.ClientRequest;
import com.example.oa.webservice.ServiceUrl;
import com.example.oa.widget.BaseFragmentActivity;
import com.example.oa.widget.ClearableEditText;
import com.example.oa.widget.ResizeLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.DatabaseHelper;
import com.orm.androrm.Model;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录Activity Activity名称：LoginActivity
 */
public class LoginActivity extends BaseFragmentActivity implements DatabaseHelper.DatabaseUpgradeIntf{

	private ClearableEditText edtComCode;
	private ClearableEditText edtUser;
	private ClearableEditText edtPassword;
	private ImageView ivLogo;
	private ProgressDialog mProgressDialog;
	private DisplayImageOptions options;
	
	/**
	 * Set while a login request or staff download is in progress, so another tap on the login
	 * button shows a dialog but starts no second LoginThread; cleared by LoginHandler and by
	 * GetStaffTask.onPostExecute.
	 */
	private boolean mIsRunning = false;
	/**
	 * Static so the worker thread can post to it; recreated in every onCreate on the main looper,
	 * so login results are handled on the UI thread.
	 */
	private static Handler msgHandler;
	/***输入框布局改变处理器*/
	private static InputHandler iptHandler;
	
	/**
	 * Message codes LoginThread posts to LoginHandler; each selects one branch of handleMessage.
	 */
	private static final int LOGIN_FAIL = 0;
	private static final int LOGIN_CHECK_ERROR = 1;
	private static final int LOGIN_UNKNOWN = 2;
	private static final int LOGIN_OVER = 3;
	private static final int VERSION_UPDATE = 4;
	private static final int LOGIN_TIME_OUT = 5;
	
	/**输入框布局改变状态：弹出输入法*/
	private static final int SMALLER = 2;
	/**输入框布局改变状态：隐藏输入法*/
	private static final int BIGGER = 1;
	/**输入框布局改变操作类型标记*/
	private static final int MSG_RESIZE = 1;
	/**输入框布局改变判定阀值*/
	private static final int HEIGHT_THRESHOLD = 150;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		// Both handlers are bound to the looper of the thread running onCreate, the main thread,
		// and hold this activity only through a weak reference.
		Looper looper = Looper.myLooper();
		msgHandler = new LoginHandler(this, looper);
		iptHandler = new InputHandler(this, looper);
		
		// The bundled logo is used while loading, for an empty URL and on failure, so the logo
		// view always shows an image.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.login_logo)
		.showImageForEmptyUri(R.drawable.login_logo)
		.showImageOnFail(R.drawable.login_logo)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
		iniView();
		Bundle bundle = getIntent().getExtras();
		SharedPreferences sp = getSharedPreferences(
				"User_Info", MODE_PRIVATE);
		// Runs after iniView because it may fill the edit texts and the logo view, or leave this
		// screen at once through auto-login.
		iniLogin(bundle, sp);
		
		ResizeLayout layout = (ResizeLayout)findViewById(R.id.login_resizeLayout);
		layout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// Defaults to BIGGER; only a shrink larger than HEIGHT_THRESHOLD counts as the
				// keyboard opening. For example oldh 1200 and h 700 differ by 500, so SMALLER is
				// sent and the logo hides; a shrink of 100, or any growth, sends BIGGER.
				int change = BIGGER;
				if (HEIGHT_THRESHOLD < oldh - h){
					change = SMALLER;
				}
				Message msg = new Message();
				msg.what = MSG_RESIZE;
				msg.arg1 = change;
				iptHandler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * 按键事件监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key down finishes the activity and then ends the whole process; every other key
		// gets the default handling and its result.
		boolean flag = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/**
	 * 登录按钮点击监听
	 */
	public void onClick_login(View v) {
		// The company code is not trimmed, unlike account and password, so surrounding spaces are
		// sent as typed. Checks stop at the first failure in this order: empty company code, empty
		// account, empty password, password shorter than 6 characters.
		String strComCode = edtComCode.getText().toString();
		String strUser = edtUser.getText().toString().trim();
		String strPwd = edtPassword.getText().toString().trim();

		if (strComCode.length() == 0) {
			// 设置震动动画
			edtComCode.setShakeAnimation();
			Toast.makeText(getApplicationContext(), "请输入企业编号",
					Toast.LENGTH_SHORT).show();
		} else if (strUser.length() == 0) {
			edtUser.setShakeAnimation();
			Toast.makeText(getApplicationContext(), "请输入个人帐号/手机号",
					Toast.LENGTH_SHORT).show();
		} else if (strPwd.length() == 0) {
			edtPassword.setShakeAnimation();
			Toast.makeText(getApplicationContext(), "请输入密码",
					Toast.LENGTH_SHORT).show();
		} else if (strPwd.length() < 6) {
			Toast.makeText(getApplicationContext(), "密码长度少于6个字符",
					Toast.LENGTH_SHORT).show();

		} else {
			SoftKeyboardUtil.hideSoftKeyboard(this);
			startLoginThread();
		}
	}
	
	/**
	 * 开启登录线程
	 */
	private void startLoginThread() {
		// Without a connection only a toast appears and no dialog is created. The dialog can be
		// cancelled, but that does not stop a running LoginThread, whose result still reaches
		// LoginHandler.
		if (NetworkUtil.isNetworkConnected(this)) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("正在登录...");
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(true);
			mProgressDialog.show();

			// A dialog is created on every call, but a new thread starts only when mIsRunning is
			// false.
			if (!mIsRunning) {
				mIsRunning = true;
				new LoginThread().start();
			}
		} else {
			Toast.makeText(getApplicationContext(), "网络连接不可用，请稍候登录",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 忘记密码监听
	 */
	public void onClick_forget_password(View v) {
		Intent intent = new Intent(LoginActivity.this,
				FindActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 初始化控件
	 */
	private void iniView() {
		ivLogo = (ImageView)findViewById(R.id.login_iv_logo);
		edtComCode = (ClearableEditText) LoginActivity.this
				.findViewById(R.id.login_edit_com_code);
		edtUser = (ClearableEditText) LoginActivity.this
				.findViewById(R.id.login_edit_user);
		edtPassword = (ClearableEditText) LoginActivity.this
				.findViewById(R.id.login_edit_password);
	}
	
	/**
	 * 初始化登陆信息
	 * @param bundle
	 * @param sp
	 */
	private void iniLogin(Bundle bundle, SharedPreferences sp) {
		// A null bundle means the activity was started without extras; any extras go straight to
		// pre-filling. One_Login reads 0 when never saved, so a fresh install only checks the
		// network and waits for manual entry; otherwise Is_LogAuto chooses between auto-login and
		// pre-filling.
		if (bundle == null) {
			int oneLogin = sp.getInt("One_Login", 0);
			if (oneLogin == 0)
				CheckNetworkState();
			else {
				boolean is_LogAuto = sp.getBoolean("Is_LogAuto", false);
				if (is_LogAuto) {
					LogAuto(sp);
				} else {
					setLogoInfo(sp);
				}
			}
		} else
			setLogoInfo(sp);
	}
	
	/**
	 * 设置登录Logo信息
	 * @param sp
	 */
	private void setLogoInfo(SharedPreferences sp) {
		// The saved logo is loaded only when a URL was stored; otherwise the default image set in
		// onCreate stays.
		String strLogoUrl = sp.getString("Logo_Url", "");
		if (!TextUtils.isEmpty(strLogoUrl)) {
			imageLoader.displayImage(strLogoUrl, ivLogo, options);
		}
		String strComCode = sp.getString("Com_Code", "");
		String strUser = sp.getString("User", "");
		// Each field is filled only when the other saved value is non-empty, so both are restored
		// together or neither is; the cursor is then placed at the end of the text.
		if (!TextUtils.isEmpty(strUser)) {
			edtComCode.setText(strComCode);
			if (strComCode.length() > 0)
				edtComCode.setSelection(strComCode.length());

		}
		if (!TextUtils.isEmpty(strComCode)) {
			edtUser.setText(strUser);
			if (strUser.length() > 0)
				edtUser.setSelection(strUser.length());
		}
	}
	
	/**
	 * 自动登录
	 * @param sp
	 */
	private void LogAuto(SharedPreferences sp) {
		// Auto-login relies on the saved session: constants and the local database are set up from
		// MyApp, diary forms are read from the local table, and MainActivity opens at once.
		MyApp myApp = (MyApp) getApplication();
		// 初始化常量
		iniConstant(myApp);
		// 初始化本地数据库
		initDB(myApp.getComCode(),myApp.getAccount());

		List<DiaryFormVo> list = DiaryFormDBHelper.queryAllDiaryForms(LoginActivity.this);
		// 后台线程中请求登录接口，不等待结果
		new Thread(new Runnable() {
			@Override
			public void run() {
				MyApp myApp = (MyApp) getApplication();
				SharedPreferences sp = getSharedPreferences(
						"User_Info", MODE_PRIVATE);
				String strComCode = sp.getString("Com_Code", "");
				String strUser = sp.getString("User", "");
				String strPwd = sp.getString("Password", "");

				StringBuilder sb = new StringBuilder();
				sb.append("http://rest.oa-service.example/");
				sb.append("?mod=login&fun=login");
				sb.append("&user=");
				sb.append(Uri.encode(strUser));
				sb.append("&pwd=");
				sb.append(Uri.encode(strPwd));
				sb.append("&com_code=");
				sb.append(Uri.encode(strComCode));
				sb.append("&versions=");
				sb.append(myApp.getVersion());
				sb.append("&token=");
				sb.append(MyApp.TOKEN);
				sb.append("&stype=");
				sb.append(3);

				try {
					JSONHelper.getJSONObject(sb.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.putExtra("Diary_Form_List",(Serializable)list);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 网络未连接提示
	 */
	public void CheckNetworkState() {
		// Only warns when there is no connection; startLoginThread checks the network again on
		// every attempt.
		boolean flag = NetworkUtil.isNetworkConnected(this);
		if (!flag) {
			showTips();
		}
	}
	
	/**
	 * 显示提示网络不可用的Dialog
	 */
	private void showTips() {
		// The positive button opens the system wireless settings; the negative button only closes
		// the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("没有可用网络");
		builder.setMessage("当前网络不可用，是否设置网络?");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 显示手机自带的无线网络设置界面
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * 获取人员数据
	 * @param oneLogin 是否第一次登录
	 * @param formList 日志表单数据
	 */
	private void startStaffTask(int oneLogin,List<DiaryFormVo> formList) {
		// Runs the staff download as an AsyncTask; its onPostExecute decides whether to navigate
		// or stay here.
		GetStaffTask depmStaff = new GetStaffTask(oneLogin, formList);
		depmStaff.execute();
	}
	
	/**
	 * 跳转主页面
	 * @param oneLogin 是否第一次登录
	 * @param formList 日志表单数据
	 */
	private void startActivity(int oneLogin,List<DiaryFormVo> formList) {
		Intent intent = new Intent();
		// A oneLogin other than 0 opens MainActivity with the forms. 0 opens
		// ModifyPasswordActivity with First_Login set and the password still typed in the field.
		// Both paths finish this activity.
		if (oneLogin != 0) {
			intent.setClass(this, MainActivity.class);
			intent.putExtra("Diary_Form_List",(Serializable)formList);
		} else {
			String strPwd = edtPassword.getText().toString().trim();
			intent.setClass(this, ModifyPasswordActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("First_Login", true);
			bundle.putString("pwd", strPwd);
			bundle.putSerializable("Diary_Form_List",(Serializable)formList);
			intent.putExtras(bundle);
		}
		startActivity(intent);
		finish();
	}
	
	/**
	 * 更新人员表版本
	 * @param userVersion 版本号
	 */
	private void updateStaffVersion (int userVersion) {
		// Points the adapter at MyConstant.DB_NAME, which iniConstant must have set, before
		// reading the single waittogether row.
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getApplicationContext());
		SelectStatement ss = new SelectStatement();
		ss.select("*");
		ss.from("waittogether");
		adapter.open();
		Cursor cs = adapter.query(ss);
		WaitTogetherVo together = CreateVoBySqlite.cursor2VO(cs, WaitTogetherVo.class);
		// With no row, a new WaitTogether holding the version is saved. Otherwise the mId at the
		// cursor's current position selects the row whose userVersion is overwritten.
		if (together == null) {
			WaitTogether wt = new WaitTogether();
			wt.setUserVersion(userVersion);
			wt.save(this);
		}else {
			int mId = cs.getInt(cs.getColumnIndexOrThrow("mId"));
			Where where = new Where();
			where.and(new Statement("mId", "=", mId));
			ContentValues cv = new ContentValues();
			cv.put("userVersion", userVersion);
			adapter.doInsertOrUpdate("waittogether", cv, where);
		}
		cs.close();
		adapter.close();
	}
	
	/**
	 * 清空表
	 * @param tableName 表名
	 * @return 删除的行数
	 */
	private int clearTable (String tableName) {
		// A null where clause deletes every row of the table; the returned count is the number of
		// rows removed.
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getApplicationContext());
		return adapter.delete(tableName, null);
	}
	
	/**
	 * 检查人员版本号是否最新
	 * @param activity Activity
	 * @param newVersion 最新版本号
	 * @param isForce 是否强制获取
	 * @return true为不是最新版本，false为最新版本
	 */
	private static boolean checkStaffNew (Activity activity,int newVersion,boolean isForce) {
		// Returns true, meaning staff must be reloaded, when isForce is set, when no waittogether
		// row exists, or when newVersion is above the stored one. With a stored 3, newVersion 3
		// gives false and 4 gives true. The cursor and adapter are closed before the comparison.
		boolean ret = true;
		if (!isForce) {
			DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
			DatabaseAdapter adapter = DatabaseAdapter.getInstance(activity.getApplicationContext());
			SelectStatement ss = new SelectStatement();
			ss.select("*");
			ss.from("waittogether");
			adapter.open();
			Cursor cs = adapter.query(ss);
			WaitTogetherVo together = CreateVoBySqlite.cursor2VO(cs, WaitTogetherVo.class);
			cs.close();
			adapter.close();
			if (together != null && newVersion <= together.getUserVersion())
				ret = false;
		}
		return ret;
	}
	
	/**
	 * 获取日志表单
	 * @param activity Activity
	 * @param myApp MyApp
	 * @return true可以获取日志表单数据，false无法获取日志表单数据
	 */
	private static boolean getFormList(Activity activity, MyApp myApp) {
		// Returns true with no request when the local form version equals the remote one set by
		// parseUserInfo, so the caller reads the forms already stored. A request is made only on a
		// mismatch. A reply code other than 110200, a null reply or any exception returns false,
		// and the caller then keeps an empty list.
		boolean isSuccess = true;
		// 表单版本与服务器最新版本不一致时，重新请求表单
		int localFormVersion = DiaryFormDBHelper
				.queryLocalFormVersion(activity,
						myApp);
		if (localFormVersion != myApp
				.getRemoteFormVersion()) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("http://rest.oa-service.example/");
				sb.append("?mod=form");
				sb.append("&fun=get");
				sb.append("&user_id=");
				sb.append(myApp.getUserID());
				sb.append("&rand_code=");
				sb.append(myApp.getRandCode());
				sb.append("&versions=");
				sb.append(myApp.getVersion());
				sb.append("&stype=");
				sb.append(3);
				JSONObject jsonObjResult = JSONHelper
						.getJSONObject(sb.toString());

				String code = jsonObjResult.optString("code");
				if ("110200".equals(code)) {
					ParseFormJsonData
							.parseFormList(
									activity, jsonObjResult);
				} else {
					isSuccess = false;
				}

			} catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
			}
		}
		return isSuccess;
	}
	
	/**
	 * 解析用户信息
	 * @param jsonObjResult JSONObject
	 * @return 是否首次登录，0表示首次登录，1表示非首次登录
	 */
	private int parseUserInfo(JSONObject jsonObjResult) {
		// editor.clear() removes every earlier key before the new ones are written, so Is_LogAuto
		// survives only if this reply sets it again. MyApp is updated field by field alongside the
		// preferences.
		SharedPreferences sp = getSharedPreferences("User_Info", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		MyApp myApp = (MyApp) getApplication();
		int oneLogin = 0;
		try {
			String strRandCode = jsonObjResult.optString("rand_code");
			editor.putString("Rand_Code", strRandCode);
			myApp.setRandCode(strRandCode);

			// A missing user_info throws here. The catch then leaves oneLogin at 0, and the commit
			// below stores only Rand_Code over the cleared preferences.
			JSONObject jsonUserInfo = jsonObjResult.getJSONObject("user_info");

			String strUser = jsonUserInfo.optString("user");
			editor.putString("User", strUser);
			myApp.setUser(strUser);

			String strName = jsonUserInfo.optString("name");
			editor.putString("Name", strName);
			myApp.setName(strName);

			String strPassword = jsonUserInfo.optString("pwd");
			// The password saved for later auto-login is the value returned by the server, not the
			// text typed in the field.
			editor.putString("Password", strPassword);

			int nUserId = jsonUserInfo.optInt("user_id");
			editor.putInt("User_Id", nUserId);
			myApp.setUserId(nUserId);

			String strComCode = jsonUserInfo.optString("com_code");
			editor.putString("Com_Code", strComCode);
			myApp.setComCode(strComCode);

			int nComId = jsonUserInfo.optInt("com_id");
			editor.putInt("Com_Id", nComId);

			String strComName = jsonUserInfo.optString("com_name");
			editor.putString("Com_Name", strComName);
			myApp.setComName(strComName);

			String strDepartment = jsonUserInfo.optString("department");
			editor.putString("Department", strDepartment);
			myApp.setDepartment(strDepartment);

			int department_id = jsonUserInfo.optInt("partnameid");
			editor.putInt("Department_Id", department_id);
			myApp.setDepartmentId(department_id);

			String strMobile = jsonUserInfo.optString("mobile");
			editor.putString("Moblie", strMobile);
			myApp.setMobile(strMobile);

			// Kept only in MyApp, not in preferences; getFormList compares it with the local form
			// version.
			int nRemoteFormVersion = jsonUserInfo.optInt("formversion");
			myApp.setRemoteFormVersion(nRemoteFormVersion);

			int isAdmin = jsonUserInfo.optInt("isadmin");
			editor.putInt("Is_Admin", isAdmin);

			String strAdminCode = jsonUserInfo.optString("admin_code");
			editor.putString("Admin_Code", strAdminCode);
			// 存到app对象中
			myApp.setIsAdmin(isAdmin);
			myApp.setAdminCode(strAdminCode);

			// 员工职务
			String strPosition = jsonUserInfo.optString("positiontitle");
			editor.putString("Position", strPosition);
			myApp.setPosition(strPosition);
			// 把人员的职位，赋给静态变量 POSITION
			MyConstant.POSITION = myApp.getPosition();

			// 首次登录标志:0,一次也没登录过.显示更改界面;1,不是首次登录,经过正确验证
			oneLogin = jsonUserInfo.optInt("onelogin");
			editor.putInt("One_Login", oneLogin);
			myApp.setOneLogin(oneLogin);
			// Auto-login is switched on only for logins other than the first; after a first login
			// the key stays unset because of the earlier clear().
			if (oneLogin != 0) {
				editor.putBoolean("Is_LogAuto", true);
			}

			String strUserPicUrl = jsonUserInfo.optString("userpic");
			editor.putString("User_Pic_Url", strUserPicUrl);
			myApp.setUserPicUrl(strUserPicUrl);

			int nSex = jsonUserInfo.optInt("sex");
			editor.putInt("Sex", nSex);
			myApp.setSex(nSex);
			String strLogoUrl = jsonUserInfo.optString("logo");
			editor.putString("Logo_Url", strLogoUrl);
			myApp.setLogoUrl(strLogoUrl);

			// 是否加载高清(大图)
			editor.putBoolean("Hd_Photo", false);

			// 是否加载地图
			editor.putBoolean("Load_Map", true);

			// 初始化常量
			iniConstant(myApp);
			// 初始化本地数据库,确定数据库名称
			initDB(strComCode,strUser);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Commits even after a JSONException, so every key put before the failure is still saved.
		editor.commit();
		return oneLogin;
	}
	
	/**
	 * 初始化数据库
	 * @param com_code 企业编码
	 * @param user 用户名
	 */
	private void initDB(String com_code, String user) {
		// Every model is registered so its table exists in the file named from company code and
		// user before any other database call is made.
		List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
		models.add(Diary.class);
		models.add(DiaryForm.class);
		models.add(DiaryReply.class);
		models.add(Reply.class);
		models.add(Registration.class);
		models.add(Album.class);
		models.add(Picture.class);
		models.add(WaitTogether.class);
		models.add(WaitNoticeTask.class);
		models.add(WaitInfo.class);
		models.add(Dynamic.class);
		models.add(NoticeDepm.class);
		models.add(NoticeStaff.class);
		models.add(NoticeListItems.class);
		models.add(NoticeDetail.class);
		models.add(TaskListItems.class);
		models.add(TaskDetail.class);
		DatabaseAdapter.setDatabaseName(com_code + "_" + user + ".db");

		// This activity is passed as the upgrade callback, so doUpgrade below runs when a file of
		// an older DB_VERSION is opened.
		DatabaseAdapter dba = DatabaseAdapter.getInstance(
				getApplicationContext(), MyConstant.DB_VERSION, LoginActivity.this);

		dba.setModels(models);

		// Seeds the reply table only when it has no rows, from the custom_reply_array resource.
		// Each non-empty entry gets mId equal to its array index and is inserted or updated by
		// matching its text, so a repeated text maps to one row. Empty entries are skipped and
		// leave their cvs slot null.
		if (isReplyDataEmpty(LoginActivity.this)) {
			String[] customReplyArray = getResources().getStringArray(
					R.array.custom_reply_array);
			int length = customReplyArray.length;
			ContentValues[] cvs = new ContentValues[length];
			for (int i = 0; i < customReplyArray.length; i++) {
				String customReply = customReplyArray[i];
				if (!TextUtils.isEmpty(customReply)) {
					cvs[i] = new ContentValues();
					cvs[i].put("strReply", customReply);
					cvs[i].put("mId", i);

					Where where = new Where();
					where.and(new Statement("strReply", "=", customReply));
					dba.doInsertOrUpdate("reply", cvs[i], where);
				}
			}
		}
	}
	
	/**
	 * 查看reply表数据是否为空
	 * @param context Context
	 * @return true表示为空表，false表示不为空表
	 */
	private final static boolean isReplyDataEmpty(Context context) {
		// Counts the rows of reply; a null cursor or an exception reports the table as empty. The
		// finally block closes the cursor and adapter, even after the early return.
		boolean isEmpty = true;
		Cursor cursor = null;
		SelectStatement ss = new SelectStatement();
		ss.from("reply");

		DatabaseAdapter dba = DatabaseAdapter.getInstance(context);

		try {
			dba.open();
			cursor = dba.query(ss);
			if (cursor == null) {
				return true;
			} else {
				int count = cursor.getCount();

				if (count > 0) {
					isEmpty = false;
				} else {
					isEmpty = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			if (dba != null) {
				dba.close();
				dba = null;
			}
		}
		return isEmpty;
	}
	
	/**
	 * 初始化常量
	 * @param myApp MyApp
	 */
	private void iniConstant(MyApp myApp) {
		// 初始化静态变量
		MyConstant.USER_NAME = myApp.getName();
		MyConstant.RAND_CODE = myApp.getRandCode();
		MyConstant.USER_ID = "" + myApp.getUserID();
		MyConstant.USER_ID_INT = myApp.getUserID();
		MyConstant.POSITION = myApp.getPosition();
		// updateStaffVersion, clearTable, checkStaffNew and doUpgrade reopen the database by this
		// name, so this must run before any of them.
		MyConstant.DB_NAME = myApp.getComCode() + "_" + myApp.getAccount() + ".db";
	}
	
	@Override
	public boolean doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only old versions 1, 5 and 6 are migrated; any other old version returns true with no
		// change. From 5 all model tables are dropped and recreated empty. From 1 and 6 the
		// noticestaff columns are added and staffRefreshOrNo is set; from 1 the diary and
		// diaryform columns are also added.
		if (oldVersion == 5){
			DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
			DatabaseAdapter adapter = DatabaseAdapter.getInstance(getApplicationContext());
			DatabaseHelper dbHelper = adapter.getDBHelper();
			dbHelper.drop(db);
			dbHelper.onCreate(db);
		}
		if (oldVersion == 1) {
			db.execSQL("ALTER TABLE noticestaff ADD COLUMN initial varchar");
			db.execSQL("ALTER TABLE noticestaff ADD COLUMN tencentQQ varchar");
			db.execSQL("ALTER TABLE noticestaff ADD COLUMN email varchar");

			MyApp myApp = (MyApp) getApplication();
			myApp.staffRefreshOrNo = true;
			
			db.execSQL("ALTER TABLE diary ADD COLUMN to_user_name_string varchar");
			db.execSQL("ALTER TABLE diaryform ADD COLUMN version integer");
			
			// Each existing diaryform row has the new version column set to -1, with one update
			// per mId.
			Cursor cr = db.rawQuery("SELECT * FROM diaryform", null);
			while (cr.moveToNext()) {
				String mId = cr.getString(cr.getColumnIndex("mId"));
				ContentValues values = new ContentValues();
				values.put("version", -1);
				db.update("diaryform", values, "mId=?", new String[]{mId});
			}
		}
		if (oldVersion == 6) {
			db.execSQL("ALTER TABLE noticestaff ADD COLUMN initial varchar");
			db.execSQL("ALTER TABLE noticestaff ADD COLUMN tencentQQ varchar");
			db.execSQL("ALTER TABLE noticestaff ADD COLUMN email varchar");

			MyApp myApp = (MyApp) getApplication();
			myApp.staffRefreshOrNo = true;
		}
		return true;
	}
	
	/**
	 * 删除表
	 * @param db SQLiteDatabase
	 * @param tableName 表名
	 */
	public void dropTable(SQLiteDatabase db, String tableName) {
		// The name is lowercased with the default locale and wrapped in backticks; IF EXISTS makes
		// a missing table a no-op.
		tableName = tableName.toLowerCase(Locale.getDefault());
		String sql = "DROP TABLE IF EXISTS `" + tableName + "`;";
		db.execSQL(sql);
	}
	
	/**
	 * 登录线程
	 */
	private class LoginThread extends Thread {

		@Override
		public void run() {
			// Reads the same three fields that onClick_login checked, trimming only account and
			// password. A null reply posts LOGIN_TIME_OUT, and any exception, including a missing
			// code, posts LOGIN_FAIL. In every case exactly one message is sent.
			String strUser = edtUser.getText().toString().trim();
			String strPwd = edtPassword.getText().toString().trim(); 
			String strComCode = edtComCode.getText().toString();
			MyApp myApp = (MyApp) getApplication();
			JSONObject jsonObjResult;
			StringBuilder sb = new StringBuilder();
			try {
				sb.append("http://rest.oa-service.example/");
				sb.append("?mod=login&fun=login");
				sb.append("&user=");
				sb.append(Uri.encode(strUser));
				sb.append("&pwd=");
				sb.append(Uri.encode(strPwd));
				sb.append("&com_code=");
				sb.append(Uri.encode(strComCode));
				sb.append("&versions=");
				sb.append(myApp.getVersion());
				sb.append("&token=");
				sb.append(MyApp.TOKEN);
				sb.append("&stype=");
				sb.append(3);
				
				jsonObjResult = JSONHelper
						.getJSONObject(sb.toString());
				
				if (jsonObjResult == null) {
					Message msg = msgHandler.obtainMessage();
					msg.what = LOGIN_TIME_OUT;
					msgHandler.sendMessage(msg);
					return ;
				}else {
					String code = jsonObjResult.getString("code");
					// On 20200 the user data is saved, forms are fetched when needed, and the
					// staff version is compared. All of this goes to the handler as one LOGIN_OVER
					// message, with oneLogin in arg1, 1 in arg2 when staff must be reloaded, and
					// the form list in obj.
					if ("20200".equals(code)) {
						// 保存用户信息
						int oneLogin = parseUserInfo(jsonObjResult);
						// 保存表单数据
						List<DiaryFormVo> list = new ArrayList<DiaryFormVo>();
						if (getFormList(LoginActivity.this, myApp)) {
							list = DiaryFormDBHelper
									.queryAllDiaryForms(LoginActivity.this);
						}

						int nGetStaff = 0;
						JSONObject jsonObj = jsonObjResult.getJSONObject("user_info");
						// Not forced, so a missing userversion reads as 0 and usually leads to a
						// reload only when no waittogether row exists yet.
						int nRemoteUserVersion = jsonObj.optInt("userversion");
						if (checkStaffNew(LoginActivity.this, nRemoteUserVersion, false)) {
							nGetStaff = 1;
						}

						Message msg = msgHandler.obtainMessage();
						msg.what = LOGIN_OVER;
						msg.arg1 = oneLogin;
						msg.arg2 = nGetStaff;
						msg.obj = list;
						msgHandler.sendMessage(msg);
					} else if ("20403".equals(jsonObjResult
							.getString("code"))) {
						Message msg = msgHandler.obtainMessage();
						msg.what = LOGIN_CHECK_ERROR;
						msg.obj = jsonObjResult.optString("msg");
						msgHandler.sendMessage(msg);
					} else if ("50501".equals(jsonObjResult
							.getString("code"))) {
						Message msg = msgHandler.obtainMessage();
						msg.what = VERSION_UPDATE;
						msg.obj = jsonObjResult.optString("newsurl");
						msgHandler.sendMessage(msg);
					} else {
						Message msg = msgHandler.obtainMessage();
						msg.what = LOGIN_UNKNOWN;
						msgHandler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = msgHandler.obtainMessage();
				msg.what = LOGIN_FAIL;
				msgHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Downloads the staff list after login, replaces the noticestaff table with it, and adds any
	 * departments not yet stored. doInBackground returns 0 on success and 2 when the reply is null
	 * or its code is not 110200. nVersion carries the new staff version to onPostExecute.
	 */
	private class GetStaffTask extends AsyncTask<Void, Integer, Integer> {
		private int nVersion = 0;
		private int oneLogin = 0;
		private List<DiaryFormVo> mFormList = new ArrayList<DiaryFormVo>();
		
		public GetStaffTask(int oneLogin, List<DiaryFormVo> list) {
			this.oneLogin = oneLogin;
			mFormList = list;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int nRet = 0;
			ServiceUrl su = new ServiceUrl(LoginActivity.this,
					"commemer", "getlist");
			su.setServiceKey("user_id", "rand_code",
					"limit", "offset");
			// Requests up to 1000 entries from offset 0 in one call, using the user id and rand
			// code set by iniConstant.
			su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE,
					"1000", "0");
			ClientRequest client = new ClientRequest(LoginActivity.this
					.getApplicationContext());
			String json = client.getJson(su.getServiceValue());
			if (json != null) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					if (nCode == 110200) {
						// 清空数据表
						clearTable("noticestaff");
						
						nVersion = jsonObj.getInt("userversion");
						String strList = jsonObj.optString("list_info");
						JSONObject jsonObj1 = new JSONObject(strList);
						Iterator<?> it = jsonObj1.keys();
						// list_info is an object whose keys are not used; each value is one staff
						// object, parsed and saved in turn.
						while (it.hasNext()) {
							NoticeStaff staff = new NoticeStaff();
							String keyCode = it.next().toString();
							String innerStr = jsonObj1.getString(keyCode);
							JSONObject innerObj = new JSONObject(innerStr);
							staff.setAccount(innerObj
									.optString("user"));
							staff.setDepmId(innerObj
									.optInt("partnameid"));
							staff.setName(innerObj.optString("name"));
							staff.setRole(innerObj
									.optInt("isadmin"));
							staff.setStaffId(innerObj
									.optInt("user_id"));
							staff.setMobile(innerObj
									.optString("mobile"));
							staff.setPortraitUrl(innerObj
									.optString("userpic"));
							staff.setPositionName(innerObj
									.optString("positiontitle"));
							staff.setDepmName(innerObj
									.optString("department"));

							// 查询部门表中是否有此员工所在部门
							if (!OADao.hasTheModel(NoticeDepm.class,LoginActivity.this,
											"depmId",staff.depmId.get())) {
								NoticeDepm depm = new NoticeDepm();
								depm.setDepmId(staff.getDepmId().get());
								depm.setName(staff.getDepmName().get());
								depm.save(LoginActivity.this);
							}

							staff.save(LoginActivity.this);
						}
					} else {
						nRet = 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				nRet = 2;
			}
			return nRet;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Releases the login guard whatever the result. On success the new staff version is
			// stored before navigating, so the next checkStaffNew compares against it. On failure
			// the user stays here and a toast is shown.
			mIsRunning = false;
			int nRet = result.intValue();
			if (nRet == 0) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				
				updateStaffVersion(nVersion);
				startActivity(oneLogin,mFormList);
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(getApplicationContext(), "载入数据失败，请重新登录", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
	
	/**
	 * 登录处理器
	 *
	 */
	private static class LoginHandler extends Handler {
		/**
		 * Weak reference so pending messages do not keep a finished activity in memory.
		 */
		WeakReference<LoginActivity> mActivity;

		public LoginHandler(LoginActivity activity, Looper looper) {
			super(looper);
			mActivity = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			LoginActivity theActivity = mActivity.get();
			// The guard is cleared first. Only the staff-reload branch sets it again, which keeps
			// the progress dialog open for GetStaffTask instead of letting the block below dismiss
			// it.
			theActivity.mIsRunning = false;
			String strToastTip = "";
			switch (msg.what) {
			case LOGIN_FAIL:
				strToastTip = "登录失败";
				break;
			case LOGIN_TIME_OUT:
				strToastTip = "登录超时";
				break;
			case LOGIN_UNKNOWN:
				strToastTip = "未知错误，登录不成功";
				break;
			case LOGIN_CHECK_ERROR:
				strToastTip = (String) msg.obj;
				break;
			case LOGIN_OVER:
				int nGetStaff = msg.arg2;
				int oneLogin = msg.arg1;
				List<DiaryFormVo> list = (List<DiaryFormVo>) msg.obj;
				// nGetStaff 0 navigates at once; otherwise the same dialog gets new text and
				// GetStaffTask takes over navigation.
				if (nGetStaff == 0) {
					theActivity.startActivity(oneLogin,list);
				} else {
					theActivity.mIsRunning = true;
					theActivity.mProgressDialog.setMessage("登录成功，正在载入数据...");
					theActivity.startStaffTask(oneLogin,list);
				}
				break;
			case VERSION_UPDATE:
				Toast.makeText(theActivity.getApplicationContext(), "你的版本号过低，请升级到最新版本",
						Toast.LENGTH_SHORT).show();
				String strUrl = (String) msg.obj;

				// The built-in browser component is tried first; if it cannot be resolved, the
				// component is cleared so any app that handles VIEW for the URL opens it.
				Intent itt = new Intent("android.intent.action.VIEW", Uri.parse(strUrl));
				itt.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				if (theActivity.getPackageManager().resolveActivity(itt, 0) == null) itt.setComponent(null);
				theActivity.startActivity(itt);
				break;
			default:
				break;
			}

			if (theActivity.mIsRunning == false) {
				if (theActivity.mProgressDialog != null
						&& theActivity.mProgressDialog.isShowing()) {
					theActivity.mProgressDialog.dismiss();
					theActivity.mProgressDialog = null;
				}
			}
			
			// Only LOGIN_FAIL, LOGIN_TIME_OUT, LOGIN_UNKNOWN and a non-empty LOGIN_CHECK_ERROR
			// text produce a toast here.
			if (!TextUtils.isEmpty(strToastTip)) {
				Toast.makeText(theActivity.getApplicationContext(), strToastTip,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 布局改变处理器
	 */
	private static class InputHandler extends Handler {
		WeakReference<LoginActivity> mActivity;

		public InputHandler(LoginActivity activity, Looper looper) {
			super(looper);
			mActivity = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LoginActivity theActivity = mActivity.get();
			switch (msg.what) {
			case MSG_RESIZE: {
				// Shows the logo for BIGGER and hides it for any other arg1, so the input fields
				// get more room while the keyboard is up.
				if (msg.arg1 == BIGGER) {
					theActivity.ivLogo.setVisibility(View.VISIBLE);
				} else {
					theActivity.ivLogo.setVisibility(View.GONE);
				}
				break;
			}
			default:
				break;
			}
		}
	}
}
