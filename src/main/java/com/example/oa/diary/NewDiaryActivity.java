/*
 * Builds and submits a work report whose input rows are generated at runtime from stored form
 * definitions, then saves it as a Diary marked sent or draft and returns it to the caller.
 * onCreate calls iniView, which either restores state from the Bundle or loads the form and last
 * receivers from DiaryDBHelper, then inflates one row per displayed field and registers its input
 * view in the static maps. Receiver, choice, camera and album screens report back through
 * onActivityResult to the matching do*Result method, which updates the lists, counters or row
 * text. Completing runs doComplete's checks before assembleDiary, while back runs
 * getSaveDraftState and may offer a draft. When the form asks for location, a location client
 * fills the coordinates and either reads an address directly or hands the point to MKSearch for
 * reverse geocoding.
 */
package com.example.oa.diary;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.oa.R;
import com.example.oa.bean.Diary;
import com.example.oa.common.MyConstant;
import com.example.oa.util.DateUtil;
import com.example.oa.util.ImageUtil;
import com.example.oa.util.MyApp;
import com.example.oa.util.TimeUtil;
import com.example.oa.vo.DiaryFormVo;
import com.example.oa.vo.DiaryImageVo;
import com.example.oa.vo.DiaryVo;
import com.example.oa.vo.StaffItemVo;
import com.example.oa.widget.BaseFragmentActivity;
import com.example.oa.widget.NoScrollGridView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * 类说明：发布工作汇报
 * 
 */
public class NewDiaryActivity extends BaseFragmentActivity {
	/**
	 * Form-level definition for the chosen form type: title, image mode (getIsImage), location
	 * display (getIsMap) and location requirement (getIsLine).
	 */
	private DiaryFormVo mDiaryFormVo;//表单属性
	/**
	 * Receiver ids, sent to the receiver screen and copied into the Diary only when non-empty.
	 */
	private ArrayList<Integer> mIdResultList = new ArrayList<Integer>();//发送人Id列表
	/**
	 * Receivers whose names are joined into the receiver label and into the Diary's name string.
	 */
	private ArrayList<StaffItemVo> mReceiverResultList = new ArrayList<StaffItemVo>();//发送人列表
	
	public static final int IMAGE_COUNT_LIMIT = 4;
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them.
	 */
	private static final int REQUEST_CODE_PICK = 1;//系统相册选取
	private static final int REQUEST_CODE_CAMERA = 2;//相机拍照
	private static final int REQUEST_CODE_CHOICE = 3;//表单选项选择
	private static final int REQUEST_CODE_RECEIVER = 4;//发送人选择
	/**
	 * Number of real photos, ignoring the add tile; raised by doSysPickResult and doCameraResult,
	 * read by getSaveDraftState and doComplete.
	 */
	public int mImageCount = 0;//上传图片张数
	/**
	 * Target file made by startCameraActivity before the camera opens.
	 */
	private File mCurPhotoFile;//当前相机拍摄的照片文件
	
	/**
	 * Assigned only when the form allows images, so the photo handlers expect that mode.
	 */
	private NoScrollGridView gridView;
	/**
	 * Photo tiles shown in the grid; the last element is the ADD_NEW_PHOTO tile and new photos are
	 * inserted just before it so it stays last.
	 */
	public ArrayList<DiaryImageVo> mImageList = new ArrayList<DiaryImageVo>();//图片列表
	
	//以下是动态添加表单控件的属性
	private static LinkedHashMap<DiaryFormVo, Object> mFormViewMap = new LinkedHashMap<DiaryFormVo, Object>();
	/**
	 * The insertion-ordered map above ties each displayed field definition to its input view in
	 * display order; this array ties form id to the same view, so a rebuilt row can copy text from
	 * the view registered for that id before.
	 */
	private static SparseArray<Object> mFormViewArray = new SparseArray<Object>();
	/**
	 * Form id to the content TextView of a select or checkbox row, used by doChoiceResult to write
	 * the returned choice.
	 */
	private static SparseArray<Object> mContentArray = new SparseArray<Object>();
	/**
	 * Row view to field definition, so the shared click listeners know which field was tapped.
	 */
	private static HashMap<Object, DiaryFormVo> mChoiceMap = new HashMap<Object, DiaryFormVo>();
	/**
	 * Form id to the items last returned by the choice screen; checkbox rows send it back as the
	 * current selection.
	 */
	private static SparseArray<ArrayList<String>> mMultiResultArray = new SparseArray<ArrayList<String>>();
	
	//日期控件相关
	private final static int DATE_DIALOG_ID = 0;
	/**
	 * Calendar reset to the current time whenever a date row is built; onCreateDialog seeds the
	 * picker from it.
	 */
	private Calendar cld;//日历
    /**
     * Date label the picker dialog writes into; reassigned to the tapped row before each dialog.
     */
    private TextView tvDate;//日期
    
    //定位相关
	private static LocationClient mLocationClient = null;
	/**
	 * Static client and listener, created by iniLocationAndMKSearch and released either after the
	 * first usable fix or in onDestroy.
	 */
	private static BDLocationListener mLocationListener = null;
	/**
	 * Reverse geocoder; its listener turns a coordinate fix into an address string.
	 */
	private MKSearch mSearch = null;//反编译地址所用
    private String strAddress = "";//定位地址
    /**
     * Becomes true only once a non-empty address is stored; doComplete blocks submission without
     * it when getIsLine() is 2.
     */
    private boolean isGetAddress = false;//是否定位到地址
    /**
     * Coordinates stay 0.0 until a fix arrives, and are kept even when the address lookup fails.
     */
    private double dLongitude = 0.0;//经度
    private double dLatitude = 0.0;//纬度
	
	/**
	 * Static handle to the latest created instance, set in onCreate.
	 */
	public static NewDiaryActivity instance = null;
	
