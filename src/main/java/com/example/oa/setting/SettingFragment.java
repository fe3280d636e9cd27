/*
 * Settings screen for the app: it sends each row or button tap to a screen or action, and saves
 * two switches both in MyApp and in the "User_Info" preferences. It also runs an update check that
 * can lead to an APK download and install, and it logs the user out. The update path is onClick,
 * then CheckVersionTask, then showAlertDialogForUpdate, then showProgressDialogForUpdate, then
 * DownloadApkTask, and finally installApk or a browser fallback. The download dialog and the
 * background loop share the cancelUpdate flag and the mProgressDialog field. oaApp and mContext
 * are only set in onActivityCreated, so the tasks and the switch listener depend on that call
 * having run.
 */
package com.example.oa.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.oa.LoginActivity;
import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.util.JSONHelper;
import com.example.oa.util.MyApp;
import com.example.oa.widget.SwitchButton;
import com.orm.androrm.DatabaseAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Serves as the click listener for every clickable view in its layout; onClick dispatches on the
 * view id.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = SettingFragment.class.getSimpleName();

	/**
	 * Assigned in onActivityCreated; the switch setup, both network tasks and CheckBoxListener
	 * read it.
	 */
	private MyApp oaApp;

	/**
	 * Application context, used for toasts and preferences so that work finishing late holds no
	 * reference to the activity; null until onActivityCreated runs with an attached activity.
	 */
	private Context mContext = null;

	private SwitchButton sbHdPhoto, sbLoadMap;

	/**
	 * Download progress dialog; built in showProgressDialogForUpdate, then updated and cleared by
	 * DownloadApkTask. CheckVersionTask and LogoutTask have their own fields with this name, which
	 * hide this one inside them.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Set to true on the UI thread by the download dialog's cancel button or cancel listener. It
	 * is read by the download loop after each chunk and by DownloadApkTask.onPostExecute, and
	 * reset to false each time a version check starts.
	 */
	private boolean cancelUpdate = false;

	public static SettingFragment instantiation() {
		return new SettingFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View convertView = inflater.inflate(R.layout.setting_fragment,
				container, false);

		ImageButton ibBack = (ImageButton) convertView
				.findViewById(R.id.SettingFragment_ib_back);
		ibBack.setOnClickListener(this);

		RelativeLayout rlCustomReply = (RelativeLayout) convertView
				.findViewById(R.id.SettingFragment_rl_custom_reply);
		rlCustomReply.setOnClickListener(this);

		RelativeLayout rlModifyPassword = (RelativeLayout) convertView
				.findViewById(R.id.SettingFragment_rl_modify_password);
		rlModifyPassword.setOnClickListener(this);

		RelativeLayout rlCheck = (RelativeLayout) convertView
				.findViewById(R.id.SettingFragment_rl_check);
		rlCheck.setOnClickListener(this);

		RelativeLayout rlFeedback = (RelativeLayout) convertView
				.findViewById(R.id.SettingFragment_rl_feedback);
		rlFeedback.setOnClickListener(this);

		RelativeLayout rlAbout = (RelativeLayout) convertView
				.findViewById(R.id.SettingFragment_rl_about);
		rlAbout.setOnClickListener(this);

		// Both switches get separate CheckBoxListener instances, and the listener tells them apart
		// by comparing the view reference.
		sbHdPhoto = (SwitchButton) convertView
				.findViewById(R.id.SettingFragment_sb_sync_enterprise_gallery);
		sbHdPhoto
				.setOnCheckedChangeListener(new CheckBoxListener());

		sbLoadMap = (SwitchButton) convertView
				.findViewById(R.id.SettingFragment_sb_load_map);
		sbLoadMap
				.setOnCheckedChangeListener(new CheckBoxListener());

		Button btnExit = (Button) convertView
				.findViewById(R.id.SettingFragment_btn_exit);
		btnExit.setOnClickListener(this);

		return convertView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() != null) {
			mContext = getActivity().getApplicationContext();
			oaApp = (MyApp) getActivity().getApplication();
		}
		
		// Restores the switch states from MyApp; this relies on the fragment being attached, so
		// that oaApp was set just above.
		sbHdPhoto.setChecked(this.oaApp.getHdPhoto());
		sbLoadMap.setChecked(this.oaApp.getLoadMap());
	}

	@Override
	public void onClick(View v) {
		// One Intent is created for every tap, but only the branches that open another screen use
		// it.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.SettingFragment_ib_back:
			backToHomeFragment();
			break;

		case R.id.SettingFragment_rl_custom_reply:
			intent.setClass(getActivity(), CustomReplyActivity.class);
			startActivity(intent);
			break;

		case R.id.SettingFragment_rl_modify_password:
			intent.setClass(getActivity(), ModifyPasswordActivity.class);
			startActivity(intent);
			break;

		case R.id.SettingFragment_rl_check:
			// Clears any cancel left over from an earlier download, so a new download loop does
			// not stop after its first chunk.
			cancelUpdate = false;
			
			CheckVersionTask task = new CheckVersionTask();
			task.execute();

			break;

		case R.id.SettingFragment_rl_feedback:
			intent.setClass(getActivity(), FeedbackActivity.class);
			startActivity(intent);
			break;

		case R.id.SettingFragment_rl_about:
			intent.setClass(getActivity(), AboutActivity.class);
			startActivity(intent);
			break;

		case R.id.SettingFragment_btn_exit:
			showAlertDialogForExit();
			break;

		default:
			break;
		}
	}

	/**
	 * 退回到上一级目录
	 */
	private void backToHomeFragment() {
		// The cast requires the host to be MainActivity; the null check covers a fragment that is
		// no longer attached.
		MainActivity ra = (MainActivity) (getActivity());
		if (ra != null) {
			ra.switchHome();
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		// Ties view visibility to the menu-visibility flag the host sets, so a fragment marked
		// hidden takes no layout space (GONE).
		super.setMenuVisibility(menuVisible);
		if (getView() != null)
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 检查更新任务
	 * 
	 */
	class CheckVersionTask extends AsyncTask<String, Integer, JSONObject> {
		/**
		 * Status values sent through publishProgress, so the toast on the UI thread matches what
		 * doInBackground found.
		 */
		private static final int CHECK_SUCCESS = 1;
		private static final int SERVER_ERROR = 2;
		private static final int CHECK_TIME_OUT = 3;

		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user cannot start another check while this
			// one is running.
			mProgressDialog = ProgressDialog.show(getActivity(), "",
					"正在检查更新...", true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setProgress(0);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObjResult = null;
			try {
				// The query carries the current version from MyApp and a fixed stype of 3.
				StringBuilder sb = new StringBuilder();
				sb.append("http://rest.oa-app.example/");
				sb.append("check.php?");
				sb.append("&versions=");
				sb.append(oaApp.getVersion());
				sb.append("&stype=");
				sb.append(3);
				
				// JSONHelper returning null is treated as a timeout and gets the timeout toast.
				jsonObjResult = JSONHelper.getJSONObject(sb.toString());
				
				if (jsonObjResult == null) {
					publishProgress(CHECK_TIME_OUT);
				} else {
					// Code 50200 shows the up-to-date toast and returns null; 50501 keeps the JSON
					// so onPostExecute opens the update dialog; any other code returns null with
					// no message. getString throws if "code" is missing, which ends in the catch
					// and the failure toast.
					if (jsonObjResult.getString("code").equals("50200")) {
						publishProgress(CHECK_SUCCESS);
						jsonObjResult = null;
					} else if (jsonObjResult.getString("code").equals("50501")) {
						// 确定更新
					} else {
						jsonObjResult = null;
					}
				}
			} catch (Exception e) {
				jsonObjResult = null;
				e.printStackTrace();
				Log.d(TAG, "检查新版本线程异常,return");
				publishProgress(SERVER_ERROR);
			}
			return jsonObjResult;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread and uses the application context, so the toast still works
			// after the dialog is gone.
			switch (progress[0]) {
			case CHECK_SUCCESS:
				Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
				break;
			case SERVER_ERROR:
				Toast.makeText(mContext, "检查更新失败", Toast.LENGTH_SHORT).show();
				break;
			case CHECK_TIME_OUT:
				Toast.makeText(mContext, "网络超时", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The check dialog is dismissed in every outcome before any update prompt is shown.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (result != null) {
				// Only a response carrying code 50501 reaches this point, because doInBackground
				// returns null for every other outcome.
				showAlertDialogForUpdate(result);
			}
		}

	}

	/**
	 * 提示更新Apk的对话框
	 */
	private void showAlertDialogForUpdate(final JSONObject jsonObjResult) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("更新提示");

		// "content" is optional; when it is missing the dialog shows only its title and buttons.
		String strContent = jsonObjResult.optString("content");
		if (!TextUtils.isEmpty(strContent)) {
			builder.setMessage(strContent);
		}

		// Confirming starts the download; cancelling only dismisses the dialog, and tapping
		// outside it does the same.
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 更新新的版本，在下载进度Dialog中更新
				showProgressDialogForUpdate(jsonObjResult);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 取消升级
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * 弹出进度框，异步下载新版本
	 */
	private void showProgressDialogForUpdate(JSONObject jsonObjResult) {
		// Returns without doing anything for null input.
		if (jsonObjResult != null) {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setIcon(android.R.drawable.ic_dialog_alert);
			mProgressDialog.setTitle("正在下载");
			// The cancel button, the back key and a tap outside the dialog all end with
			// cancelUpdate set to true, which stops the download loop after its current chunk.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cancelUpdate = true;
				}
			});
			mProgressDialog
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelUpdate = true;
				}
			});
			mProgressDialog.show();

			// optString returns an empty string for missing keys. An empty URL makes the download
			// throw and fall back to the browser; an empty version gives the file name
			// "yewu_.apk".
			String strUrl = jsonObjResult.optString("newsurl");
			String strVersion = jsonObjResult.optString("versions");

			DownloadApkTask task = new DownloadApkTask(strUrl, strVersion);
			task.execute();
		}
	}

	private void startDownloadApk(String strUrl) {
		// Prefers the stock browser activity. If that activity cannot be resolved, clearing the
		// component lets the system choose any app that handles the URL.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
		intent.setClassName("com.android.browser",
				"com.android.browser.BrowserActivity");
		if (mContext.getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);

		startActivity(intent);
	}

	/**
	 * 异步（AsyncTask）下载Apk任务
	 * 
	 */
	private class DownloadApkTask extends AsyncTask<String, Integer, File> {
		/**
		 * URL and version come from the update response; onPostExecute reuses the URL for the
		 * browser fallback.
		 */
		private String strUrl;
		private String strVersion;

		public DownloadApkTask(String strUrl, String strVersion) {
			this.strUrl = strUrl;
			this.strVersion = strVersion;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected File doInBackground(String... params) {
			File apkFile = null;
			HttpURLConnection conn = null;
			FileOutputStream fos = null;
			InputStream is = null;
			int count = 0;

			try {
				// Downloads only when external storage is mounted. Otherwise apkFile stays null
				// and onPostExecute opens the browser instead.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File sdDir = Environment.getExternalStorageDirectory();
					File saveDir = new File(sdDir.toString(), "/yewu/download");
					if (!saveDir.exists()) {
						saveDir.mkdirs();
					}

					// An older file for the same version is replaced; for example, version "2.1"
					// always writes yewu_2.1.apk.
					apkFile = new File(saveDir, "yewu_" + strVersion + ".apk");
					if (apkFile.exists()) {
						apkFile.delete();
					}
					apkFile.createNewFile();

					fos = new FileOutputStream(apkFile);

					URL url = new URL(strUrl);
					conn = (HttpURLConnection) url.openConnection();
					// 禁止Gzip压缩，使获取的长度为真实源文件大小
					conn.setRequestProperty("Accept-Encoding", "identity");
					conn.connect();
					int nFileLength = conn.getContentLength();
					is = conn.getInputStream();

					byte buf[] = new byte[1024];
					do {
						int numread = is.read(buf);
						count += numread;
						// Casting to float avoids integer division that would stay 0 until the
						// end; for example, 51200 of 204800 bytes gives 25.
						int nProgress = (int) (((float) count / nFileLength) * 100);
						// 更新进度
						publishProgress(nProgress);

						// read returns -1 at end of stream, which ends the loop. The while
						// condition also ends it once cancelUpdate is set, after the current chunk
						// is written.
						if (numread <= 0) {
							break;
						} else {
							fos.write(buf, 0, numread);
						}
					} while (!cancelUpdate);// 点击取消就停止下载
				}
			} catch (Exception e) {
				// Any failure drops the file reference, so onPostExecute takes the browser path.
				apkFile = null;
				e.printStackTrace();
			} finally {
				// The connection and both streams are closed whether the download succeeded,
				// failed or was cancelled.
				if (conn != null) {
					conn.disconnect();
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// A cancelled download still returns the partial file; onPostExecute then skips the
			// install because cancelUpdate is true.
			return apkFile;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Updates the fragment's download dialog, not a field of this task.
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(File result) {
			if (result != null && result.exists()) {
				mProgressDialog.setProgress(100);

				// 下载完成后，清除进度Dialog
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				// The dialog is cleared even after a cancel; only the install step is skipped.
				if (!cancelUpdate) {
					// 安装新版本
					installApk(result);
				}

			} else {
				// 下载失败后，清除进度Dialog
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				// 下载文件失败，转向系统浏览器下载
				Toast.makeText(mContext, "下载文件失败，改用系统浏览器下载",
						Toast.LENGTH_LONG).show();
				// The fixed address is used only when the server response gave no "newsurl".
				if (!TextUtils.isEmpty(strUrl)) {
					startDownloadApk(strUrl);
				} else {
					startDownloadApk("http://www.oa-app.example/mobilesoft/oa.apk");
				}
			}
			
		}
	}

	private void installApk(File file) {
		if (file.exists()) {
			// An archive whose package name or signatures do not match this app is deleted rather
			// than installed.
			if (!isSignedLikeThisApp(file)) {
				file.delete();
				Toast.makeText(mContext, "安装包校验失败", Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Starts the package installer with a file URI and the APK MIME type; NEW_TASK is
			// added to the intent.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + file.toString()),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
	}

	/**
	 * 检查安装包的包名与签名是否与当前程序一致
	 */
	private boolean isSignedLikeThisApp(File file) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			// True only if the archive parses, has at least one signature, has this app's package
			// name, and its signature array equals the installed one element by element in the
			// same order. Any exception, such as the package not being found, gives false.
			return archive != null && archive.signatures != null
					&& archive.signatures.length > 0
					&& mContext.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void showAlertDialogForExit() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("退出程序");
		builder.setMessage("确定退出当前程序?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The logout task holds the fragment only through a WeakReference.
				LogoutTask task = new LogoutTask(SettingFragment.this);
				task.execute();
			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing

					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void exit() {
		// Clears Is_LogAuto in User_Info, the same file the switch listener writes. It then
		// releases the database instance and the fragments, finishes MainActivity and opens
		// LoginActivity, so the next start does not log in automatically.
		SharedPreferences sp = ((MainActivity) getActivity()).getSharedPreferences(
				"User_Info", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("Is_LogAuto", false);
			editor.commit();

			DatabaseAdapter.DestroyInstance(getActivity().getApplicationContext());

			((MainActivity) getActivity()).DestroyFragmentItems();

			((MainActivity) getActivity()).finish();

			System.gc();

			Intent intent = new Intent();
			// The extras bundle is empty; LoginActivity receives no data from here.
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			intent.setClass(getActivity(),
					LoginActivity.class);
			startActivity(intent);
		}
	}

	public class LogoutTask extends AsyncTask<String, Integer, Integer> {
		private static final int LOGOUT_FAIL = 1;
		private static final int LOGOUT_ERROR = 2;
		private static final int LOGOUT_UNKNOWN = 3;
		private static final int LOGOUT_OVER = 4;
		private static final int LOGOUT_VERSION_UPDATE = 5;
		private static final int LOGOUT_TIME_OUT = 6;
		private ProgressDialog mProgressDialog;
		/**
		 * Held weakly so a pending task does not keep the fragment alive; get() is called in
		 * onPreExecute and onPostExecute.
		 */
		private WeakReference<SettingFragment> mFragment;

		public LogoutTask(SettingFragment fragment) {
			mFragment = new WeakReference<SettingFragment>(fragment);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SettingFragment theFragment = mFragment.get();
			mProgressDialog = new ProgressDialog(theFragment.getActivity());
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("正在退出...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();

		}

		@Override
		protected Integer doInBackground(String... params) {
			// The request sends the version, user id and rand code from MyApp, plus a fixed token
			// "1" and stype 3.
			StringBuilder sb = new StringBuilder();

			try {
				sb.append("http://rest.oa-app.example/");
				sb.append("?mod=loginout");
				sb.append("&versions=");
				sb.append(oaApp.getVersion());
				sb.append("&user_id=");
				sb.append(oaApp.getUserID());
				sb.append("&rand_code=");
				sb.append(oaApp.getRandCode());
				sb.append("&token=");
				sb.append("1");
				sb.append("&stype=");
				sb.append(3);

				JSONObject jsonObjResult = JSONHelper.getJSONObject(sb
						.toString());

				// Maps the response code to a status. A null response means timeout; any exception
				// falls through to LOGOUT_FAIL.
				if (jsonObjResult == null) {
					return Integer.valueOf(LOGOUT_TIME_OUT);
				} else {
					if (jsonObjResult.optString("code").equals("50200")) {
						return Integer.valueOf(LOGOUT_OVER);
					} else if (jsonObjResult.optString("code").equals("20403")) {
						return Integer.valueOf(LOGOUT_ERROR);
					} else if (jsonObjResult.optString("code").equals("50501")) {
						return Integer.valueOf(LOGOUT_VERSION_UPDATE);
					} else {
						return Integer.valueOf(LOGOUT_UNKNOWN);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return Integer.valueOf(LOGOUT_FAIL);
		}

		@Override
		protected void onProgressUpdate(Integer... statusCode) {
			super.onProgressUpdate(statusCode);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Every status, including default, shares one branch: the dialog is dismissed and exit
			// runs, so the server's answer never stops a local logout.
			switch (result) {
			case LOGOUT_FAIL:
			case LOGOUT_ERROR:
			case LOGOUT_UNKNOWN:
			case LOGOUT_OVER:
			case LOGOUT_TIME_OUT:
			case LOGOUT_VERSION_UPDATE:
			default:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				SettingFragment theFragment = mFragment.get();
				theFragment.exit();
				break;
			}

		}
	}

	/** 保存高清图片与地图加载开关 */
	class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Writes to the same User_Info preferences that exit() changes.
			SharedPreferences sp = mContext.getSharedPreferences("User_Info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// Each switch updates both the in-memory MyApp value and its own preference key:
			// Hd_Photo or Load_Map.
			if (buttonView == sbHdPhoto) {
				oaApp.setHdPhoto(isChecked);
				editor.putBoolean("Hd_Photo", isChecked);
			} else if (buttonView == sbLoadMap) {
				editor.putBoolean("Load_Map", isChecked);
				oaApp.setLoadMap(isChecked);
			}
			
			// commit writes synchronously on the UI thread before the listener returns.
			editor.commit();
		}
	}
}
