/*
 * Shows a pull-to-refresh list of diary entries for one form type, set through the fragment's
 * arguments, and handles the user's actions on those entries. On start it fills the list from the
 * local DiaryDBHelper store or, when that store is empty, from a GetDiaryListTask, and every later
 * fetch also goes through that task with a VarComb holding the form type, task type, offset and
 * limit. Pull-down and pull-up fetches share the mIsRefreshing flag, which is set before a task
 * starts and cleared only in stopListViewRefresh. Child activities for new, edit and detail
 * screens report back through onActivityResult, which patches the adapter and may submit the entry
 * with PostDiaryTask.
 */
package com.example.oa.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.bean.Diary;
import com.example.oa.util.Category;
import com.example.oa.util.NetworkUtil;
import com.example.oa.vo.DiaryFormVo;
import com.example.oa.vo.DiaryVo;
import com.example.oa.vo.StaffItemVo;
import com.example.oa.widget.SearchAdapter;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles clicks on the back and new buttons through onClick; every other listener is an anonymous
 * class created in onCreateView or in the dialog builders.
 */
public class DiaryFragment extends Fragment implements View.OnClickListener{

	/**
	 * Holds the application context taken in onCreate, so intents, database calls and toasts made
	 * through it do not depend on the activity instance.
	 */
	private Context mContext = null;
	public PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	private DiaryAdapter adapter;
	private DisplayImageOptions options; //load the picture  
	protected ImageLoader imageLoader = ImageLoader.getInstance(); //load the picture
	/**
	 * Blocks a second fetch while one is running. Both the pull-up handler and pullDownRefresh
	 * check it and set it, and stopListViewRefresh clears it, so that call must come after each
	 * fetch or later pulls will do nothing.
	 */
	private boolean mIsRefreshing = false;
	
	/**
	 * Request codes that onActivityResult uses to tell which child screen is returning.
	 */
	private static final int REQUEST_CODE_NEW = 1;
	private static final int REQUEST_CODE_EDIT = 2;
	private static final int REQUEST_CODE_DETAIL = 3;
	/**
	 * Task types stored in VarComb to tell GetDiaryListTask whether the fetch is the first load, a
	 * refresh from the top or a page appended at the bottom.
	 */
	public static final int FIRST_LOAD = 0;
	public static final int REFRESH = 1;
	public static final int LOAD_MORE = 2;
	
	/**
	 * Stores the form type and title under "Form_Type" and "Form_Title". Many methods read these
	 * back with getArguments(), so the fragment has to be created here or given the same arguments
	 * some other way.
	 */
	public static DiaryFragment newInstance(int form_type, String form_title){
		DiaryFragment dfl= new DiaryFragment();
		Bundle args= new Bundle();
		args.putInt("Form_Type",form_type);
		args.putString("Form_Title", form_title);
		dfl.setArguments(args);
		
		return dfl;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Image options use the default head drawable while loading, for an empty URI and on
		// failure, cache images on disc and downsample by powers of two to limit memory.
		mContext = getActivity().getApplicationContext();
		//configure the load
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.head_default)
		.showImageForEmptyUri(R.drawable.head_default)
		.showImageOnFail(R.drawable.head_default)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View convertView; 
		convertView = inflater.inflate(R.layout.diary_fragment, container, false);
		 
		ImageButton ibBack=(ImageButton)convertView.findViewById(R.id.diary_fragment_ib_back);
		ibBack.setOnClickListener(this);
		
