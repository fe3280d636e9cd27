/*
 * Loads the staff list grouped by surname initial on a background thread while a spinner dialog is
 * shown, then hands it to the fragment held in ContactFragment.instance. onPreExecute shows the
 * dialog on the UI thread, doInBackground runs the ContactDBHelper query, and onPostExecute
 * delivers a non-null result before dismissing the dialog.
 */
package com.example.oa.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.example.oa.util.Category;

import java.util.ArrayList;

/**
 * 加载联系人的异步任务
 */
public class ContactTask extends AsyncTask<String, Integer, ArrayList<Category>> {

	private Activity mActivity = null;
	private ProgressDialog mProgressDialog = null;

	public ContactTask(Activity activity) {
		mActivity = activity;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		// 显示进度框
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("正在加载...");
		// The user can close the dialog with back or an outside touch, but nothing here cancels
		// the task, so loading still runs to the end and delivers its result.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(true);
		mProgressDialog.show();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected ArrayList<Category> doInBackground(String... params) {

		return ContactDBHelper
				.queryAllStaffWithCategoryByFirstLetterOfSurname(mActivity);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(Integer... progresses) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(Result)
	 */
	@Override
	protected void onPostExecute(ArrayList<Category> result) {

		if (result != null) {
			ContactFragment.instance.LoadContactList(result);
		}

		// 销毁进度框
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
	}
}