	/**
	 * setContentView must come before iniView, because iniView looks up the layout's views by id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.diary_activity_new);
		instance = this;
		//取得动态生成的信息
		iniView(savedInstanceState);
		//设置发送人布局监听
		RelativeLayout rlSendTo = (RelativeLayout) this.findViewById(R.id.diary_activity_new_rl_send_to);
		// Tapping the receiver row opens DiaryReceiverActivity with the current selection; its
		// result arrives in doReceiverResult.
		rlSendTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// doReceiverResult and restore can leave these lists null; the receiver screen
				// gets empty lists instead.
				if(mIdResultList == null){
					mIdResultList = new ArrayList<Integer>();
				}
				intent.putIntegerArrayListExtra("Id_Result_List", mIdResultList);
				if(mReceiverResultList == null){
					mReceiverResultList = new ArrayList<StaffItemVo>();
				}
				intent.putExtra("Receiver_Result_List", mReceiverResultList);
				intent.setClass(NewDiaryActivity.this, DiaryReceiverActivity.class);
				startActivityForResult(intent, REQUEST_CODE_RECEIVER);
			}	
		});
	}
	
	/**
	 * Cancelled results are ignored. Camera results do not require data, since the image is
	 * written to mCurPhotoFile, while the other three need the returned Intent.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		//相机拍摄照片结果
		if(requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK){
			doCameraResult();
		}
		//系统相册选取照片结果
		if(requestCode == REQUEST_CODE_PICK && resultCode == RESULT_OK 
			&& data != null){
			doSysPickResult(data);
		}
		//表单选项选择结果
		if(requestCode == REQUEST_CODE_CHOICE && resultCode == RESULT_OK 
			&& data != null){
			doChoiceResult(data);
		}
		//选择发送人结果
		if(requestCode == REQUEST_CODE_RECEIVER && resultCode == RESULT_OK 
			&& data != null){
			doReceiverResult(data);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Keys written here must match the ones iniView reads, including the lowercase "list" in
		// the receiver key.
		outState.putSerializable("Diary_Form_Vo", this.mDiaryFormVo);//保持表单属性
		outState.putIntegerArrayList("Id_Result_List", this.mIdResultList);//保存发送人Id列表
		outState.putSerializable("Receiver_Result_list", this.mReceiverResultList);//保存发送人列表
		outState.putInt("Image_Count", this.mImageCount);
		// The camera writes to this file and returns no path, and doCameraResult reads only this
		// field. It must survive recreation while the camera is open.
		outState.putSerializable("Cur_Photo_File", this.mCurPhotoFile);
		// The saved image list includes the add tile, so a restored grid keeps it in last place.
		outState.putSerializable("Image_Array_List", this.mImageList);//保存图片列表
		
		// Keeping the address lets iniView show it again instead of starting a new location
		// request.
		outState.putString("Address", this.strAddress);
		outState.putBoolean("Is_GetAddress", this.isGetAddress);
		outState.putDouble("Longitude", this.dLongitude);
		outState.putDouble("Latitude", this.dLatitude);
	}
	
	/**
	 * Back is consumed when a draft prompt shows (1) or input is invalid (0); with no input (-1)
	 * the activity finishes and the event still reaches super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	//按返回键提示保存草稿
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
    		int isSave = getSaveDraftState();
    		if(isSave == 1){
    			showSaveDraftTips();
    			return true;
    		}else if(isSave == 0){
    			return true;
    		}else if(isSave == -1){
    			finish();
    		}
    	}
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * The client is released here only if still started; after a usable fix the listener has
	 * already stopped and nulled it.
	 */
	protected void onDestroy() {
		super.onDestroy();
		//在界面销毁时释放定位相关的Instance
		if(mLocationClient != null && mLocationClient.isStarted()){
			mLocationClient.unRegisterLocationListener(mLocationListener);
			mLocationClient.stop();
			mLocationListener = null;
			mLocationClient = null;
		}
		//地址反编译
        if (mSearch != null) {
        	// destory is the library's own method name.
        	mSearch.destory();
        	mSearch = null;
        }
	}
	
	/**
	 * 新建汇报页面返回按钮点击事件
	 */
	public void onClick_new_diary_back(View v){
		// State 0 does nothing, so the screen stays open with the error toast showing.
		int isSave = getSaveDraftState();
		if(isSave == 1){
			showSaveDraftTips();
		}else if(isSave == -1){
			finish();
		}
	}

	/**
	 * 新建汇报页面完成按钮点击事件
	 */
	public void onClick_new_diary_complete(View v){
		doComplete();
	}
	
