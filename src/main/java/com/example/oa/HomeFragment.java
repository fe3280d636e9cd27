/*
 * Builds the home screen list of pending notices, tasks, work-log entries and recent sign-in
 * records, first from the local androrm SQLite tables and then from the server. GetDataTask
 * fetches the home payload and compares its user and form versions with the stored waittogether
 * row, so that MyHandler can start GetDepmStaffTask or GetInfoFormTask. It then rewrites the
 * cached tables, and on the main thread it reloads the three source lists, rebuilds list through
 * initList and notifies HomeAdapter. After each fetch a version check may run, normally once per
 * 24 hours unless forced or flagged, leading to an update dialog, a DownloadApkTask and a
 * signature-checked install, with a browser download as fallback. The cancelUpdate and
 * isForceUpgrade flags are shared between the dialogs and these background tasks.
 */
package com.example.oa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.bean.Dynamic;
import com.example.oa.bean.NoticeDepm;
import com.example.oa.bean.NoticeStaff;
import com.example.oa.bean.WaitInfo;
import com.example.oa.bean.WaitNoticeTask;
import com.example.oa.bean.WaitTogether;
import com.example.oa.common.MyConstant;
import com.example.oa.dao.OADao;
import com.example.oa.sign.SignActivityDetail;
import com.example.oa.util.MyApp;
import com.example.oa.util.TimeUtil;
import com.example.oa.vo.DynamicVo;
import com.example.oa.vo.NavigateVo;
import com.example.oa.vo.RegistrationVo;
import com.example.oa.vo.WaitInfoVo;
import com.example.oa.vo.WaitNTVo;
import com.example.oa.vo.WaitTogetherVo;
import com.example.oa.webservice.ClientRequest;
import com.example.oa.webservice.ServiceUrl;
import com.example.oa.widget.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Limit;
import com.orm.androrm.Model;
import com.orm.androrm.OrderBy;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener ,AdapterView.OnItemClickListener{
	private ImageButton ivTitleBtnLeft;
	private XListView listView;
	private HomeAdapter adapter;
	private LinearLayout loading;
	private MyApp myApp;
	private SharedPreferences sp;
	
	/**
	 * Created together with the fragment, so its messages are handled on the looper of the
	 * constructing thread; background code posts CHECK_STAFF_NEW or CHECK_FORM_NEW here so the
	 * follow-up AsyncTasks are started from that thread rather than from a worker.
	 */
	private MyHandler myHandler = new MyHandler();
	private ClientRequest client;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	
	private boolean initFragment;
	/**
	 * Set by GetDataTask when the server reports a forced upgrade, read by CheckVersionTask and
	 * showUpdatePopup to make the dialog non-cancelable, and cleared once the user picks either
	 * dialog button.
	 */
	private boolean isForceUpgrade;
	private static final int CHECK_STAFF_NEW = 0;
	private static final int CHECK_FORM_NEW = 1;
	private ProgressDialog mProgressDialog;
	/**
	 * Written on the main thread by the progress dialog's cancel paths and polled by
	 * DownloadApkTask's read loop on its worker thread, so cancelling stops the download after the
	 * current buffer.
	 */
	private boolean cancelUpdate = false;
	
	/**
	 * Mixed rows for HomeAdapter: NavigateVo section headers followed by WaitNTVo, WaitInfoVo or
	 * DynamicVo items; HomeAdapter.getItemType chooses the row layout by the exact class of each
	 * entry.
	 */
	private List<Object> list = new ArrayList<Object>();//ListView的数据源
	private List<WaitNTVo> waitNTList = new ArrayList<WaitNTVo>();//通知 任务记录
	private List<WaitInfoVo> waitInfoList = new ArrayList<WaitInfoVo>();
	private List<DynamicVo> dynmList = new ArrayList<DynamicVo>();
	
	
	public static HomeFragment instantiation(){
		return new HomeFragment();
	}

	
	
	/**
	 * Loads the cached lists from the database and builds list before the adapter exists, so the
	 * first frame shows stored data while GetDataTask fetches fresh data in the background.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_fragment, container, false);
		client = new ClientRequest(getActivity().getApplicationContext());
		ivTitleBtnLeft = (ImageButton) view.findViewById(R.id.ivTitleBtnLeft);
		loading = (LinearLayout)view.findViewById(R.id.home_fragment_loading);
		
		ivTitleBtnLeft.setOnClickListener(this);
		// These three reads and addPortrait run synchronously on the main thread against the local
		// database.
		waitNTList = getNTListFromDB();
		waitInfoList = getInfoListFromDB();
		dynmList = getDynamicListFromDB();
		addPortrait();
		initList();
		listView = (XListView) view.findViewById(R.id.home_fragment_list);
		
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default)
				.showImageOnFail(R.drawable.head_default).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		
		// A full-size image is inserted into the list's parent and registered as the empty view,
		// so it replaces the list whenever the adapter reports zero rows.
		ImageView bgImg = new ImageView(getActivity());  
		bgImg.setImageResource(R.drawable.listview_nodata); 
		  
		bgImg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,  
		        RelativeLayout.LayoutParams.FILL_PARENT));
		bgImg.setVisibility(View.GONE);
		( (ViewGroup) listView.getParent()).addView(bgImg);  
		listView. setEmptyView(bgImg);
		
		// Pull-to-refresh and load-more are both turned off; refreshing happens only through
		// GetDataTask, started here and again in setMenuVisibility.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		adapter = new HomeAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		GetDataTask task = new GetDataTask();
		task.execute();
		
		// myApp and sp are assigned after task.execute(), so GetDataTask.onPreExecute and
		// onPostExecute fetch them again themselves when they are still null.
		myApp = (MyApp) getActivity().getApplication();
		sp = getActivity().getSharedPreferences("User_Info", Context.MODE_PRIVATE);

		// A pending staffRefreshOrNo flag forces a full staff directory reload regardless of
		// stored versions, and it is reset so the forced reload happens once per flag.
		if(myApp.staffRefreshOrNo){
			checkStaffNew(0, true);
			myApp.staffRefreshOrNo = false;
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	public void initDB() {
		// Registers the six androrm model classes with the shared DatabaseAdapter under
		// MyConstant.DB_NAME, so the ORM knows the tables that the queries and save calls in this
		// class use.
		List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
		models.add(WaitTogether.class);
		models.add(WaitNoticeTask.class);
		models.add(WaitInfo.class);
		models.add(Dynamic.class);
		models.add(NoticeDepm.class);
		models.add(NoticeStaff.class);

		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
		adapter.setModels(models);
	}

	/**
	 * 显示ListView 
	 */
	public void initList() {
		// Rebuilds list from scratch: a "待办事项" header appears only when at least one notice/task
		// or work-log entry exists, followed by the notice/task rows and then the work-log rows; a
		// "最新动态" header precedes the dynamics only when there are any. For example, with no
		// pending items and three dynamics, list holds four entries: one header and three
		// DynamicVo.
		list.clear();
		if((waitNTList != null && waitNTList.size() > 0)
				|| (waitInfoList != null && waitInfoList.size() > 0)){//待办事项导航
			list.add(new NavigateVo("待办事项"));
			if(waitNTList != null && waitNTList.size() > 0){
				list.addAll(waitNTList);
			}
			if(waitInfoList != null && waitInfoList.size() > 0){
				list.addAll(waitInfoList);
			}
		}
		
		if(dynmList != null && dynmList.size() > 0){//最新动态导航
			list.add(new NavigateVo("最新动态"));
			list.addAll(dynmList);
		}
	}
	
	/**
	 * 获取通知公告、任务的数据
	 * @return
	 */
	public List<WaitNTVo> getNTListFromDB() {
		// Reads the single summary row from waittogether, then reuses the same statement for all
		// rows of waitnoticetask, and copies the pending counts onto each row: rows with
		// noticeOrTask 0 receive noticeNumPP, rows with 1 receive taskNumPP, and other values keep
		// their own newNum.
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
		SelectStatement ss = new SelectStatement();
		ss.select("*"); // 选取所有字段
		ss.from("waittogether");  //选择waittogether表
		adapter.open();
		Cursor cs = adapter.query(ss);  //查询数据库
		WaitTogetherVo together = CreateVoBySqlite.cursor2VO(cs, WaitTogetherVo.class);
		cs.close();  //用完一定要关闭，不然占用资源。
		adapter.close();
		// Calling select and from again replaces the table targeted by the reused statement before
		// the second query.
		ss.select("*"); // 选取所有字段
		ss.from("waitnoticetask");  //选择waitnoticetask表
		adapter.open();
		cs = adapter.query(ss);  //查询数据库
		List<WaitNTVo> nts = CreateVoBySqlite.cursor2VOList(cs, WaitNTVo.class);
		cs.close();  //用完一定要关闭，不然占用资源。
		adapter.close();
		
		if(nts != null){
			for(WaitNTVo nt : nts){
				if(nt.getNoticeOrTask() == 0){
					nt.setNewNum(together.getNoticeNumPP());
				}else if(nt.getNoticeOrTask() == 1){
					nt.setNewNum(together.getTaskNumPP());
				}
			}
			return nts;
		}else{
			return nts;
		}
	}
	
	/**
	 * 获取工作日志相关数据
	 * @return
	 */
	public List<WaitInfoVo> getInfoListFromDB() {
		// Returns every stored work-log entry as WaitInfoVo without filtering or ordering;
		// GetDataTask clears and refills this table on each successful fetch.
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
		SelectStatement ss = new SelectStatement();
		ss.select("*"); // 选取所有字段
		ss.from("waitinfo");  //选择waitinfo表
		adapter.open();
		Cursor cs = adapter.query(ss);  //查询数据库
		List<WaitInfoVo> infos = CreateVoBySqlite.cursor2VOList(cs, WaitInfoVo.class);
		cs.close();  //用完一定要关闭，不然占用资源。
		adapter.close();

		return infos;
	}
	
	/**
	 * 获取最新动态数据
	 * @return
	 */
	public List<DynamicVo> getDynamicListFromDB() {
		// The dynamic table is never cleared in this class, so this query selects rows with a
		// positive signId or published by the current user, applies the "-signId" order and keeps
		// at most 10.
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
		SelectStatement ss = new SelectStatement();
		ss.select("*"); // 选取所有字段
		ss.from("dynamic");  //选择dynamic表
		//SQL 语句中 WHRER 关键字的 and 与 or 逻辑，使用Where类的 And()与 Or()方法
		Where where = new Where();
		where.or(new Statement("signId", ">", 0));
		where.or(new Statement("releaseManId", MyConstant.USER_ID_INT));
		//SQL 语句中 OrderBy 关键字，使用OrderBy类
		OrderBy ob = new OrderBy("-signId");
		ss.where(where);
		ss.orderBy(ob);
		//SQL语句中，Limit关键字，使用Limit类
		Limit limit = new Limit(10);
		ss.limit(limit);
		adapter.open();
		Cursor cs = adapter.query(ss);  //查询数据库
		List<DynamicVo> dynamics = CreateVoBySqlite.cursor2VOList(cs, DynamicVo.class);
		cs.close();  //用完一定要关闭，不然占用资源。
		adapter.close();
		return dynamics;
	}
	
	/**
	 * 根据表名清空表
	 * @param tableName
	 */
	public int clearTable(String tableName){
		// Passing null as the where clause deletes every row of the table; the adapter's result is
		// returned unchanged.
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		return DatabaseAdapter.getInstance(getActivity().getApplicationContext()).delete(tableName, null);
	}
	
	
	/***
	 * 为最新动态列表添加头像
	 */
	public void addPortrait(){
		// Fills portraitUrl on each DynamicVo by looking up the noticestaff row whose staffId
		// equals the record's releaseManId; only the first matching row is used, and records
		// without a match keep their previous value. The same statement object gets a new where
		// clause on each pass, and the database is opened once for the whole loop.
		if(dynmList != null){
			DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
			DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
			SelectStatement ss = new SelectStatement();
			ss.select("*"); // 选取所有字段
			ss.from("noticestaff");  //选择noticestaff表
			adapter.open();
			
			for(DynamicVo dv : dynmList){
				Where where = new Where();
				where.and(new Statement("staffId", dv.getReleaseManId()));
				ss.where(where);
				Cursor cs = adapter.query(ss);  //查询数据库
				if(cs.moveToNext()){
					dv.setPortraitUrl(cs.getString(cs.getColumnIndex("portraitUrl")));
					System.out.println("************头像URL = "+dv.getPortraitUrl());
				}
				cs.close();  //用完一定要关闭，不然占用资源。
			}
			adapter.close();
		}
	}
	
	/**
	 * 不能显示两个位数以上的数字
	 * @param newNum
	 * @return
	 */
	public String getNewNum(int newNum){
		// Caps the badge text at two digits: 5 gives "5", 150 gives "99"; values at or below 99,
		// including negatives, pass through unchanged.
		newNum = newNum <= 99 ? newNum : 99;
		return newNum + "";
	}
	
	
	/**
	 * 直接创建对象并设置到itemView上即可
	 * 
	 */
	
	class HomeAdapter extends BaseAdapter{

		/**
		 * Serves list to the ListView with three row layouts; getViewTypeCount and getItemType
		 * must agree on the types 0 to 2 so that a recycled convertView always carries the
		 * matching Holder subclass.
		 */
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions at or past the end return null rather than throwing.
			return position < getCount() ? list.get(position) : null ;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Decides the row type from the entry's class, inflates the matching layout and holder
		 * only when no recycled view is given, then binds the fields; a recycled view is trusted
		 * to have the same type because getItemViewType reports the same value.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Object o = list.get(position);
			Holder holder = null;
			int type = 0;
			try {
				// An exception from getItemType, for example a null entry, leaves type at 0, so
				// the row is treated as a header.
				type = getItemType(list.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(convertView == null){
				switch (type) {
				case 0:
					holder = new Holder();
					convertView = View.inflate(getActivity(), R.layout.home_fragment_item0, null);
					holder.content =  (TextView) convertView.findViewById(R.id.home_fragment_item0_text);
					break;
				case 1:
					holder = new WaitHolder();
					convertView = View.inflate(getActivity(), R.layout.home_fragment_item1, null);
					((WaitHolder) holder).title = (TextView) convertView.findViewById(R.id.home_fragment_item1_title);
					((WaitHolder) holder).content =  (TextView) convertView.findViewById(R.id.home_fragment_item1_content);
					((WaitHolder) holder).time =  (TextView) convertView.findViewById(R.id.home_fragment_item1_time);
					((WaitHolder) holder).img =  (ImageView) convertView.findViewById(R.id.home_fragment_item1_icon);
					((WaitHolder) holder).newNum = (TextView) convertView.findViewById(R.id.home_fragment_item1_new);
					break;
				case 2:
					holder = new DynamicHolder();
					convertView = View.inflate(getActivity(), R.layout.home_fragment_item02, null);
					((DynamicHolder) holder).title = (TextView) convertView.findViewById(R.id.home_fragment_item02_title);
					((DynamicHolder) holder).content =  (TextView) convertView.findViewById(R.id.home_fragment_item02_content);
					((DynamicHolder) holder).time =  (TextView) convertView.findViewById(R.id.home_fragment_item02_time);
					((DynamicHolder) holder).img =  (ImageView) convertView.findViewById(R.id.home_fragment_item02_icon);
					
					break;
				}
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			
			if(type == 0){
				holder.content.setText(((NavigateVo)o).getText());
			}else if(type == 1){
				// Notice and task rows share one layout: noticeOrTask 0 selects the notice title
				// and icon and any other value selects the task ones.
				if (o.getClass() == WaitNTVo.class) {
					((WaitHolder)holder).newNum.setText(getNewNum(((WaitNTVo)o).getNewNum()));
					if(((WaitNTVo)o).getNoticeOrTask() == 0){
						((WaitHolder)holder).title.setText("通知公告");
						((WaitHolder)holder).img.setImageResource(R.drawable.home_notice);
					}else{
						((WaitHolder)holder).title.setText("我的任务");
						((WaitHolder)holder).img.setImageResource(R.drawable.home_task);
					}
					((WaitHolder)holder).content.setText(((WaitNTVo)o).getTitle());
					((WaitHolder)holder).time.setText(TimeUtil.convertTime(((WaitNTVo)o).getReleaseTime()));
				} else if (o.getClass() == WaitInfoVo.class) {
					((WaitHolder)holder).newNum.setText(getNewNum(((WaitInfoVo)o).getInfoNewNum()));
					((WaitHolder)holder).title.setText(((WaitInfoVo)o).getInfoTypeTitle());
					((WaitHolder)holder).content.setText(((WaitInfoVo)o).getInfoTitle());
					((WaitHolder)holder).img.setImageResource(getInfoIcon(((WaitInfoVo)o).getInfoTypePic()+1));
					((WaitHolder)holder).time.setText(TimeUtil.convertTime(((WaitInfoVo)o).getReleaseTime()));
				}
			}else if(type == 2){
				// Dynamics with a portrait URL are loaded through the image loader with the
				// head_default placeholder; those without one show head_default directly.
				if (((DynamicVo)o).portraitUrl != null) {
					((DynamicHolder)holder).title.setText(((DynamicVo)o).getReleaseMan());
					((DynamicHolder)holder).content.setText(((DynamicVo)o).getAddress());
					imageLoader.displayImage(((DynamicVo)o).portraitUrl,
							((DynamicHolder)holder).img, options);
					((DynamicHolder)holder).time.setText(TimeUtil.convertTime(((DynamicVo)o).getReleaseTime()));
				} else {
					((DynamicHolder)holder).title.setText(((DynamicVo)o).getReleaseMan());
					((DynamicHolder)holder).content.setText(((DynamicVo)o).getAddress());
					((DynamicHolder)holder).img.setImageResource(R.drawable.head_default);
					((DynamicHolder)holder).time.setText(TimeUtil.convertTime(((DynamicVo)o).getReleaseTime()));
				}
			}
			
			return convertView;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The base value is only a fallback in case getItemType throws.
			int type = super.getItemViewType(position);
			try {
				type = getItemType(list.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return type;
		}
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		/**
		 * Compares exact classes, so a subclass of a listed VO or any other type falls through to
		 * 0 and is drawn as a header.
		 */
		public int getItemType(Object o){
			int type = 0;
			if(o.getClass() == NavigateVo.class){
				type = 0;
			}else if(o.getClass() == WaitNTVo.class || o.getClass() == WaitInfoVo.class){
				type = 1;
			}else if(o.getClass() == DynamicVo.class){
				type = 2;
			}
			return type;
		}
		
		/**
		 * Base holder for header rows; its content field is also reused by the two subclasses
		 * below so a single holder variable can serve every row type.
		 */
		class Holder{
			TextView content;
		}
		
		/**
		 * 准备待办事项数据时，在原来的Holder基础上 添加控件
		 */
		class WaitHolder extends Holder{
			TextView title ;
			ImageView img ;
			TextView newNum ;
			TextView time;
		}
		
		/**
		 * 准备动态数据时，在原来的Holder基础上 添加控件
		 */
		class DynamicHolder extends Holder{
			TextView title ;
			ImageView img ;
			TextView time;
		}
	}
	

	@Override
	public void onClick(View v) {
		// The left title button opens the side menu through the host activity, which is cast to
		// MainActivity.
		switch (v.getId()) {
		case R.id.ivTitleBtnLeft:
			MainActivity instance = (MainActivity) getActivity();
			instance.showMenu();
			break;
		}
	}
	
	
	/**
	 * With isForce the stored row is not read. Otherwise a reload is requested when no row is
	 * stored yet or the server userversion is higher.
	 */
	public void checkStaffNew(final int newVersion, final boolean isForce) {
		// A request sent through myHandler ends in GetDepmStaffTask being executed. For example, a
		// server userversion of 5 against a stored 4 triggers the reload, while 5 against 5 does
		// nothing.
		if (isForce) {
			myHandler.sendEmptyMessage(CHECK_STAFF_NEW);
		} else {
			// When called from GetDataTask this read happens before that task clears and rewrites
			// waittogether, so the comparison is against the version saved by the previous fetch.
			DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
			DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity()
					.getApplicationContext());
			SelectStatement ss = new SelectStatement();
			ss.select("*"); // 选取所有字段
			ss.from("waittogether"); // 选择waittogether表
			adapter.open();
			Cursor cs = adapter.query(ss); // 查询数据库
			WaitTogetherVo together = CreateVoBySqlite.cursor2VO(cs,
					WaitTogetherVo.class);
			cs.close(); // 用完一定要关闭，不然占用资源。
			adapter.close();
			
			if (together == null) {
				myHandler.sendEmptyMessage(CHECK_STAFF_NEW);
			}else{
				if (newVersion > together.getUserVersion()) {
					myHandler.sendEmptyMessage(CHECK_STAFF_NEW);
				}
			}
		}
	}

	/**
	 * Unlike the staff check, a missing waittogether row causes no form reload; only a server
	 * formversion strictly greater than the stored one does, for example 3 against 2.
	 */
	public void checkFormNew(int newVersion) {
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
		SelectStatement ss = new SelectStatement();
		ss.select("*"); // 选取所有字段
		ss.from("waittogether");  //选择waittogether表
		adapter.open();
		Cursor cs = adapter.query(ss);  //查询数据库
		WaitTogetherVo together = CreateVoBySqlite.cursor2VO(cs,WaitTogetherVo.class);
		cs.close();  //用完一定要关闭，不然占用资源。
		adapter.close();
		if(together != null){
			if(newVersion > together.getFormVersion())
				myHandler.sendEmptyMessage(CHECK_FORM_NEW);
		}
		
	}

	
	/**
	 * Reads the stored row on the calling thread, then on a new plain thread requests the home
	 * payload and applies the same userversion rule as checkStaffNew(int, boolean), posting to
	 * myHandler when no row exists or the server version is higher.
	 */
	public void checkStaffNew() {
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
		SelectStatement ss = new SelectStatement();
		ss.select("*"); // 选取所有字段
		ss.from("waittogether");  //选择waittogether表
		adapter.open();
		Cursor cs = adapter.query(ss);  //查询数据库
		final WaitTogetherVo together = CreateVoBySqlite.cursor2VO(cs,WaitTogetherVo.class);
		cs.close();  //用完一定要关闭，不然占用资源。
		adapter.close();
		
		new Thread() {
			public void run() {
				ServiceUrl su = new ServiceUrl(getActivity(), "user", "gethome");
				su.setServiceKey("user_id", "rand_code");
				su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE);
				
				String json = client.getJson(su.getServiceValue());
				JSONObject jsonObj;
				if (json != null) {
					try {
						jsonObj = new JSONObject(json);
						// Only a response whose code is 50200 is inspected; any other code, a null
						// response or a parse exception ends the thread without posting a request.
						if(jsonObj.optInt("code") == 50200){
							String strList = jsonObj.optString("home_info");
							JSONObject jsonObj1 = new JSONObject(strList);
							if (together == null) {
								myHandler.sendEmptyMessage(CHECK_STAFF_NEW);
							} else {
								if (jsonObj1.optInt("userversion") > together.getUserVersion()) {
									myHandler.sendEmptyMessage(CHECK_STAFF_NEW);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		
	}
	

	/**
	 * 显示软件更新的提示窗口
	 * 
	 * @param jsonObjResult 
	 */
	private void showUpdatePopup(final JSONObject jsonObjResult) {
		// Shows the server-provided "content" text with an update button and a later button; under
		// a forced upgrade the dialog cannot be dismissed with back, and choosing later opens a
		// second non-cancelable dialog whose only button finishes the activity and kills the
		// process.
		String strContent = jsonObjResult.optString("content");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("更新提示");
		builder.setMessage(strContent);
		if (isForceUpgrade) {
			builder.setCancelable(false);
		}
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is cleared before downloading, so a later CheckVersionTask result no
				// longer marks itself as forced unless GetDataTask sets the flag again.
				isForceUpgrade = false;
				showProgressDialogForUpdate(jsonObjResult);
			}
		});
		builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (isForceUpgrade) {
					isForceUpgrade = false;

					AlertDialog.Builder innerBuilder = new AlertDialog.Builder(getActivity());
					innerBuilder.setIcon(android.R.drawable.ic_dialog_alert);
					innerBuilder.setTitle("退出提示");
					innerBuilder.setMessage("请升级至新版本后继续使用");
					innerBuilder.setCancelable(false);
					innerBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
							android.os.Process.killProcess(android.os.Process.myPid()); // 退出应用程序
						}
					}).create().show();
				}
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * 开始软件更新
	 * 
	 * @param jsonObjResult
	 */
	private void showProgressDialogForUpdate(JSONObject jsonObjResult) {

		// Resets cancelUpdate before starting, so a cancellation from an earlier download cannot
		// stop this one; the dialog's cancel button, back press and outside touch all set it
		// again.
		if (jsonObjResult != null) {
			cancelUpdate = false;
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setIcon(android.R.drawable.ic_dialog_alert);
			mProgressDialog.setTitle("正在下载");
			mProgressDialog.setCancelable(true); // 设置可以被Cancel的
			mProgressDialog.setCanceledOnTouchOutside(true); // 设置在点击弹出框以外的Cancel
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							cancelUpdate = true;
						}
					});
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelUpdate = true;
				}
			});
			mProgressDialog.show();

			// 新版本下载链接
			String strUrl = jsonObjResult.optString("newsurl");
			String strVersion = jsonObjResult.optString("versions");

			DownloadApkTask task = new DownloadApkTask(strUrl, strVersion);
			task.execute();
		}
	}

	/**
	 * 用浏览器下载应用
	 * 
	 * @param strUrl
	 *            应用的下载链接
	 */
	private void startDownloadApk(String strUrl) {
		// Asks for the stock browser component first; when no activity resolves for it, the
		// component is cleared so the system picks any handler for the URL.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
		intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		if (getActivity().getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);
		startActivity(intent);
	}

	/**
	 * 安装下载的应用
	 * 
	 * @param apkFile
	 *            应用安装包
	 */
	private void installApk(File apkFile) {
		if (apkFile.exists() && hasOwnSignature(apkFile)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
			startActivity(intent);
		}
	}

	/**
	 * 判断安装包的包名和签名是否与当前应用一致
	 */
	private boolean hasOwnSignature(File apkFile) {
		// The signer sets are compared as HashSets, so the order of certificates does not matter
		// but every certificate must match on both sides.
		Context context = getActivity();
		if (context == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 异步加载最新安装包
	 * 
	 */
	private class DownloadApkTask extends AsyncTask<String, Integer, File> {

		/**
		 * Downloads the update APK to external storage on a worker thread and reports progress to
		 * mProgressDialog; the result file goes to onPostExecute for the signature check and
		 * install.
		 */
		private String strUrl;

		private String strVersion;

		public DownloadApkTask(String strUrl, String strVersion) {
			this.strUrl = strUrl;
			this.strVersion = strVersion;
		}
		/**
	     * 该方法并不运行在UI线程当中，在后台下载新版本安装包
		 * @return 返回File对象，为已下载的apk文件；下载出错时为null
	     */
		@Override
		protected File doInBackground(String... params) {
			// Returns null when external storage is not mounted or any exception occurs; a
			// download stopped by cancelUpdate still returns the partly written file.
			InputStream is = null;
			FileOutputStream fos = null;
			HttpURLConnection conn = null;
			File apkFile = null;

			try {
				// 如果有没有挂载SD卡，返回null
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					return apkFile;
				}

				File sdDir = Environment.getExternalStorageDirectory();
				File saveDir = new File(sdDir.toString(), "/yewu/download");
				if (!saveDir.exists()) {
					saveDir.mkdirs();
				}
				// The name includes the server version, for example "yewu_2.1.apk" for version
				// "2.1", and an older file of the same name is removed first so stale bytes are
				// never appended to.
				apkFile = new File(saveDir, "yewu_" + strVersion + ".apk");
				if (apkFile.exists()) {
					apkFile.delete();
				}
				apkFile.createNewFile();

				fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[1024];
				URL url = new URL(strUrl);
				conn = (HttpURLConnection) url.openConnection();
				// 客户端发送HTTP请求时加上 Accept-Encoding: identity 的HTTP头，
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.connect();
				// getContentLength supplies the total used for the percentage; the identity
				// encoding header keeps the reported length equal to the bytes read.
				int length = conn.getContentLength();
				is = conn.getInputStream();
	
				do {
					int numread = is.read(buf);
					count += numread; // 累计已下载了的字节数 
					// Progress is the share of bytes read so far, for example 512 of 2048 bytes
					// gives 25.
					int nProgress = (int) (((float) count / length) * 100);

					// 更新演示进度
		            // onProgressUpdate()方法中又回到了主线程继续执行。
					publishProgress(nProgress);

					// read returns -1 at end of stream, which ends the loop before anything is
					// written for that pass.
					if (numread <= 0) {
						break;
					}
					fos.write(buf, 0, numread);
				} while (!cancelUpdate);
			} catch (Exception e) {
				e.printStackTrace();
				apkFile = null;
			} finally {
				// The connection and both streams are released in every path, including early
				// cancellation and exceptions.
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
			return apkFile;
		}
		/**
		 * 这里的Integer参数对应AsyncTask中的第二个参数 该方法在doInBackground方法执行时，调用publishProgress
		 * 方法，该方法被调用，在主线程中，为mProgressDialog赋值，更新进度条读取
		 * 
		 * @param progress
		 *            弹出ProgressDialog的参数，便于定义进度条
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the main thread for each publishProgress call and moves the horizontal bar
			// to the given percentage.
			mProgressDialog.setProgress(progress[0]);
		}
		
		/**
		 * 这个方法中的file参数，是AsyncTask中doInBackground的返回值 
		 * 当doInBackground方法执行完毕之后，它的返回值会传递给onPostExecute方法，
		 * 该方法运行在主线程当中，可以更新UI，如对用户给出提示。
		 * 
		 * @param file
		 *            doInBackground()返回的结果，已下载完成的新版本文件，是安装包
		 */
		@Override
		protected void onPostExecute(File file) {
			// A detached fragment has no activity, so nothing is shown or installed in that case.
			if (getActivity() == null) {
				return;
			}
			// The downloaded file is installed only if its package name and signing certificates
			// match this app. Otherwise, unless the user cancelled, the browser download is offered.
			if (file != null && file.exists() && hasOwnSignature(file)) {
				// The bar is set to full before the dialog is dismissed and the reference cleared;
				// installApk repeats the signature check before launching.
				mProgressDialog.setProgress(100);

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// A download that completed while the user cancelled is kept on disk but not
				// installed.
				if (!cancelUpdate) {
					installApk(file);
				}
			} else if (!cancelUpdate) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// Reached for a failed download or a file that does not pass the signature check
				// while the user has not cancelled; the browser fallback uses the task's URL when
				// it is non-empty and otherwise the fixed address below.
				Toast.makeText(getActivity(), "下载文件失败，改用系统浏览器下载", Toast.LENGTH_LONG).show();
				if (!TextUtils.isEmpty(strUrl)) {
					startDownloadApk(strUrl);
				} else {
					startDownloadApk("http://oa-update.example/mobilesoft/yewu.apk");
				}
			}
		}
	}
	
	
	/**
	 * Fetches the home payload, refreshes the cached tables and then, on the main thread, rebuilds
	 * and redraws the list. The result is 2 for no response or a non-50200 code, and 0 otherwise,
	 * including when the payload fails to parse.
	 */
	class GetDataTask extends AsyncTask<Void, Integer, Integer>{

		int albumVersion;
		@Override 
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading view stays visible until onPostExecute hides it for result 0 or 2.
			loading.setVisibility(View.VISIBLE);
			
			if(myApp == null)
				myApp = (MyApp)getActivity().getApplication();
			initFragment = true;
		}
		
		
		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su = new ServiceUrl(getActivity(), "user", "gethome");
			su.setServiceKey("user_id", "rand_code");
			su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE);
			
			String json = client.getJson(su.getServiceValue());
			JSONObject jsonObj;
			if (json == null) {
				return 2;
			} else {
				try {
					jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					if (nCode == 50200) {
						String strList = jsonObj.optString("home_info");
						JSONObject jsonObj1 = new JSONObject(strList);
						// Both version checks run before clearTable below, so they compare against
						// the previously stored row; moving them after the clear would always see
						// an empty table.
						checkStaffNew(jsonObj1.optInt("userversion"), false);
						checkFormNew(jsonObj1.optInt("formversion"));
						
						// The three summary tables are emptied and repopulated from this response,
						// while the dynamic table keeps its rows.
						clearTable("waittogether");//清空表数据
						clearTable("waitnoticetask");
						clearTable("waitinfo");
						WaitTogether together = new WaitTogether();
						together.setAlbumVersion(jsonObj1.optInt("albumverson")); //头像版本
						// Kept on the task so onPostExecute can publish it to MyApp on the main
						// thread.
						albumVersion = together.albumVersion.get().intValue();
						together.setFormVersion(jsonObj1.optInt("formversion")); //表单版本
						together.setInfoNumPP(jsonObj1.optInt("is_worklog")); //工作日志
						together.setNoticeNumPP(jsonObj1.optInt("is_message")); //通知公告
						together.setTaskNumPP(jsonObj1.optInt("is_task")); //任务
						together.setUserVersion(jsonObj1.optInt("userversion")); //通讯录版本
						together.save(getActivity());
						
						try {
							// An isforceupgrade value of 1 sets the flag; other values leave it as
							// it was, so an earlier forced state persists.
							int force = jsonObj1.optInt("isforceupgrade");
							if (force == 1) {
								isForceUpgrade = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Only the latest notice and task are stored, and each only when its
						// pending count is above zero; noticeOrTask is 0 for the notice and 1 for
						// the task, matching getNTListFromDB and getView.
						if(together.noticeNumPP.get().intValue() > 0){
							JSONObject noticeJson = new JSONObject(jsonObj1.optString("notice"));
							WaitNoticeTask notice = new WaitNoticeTask();
							notice.setId(noticeJson.optInt("id"));
							notice.setNoticeOrTask(0);//0为notice 1为task
							notice.setReleaseTime(noticeJson.optInt("posttime"));
							notice.setTitle(noticeJson.optString("title"));
							notice.save(getActivity());
						}
						if(together.taskNumPP.get().intValue() > 0){
							JSONObject taskJson = new JSONObject(jsonObj1.optString("task"));
							WaitNoticeTask task = new WaitNoticeTask();
							task.setId(taskJson.optInt("id"));
							task.setNoticeOrTask(1);//0为notice 1为task
							task.setReleaseTime(taskJson.optInt("posttime"));
							task.setTitle(taskJson.optString("title"));
							task.save(getActivity());
						}
						if(together.infoNumPP.get().intValue() > 0){
							// "diary" is an object whose values are JSON strings, one per work-log
							// entry; the keys are ignored and each value becomes one WaitInfo row.
							JSONObject infoJson = new JSONObject(jsonObj1.optString("diary"));
					        Iterator it = infoJson.keys();
							while (it.hasNext())
							{
							    WaitInfo info = new WaitInfo();
							    String keyCode = (String) it.next();
							    String innerStr = infoJson.getString(keyCode);
								JSONObject innerObj = new JSONObject(innerStr);
								info.setInfoId(innerObj.optInt("workid"));
								info.setInfoNewNum(innerObj.optInt("num"));
								info.setInfoTitle(innerObj.optString("title"));
								info.setInfoTypeId(innerObj.optInt("formtypeid"));
								info.setInfoTypePic(innerObj.optInt("formtypepic"));
								info.setInfoTypeTitle(innerObj.optString("formtypetitle"));
								info.setReleaseTime(innerObj.optInt("posttime"));
								info.save(getActivity());
							}
						}
						
						try {
							// Each location entry is passed to OADao.insertOrNo with signId as the
							// key field; any failure while parsing locations is swallowed so it
							// cannot change the task's result.
							JSONArray locateJson = new JSONArray(jsonObj1.optString("location"));
							for(int i = 0;i < locateJson.length();i++){
								Dynamic dynamic = new Dynamic();
								JSONObject innerObj = locateJson.getJSONObject(i);
								dynamic.setAddress(innerObj.optString("address"));
								dynamic.setReleaseMan(innerObj.optString("musername"));
								dynamic.setReleaseManId(innerObj.optInt("muserid"));
								dynamic.setReleaseTime(innerObj.optInt("posttime"));
								dynamic.setSignId(innerObj.optInt("id"));
								OADao.insertOrNo(dynamic, getActivity(), "signId", dynamic.signId.get().intValue());
							}
						} catch (Exception e) {
						}
					} else{
						// A 50501 code marks the upgrade as forced, so onPostExecute will run the
						// version check regardless of the stored next update time.
						if (nCode == 50501) {
							isForceUpgrade = true;
						}
						return 2;
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (getActivity() == null) {
				return;
			}
			// On 0 the three lists are reloaded from the database and the list rebuilt;
			// addPortrait after initList still reaches the displayed rows because list holds the
			// same DynamicVo objects.
			if(result == 0){
				myApp.albumVersion = (albumVersion);
				waitNTList = getNTListFromDB();
				waitInfoList = getInfoListFromDB();
				dynmList = getDynamicListFromDB();
				initList();
				addPortrait();
				adapter.notifyDataSetInvalidated();
				adapter.notifyDataSetChanged();
				loading.setVisibility(View.GONE);
			} else if(result == 2) {
				if(loading.isShown()){
					loading.setVisibility(View.GONE);
				}
			} 
			
			if(sp == null)
				sp = getActivity().getSharedPreferences("User_Info", Context.MODE_PRIVATE);
			
			// The version check runs when the stored time has passed, when an upgrade is forced,
			// or when MyApp.backUpgrade is set. The next check is then scheduled 86,400,000 ms (24
			// h) ahead, so with nextUpdateTime 0 on first run the check happens immediately.
			myApp.nextUpdateTime = sp.getLong("nextUpdateTime", 0);
			if ((System.currentTimeMillis() > myApp.nextUpdateTime) || isForceUpgrade || MyApp.backUpgrade) {
				long temp = System.currentTimeMillis() + 24 * 3600 * 1000;
				MyApp.backUpgrade = false;
				sp.edit().putLong("nextUpdateTime", temp).commit();
				CheckVersionTask cvt = new CheckVersionTask();
				cvt.execute();
			}
		}
	}
	
	/**
	 * Requests the current app version from the update service; only a response with code 50501 is
	 * kept, and a null response, parse error or other code results in no dialog.
	 */
	private class CheckVersionTask extends AsyncTask<String, Integer, JSONObject>{
		String version = "";
		
		@Override
		protected JSONObject doInBackground(String... params) {
			ServiceUrl su= new ServiceUrl(true);
			JSONObject jsonObj;
			String json = client.getJson(su.getServiceValue());
			if(json == null)
				jsonObj = null;
			else{
				try {
					jsonObj = new JSONObject(json);
					if (jsonObj.optInt("code") != 50501)
						jsonObj = null;
				} catch (JSONException e) {
					e.printStackTrace();
					jsonObj = null;
				}
			}
			return jsonObj;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				// 获取最新应用版本号
				version = result.optString("versions");
				// The preference key is built from the version, for example "a_2.1" for version
				// "2.1", and is set to 2 when unseen or forced; the dialog is shown in every case
				// with a non-null result.
				String strName = "a_" + version;
				SharedPreferences sp = getActivity().getSharedPreferences("User_Info", Context.MODE_PRIVATE);
				
				int hasUpgradeTips = sp.getInt(strName, 0);
				if (hasUpgradeTips == 0 || isForceUpgrade) {
					sp.edit().putInt(strName, 2).commit();
				}
				showUpdatePopup(result);
			}
		}
	}
	
	
	
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// CHECK_STAFF_NEW reloads the staff directory and CHECK_FORM_NEW the form definitions,
			// each in a new AsyncTask, since a task instance can only be executed once.
			switch (msg.what) {
			case CHECK_STAFF_NEW:
				GetDepmStaffTask depmStaff = new GetDepmStaffTask();
				depmStaff.execute();
				break;
			case CHECK_FORM_NEW:
				GetInfoFormTask formStaff = new GetInfoFormTask();
				formStaff.execute();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Downloads up to 1000 staff records from offset 0 and rebuilds the noticestaff table; returns
	 * 2 for no response or a code other than 110200 and 0 otherwise, including a parse error.
	 */
	class GetDepmStaffTask extends AsyncTask<Void, Integer, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su= new ServiceUrl(getActivity(), "commemer", "getlist");
			su.setServiceKey("user_id","rand_code","limit","offset");
			su.setServiceValue(MyConstant.USER_ID,MyConstant.RAND_CODE,"1000",0+"");
			String json = client.getJson(su.getServiceValue());
			JSONObject jsonObj;
			if(json==null){
				return 2;
			}else{
				try {
					jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					if(nCode == 110200){
						// The staff table is emptied only after a 110200 code, so a failed request
						// keeps the old directory.
						clearTable("noticestaff");//清空表数据
					
						String strList = jsonObj.optString("list_info");
						JSONObject jsonObj1 = new JSONObject(strList);
						Iterator it = jsonObj1.keys();
						while (it.hasNext()){
						    NoticeStaff staff = new NoticeStaff();
						    String keyCode = (String) it.next();
						    String innerStr = jsonObj1.getString(keyCode);
							JSONObject innerObj = new JSONObject(innerStr);
							staff.setAccount(innerObj.optString("user"));
							staff.setDepmId(innerObj.optInt("partnameid"));
							staff.setName(innerObj.optString("name"));
							staff.setRole(innerObj.optInt("isadmin"));
							staff.setStaffId(innerObj.optInt("user_id"));
							staff.setMobile(innerObj.optString("mobile"));
							staff.setPortraitUrl(innerObj.optString("userpic"));
							staff.setPositionName(innerObj.optString("positiontitle"));
							staff.setDepmName(innerObj.optString("department"));
							// Departments are added only when no NoticeDepm row with that depmId
							// exists and are never cleared here, so the first name seen for a
							// depmId is kept.
							if(!OADao.hasTheModel(NoticeDepm.class, getActivity(), "depmId", staff.depmId.get().intValue())){
								NoticeDepm depm = new NoticeDepm();
								depm.setDepmId(staff.getDepmId().get().intValue());
								depm.setName(staff.getDepmName().get());
								depm.save(getActivity());
							}
							staff.save(getActivity());
						}
					} else {
						return 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return;
			}
			if(result == 0){
				// New staff rows may carry new portrait URLs, so they are reapplied to the current
				// dynamics before the list is redrawn.
				addPortrait();
				adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}	
	}
	
	/**
	 * Downloads the form definitions and hands the JSON to ParseFormJsonData.parseFormList; on
	 * result 0 it sets MainActivity.isFormUpdate, and a code other than 110200 or no response
	 * gives 2.
	 */
	class GetInfoFormTask extends AsyncTask<Void, Integer, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su= new ServiceUrl(getActivity(), "form", "get");
			su.setServiceKey("user_id","rand_code");
			su.setServiceValue(MyConstant.USER_ID,MyConstant.RAND_CODE);
			String json = client.getJson(su.getServiceValue());
			JSONObject jsonObj;
			if(json==null){
				return 2;
			} else {
				try {
					jsonObj = new JSONObject(json);
					if(jsonObj.optInt("code") != 110200){
						return 2;
					} else {
						 ParseFormJsonData.parseFormList(getActivity(), jsonObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return;
			}
			if(result  == 0){
				((MainActivity)getActivity()).isFormUpdate = true;
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position is shifted down by one before indexing list, so position 1 selects
		// list.get(0). Notice rows open the notice list, task rows the task list, work-log rows
		// set the report type on MainActivity before switching, and dynamics open
		// SignActivityDetail; headers do nothing.
		Object item = list.get(position-1);
		if (item.getClass() == WaitNTVo.class) {
			if(((WaitNTVo)item).getNoticeOrTask() == 0){
				((MainActivity)getActivity()).switchNoticeList();
			}else{
				((MainActivity)getActivity()).switchTaskList();
			}
		} else if (item.getClass() == WaitInfoVo.class) {
			((MainActivity)getActivity()).infoReportTypeId = ((WaitInfoVo)item).getInfoTypeId();
			((MainActivity)getActivity()).infoReportTypeTitle = ((WaitInfoVo)item).getInfoTypeTitle();
			((MainActivity)getActivity()).switchInfoReportList(((WaitInfoVo)item).getInfoTypeId());
		} else if (item.getClass() == DynamicVo.class) {
			RegistrationVo rv = new RegistrationVo();
			rv.setSignId(((DynamicVo)item).getSignId()+"");
			rv.setIsFull(0);
			rv.setName(((DynamicVo)item).getReleaseMan());
			Intent intent = new Intent(getActivity(), SignActivityDetail.class);
			intent.putExtra("personVo", rv);
			intent.putExtra("isFromHome", true);
			startActivity(intent);
		}
	}	

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// The fragment's visibility follows the menu visibility, MainActivity.isHome is updated,
		// and every time it becomes visible a new GetDataTask refreshes the data; before the view
		// exists the call only reaches the superclass.
		if (this.getView() != null) {
			((MainActivity)getActivity()).isHome = menuVisible;
			this.getView().setVisibility(menuVisible? View.VISIBLE : View.GONE);
			if (menuVisible) {
				GetDataTask task = new GetDataTask();
				task.execute();
			}
		}
	}
	
	
	/**
	 * 根据图标编号返回工作日志类型所对应的图标
	 * @param flag
	 * @return
	 */
	public int getInfoIcon(int flag){
		// Maps icon numbers 1 to 13 to their drawables; any other number returns 0, which leaves
		// the ImageView without an icon.
		int icon = 0;
		switch (flag) {
		case 1:
			icon = R.drawable.home_inforeplay1;
			break;

		case 2:
			icon = R.drawable.home_inforeplay2;
			break;
		case 3:
			icon = R.drawable.home_inforeplay3;
			break;
		case 4:
			icon = R.drawable.home_inforeplay4;
			break;
		case 5:
			icon = R.drawable.home_inforeplay5;
			break;
		case 6:
			icon = R.drawable.home_inforeplay6;
			break;
		case 7:
			icon = R.drawable.home_inforeplay7;
			break;
		case 8:
			icon = R.drawable.home_inforeplay8;
			break;
		case 9:
			icon = R.drawable.home_inforeplay9;
			break;
		case 10:
			icon = R.drawable.home_inforeplay10;
			break;
		case 11:
			icon = R.drawable.home_inforeplay11;
			break;
		case 12:
			icon = R.drawable.home_inforeplay12;
			break;
		case 13:
			icon = R.drawable.home_inforeplay13;
			break;
		}
		return icon;
	}
	
}
