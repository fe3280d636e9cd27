/*
 * Builds and drives the side menu, a single list that mixes a profile header, section titles and
 * entries, drawn by MenuAdapter in three row types. initList flattens the user fields from MyApp,
 * the diary forms from the host intent and fixed company, personal and settings entries into list.
 * Tapping an entry asks MainActivity's FragmentStatePagerAdapter for the page keyed by that entry,
 * makes it primary in mContainer and closes the sliding menu. onAttach registers the fragment with
 * MainActivity as its info-report and form-change callback, and onActivityCreated must run before
 * any click because it builds the list and fetches mContainer and the pager adapter.
 */
package com.example.oa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.oa.common.InfoReportInf;
import com.example.oa.common.MyConstant;
import com.example.oa.common.OnFormChangeListener;
import com.example.oa.sign.SignActivityQuick;
import com.example.oa.sign.SignFragmentMain;
import com.example.oa.util.MyApp;
import com.example.oa.vo.DiaryFormVo;
import com.example.oa.vo.MenuEntityVo;
import com.example.oa.vo.NavigateVo;
import com.example.oa.vo.PersonalMenuVo;
import com.example.oa.vo.RegistrationVo;
import com.example.oa.widget.XListViewMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class LeftMenuFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, InfoReportInf, OnFormChangeListener{

	/**
	 * Matched in onActivityResult to pick out the quick-sign result.
	 */
	public static final int REQUEST_SIGNINFO = 1;//快捷签到请求码
	
	//主活动的Fragment容器
	private FrameLayout mContainer;
	/**
	 * Stays -1 until an info-report entry is tapped; getReportType hands it to MainActivity.
	 */
	private int infoReportId = -1;//标识信息汇报的类型ID
	private String infoReportTitle;//信息汇报标题
	private MenuAdapter menuAdapter;
	private XListViewMenu listView;
	
	private MyApp myApp;//Application Context
	
	//图片显示
	private DisplayImageOptions		options;
	protected ImageLoader			imageLoader = ImageLoader.getInstance();
	
	//存放菜单条目的集合
	private List<Object> list = new ArrayList<Object>();
	
	//存放特定条目的集合
	private List<Object> reportEntityList = new ArrayList<Object>();//信息汇报
	/**
	 * The section lists outlive initList, which only appends to them; onFormChange clears them
	 * before rebuilding.
	 */
	private List<Object> companyEntityList = new ArrayList<Object>();//公司
	private List<Object> personalEntityList = new ArrayList<Object>();//个人
	
	/**
	 * Read from the host intent on creation and replaced by the database query in onFormChange.
	 */
	private List<DiaryFormVo> 		diaryList;//从主MainActivity活动获取日志模板列表
	
	/**
	 * Obtained in onActivityCreated, so it is null before then.
	 */
	private FragmentStatePagerAdapter mFragmentPagerAdapter;//从主MainActivity中获取ViewPager适配器
	
	/**
	 * The casts require the host to be MainActivity; any other host fails with a
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		((MainActivity)getActivity()).infoReport = this;
		((MainActivity)getActivity()).onFormChange = this;
	}
	
	//fragment创建
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false so the fragment manager attaches the view itself.
		return inflater.inflate(R.layout.main_left_fragment, container,false);
	}

	//初始化菜单列表及适配器
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//初始化图片显示加载参数
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.head_default)
		.showImageForEmptyUri(R.drawable.head_default)
		.showImageOnFail(R.drawable.head_default)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
		
		// The host activity's launch intent carries the Diary_Form_List extra.
		Intent intent = getActivity().getIntent();
		myApp = (MyApp)getActivity().getApplication();
		
		//从MainActivity中获取日志模板列表
		diaryList = (List<DiaryFormVo>) intent.getSerializableExtra("Diary_Form_List");
		
		//初始化列表
		initList();
		
		// Created after initList so the first getCount already sees the filled list.
		menuAdapter = new MenuAdapter();
		listView = (XListViewMenu) getActivity().findViewById(R.id.main_left_fragment_list);
		// Both pull gestures are off because the menu is a fixed list.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setAdapter(menuAdapter);
		listView.setOnItemClickListener(this);
		
		//获取主活动窗口空间
		mContainer = ((MainActivity)getActivity()).mContainer;
		//获取ViewPager适配器
		mFragmentPagerAdapter = ((MainActivity)getActivity()).mFragmentPagerAdapter;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	//初始化菜单列表
	public void  initList(){
		// Only the flat list is cleared here, so the three section lists must be emptied first or
		// their entries appear twice; diaryList must be non-null for the loop below.
		list.clear();
		
		//添加个人基本信息栏
		list.add(new PersonalMenuVo(myApp.getName(), myApp.getDepartment(), myApp.getPosition(), myApp.getUserPicUrl()));
		
		//添加信息汇报日志模板栏
		for(DiaryFormVo diary : diaryList){
			// Each diary form becomes a MENU_INFO_REPORT entry carrying the form's title, type and
			// picture URL.
			MenuEntityVo entityVo = new MenuEntityVo(diary.title,MyConstant.MENU_INFO_REPORT,diary.form_type,diary.form_pic_url);
			reportEntityList.add(entityVo);
		}
		
		//添加公司栏
		companyEntityList.add(new MenuEntityVo("企业图库", MyConstant.MENU_PICTURE_SRC));
		companyEntityList.add(new MenuEntityVo("公司通知", MyConstant.MENU_COM_NOTICE));
		companyEntityList.add(new MenuEntityVo("通讯录", MyConstant.MENU_ADDRESS_BOOK));
		
		//添加个人栏
		personalEntityList.add(new MenuEntityVo("定位签到", MyConstant.MENU_PER_SIGN));
		personalEntityList.add(new MenuEntityVo("我的任务", MyConstant.MENU_MY_TASK));
		
		//初始化菜单项到集合list中
		if(reportEntityList.size()>0){
			list.add(new NavigateVo("信息汇报"));
			list.addAll(reportEntityList);
		}
		
		if(companyEntityList.size()>0){
			list.add(new NavigateVo("公司"));
			list.addAll(companyEntityList);
		}
		
		if(personalEntityList.size()>0){
			list.add(new NavigateVo("个人"));
			list.addAll(personalEntityList);
		}
		
		// The settings section is added unconditionally, so it always ends the menu.
		list.add(new NavigateVo("设置"));
		list.add(new MenuEntityVo("个人资料", MyConstant.MENU_PER_SRC));
		list.add(new MenuEntityVo("系统设置", MyConstant.MENU_SYS_SETTING));
	}
	
	//菜单列表适配器
	class MenuAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns null past the end instead of throwing.
			return position < getCount()?list.get(position):null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = list.get(position);
			// Falls back to the entry row type if classification throws.
			int itemViewType = 1;
			try{
				itemViewType = getItemType(list.get(position));
			}catch(Exception e){
				e.printStackTrace();
			}
			Holder holder = null;
			// A row is inflated only when nothing is recycled; the list reuses views per
			// getItemViewType, so a recycled view's tag holds the holder type for this position.
			if(convertView == null){
				switch (itemViewType) {
				case 0: //标题
					holder = new Holder();
					convertView = View.inflate(getActivity(), R.layout.main_left_fragment_item0, null);
					holder.content = (TextView) convertView.findViewById(R.id.main_left_fragment_item0_text);
					break;
				case 1://实体
					holder = new EntityHolder();
					convertView = View.inflate(getActivity(), R.layout.main_left_fragment_item1, null);
					((EntityHolder)holder).content = (TextView) convertView.findViewById(R.id.main_left_fragment_item1_text);
					((EntityHolder)holder).img = (ImageView) convertView.findViewById(R.id.main_left_fragment_item1_img);
					break;
				case 2://个人信息
					holder = new PersonalHolder();
					convertView = View.inflate(getActivity(), R.layout.main_left_fragment_item2, null);
					((PersonalHolder)holder).name = (TextView) convertView.findViewById(R.id.main_left_fragment_item2_name);
					((PersonalHolder)holder).position = (TextView) convertView.findViewById(R.id.main_left_fragment_item2_position);
					((PersonalHolder)holder).shortSign = (TextView) convertView.findViewById(R.id.main_left_fragment_item2_shortcutsign);
					((PersonalHolder)holder).portraitPic = (ImageView) convertView.findViewById(R.id.main_left_fragment_item2_portrait);
					break;
				default:
					break;
				}
				convertView.setTag(holder);
			}
			else{
				// All holder types extend Holder, so this cast works for every row type.
				holder = (Holder) convertView.getTag();
			}
			if(itemViewType == 0){
				holder.content.setText(((NavigateVo)item).getText());
			}
			else if(itemViewType == 1){
				((EntityHolder)holder).content.setText(((MenuEntityVo)item).getEntityName());
				// The icon comes from the entry type, plus the picture value for report entries.
				setMenuIcon(((EntityHolder)holder).img, ((MenuEntityVo)item).getEntityType(),((MenuEntityVo)item).getInfoTypePic());
			}
			else if(itemViewType == 2){
				((PersonalHolder)holder).name.setText(((PersonalMenuVo)item).getName());
				((PersonalHolder)holder).position.setText(((PersonalMenuVo)item).getDepartment()+" "+((PersonalMenuVo)item).getPosition());
				((PersonalHolder)holder).shortSign.setOnClickListener(LeftMenuFragment.this);
				
				((PersonalMenuVo)item).setPortraitUrl(myApp.getUserPicUrl());
				// The URL is refreshed from myApp on each bind, so a changed portrait shows after
				// notifyDataSetChanged.
				imageLoader.displayImage(((PersonalMenuVo)item).getPortraitUrl(),((PersonalHolder)holder).portraitPic,options);
				
				//记录头像控件供主活动使用
				if(((MainActivity)getActivity()).portraitImg == null){
					((MainActivity)getActivity()).portraitImg = ((PersonalHolder)holder).portraitPic;
				}

				((PersonalHolder)holder).portraitPic.setOnClickListener(new View.OnClickListener() {
					// Tapping the portrait hands control to MainActivity.switchPersonInfo.
					@Override
					public void onClick(View v) {
						((MainActivity)getActivity()).switchPersonInfo();
					}
				});		
			}
			return convertView;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The superclass value is kept only if getItemType throws.
			int itemViewType = super.getItemViewType(position);
			try{
				itemViewType = getItemType(list.get(position));
			}catch(Exception e){
				e.printStackTrace();
			}
			return itemViewType;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must cover the values 0..2 that getItemType returns.
			return 3;
		}
		
		//对各菜单条目赋予类型
		public int getItemType(Object item){
			int itemViewType = 1;
			// Exact class comparison: subclasses and unknown types fall through to the entry type
			// 1.
			if(item.getClass() == NavigateVo.class){
				itemViewType = 0;
			}
			else if(item.getClass() == MenuEntityVo.class){
				itemViewType = 1;//实体条目
			}
			else if(item.getClass() == PersonalMenuVo.class){
				itemViewType = 2;
			}
			return itemViewType;
		}
		
		//菜单条目基本视图
		class Holder {
			/**
			 * Shared by every row type; subclasses add the views specific to their layout.
			 */
			TextView content;
		}
		
		//菜单条目实体视图
		class EntityHolder extends Holder {
			ImageView img;
		}
		
		//个人资料基本信息视图
		class PersonalHolder extends Holder {
			ImageView portraitPic;
			TextView name;
			TextView position;
			TextView shortSign;
		}
	}
	
	//设置菜单图标
	public void setMenuIcon(ImageView img,int imgType,int imgTypePic){
		// Types not listed leave the image view untouched.
		switch (imgType) {
		case MyConstant.MENU_PICTURE_SRC:
			img.setImageResource(R.drawable.menu_pictsrc);
			break;
		case MyConstant.MENU_COM_NOTICE:
			img.setImageResource(R.drawable.menu_notice);
			break;
		case MyConstant.MENU_PER_SIGN:
			img.setImageResource(R.drawable.menu_sign);
			break;
		case MyConstant.MENU_MY_TASK:
			img.setImageResource(R.drawable.menu_task);
			break;
		case MyConstant.MENU_ADDRESS_BOOK:
			img.setImageResource(R.drawable.menu_addressbook);
			break;
		case MyConstant.MENU_PER_SRC:
			img.setImageResource(R.drawable.menu_personal);
			break;
		case MyConstant.MENU_SYS_SETTING:
			img.setImageResource(R.drawable.menu_setting);
			break;
		case MyConstant.MENU_INFO_REPORT:
			img.setImageResource(getInfoIcon(imgTypePic));
			break;
		default:
			break;
		}
	}
	
	//信息汇报图标选择
	public int getInfoIcon(int flag){
		// Both -1 and 1 map to the first report icon; any value outside 1..13 leaves pic at 0.
		int pic = 0;
		if(flag == -1){
			pic = R.drawable.menu_inforeplay1;//默认
		}else{
			switch (flag) {
			case 1:
				pic = R.drawable.menu_inforeplay1;
				break;
			case 2:
				pic = R.drawable.menu_inforeplay2;
				break;
			case 3:
				pic = R.drawable.menu_inforeplay3;
				break;
			case 4:
				pic = R.drawable.menu_inforeplay4;
				break;
			case 5:
				pic = R.drawable.menu_inforeplay5;
				break;
			case 6:
				pic = R.drawable.menu_inforeplay6;
				break;
			case 7:
				pic = R.drawable.menu_inforeplay7;
				break;
			case 8:
				pic = R.drawable.menu_inforeplay8;
				break;
			case 9:
				pic = R.drawable.menu_inforeplay9;
				break;
			case 10:
				pic = R.drawable.menu_inforeplay10;
				break;
			case 11:
				pic = R.drawable.menu_inforeplay11;
				break;
			case 12:
				pic = R.drawable.menu_inforeplay12;
				break;
			case 13:
				pic = R.drawable.menu_inforeplay13;
				break;
			
			default:
				break;
			}
		}
		
		return pic;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position is shifted down by one to index list; only MenuEntityVo rows react,
		// while headings and the profile row are ignored.
		if(list.get(position-1).getClass() == MenuEntityVo.class){
			
			MenuEntityVo menu = (MenuEntityVo) list.get(position-1);

			
			//信息汇报
			if(menu.getEntityType() == MyConstant.MENU_INFO_REPORT){
				
				// Kept both here, for the InfoReportInf getters, and on MainActivity.
				infoReportId = menu.getInfoReportId();
				infoReportTitle = menu.getEntityName();
				
				((MainActivity)getActivity()).infoReportTypeId = menu.getInfoReportId();
				((MainActivity)getActivity()).infoReportTypeTitle = menu.getEntityName();
				
				//选中信息汇报
				Fragment fragment = (Fragment)mFragmentPagerAdapter.instantiateItem(mContainer, infoReportId + 10);
				// Report pages are keyed by id plus 10, e.g. report id 3 opens pager item 13;
				// setPrimaryItem and finishUpdate then commit the fragment into mContainer.
				mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
				mFragmentPagerAdapter.finishUpdate(mContainer);
				
				((MainActivity)getActivity()).mSlidingMenu.toggle(true);
				
			}else{
				//选中
				Fragment fragment = (Fragment)mFragmentPagerAdapter.instantiateItem(mContainer, menu.getEntityType());
				mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
				mFragmentPagerAdapter.finishUpdate(mContainer);
				
				//执行关闭菜单的操作，带动画
				((MainActivity)getActivity()).mSlidingMenu.toggle(true);
				
			}
		}
	}

	//退出提示框
	public void exitTip(){
		
		// The negative button passes no listener and only dismisses the dialog.
		new AlertDialog.Builder(getActivity()).setTitle("退出程序").setMessage("确定退出当前程序?").setNegativeButton("取消",null).setPositiveButton("确定",new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				//已记录保存，清除密码，重新登陆需重新输入
				SharedPreferences sp = ((MainActivity)getActivity()).getSharedPreferences("User_Info", Context.MODE_PRIVATE);
				if(sp != null){
					SharedPreferences.Editor editor = sp.edit();
					// The password is overwritten with an empty string, so the next login needs it
					// typed again.
					editor.putString("Password", "");
					editor.commit();
					
					//重新登陆
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
					
					((MainActivity)getActivity()).finish();
					
				}
				
			}
			
		}).show();
	}

	//监听快捷签到点击事件
	@Override
	public void onClick(View v) {
		// Quick sign runs for a result, and the menu is closed at once without waiting for it.
		Intent intent = new Intent(getActivity(),SignActivityQuick.class);
		startActivityForResult(intent, REQUEST_SIGNINFO);
		((MainActivity)getActivity()).mSlidingMenu.toggle(true);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must match; data is then read without a null check.
		if(requestCode == REQUEST_SIGNINFO && resultCode == SignActivityQuick.RESULT_SIGNINFO){
			RegistrationVo newSign = (RegistrationVo) data.getSerializableExtra("personVo");
			//跳转到定位签到界面，并显示
			SignFragmentMain fragment = (SignFragmentMain)mFragmentPagerAdapter.instantiateItem(mContainer, MyConstant.MENU_PER_SIGN);
			// The cast requires the adapter to return a SignFragmentMain for the MENU_PER_SIGN
			// key; the new sign is added after the page is shown.
			mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
			mFragmentPagerAdapter.finishUpdate(mContainer);
			fragment.addNewSign(newSign);
		}
	}

	@Override
	public int getReportType() {
		// Still -1 if no report entry has been tapped.
		return infoReportId;
	}
	
	@Override
	public String getReportTitle() {
		return infoReportTitle;
	}

	@Override
	public boolean onFormChange() {
		// If the query returns null, the menu keeps its current entries.
		List<DiaryFormVo> temp = DiaryFormDBHelper.queryAllDiaryForms(getActivity());
		if(temp != null){
			diaryList = temp;
			// The section lists are cleared because initList only appends to them.
			reportEntityList.clear();
			companyEntityList.clear();
			personalEntityList.clear();
			((MainActivity)getActivity()).isFormUpdate = false;
			initList();
			menuAdapter.notifyDataSetChanged();
			// Only a hint to the runtime to collect the replaced lists.
			System.gc();
		}
		// Always reports false, whether or not the menu was rebuilt.
		return false;
	}
}