		ImageButton ibNew = (ImageButton) convertView.findViewById(R.id.diary_fragment_ib_new);		
		ibNew.setOnClickListener(this);		
		//search for name
		AutoCompleteTextView actv = (AutoCompleteTextView) convertView.findViewById(R.id.diary_fragment_actv_search);
		//get all Staff List
		List<StaffItemVo> staffList = DiaryDBHelper.queryAllStaffWithoutMyself(getActivity());
		// Suggestions are attached only when the staff query returns names, so with no staff the
		// search box has no adapter and offers no suggestions.
		if(!staffList.isEmpty()){
			//translate to String list
			int size = staffList.size();
			String [] nameArray = new String[size];
			for (int i = 0; i < size; i++) {
				StaffItemVo siv = new StaffItemVo();
				siv = staffList.get(i);
				nameArray[i] = siv.name;
			}
			//set the adapter to AutoCompleteTextView
			SearchAdapter<String> adapterACTV = new SearchAdapter<String>(mContext, R.layout.simple_list_item_1, 0, nameArray, -1);
			// SearchAdapter receives the names in staff-list order, so index i in nameArray
			// matches staffList.get(i).
			actv.setAdapter(adapterACTV);
		}
		
		// A picked suggestion starts a search of the entries already loaded in the adapter;
		// nothing is fetched from the network.
		actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				String strName = parent.getItemAtPosition(position).toString();
				if (!TextUtils.isEmpty(strName)) {
					searchDiaryByName(strName);
				}
			}
		});
		
		//-----------------------------listview---------------------------------------------		
		mPullRefreshListView = (PullToRefreshListView) convertView.findViewById(R.id.diary_fragment_lv);
		//设置下拉刷新和上拉刷新模式
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		
		ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("向上滑动加载更多");
		endLabels.setReleaseLabel("松开加载更多");
		
		// Pauses image loading while the list is scrolled or flung, which keeps scrolling smooth
		// in long lists of avatars.
		mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// 在此处做下拉刷新和上拉加载的各种业务处理。这两者都是异步操作，所以要开辟一个线程，待数据得到后再返回到主线程上
						//确定是否进行下拉更新还是上拉加载
						if(PullToRefreshBase.Mode.PULL_FROM_START == mPullRefreshListView.getCurrentMode()){
							//下拉
							pullDownRefresh();
						}
						else if(PullToRefreshBase.Mode.PULL_FROM_END == mPullRefreshListView.getCurrentMode()){
							//上拉
							if(!mIsRefreshing){								
								// The flag is set before the task is built so that a second
								// pull-up that comes before stopListViewRefresh cannot start a
								// duplicate page request.
								mIsRefreshing = true;
								
								int form_type = getArguments().getInt("Form_Type");
								VarComb vc = new VarComb();
								vc.setFormType(form_type);
								vc.setTaskType(LOAD_MORE);
								// Pages from the bottom are five entries, while first loads and
								// refreshes ask for ten.
								vc.setLimit(5);
								
								ArrayList<Category> arrayList = new ArrayList<Category>();
								int offset = 0;
								if(adapter != null){
									arrayList = adapter.getCategoryList();
									// The offset is the number of posted entries in the adapter,
									// not the row count. For example, with 12 posted entries and 3
									// local drafts, the next request asks for 5 entries starting
									// at offset 12.
									offset =adapter.getPostedDiaryCount();
								}
								vc.setOffSet(offset);
								GetDiaryListTask task = new GetDiaryListTask(DiaryFragment.this, arrayList, vc);
								task.execute();
							}
						}
						
					}
				});
		
		actualListView = mPullRefreshListView.getRefreshableView();
		
		//设置可选模式为单选模式
		actualListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if(adapter!=null){
					// Click positions are one greater than adapter indices in this list, so one is
					// subtracted before asking the adapter for the view type and the item. Rows
					// that are not diary entries are ignored.
					int itemViewType = adapter.getItemViewType(position - 1);
					//日志点击
					if(itemViewType==adapter.ITEM_TYPE_DIARY){
						DiaryVo dv = (DiaryVo) adapter.getItem(position - 1);
						int post = dv.getPost();
						// The post value decides the action: 2 opens the detail screen, 0 shows
						// the retry, edit or delete menu, and -1 or -2 show the edit or delete
						// menu. Other values do nothing.
						if( post == 2){
							Intent intent = new Intent();
							intent.setClass(mContext, DiaryDetailActivity.class);
							intent.putExtra("Diary", dv);
							startActivityForResult(intent, REQUEST_CODE_DETAIL);							
						}
						else if(post == 0){
							// The adapter index (position minus one) is passed on, so the dialogs
							// and their follow-up actions all work with adapter indices.
							showAlertDialogForFailed(position-1, post);
						}
						else if(post == -1 || post == -2) {
							showAlertDialogForDraft(position-1, post);
						}
					}
				}
			}
		});
		//-----------------------------listview---------------------------------------------
		return convertView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args=getArguments();
		int form_type=args.getInt("Form_Type");
		String form_title=args.getString("Form_Title");
		TextView tvTitle=(TextView)getView().findViewById(R.id.diary_fragment_tv_title);
		tvTitle.setText(form_title);
		
		//-----------------------------listview---------------------------------------------	
		setListEmptyView();
		
		//加载一级分栏和日志
		//如果本地无数据
		ArrayList<Category> diaryList = new ArrayList<Category>();
		// With no stored entries for this form type, a network first load is the only way to fill
		// the list, so without a connection the user just gets a toast and the empty view stays.
		if(DiaryDBHelper.isDiaryDataEmptyWithFormType(getActivity(),form_type)){
			if (NetworkUtil.isNetworkConnected(mContext)) {
				VarComb vc = new VarComb();
				vc.setFormType(form_type);
				vc.setTaskType(FIRST_LOAD);
				vc.setOffSet(0);
				// The empty flag tells the task that no local entries exist for this form type.
				vc.setLimit(10);
				vc.setEmpty(true);
				GetDiaryListTask task = new GetDiaryListTask(this, diaryList, vc);
				task.execute();
			}
			else{
				Toast.makeText(getActivity(), "当前网络不可用，请检查配置", Toast.LENGTH_SHORT).show();
			}
		}
		else{
			// Local diaries show at once, and then a pull-down refresh, shown in the refreshing
			// header, fetches newer ones.
			diaryList = DiaryDBHelper.queryAllDiaryWithFormTypeByCompound(mContext.getApplicationContext(),form_type ,10,0);
			loadDiaryList(diaryList,FIRST_LOAD);
			//刷新框处于刷新状态
			mPullRefreshListView.setRefreshing();
			// The header is shown first with setRefreshing, and the fetch itself is then started
			// by calling pullDownRefresh directly.
			pullDownRefresh();
  			
		}
		//-----------------------------listview---------------------------------------------	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled screen or a missing intent changes nothing. Otherwise the returned DiaryVo
		// is read before branching, because all three request codes need it.
		if(resultCode == Activity.RESULT_OK && data != null){
			DiaryVo dv = (DiaryVo) data.getSerializableExtra("DiaryVo");
				//刷新列表
				switch (requestCode) {
				case REQUEST_CODE_NEW:
					   ArrayList<Category> arrayList = addNewDiaryVoToAdapter(dv);
					   int form_type = getArguments().getInt("Form_Type");
					   loadDiaryList(arrayList,form_type);
					break;
				case REQUEST_CODE_EDIT:
					int position=data.getIntExtra("Position",-1);
					setItemDataByPosition(position, dv, true);
					break;
				case REQUEST_CODE_DETAIL:
					// After the detail screen, the row is found by its post time and replaced, but
					// the list is redrawn only when the detail screen reports a state change.
					boolean stateChange=data.getBooleanExtra("StateChange", false);
					setItemDataByPostTime(dv.getPostTime(), dv, stateChange);
					// Returns at once, so a detail result never reaches the submit step below;
					// only new and edited entries can be posted from here.
					return;
				default:
					break;
				}
				//提交本地数据
				int post = data.getIntExtra("Post", -1);
				// The entry is sent to the server only when the child screen returns Post equal to
				// 1. A missing extra defaults to -1, so nothing is posted.
				if(post == 1){
					DiaryFormVo dfv = (DiaryFormVo) data.getSerializableExtra("DiaryFormVo");
					//提交存储的服务器数据库
					Diary diary = DiaryVo2Diary(dv);
					postDiary(diary, dfv);
				}			
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.diary_fragment_ib_back:
				BackToHome();
				break;
			case R.id.diary_fragment_ib_new:
				startNewDiaryActivity();
				break;
			default:
				break;
		}	
	
	}
	
	@Override
	public void setMenuVisibility(final boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Before the view exists there is nothing to show or hide. After that, the view's
		// visibility follows the menu visibility, so a fragment hidden this way takes no space.
		if (this.getView() != null) {
			this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
			
			// The app-wide flag is cleared before refreshListView runs, so each time it is set
			// causes one reload when the fragment is next shown. The cast assumes the host
			// activity is MainActivity.
			if(menuVisible && (((MainActivity)getActivity()).myApp.DiaryRefreshOrNo)){
				((MainActivity)getActivity()).myApp.DiaryRefreshOrNo = false;
				refreshListView();
			}
		}
	}
	
	/**
	 * Reloads the list when the fragment is shown again. Either it runs a pull-down refresh over
	 * the current rows or, with one row or none, it starts a first load on an empty category list.
	 */
	private void refreshListView(){
		int form_type = getArguments().getInt("Form_Type");
		VarComb vc = new VarComb();
		vc.setFormType(form_type);
		vc.setTaskType(FIRST_LOAD);
		vc.setOffSet(0);
		vc.setLimit(10);
		
		// With more than one row, a pull-down refresh fetches newer entries under the refreshing
		// header. With an empty list, a first load runs directly with the empty flag set.
		if(adapter != null && adapter.getCount() > 1){
			mPullRefreshListView.setRefreshing();	
			pullDownRefresh();
			vc.setEmpty(false);
		}
		else{
			ArrayList<Category> arrayList = new ArrayList<Category>();
			vc.setEmpty(true);
			GetDiaryListTask task = new GetDiaryListTask(DiaryFragment.this, arrayList, vc);
			task.execute();
		}
	}
	
	/**
	 * The pull-down refresh: PullToRefresh 2.1.1 runs the refresh listener only when the user pulls, so
	 * callers that only call setRefreshing() to show the header call this as well.
	 */
	private void pullDownRefresh(){
		//更新刷新时间
		String strCurrentTime = DateFormat.format("yyyy-MM-dd kk:mm", new Date()).toString();
		//显示刷新时间
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(strCurrentTime);
		
		// Returns without fetching while another fetch is running, though the last-updated label
		// above is set on every call anyway.
		if(!mIsRefreshing){								
			mIsRefreshing = true;
			
			int form_type = getArguments().getInt("Form_Type");
			VarComb vc = new VarComb();
			vc.setFormType(form_type);
			vc.setTaskType(REFRESH);
			vc.setOffSet(0);
			vc.setLimit(10);
			
			ArrayList<Category> arrayList = new ArrayList<Category>();
			if(adapter != null) 
				arrayList = adapter.getCategoryList();
			GetDiaryListTask task = new GetDiaryListTask(DiaryFragment.this, arrayList, vc);
			task.execute();
		}
	}
	
	private void BackToHome(){
		if(getActivity() != null){
			MainActivity ma =(MainActivity)getActivity();		
			ma.switchHome();
		}
	}
	
	/**
	 * Creates the DiaryAdapter on the first call and binds it to the list. Later calls swap the
	 * category list into the same adapter, and both paths end by redrawing.
	 */
	public void loadDiaryList(ArrayList<Category> arrayList, int task_type){
		
		if (adapter == null) {
			adapter = new DiaryAdapter(getActivity(),arrayList,imageLoader,options);
			actualListView.setAdapter(adapter);			
			
		} else {
			adapter.setCategoryList(arrayList);
		}
		adapter.notifyDataSetChanged();
	}
		
	/**
	 * Replaces the entry at an adapter index; the edit screen sends back the index it was started
	 * with. Passing false updates the data without redrawing.
	 */
	public void setItemDataByPosition(int position,DiaryVo dv,boolean isDataNotify){
		if(adapter != null)
		{
			adapter.setItem(position, dv);
			if(isDataNotify)
				adapter.notifyDataSetChanged();
		}
			
	}
	
	/**
	 * Replaces the entry whose post time matches strPostTime, so it works even when the row's
	 * position is unknown, as with the detail screen's result.
	 */
	public void setItemDataByPostTime(String strPostTime,DiaryVo dv,boolean isDataNotify){
		if(adapter != null){
			adapter.setItem(strPostTime, dv);
			if(isDataNotify)
				adapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Builds the category list after a new entry is saved. With an adapter holding categories, the
	 * entry goes to the front of the first category, which the code treats as the current month.
	 * With no adapter, up to ten stored entries are read from the database.
	 */
	private ArrayList<Category> addNewDiaryVoToAdapter(DiaryVo dv){
		ArrayList<Category> arrayList = new ArrayList<Category>();
		if(adapter != null){
			arrayList = adapter.getCategoryList();
			// With an adapter whose category list is empty or null, that list is returned
			// unchanged and the new entry is not inserted.
			if(arrayList == null || arrayList.isEmpty()){}
			else{
				//取出"本月"的项目
				Category categoryThisMonth = arrayList.get(0);
				// A null first category is replaced by a fresh one named for the current month
				// before the entry is added at index 0.
				if(categoryThisMonth == null){
					categoryThisMonth = new Category("本月");
				}
				//添加新日志到本月项目
				categoryThisMonth.addItem(0, dv);
				//重设本月项目到数组
				arrayList.set(0, categoryThisMonth);
			}
		}
		else{
			// Runs when the adapter has not been created yet, for example when the first load
			// found nothing. It returns an empty list if the database still holds no entries of
			// this form type.
			int form_type = getArguments().getInt("Form_Type");
			if(!DiaryDBHelper.isDiaryDataEmptyWithFormType(mContext,form_type))
				arrayList = DiaryDBHelper.queryAllDiaryWithFormTypeByCompound(mContext.getApplicationContext(),form_type ,10,0);
		}
		return arrayList;
	}

	
	private void startNewDiaryActivity(){
		Intent intent = new Intent(mContext,NewDiaryActivity.class);
		int form_type = getArguments().getInt("Form_Type");
		intent.putExtra("Form_Type", form_type);
		startActivityForResult(intent, REQUEST_CODE_NEW);
	}
	
	//提交日志
	private void postDiary(Diary diary, DiaryFormVo dfv) {
		PostDiaryTask task = new PostDiaryTask(this, diary, dfv);
		task.execute();
	}
	
	//搜索某人日志
	private void searchDiaryByName(String name){
		//生成对应的列表
		ArrayList<Category> newList = new ArrayList<Category>();
		int oldListSize = 0;
		// Searches only when the adapter reports more than three rows. Otherwise the pick is
		// ignored with no feedback.
		if(adapter != null && adapter.getCount() > 3){
			ArrayList<Category> oldList = adapter.getCategoryList();
			int nCount = 0;
			oldListSize = oldList.size();
			for (int i = 0; i < oldListSize; i++) {
				Category oldCategory = oldList.get(i);
				String categoryName = oldCategory.getmCategoryName();
				Category newCategory = new Category(categoryName);
				int count = oldCategory.getItemCount();
				// Scanning starts at item index 1 of each category; index 0 is never read as an
				// entry.
				for (int j = 1; j < count; j++) {
					DiaryVo dv = (DiaryVo) oldCategory.getItem(j);
					// For other people's entries, a match is a sender name equal to the search
					// text ignoring case, or a recipient string containing it. For example, "li"
					// matches sender "Li". For the user's own entries, only the recipient string
					// is checked, and that containment check is case-sensitive.
					if(dv.getIsMine() == 0){
						if(name.equalsIgnoreCase(dv.getFromUserName()) ||
								(!TextUtils.isEmpty(dv.getToUserNameString()) && dv.getToUserNameString().contains(name))){
							newCategory.addItem(dv);
							nCount ++;
						}
					}
					else if(dv.getIsMine() == 1){
						if(!TextUtils.isEmpty(dv.getToUserNameString()) && dv.getToUserNameString().contains(name)){
							newCategory.addItem(dv);
							nCount ++;
						}							
					}
				}
				newList.add(newCategory);
			}
			// Every category is copied into the result, even with no matches, so the result screen
			// receives the same category names in the same order. It is opened only when at least
			// one entry matched.
			if(nCount > 0)
				startSearchResultActivity(newList);
		}
		
	}
	//启动结果页面
	private void startSearchResultActivity(ArrayList<Category> newList){
		Intent intent = new Intent();
		intent.setClass(mContext, SearchResultActivity.class);
		intent.putExtra("Result_List", newList);
		startActivity(intent);
	}
	
	/**
	 * Ends the refresh animation and clears mIsRefreshing, which lets the next pull-down or
	 * pull-up start a fetch.
	 */
	public void stopListViewRefresh(){
		mPullRefreshListView.onRefreshComplete();
		mIsRefreshing = false;
	}
	/**
	 * Replaces only the bottom pull label; the release label and the pull-up mode stay as set in
	 * onCreateView.
	 */
	public void setRefreshViewLabel(){
		ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("已显示全部内容");
	}
	
	/**
	 * An image view shown by the list whenever the adapter has no rows, including before the first
	 * load returns.
	 */
	private void setListEmptyView(){
		ImageView iv = new ImageView(mContext);
		iv.setImageDrawable(getResources().getDrawable(R.drawable.listview_nodata));
		mPullRefreshListView.setEmptyView(iv);
	}
	
	private void showAlertDialogForFailed(final int position,int post){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("请选择");
		builder.setItems(R.array.shade_array, new DialogInterface.OnClickListener()
        {
        @Override
        public void onClick(DialogInterface dialog, int item)
        {
            // Menu indexes follow the order of the shade_array resource: 0 resubmits the failed
            // entry, 1 opens the editor and 2 asks before deleting.
            switch (item)
            {
            case 0:
            	if(adapter != null){
    				postAgain(position);
    			}
                break;
            case 1:
            	if(adapter != null){
            			startEditActivity(position);
            	}
                break;
            case 2:
            	showDelTips(position);
                break;
            default:
                break;
            }
        }
        });
		AlertDialog dialog = builder.create();		
		dialog.setCanceledOnTouchOutside(true);
    	dialog.show();
	}
	
	private void showAlertDialogForDraft(final int position,int post){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("请选择");
		builder.setItems(R.array.draf_shade_array, new DialogInterface.OnClickListener()
        {
        @Override
        public void onClick(DialogInterface dialog, int item)
        {
            // Drafts get a shorter menu from draf_shade_array: 0 edits and 1 asks before deleting,
            // with no resubmit option.
            switch (item)
            {
            case 0:
            	if(adapter != null){
    				startEditActivity(position);
    			}
                break;
            case 1:
            	showDelTips(position);
            	break;
            default:
                break;
            }
        }
        });
		AlertDialog dialog = builder.create();		
		dialog.setCanceledOnTouchOutside(true);
    	dialog.show();
	}
	
	/**
	 * Resubmits a failed entry under a new post time. The old row is deleted while its old post
	 * time is still known, and the entry is then saved as pending, read back and shown in the same
	 * row before PostDiaryTask runs.
	 */
	private void postAgain(int position){
		if(adapter != null){
			DiaryVo dv = (DiaryVo) adapter.getItem(position);
			// Must come before setPostTime below, because the delete finds the row by its old post
			// time.
			DiaryDBHelper.deleteDiaryByPostTime(mContext, dv.getPostTime());
			Diary diary = DiaryVo2Diary(dv);
			//修改数据
			long lgPostTime = System.currentTimeMillis();
			// The current time in milliseconds becomes the new post time, which is also the key
			// used to read the saved row back. Post set to 1 matches the value onActivityResult
			// uses to start a submit.
			diary.setPostTime(String.valueOf(lgPostTime));
			diary.setPost(1);
			//存到本地数据库
			diary.save(getActivity());
			//重新读取dv
			DiaryVo dv1 = new DiaryVo();
			// The row is read back from the database so the adapter shows the stored record, not
			// the Diary object built in memory.
			dv1 = DiaryDBHelper.queryDiaryVoByPostTime(mContext, String.valueOf(lgPostTime));
			adapter.setItem(position, dv1);
			adapter.notifyDataSetChanged();
			// The form definition is looked up by the entry's form type, because the submit task
			// needs both the entry and its form.
			DiaryFormVo dfv = DiaryDBHelper.queryFormByType(mContext, dv1.getFormType());
			//提交存储的服务器数据库
			postDiary(diary, dfv);
		}
	}
	
	/**
	 * Sends both the adapter index and the entry, so the REQUEST_CODE_EDIT result can replace the
	 * same row by position.
	 */
	private void startEditActivity(int position){
		if(adapter != null){
			DiaryVo dv = (DiaryVo) adapter.getItem(position);
			//调用编辑界面
        	Intent intent = new Intent();
        	int temp_position = position;
        	intent.putExtra("Position",temp_position);			
			intent.putExtra("Diary", dv);
			intent.setClass(mContext, EditDiaryActivity.class);
			startActivityForResult(intent, REQUEST_CODE_EDIT); 
		}
	}
	
	private void showDelTips(final int position){
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
    	builder.setTitle("提醒");
    	builder.setMessage("确定删除");
    	builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
    		
    		public void onClick(DialogInterface dialog, int which)
    		{
    			// The entry is read before removeItem so its post time is still available for
    			// deleting the database row. The list is redrawn before that delete runs.
    			if (adapter != null) {
					DiaryVo dv = (DiaryVo) adapter.getItem(position);
					adapter.removeItem(position);
					adapter.notifyDataSetChanged();
					//删除数据库
					DiaryDBHelper.deleteDiaryByPostTime(mContext, dv.getPostTime());
				}
    		}
    		
    	});
    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which){
    		}
    	});
		builder.create();
		builder.show();
	}
	
	/**
	 * Copies the display object into the storable Diary field by field, each getter into the
	 * matching setter. A field added to both classes stays unset in the copy unless a line for it
	 * is added here.
	 */
	private Diary DiaryVo2Diary(DiaryVo dv){
		
		Diary diary = new Diary();
		
		diary.setAddress(dv.getAddress());
		diary.setContent(dv.getContent());
		diary.setDate(dv.getDate());
		diary.setDiaryId(dv.getDiaryId());
		diary.setDiaryImageList(dv.getDiaryImageList());
		diary.setFormType(dv.getFormType());
		diary.setFormUrl(dv.getFormUrl());
		diary.setFromUserId(dv.getFromUserId());
		diary.setFromUserName(dv.getFromUserName());
		diary.setHeadUrl(dv.getHeadUrl());
		diary.setIsFull(dv.getIsFull());
		diary.setIsMine(dv.getIsMine());
		diary.setIsRead(dv.getIsRead());
		diary.setIsReply(dv.getIsReply());
		diary.setLatitude(dv.getLatitude());
		diary.setLongitude(dv.getLongitude());
		diary.setLastDoTimeInDetail(dv.getLastDoTimeInDetail());
		diary.setLastDoTimeInList(dv.getLastDoTimeInList());
		diary.setName(dv.getName());
		diary.setPost(dv.getPost());
		diary.setPostTime(dv.getPostTime());
		diary.setReplyNum(dv.getReplyNum());
		diary.setReplyTimeInDetail(dv.getReplyTimeInDetail());
		diary.setReplyTimeInList(dv.getReplyTimeInList());
		diary.setTagMap(dv.getTagMap());
		diary.setTitle(dv.getTitle());
		diary.setToUserIdList(dv.getToUserIdList());
		diary.setToUserNameList(dv.getToUserNameList());
		diary.setToUserNameString(dv.getToUserNameString());
		diary.setUserId(dv.getUserId());
		return diary;
	}

}