	/**
	 * 显示提示保存草稿AlertDialog
	 */
	private void showSaveDraftTips(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提醒");
		builder.setMessage("是否保存草稿？");
		builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// -1 is stored as the form type when the launching Intent carries none.
				int form_type = getIntent().getIntExtra("Form_Type", -1);//表单类型
				Diary diary = assembleDiary(form_type);
				// -2 marks a draft; doComplete uses 1 for a sent report.
				diary.setPost(-2);//草稿
				diary.save(NewDiaryActivity.this);
				Intent data = new Intent();
				// The post time written by assembleDiary is the lookup key, so the caller gets the
				// row as stored in the database.
				final String strPostTime = diary.getPostTime();//发布时间为数据库中DiaryVo中唯一标识标签
				DiaryVo newDV = DiaryDBHelper.queryDiaryVoByPostTime(NewDiaryActivity.this, strPostTime);
				data.putExtra("Post", -2);//草稿
				data.putExtra("DiaryVo", newDV);//带出最新发布日记Vo
				data.putExtra("DiaryFormVo", mDiaryFormVo);//带出最新发布日记所属表单属性
				setResult(RESULT_OK, data);
				finish();
			}
		});
		builder.setNegativeButton("不保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Discarding returns RESULT_CANCELED without saving anything.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		AlertDialog aDialog = builder.create();
		aDialog.show();
	}
	
	/**
	 * 查询是否保存草稿
	 * @return 0=输入格式有误,无需保存理解关闭,-1=皆无输入,直接关闭,1=有输入,需提示是否保存为草稿
	 */
	private int getSaveDraftState(){
		// Only required fields are checked; optional ones never make the form count as having
		// input, and date rows are skipped because they are always prefilled. Empty required
		// fields are passed over, and the first non-empty one decides: within its limit the answer
		// is 1, over it a toast shows and 0 is returned. Example: a required "field" holding 25
		// characters returns 0 and no draft is offered. With no such field, any counted photo
		// still gives 1, otherwise -1.
		int i = 0;
		
		Set<DiaryFormVo> set = mFormViewMap.keySet();
		Iterator<DiaryFormVo> it = set.iterator();
		while(it.hasNext()){
			DiaryFormVo dfv = new DiaryFormVo();
			dfv = it.next();
			
			if("datePicker".compareToIgnoreCase(dfv.getTextBox()) == 0){
				//弹出日期列表控件的内容为默认时间
				//判断是否必填,1=必填,0=可选
			}else if(dfv.getIsNeed() == 1){
				if("select".equalsIgnoreCase(dfv.getTextBox()) || 
					"checkbox".equalsIgnoreCase(dfv.getTextBox())){
					TextView tv = (TextView) mFormViewMap.get(dfv);
					String strInput = tv.getText().toString().trim();
					if(TextUtils.isEmpty(strInput)){
						//未选择,继续检查下一项
					}else{
						i = 1;
						return i;
					}
				}else{
					EditText edt = (EditText) mFormViewMap.get(dfv);
					String strInput = edt.getText().toString().trim();
					if(TextUtils.isEmpty(strInput)){
						//未输入,继续检查下一项
					}else{
						// Limits are character counts of the trimmed text: 20 for field, 1000 for
						// view, 5 for number, and 5 to 15 for mobilebox.
						if("field".equalsIgnoreCase(dfv.getTextBox())){
							if(strInput.length() > 20){
								Toast.makeText(this, dfv.getHeader() + "输入超过20个字！", Toast.LENGTH_SHORT).show();
								return 0;//输入有误,无需保存
							}else{
								i = 1;
								return i;
							}
						}else if("view".equalsIgnoreCase(dfv.getTextBox())){
							if(strInput.length() > 1000){
								Toast.makeText(this, dfv.getHeader() + "输入超过1000个字！", Toast.LENGTH_SHORT).show();
								return 0;//输入有误,无需保存
							}else{
								i = 1;
								return i;
							}
						}else if("number".equalsIgnoreCase(dfv.getTextBox())){
							if(strInput.length() > 5){
								Toast.makeText(this, dfv.getHeader() + "输入超过5个字！", Toast.LENGTH_SHORT).show();
								return 0;//输入有误,无需保存
							}else{
								i = 1;
								return i;
							}
						}else if("mobilebox".equalsIgnoreCase(dfv.getTextBox())){
							if(strInput.length() < 5 || strInput.length() > 15){
								Toast.makeText(this, dfv.getHeader() + "输入有误！", Toast.LENGTH_SHORT).show();
								return 0;//输入有误,无需保存
							}else{
								i = 1;
								return i;
							}
						}else if("namebox".equalsIgnoreCase(dfv.getTextBox())){
							i = 1;
							return i;
						}
					}
				}
			}
		}
		
		if(i == 0){//上述所有输入框都没有输入
			//如果有图片，也要保存为草稿
			if(mImageCount > 0){
				i = 1;
			}else{
				i = -1;//直接关闭
			}
		}
		
		return i;
	}
	
	/**
	 * 组装工作汇报
	 * @param form_type 表单类型
	 * @return Diary
	 */
	private Diary assembleDiary(int form_type){
		// Fills a Diary from the current screen without validating; both doComplete and the draft
		// dialog call it and set the post state afterwards.
		Diary diary = new Diary();
		diary.setAddress(strAddress);
		diary.setFormType(form_type);
		diary.setIsMine(1);//是属于自己的Diary
		diary.setLatitude(dLatitude);
		diary.setLongitude(dLongitude);
		MyApp myApp = (MyApp)getApplication();
		diary.setName(myApp.getName());
		diary.setToUserNameList(mReceiverResultList);
		// Names are comma-joined with no trailing comma, e.g. receivers A, B, C give "A,B,C".
		StringBuilder sbNames = new StringBuilder();
		int nSize = mReceiverResultList.size();
		for(int i = 0; i < nSize; i++){
			StaffItemVo siv = mReceiverResultList.get(i);
			sbNames.append(siv.name);
			if(i < nSize - 1){
				sbNames.append(',');
			}
		}
		diary.setToUserNameString(sbNames.toString());
		if(mIdResultList != null && !mIdResultList.isEmpty()){
			diary.setToUserIdList(mIdResultList);
		}
		// The add tile is skipped, and the image list is set only when at least one real photo
		// remains.
		if(mDiaryFormVo.getIsImage() != 0){
			ArrayList<DiaryImageVo> imageList = new ArrayList<DiaryImageVo>();
			int nCount = 0;
			int size = mImageList.size();
			for(int i = 0; i < size; i++){
				DiaryImageVo div = mImageList.get(i);
				if(div.getType() != MyConstant.ADD_NEW_PHOTO){//+号图标不能提交
					imageList.add(div);
					nCount++;
				}
			}
			if(nCount > 0){
				diary.setDiaryImageList(imageList);
			}
		}
		
		// The current time in milliseconds becomes the post time, which the callers use to find
		// the saved record again.
		long lgPostTime = System.currentTimeMillis();
		diary.setPostTime(String.valueOf(lgPostTime));
		
		// For every registered field in display order, the URL part gains
		// "&diary_value[tag][formName]=encodedValue" and the content gains "Header：value ".
		// Example: form name a with text "x y" gives "&diary_value[tag][a]=x+y", since URLEncoder
		// turns spaces into plus signs.
		String strForUrl = "";
		String strForContent = "";
		StringBuilder sbFormUrl = new StringBuilder();
		StringBuilder sbContent = new StringBuilder();
		HashMap<String, String> tagMap = new HashMap<String, String>();
		Set<DiaryFormVo> set = mFormViewMap.keySet();
		Iterator<DiaryFormVo> it = set.iterator();
		while(it.hasNext()){
			DiaryFormVo dfv = new DiaryFormVo();
			dfv = it.next();
			
			if("field".equalsIgnoreCase(dfv.getTextBox()) || 
					"view".equalsIgnoreCase(dfv.getTextBox()) ||
					"number".equalsIgnoreCase(dfv.getTextBox()) ||
					"namebox".equalsIgnoreCase(dfv.getTextBox()) ||
					"mobilebox".equalsIgnoreCase(dfv.getTextBox())){
				EditText edt = (EditText) mFormViewMap.get(dfv);
				// Text inputs are used untrimmed, while select and checkbox text is trimmed.
				strForContent = edt.getText().toString();
				strForUrl = strForContent;
			}else if("select".equalsIgnoreCase(dfv.getTextBox()) || 
					"checkbox".equalsIgnoreCase(dfv.getTextBox())){
					TextView tv = (TextView) mFormViewMap.get(dfv);
					strForContent = tv.getText().toString().trim();
					strForUrl = strForContent;
			}else if("datePicker".equalsIgnoreCase(dfv.getTextBox())){
					TextView tv = (TextView) mFormViewMap.get(dfv);
					strForContent = tv.getText().toString().trim();
					// Date text is parsed by TimeUtil.getLongTime into milliseconds and sent as
					// whole seconds, while the content keeps the readable date.
					strForUrl = String.valueOf(TimeUtil.getLongTime(strForContent) / 1000);
			}
			
			sbFormUrl.append("&diary_value[tag][");
			sbFormUrl.append(dfv.getFormName());
			sbFormUrl.append("]=");
			try {
				sbFormUrl.append(URLEncoder.encode(strForUrl, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			sbContent.append(dfv.getHeader());
			sbContent.append("：");
			sbContent.append(strForContent);
			sbContent.append(" ");
			
			// Keyed by form name, so two fields sharing a name keep only the later value.
			tagMap.put(dfv.getFormName(), strForUrl);
		}
		diary.setFormUrl(sbFormUrl.toString());
		diary.setContent(sbContent.toString());
		diary.setTagMap(tagMap);
		diary.setHeadUrl(myApp.getUserPicUrl());
		
		return diary;
	}
	
	/**
	 * 新建汇报页面完成
	 */
	private void doComplete(){
		// getIsLine() of 2 makes a resolved address mandatory; other values never block submission
		// here.
		if(mDiaryFormVo.getIsLine() == 2 && isGetAddress == false){//支持定位功能,并且定位是必须填项
			Toast.makeText(this, "此信息汇报必须要定位，才能提交", Toast.LENGTH_SHORT).show();
		}else{
			// The receiver check reads the label text, which doReceiverResult and iniView fill
			// from the receiver list.
			final TextView tvReceiver = (TextView) this.findViewById(R.id.diary_activity_new_tv_receiver);
			String strReceiver = tvReceiver.getText().toString();
			if(TextUtils.isEmpty(strReceiver)){
				Toast.makeText(this, "请选择发送人", Toast.LENGTH_SHORT).show();
				return;
			}
			//对于动态表单输入有效性的检测
			{
				// Unlike getSaveDraftState, the first empty required field stops submission with a
				// prompt. Text is not trimmed here, so input made only of spaces passes the empty
				// check.
				Set<DiaryFormVo> set = mFormViewMap.keySet();
				Iterator<DiaryFormVo> it = set.iterator();
				while(it.hasNext()){
					DiaryFormVo dfv = new DiaryFormVo();
					dfv = it.next();
					
					if("datePicker".compareToIgnoreCase(dfv.getTextBox()) == 0){
						//弹出日期列表控件的内容为默认时间
						//判断是否必填,1=必填,0=可选
					}else if(dfv.getIsNeed() == 1){
						if("select".equalsIgnoreCase(dfv.getTextBox()) || 
								"checkbox".equalsIgnoreCase(dfv.getTextBox())){
							TextView tv = (TextView) mFormViewMap.get(dfv);
							String strInput = tv.getText().toString().trim();
							if(TextUtils.isEmpty(strInput)){
								Toast.makeText(this, "请选择" + dfv.getHeader(), Toast.LENGTH_SHORT).show();
								return;
							}
						}else{
							EditText edt = (EditText) mFormViewMap.get(dfv);
							String strInput = edt.getText().toString();
							if(TextUtils.isEmpty(strInput)){
								Toast.makeText(this, "请输入" + dfv.getHeader(), Toast.LENGTH_SHORT).show();
								return;
							}else if("field".equalsIgnoreCase(dfv.getTextBox())){
								if(strInput.length() > 20){
									Toast.makeText(this, dfv.getHeader() + "输入超过20个字！", Toast.LENGTH_SHORT).show();
									return;
								}
							}else if("view".equalsIgnoreCase(dfv.getTextBox())){
								if(strInput.length() > 1000){
									Toast.makeText(this, dfv.getHeader() + "输入超过1000个字！", Toast.LENGTH_SHORT).show();
									return;
								}
							}else if("number".equalsIgnoreCase(dfv.getTextBox())){
								if(strInput.length() > 5){
									Toast.makeText(this, dfv.getHeader() + "输入超过5个字！", Toast.LENGTH_SHORT).show();
									return;
								}
							}else if("mobilebox".equalsIgnoreCase(dfv.getTextBox())){
								if(strInput.length() < 5 || strInput.length() > 15){
									Toast.makeText(this, dfv.getHeader() + "输入有误！", Toast.LENGTH_SHORT).show();
									return;//输入有误,无需保存
								}
							}
						}
					}
				}	
			}
			//检测是否上传图片
			if(mDiaryFormVo.getIsImage() == 2 && mImageCount == 0){//2表示一定要上传图片
				Toast.makeText(this, "请选择要上传的图片", Toast.LENGTH_SHORT).show();
				return;
			}
			//组装工作汇报
			int form_type = getIntent().getIntExtra("Form_Type", -1);//表单类型
			Diary diary = assembleDiary(form_type);
			diary.setPost(1);//已发送
			diary.save(NewDiaryActivity.this);
			Intent data = new Intent();
			final String strPostTime = diary.getPostTime();//发布时间为数据库中DiaryVo中唯一标识标签
			DiaryVo newDV = DiaryDBHelper.queryDiaryVoByPostTime(NewDiaryActivity.this, strPostTime);
			data.putExtra("Post", 1);//1已发送
			data.putExtra("DiaryVo", newDV);//带出最新发布日记Vo
			data.putExtra("DiaryFormVo", mDiaryFormVo);//带出最新发布日记所属表单属性
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	/**
	 * 系统相册选取照片返回结果
	 */
	private void doSysPickResult(Intent data){
		// Looks up the picked image's id and file path in the media store, then its thumbnail path
		// by image id; a missing thumbnail leaves thumb_path unset, but the photo is still added.
		Cursor cursor = null;
		DiaryImageVo divPick = new DiaryImageVo();
		// -2 marks an album pick. If the query fails or a column is missing, the catch runs and
		// the item is not added.
		divPick.type = MyConstant.IMAGE_FROM_PICK;
		try {
			//1.取得原图路径
			String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
			ContentResolver cr = this.getContentResolver();
			Uri uri = data.getData();
			cursor = cr.query(uri, proj, null, null, null);
			// A null cursor or missing column throws into the catch, leaving image_path null so
			// the early return below fires.
			if (cursor.moveToFirst()) {
				//保存imageId
				long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
				divPick.setImageId(String.valueOf(id));
				//保存原图路径
				String strPath = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				divPick.image_path = strPath;
				String[] projTb = {MediaStore.Images.Media.DATA};
				//2.取得缩略图路径
				Cursor cursor_tb = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
					projTb, MediaStore.Images.Thumbnails.IMAGE_ID + "=" + id, null, null);
				if(cursor_tb != null && cursor_tb.moveToFirst()){
					String strTbPath = cursor_tb.getString(cursor_tb.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
					divPick.thumb_path = strTbPath;
					cursor_tb.close();
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// A pick that could not be looked up has no path to upload, so no tile is added.
		if(divPick.image_path == null){
			return;
		}
		
		// The photo goes just before the add tile: with [photo1, add], size 2, it is inserted at
		// index 1, giving [photo1, new, add].
		int nGridSize = mImageList.size();
		if(nGridSize >= 1){
			mImageList.add(nGridSize - 1, divPick);
		}
		
		// A fresh adapter is set so the grid redraws with the updated list.
		DiaryImageAdapter adapter = new DiaryImageAdapter(this, imageLoader, mImageList);
		gridView.setAdapter(adapter);
		mImageCount++;
	}
	
	/**
	 * 相机拍摄照片返回结果
	 */
	private void doCameraResult(){
		// The null check covers a camera result that arrives without a file having been set.
		if(mCurPhotoFile != null && mCurPhotoFile.exists()){
			DiaryImageVo div = new DiaryImageVo();
			div.image_path = mCurPhotoFile.toString();
			div.type = MyConstant.IMAGE_FROM_CAMERA;//表明是相机拍摄返回结果，取缩略图时，要从原图字段取出再缩放
			int nGridSize = mImageList.size();
			// Inserts just before the add tile, which requires the list to be non-empty.
			mImageList.add(nGridSize - 1, div);
			DiaryImageAdapter adapter = new DiaryImageAdapter(this, imageLoader, mImageList);
			gridView.setAdapter(adapter);
			//使拍摄的照片在系统相册中立即可见
			try {
				// The scan broadcast makes the new file show up in the media store; the count is
				// raised only after the broadcast call returns.
				Uri uri = Uri.fromFile(mCurPhotoFile);
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(uri);
				this.sendBroadcast(intent);
				
				mImageCount++;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
	}
	
	/**
	 * 表单选项选择结果
	 */
	private void doChoiceResult(Intent data){
		//取出指定内容的TextView，填入返回的内容
		int form_id = data.getIntExtra("Form_Id", -1);
		// The form id tells which row the choice screen was opened for; -1 is used if it is
		// missing.
		String strResult = data.getStringExtra("Choice_Result");
		ArrayList<String> multiResultList = data.getStringArrayListExtra("Result_List");
		// Stored even when null, replacing any earlier selection for that id.
		mMultiResultArray.put(form_id, multiResultList);
		TextView tvContent = (TextView) mContentArray.get(form_id);
		// An empty result leaves the row's previous text in place.
		if(!TextUtils.isEmpty(strResult)){
			tvContent.setText(strResult);
		}	
	}
	
	/**
	 * 发送人选择返回结果
	 */
	private void doReceiverResult(Intent data){
		// Both lists are replaced by what the receiver screen returned, and either may be null.
		mIdResultList = data.getIntegerArrayListExtra("Id_Result_List");
		mReceiverResultList = (ArrayList<StaffItemVo>) data.getSerializableExtra("Receiver_Result_List");
		//设置发送人到TextView
		int size = 0;
		if(mReceiverResultList != null && !mReceiverResultList.isEmpty()){
			size = mReceiverResultList.size();
		}
		StringBuilder sbReceiver = new StringBuilder();
		if(size > 0){
			// Joins names with commas, appending the last one without a trailing comma.
			for(int i = 0; i < size - 1; i++){
				StaffItemVo siv = mReceiverResultList.get(i);
				sbReceiver.append(siv.name);
				sbReceiver.append(',');
			}
			sbReceiver.append(mReceiverResultList.get(size - 1).name);
		}
		// With no receivers returned, the label keeps its previous text.
		if(!TextUtils.isEmpty(sbReceiver)){
			TextView tvReceiver = (TextView) this.findViewById(R.id.diary_activity_new_tv_receiver);
			tvReceiver.setText(sbReceiver);
		}
	}
	
	/**
	 * 初始化界面数据
	 */
	private void iniView(Bundle savedInstanceState){
		// Reads the same form type the save paths later store in the Diary.
		int form_type = this.getIntent().getIntExtra("Form_Type", -1);//表单类型
		// On recreation only mFormViewMap is cleared. The static id-keyed array still holds the
		// old views, so each row rebuilt below copies its text from the view that had the same
		// form id.
		if(savedInstanceState != null){//切换横屏或竖屏引起Activity重建
			mDiaryFormVo = (DiaryFormVo) savedInstanceState.getSerializable("Diary_Form_Vo");
			mIdResultList = savedInstanceState.getIntegerArrayList("Id_Result_List");//保存发送人Id列表
			mReceiverResultList = (ArrayList<StaffItemVo>) savedInstanceState.getSerializable("Receiver_Result_list");//保存发送人列表
			mImageCount = savedInstanceState.getInt("Image_Count", 0);
			mCurPhotoFile = (File) savedInstanceState.getSerializable("Cur_Photo_File");
			mImageList = (ArrayList<DiaryImageVo>) savedInstanceState.getSerializable("Image_Array_List");//保存图片列表
			
			strAddress = savedInstanceState.getString("Address");
			isGetAddress = savedInstanceState.getBoolean("Is_GetAddress");
			dLongitude = savedInstanceState.getDouble("Longitude", 0.0);
			dLatitude = savedInstanceState.getDouble("Latitude", 0.0);
			mFormViewMap.clear();
		}else{//正常新建汇报重新加载页面
			// A new report loads its form and preselects the receivers of the latest sent report
			// of the same type.
			mDiaryFormVo = DiaryDBHelper.queryFormByType(getApplicationContext(), form_type);	
			DiaryVo dv = DiaryDBHelper.queryTheLatestPostedDiaryWithFormType(this, form_type);
			if(dv != null){
				mIdResultList = dv.getToUserIdList();
				if(mIdResultList != null && !mIdResultList.isEmpty()){
					mReceiverResultList = DiaryDBHelper.queryStaffsInIds(this, dv.getToUserIdList());
				}
			}
			// A new grid starts with only the add tile.
			mImageList = new ArrayList<DiaryImageVo>();
			DiaryImageVo io = new DiaryImageVo();
			io.type = MyConstant.ADD_NEW_PHOTO;
			mImageList.add(io);
			// Clearing every static map stops rows and choices from an earlier report carrying
			// into this one.
			mFormViewMap.clear();
			mFormViewArray.clear();
			mContentArray.clear();
			mChoiceMap.clear();
			mMultiResultArray.clear();
		}
		//设置页面标题
		TextView tvTitle = (TextView) this.findViewById(R.id.diary_activity_new_tv_title);
		// The title is "发布" plus the form's title.
		tvTitle.setText("发布" + mDiaryFormVo.getTitle());
		//设置发送人	
		TextView tvReceiver = (TextView) this.findViewById(R.id.diary_activity_new_tv_receiver);
		StringBuilder sbReceiver = new StringBuilder();
		if(mReceiverResultList != null && !mReceiverResultList.isEmpty()){
			int receiverListSize = mReceiverResultList.size();
			for(int i = 0; i < receiverListSize; i++){
				StaffItemVo siv = mReceiverResultList.get(i);
				sbReceiver.append(siv.name);
				if(i < receiverListSize - 1) {
					sbReceiver.append(',');
				}
			}
		}
		if(!TextUtils.isEmpty(sbReceiver)){
			tvReceiver.setText(sbReceiver);
		}
		//设置图片信息
		if (mDiaryFormVo.getIsImage() != 0) {
			gridView = (NoScrollGridView) this.findViewById(R.id.diary_activity_new_gridView);
			gridView.setVisibility(View.VISIBLE);
			DiaryImageAdapter adapter = new DiaryImageAdapter(this, imageLoader, mImageList);
			gridView.setAdapter(adapter);	
		}
		//设置定位信息
		if(mDiaryFormVo.getIsMap() != 0 ){
			TextView tvPosition = (TextView) this.findViewById(R.id.diary_activity_new_tv_position);
			if(!TextUtils.isEmpty(strAddress)){
				tvPosition.setVisibility(View.VISIBLE);
				tvPosition.setText(strAddress);
			}else{
				tvPosition.setVisibility(View.VISIBLE);
				tvPosition.setText("正在定位...");
				iniLocationAndMKSearch();
			}	
		}
		//设置表单信息
		List<DiaryFormVo> formList = new ArrayList<DiaryFormVo>();
		formList = DiaryDBHelper.queryAllFormByType(getApplicationContext(), form_type);
		LinearLayout llForm = (LinearLayout) this.findViewById(R.id.diary_activity_new_ll_form);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, giving 8 pixels above and below each row.
		lp.setMargins(0, 8, 0 ,8);
		View view = null;
		final int nSize = formList.size();
		for(int i = 0; i < nSize; i++){
			DiaryFormVo dfv = formList.get(i);
			
			// Only definitions with isCheck 1 get a row; the rest are neither shown, validated nor
			// submitted.
			if(dfv.getIsCheck() != 1){//1为要显示
				continue;
			}			
			// Every branch follows the same steps: inflate the row, label it with the header plus
			// ":", set a required or optional hint from isNeed, copy text from any earlier view
			// with this form id, then register the new view in both maps.
			if("field".equalsIgnoreCase(dfv.getTextBox())){//单行输入框
				view = getLayoutInflater().inflate(R.layout.diary_form_single_txt, null);
				TextView tvDescription = (TextView) view.findViewById(R.id.diary_new_form_single_tv_description);
				tvDescription.setText(dfv.getHeader() + ":");
				EditText edt = (EditText) view.findViewById(R.id.diary_new_form_single_edit);
				if(dfv.getIsNeed() == 1){
					edt.setHint(R.string.input_equired);
				}else{
					edt.setHint(R.string.input_optional);
				}	
				if(mFormViewArray != null){
					EditText edtt = (EditText) mFormViewArray.get(Integer.valueOf(dfv.getFormId()));
					if(edtt != null){
						String str = edtt.getText().toString();
						if(!TextUtils.isEmpty(str)){
							edt.setText(str);
							// Puts the cursor at the end of the restored text.
							edt.setSelection(str.length());
						}
					}
				}
				mFormViewMap.put(dfv, edt);
				mFormViewArray.put(Integer.valueOf(dfv.getFormId()), edt);
			}else if("view".equalsIgnoreCase(dfv.getTextBox())){//多行输入框
				view = getLayoutInflater().inflate(R.layout.diary_form_multi_txt, null);
				TextView tvDescription = (TextView) view.findViewById(R.id.diary_new_form_multi_tv_description);
				tvDescription.setText(dfv.getHeader() + ":");
				EditText edt = (EditText) view.findViewById(R.id.diary_new_form_multi_edit);
				if(dfv.getIsNeed() == 1){
					edt.setHint(R.string.input_equired);
				}else{
					edt.setHint(R.string.input_optional);
				}
				if(mFormViewArray != null){
					EditText edtt = (EditText) mFormViewArray.get(Integer.valueOf(dfv.getFormId()));
					if(edtt != null){
						String str = edtt.getText().toString();
						if(!TextUtils.isEmpty(str)){
							edt.setText(str);
							edt.setSelection(str.length());
						}
					}
				}
				mFormViewMap.put(dfv, edt);
				mFormViewArray.put(Integer.valueOf(dfv.getFormId()), edt);
			}else if("datePicker".equalsIgnoreCase(dfv.getTextBox())){//日期选择
				view = getLayoutInflater().inflate(R.layout.diary_form_date, null);
				TextView tvDescription = (TextView) view.findViewById(R.id.diary_new_form_date_tv_description);
				tvDescription.setText(dfv.getHeader() + ":");
				tvDate = (TextView) view.findViewById(R.id.diary_new_form_date_tv_date);
				// The calendar is reset to now for each date row, so the dialog opens on today's
				// date, not on the date the label shows.
				cld = Calendar.getInstance(TimeZone.getDefault());//日历类	
				// A restored label keeps its text; otherwise today's date is shown as yyyy.MM.dd,
				// matching what the picker writes.
				if(mFormViewArray != null){
					TextView tv = (TextView) mFormViewArray.get(Integer.valueOf(dfv.getFormId()));
					if(tv != null){
						String str = tv.getText().toString();
						if(!TextUtils.isEmpty(str)){
							tvDate.setText(str);
						}
					}else{
						String strUnixDate = Long.toString(cld.getTimeInMillis());
						String strDate = TimeUtil.getStrTime(strUnixDate, "yyyy.MM.dd");
						tvDate.setText(strDate);
					}
				}
				// onCreateDialog is called directly, so each tap builds a new dialog bound to the
				// tapped label.
				tvDate.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The dialog sets the date row that was tapped.
						tvDate = (TextView) v;
						onCreateDialog(DATE_DIALOG_ID).show();
					}
				});
				mFormViewMap.put(dfv, tvDate);
				mFormViewArray.put(Integer.valueOf(dfv.getFormId()), tvDate);
			}else if("select".equalsIgnoreCase(dfv.getTextBox())){//单选
				view = getLayoutInflater().inflate(R.layout.diary_form_choice, null);
				TextView tvDescription = (TextView) view.findViewById(R.id.diary_new_form_choice_tv_description);
				tvDescription.setText(dfv.getHeader() + ":");
				final TextView tvContent = (TextView) view.findViewById(R.id.diary_new_form_choice_tv_content);
				if(dfv.getIsNeed() == 1){
					tvContent.setHint(R.string.choose_equired);
				}else{
					tvContent.setHint(R.string.choose_optional);
				}
				// The whole row is clickable; the definition comes from mChoiceMap keyed by the
				// row view, not from the loop variable.
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(NewDiaryActivity.this, DiaryChoiceActivity.class);
						DiaryFormVo dfv = mChoiceMap.get(v);
						intent.putExtra("Form_Id", dfv.getFormId());
						intent.putExtra("Text_Box", dfv.getTextBox());
						intent.putExtra("Header", dfv.getHeader());
						ArrayList<String> list = dfv.getChoice();
						intent.putStringArrayListExtra("Choice_List", list);
						startActivityForResult(intent, REQUEST_CODE_CHOICE);
					}
				});
				if(mFormViewArray != null){
					TextView tv = (TextView) mFormViewArray.get(Integer.valueOf(dfv.getFormId()));
					if(tv != null){
						String str = tv.getText().toString();
						if(!TextUtils.isEmpty(str)){
							tvContent.setText(str);
						}
					}
				}
				mFormViewMap.put(dfv, tvContent);
				// Keyed by the row view, because that view is what the click listener receives.
				mChoiceMap.put(view, dfv);
				mContentArray.put(Integer.valueOf(dfv.getFormId()), tvContent);
				mFormViewArray.put(Integer.valueOf(dfv.getFormId()), tvContent);
			}else if("checkbox".equalsIgnoreCase(dfv.getTextBox())){//多选
				view = getLayoutInflater().inflate(R.layout.diary_form_choice, null);
				TextView tvDescription = (TextView) view.findViewById(R.id.diary_new_form_choice_tv_description);
				tvDescription.setText(dfv.getHeader() + ":");
				final TextView tvContent = (TextView) view.findViewById(R.id.diary_new_form_choice_tv_content);
				if(dfv.getIsNeed() == 1){
					tvContent.setHint(R.string.choose_equired);
				}else{
					tvContent.setHint(R.string.choose_optional);
				}
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(NewDiaryActivity.this, DiaryChoiceActivity.class);
						DiaryFormVo dfv = mChoiceMap.get(v);
						intent.putExtra("Form_Id", dfv.getFormId());
						intent.putExtra("Text_Box", dfv.getTextBox());
						intent.putExtra("Header", dfv.getHeader());
						ArrayList<String> list = dfv.getChoice();
						intent.putStringArrayListExtra("Choice_List", list);
						// The checkbox screen gets the earlier selection back so it can show it as
						// chosen.
						ArrayList<String> multiResultList = mMultiResultArray.get(Integer.valueOf(dfv.getFormId()));
						intent.putExtra("Result_List", multiResultList);
						startActivityForResult(intent, REQUEST_CODE_CHOICE);
					}
				});
				if(mFormViewArray != null){
					TextView tv = (TextView) mFormViewArray.get(Integer.valueOf(dfv.getFormId()));
					if(tv != null){
						String str = tv.getText().toString();
						if(!TextUtils.isEmpty(str)){
							tvContent.setText(str);
						}
					}
				}
				mFormViewMap.put(dfv, tvContent);
				mChoiceMap.put(view, dfv);
				mContentArray.put(Integer.valueOf(dfv.getFormId()), tvContent);
				mFormViewArray.put(Integer.valueOf(dfv.getFormId()), tvContent);
			}else if("number".equalsIgnoreCase(dfv.getTextBox())){//数量输入框
				view = getLayoutInflater().inflate(R.layout.diary_form_amount, null);
				TextView tvDescription = (TextView) view.findViewById(R.id.diary_new_form_amount_tv_description);
				tvDescription.setText(dfv.getHeader() + ":");
				TextView tvUnit = (TextView) view.findViewById(R.id.diary_new_form_amount_tv_unit);
				// The unit text from the definition sits next to the number input.
				tvUnit.setText(dfv.getUnit());
				EditText edt = (EditText) view.findViewById(R.id.diary_new_form_amount_edit);
				if(dfv.getIsNeed() == 1){
					edt.setHint(R.string.input_equired);
				}else{
					edt.setHint(R.string.input_optional);
				}
				if(mFormViewArray != null){
					EditText edtt = (EditText) mFormViewArray.get(Integer.valueOf(dfv.getFormId()));
					if(edtt != null){
						String str = edtt.getText().toString();
						if(!TextUtils.isEmpty(str)){
							edt.setText(str);
							edt.setSelection(str.length());
						}
					}
				}
				mFormViewMap.put(dfv, edt);
				mFormViewArray.put(Integer.valueOf(dfv.getFormId()), edt);
			}else if("namebox".equalsIgnoreCase(dfv.getTextBox())){//姓名输入框
				view = getLayoutInflater().inflate(R.layout.diary_form_name, null);
				TextView tvDescription = (TextView) view.findViewById(R.id.diary_new_form_name_tv_description);
				tvDescription.setText(dfv.getHeader() + ":");
				EditText edt = (EditText) view.findViewById(R.id.diary_new_form_name_edit);
				if(dfv.getIsNeed() == 1){
					edt.setHint(R.string.input_equired);
				}else{
					edt.setHint(R.string.input_optional);
				}
				if(mFormViewArray != null){
					EditText edtt = (EditText) mFormViewArray.get(Integer.valueOf(dfv.getFormId()));
					if(edtt != null){
						String str = edtt.getText().toString();
						if(!TextUtils.isEmpty(str)){
							edt.setText(str);
							edt.setSelection(str.length());
						}
					}
				}
				mFormViewMap.put(dfv, edt);
				mFormViewArray.put(Integer.valueOf(dfv.getFormId()), edt);
			}else if("mobilebox".equalsIgnoreCase(dfv.getTextBox())){//电话输入框
				view = getLayoutInflater().inflate(R.layout.diary_form_mobile, null);
				TextView tvDescription = (TextView) view.findViewById(R.id.diary_new_form_mobile_tv_description);
				tvDescription.setText(dfv.getHeader() + ":");
				EditText edt = (EditText) view.findViewById(R.id.diary_new_form_mobile_edit);
				if(dfv.getIsNeed() == 1){
					edt.setHint(R.string.input_equired);
				}else{
					edt.setHint(R.string.input_optional);
				}
				if(mFormViewArray != null){
					EditText edtt = (EditText) mFormViewArray.get(Integer.valueOf(dfv.getFormId()));
					if(edtt != null){
						String str = edtt.getText().toString();
						if(!TextUtils.isEmpty(str)){
							edt.setText(str);
							edt.setSelection(str.length());
						}
					}
				}
				mFormViewMap.put(dfv, edt);
				mFormViewArray.put(Integer.valueOf(dfv.getFormId()), edt);
			}
			
			// view stays null when the text box type matches no branch, so no row is added.
			if(view != null){
				view.setLayoutParams(lp);
				llForm.addView(view);
			}
			view = null;
		}
	}
	
	/**
	 * Builds a DatePickerDialog seeded from cld that writes yyyy.MM.dd into tvDate; other ids
	 * return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dlg = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							StringBuilder sbDate = new StringBuilder();
							sbDate.append(year);
							sbDate.append(".");
							// monthOfYear runs from 0 to 11, so values below 9 give a one-digit
							// month after adding 1; e.g. month 2 and day 5 give ".03.05".
							if(monthOfYear < 9){
								sbDate.append("0");
							}
							sbDate.append(monthOfYear + 1);
							sbDate.append(".");
							if(dayOfMonth < 10){
								sbDate.append("0");
							}
							sbDate.append(dayOfMonth);
							tvDate.setText(sbDate.toString());
						}
					}, cld.get(Calendar.YEAR), cld.get(Calendar.MONTH), cld
							.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dlg;
	}
	
	/**
	 * 创建自定义布局的日期选择对话框
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void createDatePickerDialog(Context context, final TextView tvDate, final Calendar cld){
		//标题栏
		final StringBuilder sb = new StringBuilder();
		// The title reads year-month-day with the month padded but the day not, e.g. month index 0
		// and day 7 give "-01-7", followed by " 星期" and whatever DateUtil.DateToWeek(null)
		// returns.
		sb.append(cld.get(Calendar.YEAR));
		sb.append("-");
		final int monthOfYear = cld.get(Calendar.MONTH);
		if(monthOfYear < 9){
			sb.append("0");
		}
		sb.append(monthOfYear + 1);
		sb.append("-");
		sb.append(cld.get(Calendar.DAY_OF_MONTH));
		sb.append(" 星期");
		sb.append(DateUtil.DateToWeek(null));
		//自定义布局
		final View viewDlg = LayoutInflater.from(context).inflate(
				R.layout.date_picker_dialog, null);
		final DatePicker dp = (DatePicker) viewDlg.findViewById(R.id.dpd_datePicker);
		//创建界面
		new AlertDialog.Builder(context).setTitle(sb.toString()) 
			.setView(viewDlg) 
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) { 
						// The mShowing flag is set to true through reflection before dismiss is
						// called.
						setDialogDismiss(dialog, true);
						dialog.dismiss();
					} 
			}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//把自定义布局中的控件提取出来，完成自己的工作
					int year = dp.getYear();
					int monthOfYear = dp.getMonth();
					int dayOfMonth = dp.getDayOfMonth();
					
					StringBuilder sbDate = new StringBuilder();
					sbDate.append(year);
					sbDate.append(".");
					if(monthOfYear < 9){
						sbDate.append("0");
					}
					sbDate.append(monthOfYear + 1);
					sbDate.append(".");
					if(dayOfMonth < 10){
						sbDate.append("0");
					}
					sbDate.append(dayOfMonth);
					// Writes the same yyyy.MM.dd format as onCreateDialog, but into the label
					// passed in.
					tvDate.setText(sbDate.toString());	
					setDialogDismiss(dialog, true);
					dialog.dismiss();
				}
			}).show(); 
	}
	
	/**
	 * 设置dialog关闭控制
	 */
	private void setDialogDismiss(DialogInterface dialog, boolean isShowing){
		try {
			// Looks up mShowing on the dialog class's direct superclass; if it is missing or
			// inaccessible, the error is only printed and the flag is left unchanged.
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// 通过反射设置对话框的mShowing变量
			field.set(dialog, isShowing);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
     * 初始化定位和地址反编译控件
     */
    private void iniLocationAndMKSearch(){
    	mLocationClient = new LocationClient(this);
    	LocationClientOption option = new LocationClientOption();
		// Cached results are disabled and GPS is enabled; addresses of type "all" and bd09ll
		// coordinates are requested.
		option.disableCache(true);//禁用启用缓存定位数据
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setPriority(1);
		option.setProdName("com.example.oa");
		// Asks for a fix every 6000 ms until the listener stops the client.
		option.setScanSpan(6000);//定位时间间隔
		mLocationClient.setLocOption(option);
		//注册定位监听接口
		mLocationListener = new NewDiaryBDLocationListener();
		mLocationClient.registerLocationListener(mLocationListener);
		mLocationClient.start();
		//初始化地址反编译引擎
		MyApp oaApp = (MyApp)getApplication();
        // The application's map manager is started if present and handed to MKSearch, which needs
        // it for reverse geocoding.
        if (oaApp.mBMapManager != null) {
        	oaApp.mBMapManager.start();
        }
        mSearch = new MKSearch();
        NewDiaryMKSearchListener searchListener = new NewDiaryMKSearchListener();
        mSearch.init(oaApp.mBMapManager, searchListener);
    }
    
    /**
     * 定位监听
     */
    private class NewDiaryBDLocationListener implements BDLocationListener{
		public void onReceiveLocation(BDLocation location) {
			// After the first usable fix the client is nulled, so any later callback returns here.
			if(location == null || mLocationClient == null){
				return;
			}
			// With this result type the address comes with the location, so no reverse lookup is
			// needed.
			if (location.getLocType() == 161) {//网络定位结果,带地址
				dLongitude = location.getLongitude();
				dLatitude = location.getLatitude();
				mLocationClient.unRegisterLocationListener(mLocationListener);
				mLocationClient.stop();
				mLocationClient = null;
				strAddress = location.getAddrStr();
				setViewPosition("定位成功：" + strAddress);
				isGetAddress = true;
			}else if(location.getLocType() == 61){//GPS定位结果,需反查地址
				dLongitude = location.getLongitude();
				dLatitude = location.getLatitude();
				mLocationClient.unRegisterLocationListener(mLocationListener);
				mLocationClient.stop();
				mLocationClient = null;
				//反地理编译地址
				GeoPoint gp = new GeoPoint((int) (dLatitude * 1E6),
						(int) (dLongitude * 1E6));
				mSearch.reverseGeocode(gp);
			}else{
				// The client is left running on this path, so a later fix can still succeed.
				setViewPosition("定位失败");
			}
		}
		//注意：非必须接口
		public void onReceivePoi(BDLocation location) {
		}
    }
    
    /**
     * 地址反编译结果监听器listener
     */
    private class NewDiaryMKSearchListener implements MKSearchListener{
    	/**
    	 * 地址反编译结果返回，显示在TextView上
    	 */
		public void onGetAddrResult(MKAddrInfo res, int error) {
			// Type 1 is the reverse-geocode result requested in the listener above; an empty
			// address leaves isGetAddress false.
			if(res.type == 1){//反地理编码结果
		    	if(!TextUtils.isEmpty(res.strAddr)){			
					strAddress = res.strAddr;
					setViewPosition("定位成功：" + strAddress);
					isGetAddress = true;
				}else{
					setViewPosition("定位失败");
				}
		
			}
		}

		/**
		 * No other search is issued from this screen, so these callbacks have empty bodies.
		 */
		public void onGetBusDetailResult(MKBusLineResult result, int error) {
		}

		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		}

		public void onGetPoiDetailSearchResult(int type, int error) {
		}

		public void onGetPoiResult(MKPoiResult res, int type, int error) {
		}

		public void onGetShareUrlResult(MKShareUrlResult result, int type,
				int error) {
		}

		public void onGetSuggestionResult(MKSuggestionResult res, int error) {
		}

		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
		}

		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		}
    }
    
    /**
     * 设置地理位置文本控件显示
     */
    private void setViewPosition(String strText){
    	// Shared by both listeners to show progress or failure in the location label.
    	TextView tv = (TextView) this.findViewById(R.id.diary_activity_new_tv_position);
		tv.setText(strText);
    }
	
	/**
     * 上传照片显示AlertDialog
     */
	public void showAlertDialogForPhoto(){
		// Item 0 opens the camera and item 1 the album, following the order of choose_photo_array.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择图片来源");
		builder.setItems(R.array.choose_photo_array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0://相机
					startCameraActivity();
					break;
				case 1://系统相册
					startSysAlbum();
					break;
				}
			}
		});
		AlertDialog aDialog = builder.create();
		aDialog.setCanceledOnTouchOutside(true);
		aDialog.show();
	}
	
	/**
	 * 启动系统相册
	 */
	private void startSysAlbum(){
		// Any image provider may answer; doSysPickResult expects a media-store Uri that has the
		// DATA and _ID columns.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_PICK);
	}
	
	/**
	 * 启动系统相机
	 */
	private void startCameraActivity(){
		// Nothing happens when external storage is not mounted.
		String strCurrentState = Environment.getExternalStorageState();
		//1.检查SD卡是否存在
		if(strCurrentState.equals(Environment.MEDIA_MOUNTED)){
			File sdDir = Environment.getExternalStorageDirectory();
			File saveDir = new File(sdDir.toString() + "/DCIM/Camera");
			//2.指定保存目录
			if(!saveDir.exists()){
				// mkdir creates only the last folder, so DCIM itself must already exist.
				saveDir.mkdir();
			}
			//3.指定保存文件
			String strFileName = ImageUtil.createImageFileNameByTimeStamp();
			mCurPhotoFile = new File(saveDir, strFileName);
			if(!mCurPhotoFile.exists()){
				try {
					// An empty file is created first and the camera starts only if that creation
					// succeeds; an existing file of the same name means no camera is launched.
					if(mCurPhotoFile.createNewFile()){
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// EXTRA_OUTPUT sends the photo straight to mCurPhotoFile, which is why
						// doCameraResult needs no returned data.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurPhotoFile));
						//4.进入相机启动模式
						startActivityForResult(intent, REQUEST_CODE_CAMERA);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
