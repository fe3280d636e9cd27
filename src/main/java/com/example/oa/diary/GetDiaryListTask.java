/*
 * Loads one page of diary entries for a DiaryFragment off the main thread and hands the merged
 * result back to it. A pull-up load first tries to extend a copy of the rows already on screen
 * from the local database and only calls the server when that adds nothing. A server reply with
 * code 30200 is written into the database by ParseDiaryJsonData.parseDiaryList, and the list is
 * then rebuilt from the database. Other reply codes, timeouts and exceptions become progress codes
 * that onProgressUpdate turns into toasts or a browser launch. onPostExecute ends the spinner or
 * refresh and passes any non-empty list to the fragment.
 */
package com.example.oa.diary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.example.oa.util.Category;
import com.example.oa.util.CategoryListUtil;
import com.example.oa.util.JSONHelper;
import com.example.oa.util.MyApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class GetDiaryListTask extends AsyncTask<String, Integer, ArrayList<Category>>{
	/**
	 * Copies of the on-screen sections; the pull-up database helper appends to these, so the list
	 * it returns already holds the old rows plus the new ones.
	 */
	private ArrayList<Category> mOldList = new ArrayList<Category>();
	/**
	 * Progress codes passed from doInBackground to onProgressUpdate; DIARY_LISTINFO_EMPTY is 0 and
	 * so also falls to the default case if reused.
	 */
	private static final int DIARY_GETLIST_FAIL = 1;
	private static final int DIARY_GETLIST_ERROR = 2;
	private static final int DIARY_GETLIST_UNKNOWN = 3;
	private static final int DIARY_GETLIST_OVER = 4;
	private static final int DIARY_VERSION_UPDATE = 5;
	private static final int DIARY_GETLIST_TIME_OUT = 6;
	private static final int DIARY_LISTINFO_EMPTY = 0;
	private VarComb mVC;
	private String mNewUrl;
	private ProgressDialog mProgressDialog;
	private WeakReference<DiaryFragment> mFragment;
	/**
	 * Rows shown, used as the local offset; for sections of 4 and 3 items it becomes 3 + 2 = 5,
	 * because item 0 of each section is skipped.
	 */
	private int mShownCount = 0;
	
	public GetDiaryListTask(DiaryFragment fragment, ArrayList<Category> originalList, VarComb vc){
		mVC = vc;
		// Local rows go on after every row shown, drafts too; the server's offset counts sent rows only.
		// Each section is copied, so the background thread adds no rows to the ones on screen.
		for(Category category : originalList){
			Category copy = new Category(category.getmCategoryName());
			// Starts at 1, so item 0 of each section is neither copied nor counted.
			for(int i = 1; i < category.getItemCount(); i++){
				copy.addItem(category.getItem(i));
			}
			mOldList.add(copy);
			mShownCount += category.getItemCount() - 1;
		}
		mFragment = new WeakReference<DiaryFragment>(fragment);
	}
	@Override
	protected void onPreExecute(){
		DiaryFragment theFragment = mFragment.get();
		// The blocking spinner appears only on a first load into an empty list; other loads rely
		// on the list view's own refresh indicator.
		if((mVC.getTaskType() == DiaryFragment.FIRST_LOAD) && mVC.getEmpty()){
        	mProgressDialog = new ProgressDialog(theFragment.getActivity());
        	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	mProgressDialog.setMessage("正在加载...");
        	mProgressDialog.setCancelable(true);
        	mProgressDialog.setCanceledOnTouchOutside(true);
        	mProgressDialog.show();
        }
	}
	
	@Override
	protected ArrayList<Category> doInBackground(String... params) {
		DiaryFragment theFragment = mFragment.get();
		ArrayList<Category> newList = new ArrayList<Category>();
		// The fragment is held weakly; if it or its activity is gone, an empty list is returned
		// and onPostExecute adds nothing.
		if(theFragment == null || theFragment.getActivity() == null){
			return newList;
		}
		MyApp myApp = (MyApp) theFragment.getActivity().getApplication();
		// A pull-up load is served from the local cache when it can supply more items
		if(mVC.getTaskType() == DiaryFragment.LOAD_MORE && !CategoryListUtil.isEmpty(mOldList)){
			// The returned map holds "isAdd" and, when that is true, "CategoryList", the merged
			// sections.
			HashMap<String, Object> map = DiaryDBHelper.addDiaryListForPullUpByOffset(theFragment.getActivity(), mOldList, mShownCount, mVC.getLimit(), mVC.getFormType());
			boolean isAdd = (Boolean) map.get("isAdd");
			if(isAdd){
				newList = (ArrayList<Category>) map.get("CategoryList");
				return newList;
			}
		}
		StringBuilder sb;
		try {
			sb = new StringBuilder();
			sb.append("http://rest.service.example/").append("?")
				.append("mod=diary&fun=get_listx")
				.append("&user_id=").append(myApp.getUserID())
				.append("&rand_code=").append(myApp.getRandCode())
				.append("&versions=").append(myApp.getVersion())
				.append("&formtypeid=").append(mVC.getFormType())
				.append("&offset=").append(mVC.getOffSet())
				.append("&limit=").append(mVC.getLimit())			
				.append("&stype=").append(3);
			// A null reply is treated as a timeout rather than as a parse failure.
			JSONObject jsonObjResult = JSONHelper.getJSONObject(sb.toString());
			if(jsonObjResult == null){
				publishProgress(DIARY_GETLIST_TIME_OUT);
				return newList;
			}
			// Only this code stores rows; every other branch returns the still-empty list, so the
			// fragment's list is left as it was.
			if("30200".equals(jsonObjResult.optString("code"))){
				ParseDiaryJsonData.parseDiaryList(theFragment.getActivity(), jsonObjResult, mVC);
				if(mVC.getTaskType() != DiaryFragment.LOAD_MORE){
					// A first load or refresh rebuilds the list from the database with the
					// server's limit and offset, so stored drafts are included.
					newList = DiaryDBHelper.queryAllDiaryWithFormTypeByCompound(theFragment.getActivity(), mVC.getFormType(), mVC.getLimit(), mVC.getOffSet());
				}else if(mVC.getTaskType() == DiaryFragment.LOAD_MORE){
					// Runs the same local pull-up merge again, now that the server's rows have
					// been stored, to pick up the new page.
					HashMap<String, Object> map = DiaryDBHelper.addDiaryListForPullUpByOffset(theFragment.getActivity(), mOldList, mShownCount, mVC.getLimit(), mVC.getFormType());
					boolean isAdd = (Boolean) map.get("isAdd");
					if(isAdd){
						newList = (ArrayList<Category>) map.get("CategoryList");
					}
				}
				publishProgress(DIARY_GETLIST_OVER);
			}else if("30201".equals(jsonObjResult.getString("code"))){
				publishProgress(DIARY_LISTINFO_EMPTY);
			}else if("30403".equals(jsonObjResult.getString("code"))){
				publishProgress(DIARY_GETLIST_ERROR);
			}else if("50501".equals(jsonObjResult.getString("code"))){
				// The link that onProgressUpdate opens once the update code is published.
				mNewUrl = jsonObjResult.getString("newsurl");
				publishProgress(DIARY_VERSION_UPDATE);
			}else{
				publishProgress(DIARY_GETLIST_UNKNOWN);
			}
		} catch (Exception e) {
			e.printStackTrace();
			publishProgress(DIARY_GETLIST_FAIL);
		}
		return newList;  
	}
	
	@Override
	protected void onProgressUpdate(Integer... result){
		DiaryFragment theFragment = mFragment.get();
		if(theFragment == null || theFragment.getActivity() == null){
			return;
		}
		String strTip = "";
		switch(result[0]){
			case DIARY_GETLIST_FAIL:
				strTip = "网络错误，更新信息汇报列表失败";
				break;
			case DIARY_LISTINFO_EMPTY:
				// An empty page only changes the pull-up label, and only for a load-more.
				if(mVC.getTaskType() == DiaryFragment.LOAD_MORE) {
					theFragment.setRefreshViewLabel();
				}
				break;
			case DIARY_GETLIST_ERROR:
				strTip = "用户校验错误，请重新登录";
				break;
			case DIARY_GETLIST_UNKNOWN:
				strTip = "未知错误，无法更新列表";
				break;
			case DIARY_VERSION_UPDATE:
				strTip = "你的版本号过低，请升级到最新版本";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mNewUrl));
				// Targets the stock browser; when no activity resolves to it, clearing the
				// component lets the system pick any app that views the link.
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				if (theFragment.getActivity().getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);
				theFragment.getActivity().startActivity(intent);
				break;
			case DIARY_GETLIST_TIME_OUT:
				strTip = "网络错误，获取信息汇报列表超时";
				break;
			default:
				break;
		}
		// Toasts are shown only for first loads and refreshes; load-more failures stay silent.
		if(mVC.getTaskType() != DiaryFragment.LOAD_MORE && !TextUtils.isEmpty(strTip)){
			Toast.makeText(theFragment.getActivity().getApplicationContext(), strTip, Toast.LENGTH_LONG).show();
		}	
	}
	
	@Override  
	protected void onPostExecute(ArrayList<Category> result) {
		DiaryFragment theFragment = mFragment.get();
		if(theFragment == null){
			return;
		}
		// Every non-first load ends the list view refresh; a first load ends whichever indicator
		// onPreExecute chose, spinner or list refresh.
		if(mVC.getTaskType() != DiaryFragment.FIRST_LOAD){
			theFragment.stopListViewRefresh();
		}else if(mVC.getTaskType() == DiaryFragment.FIRST_LOAD){
			if(mVC.getEmpty() && mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}else if(!mVC.getEmpty()){
				theFragment.stopListViewRefresh();
			}
		}
		// An empty result never replaces the list, so failures keep the current rows.
		if(!result.isEmpty()){
			theFragment.loadDiaryList(result, mVC.getTaskType());
		}
	} 
	@Override
	protected void onCancelled() {
		
	}
}
