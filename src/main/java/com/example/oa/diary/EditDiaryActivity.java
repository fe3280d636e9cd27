/*
 * Edits a stored report: loads its form configuration by form type, builds one input row per
 * enabled form field, and lets the user attach images, pick receivers and optionally record a
 * location before saving. onCreate calls iniView, which fills the fields from saved state or from
 * the "Diary" extra, inflates the rows and registers each input view in static maps keyed by form
 * config and by form id. Row taps, the receiver row and the photo dialog start other activities,
 * and onActivityResult sends each result back into those maps and lists. Both save paths delete
 * the old row by its post time, build a fresh Diary from the maps and fields, save it, re-read it
 * by its new post time and return it to the caller through setResult. The static maps outlive one
 * instance, and iniView reads them on recreation to carry typed text across.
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
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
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
 * The caller must pass a serializable DiaryVo under "Diary", and may pass an int "Position", which
 * is returned unchanged in every RESULT_OK intent.
 */
public class EditDiaryActivity extends BaseFragmentActivity{
    
    /**
     * Assigned in onCreate, so it points at the most recently created instance.
     */
    public static EditDiaryActivity instance = null;
    /** 表单配置与对应输入控件的map集合 */
    private static LinkedHashMap<DiaryFormVo,Object> mFormViewMap = new LinkedHashMap<DiaryFormVo, Object>(); 
    /** 根据表单id和输入控件一一对应 */
    private static SparseArray<Object> mFormViewArray = new SparseArray<Object>();
    /** 选择类表单id与显示内容控件的对应 */
    private static SparseArray<Object> mContentArray = new SparseArray<Object>();
    /** 点击的选择布局：与之对应的表单配置vo集合 */
    private static HashMap<Object,DiaryFormVo> mChoiceMap = new HashMap<Object, DiaryFormVo>();
    /** 传递复选的结果集合 */
    private static SparseArray<ArrayList<String>> mMultiResultArray = new SparseArray<ArrayList<String>>();
    /**
     * Form-level settings for this form type (title, isMap, isLine, isImage). It is re-queried on
     * a fresh start and read from the Bundle on recreation.
     */
    private DiaryFormVo mDiaryFormVo;
    /**
     * Receiver ids, kept beside mReceiverResultList. The receiver picker sends both back, and
     * assembleDiary stores the ids only when the list is non-empty.
     */
    private ArrayList<Integer> mIdResultList = new ArrayList<Integer>();
    /**
     * Receiver entries whose name fields are joined with commas for the receiver TextView and for
     * the Diary's name string.
     */
    private ArrayList<StaffItemVo> mReceiverResultList = new ArrayList<StaffItemVo>();
    /**
     * The date TextView that the next DatePickerDialog writes into. The tap listener of each date
     * row reassigns it.
     */
    private TextView tvDate;
    private Calendar cld;
    /**
     * Counts real images only, never the add tile. A pick or a photo adds one, and doComplete
     * refuses to save when it is 0 and the form's isImage is 2.
     */
    public int mImageCount = 0;
    /**
     * Target file for the camera. It is created before the camera starts and saved in the Bundle,
     * so doCameraResult can find it after a recreation.
     */
    private File mCurPhotoFile;
    /**
     * Backing list of the image grid. The ADD_NEW_PHOTO tile sits last, so new images are inserted
     * at size-1 to stay in front of it.
     */
    public ArrayList<DiaryImageVo> mImageList = new ArrayList<DiaryImageVo>();
    /**
     * Only assigned when the form's isImage is non-zero. Otherwise the grid stays hidden.
     */
    private NoScrollGridView gridView;
    
    
    /** 百度地图 */
    private static LocationClient mLocationClient = null;
    /**
     * Static, like mLocationClient. Both are nulled together in onDestroy, and only while the
     * client is still started.
     */
    private static BDLocationListener mLocationListener; 
    /**
     * Reverse-geocodes a GPS fix into an address string through NewDiaryMKSearchListener.
     */
    private MKSearch mSearch = null;
    /**
     * Written into the Diary as it stands, so a save before any fix stores "" with coordinates
     * 0.0, 0.0.
     */
    private String strAddress = "";
    /**
     * Becomes true only when a non-empty address string has arrived, from the network branch or
     * from the reverse-geocode callback.
     */
    private boolean isGetAddress = false;
    private double dLongitude = 0.0;
    private double dLatitude = 0.0;
    
    
    public static final int IMAGE_COUNT_LIMIT = 4;
    
    /**
     * The four request codes are told apart in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK = 1;
    private static final int REQUEST_CODE_CAMERA = 2; 
    private static final int REQUEST_CODE_CHOICE = 3;
    private static final int REQUEST_CODE_RECEIVER = 4;
    
    /**
     * Kept so that onDestroy can dismiss a save prompt that is still showing.
     */
    private AlertDialog mADBack;
    
    /**
     * Passed straight to onCreateDialog by the date row's listener, not through showDialog, so
     * each tap builds a new dialog from the current cld.
     */
    private static final int DATE_DIALOG_ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before iniView, which looks up every view by id in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_activity_edit);
        instance = this;
        iniView(savedInstanceState);
        // The receiver row opens DiaryReceiverActivity with the current selection. The result
        // comes back through REQUEST_CODE_RECEIVER into doReceiverResult.
        RelativeLayout rlSendTo = (RelativeLayout) findViewById(R.id.diary_activity_edit_rl_send_to);
        rlSendTo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // doReceiverResult and state restore can leave these lists null. Empty lists are
                // created before they are put as extras.
                if(mIdResultList == null){
                    mIdResultList = new ArrayList<Integer>();
                }
                // The key "Id_Result_List" is also what doReceiverResult reads from the returned
                // intent, so both sides must keep the same spelling.
                intent.putIntegerArrayListExtra("Id_Result_List", mIdResultList);
                if(mReceiverResultList == null){
                    mReceiverResultList = new ArrayList<StaffItemVo>();
                }
                intent.putExtra("Receiver_Result_List", mReceiverResultList);
                intent.setClass(EditDiaryActivity.this, DiaryReceiverActivity.class);
                startActivityForResult(intent,REQUEST_CODE_RECEIVER);
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch requires RESULT_OK, so a cancelled camera, gallery, choice or receiver
        // screen changes nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK){
            // No data check here: the photo goes to mCurPhotoFile through EXTRA_OUTPUT, and the
            // returned intent may be null.
            doCameraResult();
        }
        if(requestCode == REQUEST_CODE_PICK && resultCode == RESULT_OK && data != null){
            doSysPickResult(data);
        }
        if(requestCode == REQUEST_CODE_CHOICE && resultCode == RESULT_OK && data != null){
            doChoiceResult(data);
        }
        if(requestCode == REQUEST_CODE_RECEIVER && resultCode == RESULT_OK && data != null){
            doReceiverResult(data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every key here is read back in iniView's savedInstanceState branch.
        // "Receiver_Result_list" ends in a lowercase l in both places and must match exactly.
        outState.putSerializable("Diary_Form_Vo", mDiaryFormVo);
        outState.putIntegerArrayList("Id_Result_List", mIdResultList);
        outState.putSerializable("Receiver_Result_list", mReceiverResultList);
        outState.putInt("Image_Count", mImageCount);
        // The camera app may cause this activity to be recreated, so the target file must survive
        // for doCameraResult.
        outState.putSerializable("Cur_Photo_File", mCurPhotoFile);
        // The saved image list still holds the add tile, so iniView's restore branch does not
        // append another.
        outState.putSerializable("Image_Array_List", mImageList);
        outState.putString("Address", strAddress);
        outState.putBoolean("Is_GetAddress", isGetAddress);
        outState.putDouble("Longitude", dLongitude);
        outState.putDouble("Latitude", dLatitude);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press is consumed (true is returned) and sent to doSaveDiary instead of the
        // default finish. The activity therefore closes only through a save path or the cancel
        // button of the prompt. With a post value other than -1, -2 or 0, back does nothing.
        boolean flag = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK  
                && event.getAction() == KeyEvent.ACTION_DOWN) {  
            flag = true;
            doSaveDiary();
        } else {  
            flag = super.onKeyDown(keyCode, event);  
        }
        return flag;
    }
    
    
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After a successful fix the location listener has already stopped the client and set it
        // to null, so this branch only runs when no fix was received.
        if(mLocationClient != null && mLocationClient.isStarted()){
            mLocationClient.unRegisterLocationListener(mLocationListener);
            mLocationClient.stop();
            mLocationListener = null;
            mLocationClient = null;
        }
        if (mSearch != null){
            mSearch.destory();
            mSearch = null;
        }
        if (mADBack != null){
            mADBack.dismiss();
            mADBack = null;
        }
    }

    /**
     * Public with a single View parameter, so a layout can bind it through android:onClick. It
     * behaves exactly like the back key.
     */
    public void onClick_edit_diary_back(View v) {
        doSaveDiary();
    }

    
    /** 保存此信息汇报 */
    private void doSaveDiary() {
        // The incoming post value picks the path. -1 asks whether to keep the report as -1. -2 and
        // 0 are re-saved with the same value. Any other value leaves the method without doing
        // anything.
        DiaryVo dv = (DiaryVo)getIntent().getSerializableExtra("Diary");
        if(dv.getPost() == -1){// 询问是否保存
            showAlertDialog();
        }else if(dv.getPost() == -2 || dv.getPost() == 0){// 按原状态直接保存
                int form_type = dv.getFormType();
                // assembleDiary stamps a new post time, so the old row is removed by its old post
                // time first. Otherwise the edit would sit beside the original as a second row.
                DiaryDBHelper.deleteDiaryByPostTime(getApplicationContext(), dv.getPostTime());
                Diary diary = assembleDiary(form_type);
                diary.setPost(dv.getPost());
                diary.save(this);
                DiaryVo dv1;
                dv1 = new DiaryVo();
                // Reads back the row just inserted, using the new post time, so the caller gets
                // the stored DiaryVo rather than the in-memory Diary.
                dv1 = DiaryDBHelper.queryDiaryVoByPostTime(EditDiaryActivity.this, diary.getPostTime());
                int position = getIntent().getIntExtra("Position", -1);
                Intent data = new Intent();
                // The caller gets the post value, the stored DiaryVo, the form config and the
                // unchanged position (-1 when none was passed).
                data.putExtra("Post", dv1.getPost());
                data.putExtra("DiaryVo", dv1);
                data.putExtra("DiaryFormVo", mDiaryFormVo);
                data.putExtra("Position", position);
                setResult(RESULT_OK, data);
                finish();
        }
    }

    
    public void onClick_edit_diary_complete(View v) {
        doComplete();
    }
    
    /** 完成输入，校验后保存为待发送状态 */
    private void doComplete() {
        if(mDiaryFormVo.getIsLine() == 2 && isGetAddress == false){// 需要定位但是没有成功定位
            Toast.makeText(this, "此信息汇报必须要定位，才能提交", Toast.LENGTH_SHORT).show();
        }else{
            TextView tvReceiver = (TextView)findViewById(R.id.diary_activity_edit_tv_receiver);
            String strReceiver = tvReceiver.getText().toString();
            // The receiver check reads the displayed text, not mReceiverResultList. Any text
            // already in that TextView counts as chosen.
            if(!TextUtils.isEmpty(strReceiver)){
                Set<DiaryFormVo> set = mFormViewMap.keySet();
                Iterator<DiaryFormVo> it = set.iterator();
                while(it.hasNext()){
                    DiaryFormVo dfv = new DiaryFormVo();
                    dfv = it.next();
                    // Date rows are skipped entirely, and rows whose isNeed is not 1 are never
                    // checked, not even for length.
                    if("datePicker".compareToIgnoreCase(dfv.getTextBox()) != 0 && dfv.getIsNeed() == 1){
                        // Choice rows hold their value in a TextView. The text is trimmed, so
                        // whitespace alone counts as empty.
                        if("select".equalsIgnoreCase(dfv.getTextBox()) || "checkbox".equalsIgnoreCase(dfv.getTextBox())){
                            TextView tv = (TextView)mFormViewMap.get(dfv);
                            String strInput = tv.getText().toString().trim();
                            if(TextUtils.isEmpty(strInput)){
                                Toast.makeText(this, "请选择"+dfv.getHeader(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }else{
                            // Input rows are checked untrimmed. A "namebox" row passes any
                            // non-empty text, because none of the length rules below match it.
                            EditText edt = (EditText)mFormViewMap.get(dfv);
                            String strInput = edt.getText().toString();
                            if(TextUtils.isEmpty(strInput)){
                                Toast.makeText(this, "请输入"+dfv.getHeader(), Toast.LENGTH_SHORT).show();
                                return;
                            }else if("field".equalsIgnoreCase(dfv.getTextBox()) && strInput.length() > 20){
                                Toast.makeText(this, dfv.getHeader()+"输入超过20个字！", Toast.LENGTH_SHORT).show();
                                return;
                            }else if("view".equalsIgnoreCase(dfv.getTextBox()) && strInput.length() > 1000){
                                Toast.makeText(this, dfv.getHeader()+"输入超过1000个字！", Toast.LENGTH_SHORT).show();
                                return;
                            }else if("number".equalsIgnoreCase(dfv.getTextBox()) && strInput.length() > 5){
                                Toast.makeText(this, dfv.getHeader()+"输入超过5个字！", Toast.LENGTH_SHORT).show();
                                return;
                            }else if("mobilebox".equalsIgnoreCase(dfv.getTextBox()) && (strInput.length() < 5||strInput.length() > 15)){
                                Toast.makeText(this, dfv.getHeader()+"输入有误！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                }
                // isImage 2 makes at least one image mandatory. Value 1 shows the grid but allows
                // zero.
                if(mImageCount == 0 && mDiaryFormVo.getIsImage() == 2){
                    Toast.makeText(this,"请选择要上传的图片", Toast.LENGTH_SHORT).show();
                }else{
                        DiaryVo dv = (DiaryVo)getIntent().getSerializableExtra("Diary");
                        int form_type = dv.getFormType();
                        DiaryDBHelper.deleteDiaryByPostTime(getApplicationContext(), dv.getPostTime());
                        Diary diary = assembleDiary(form_type);
                        // Post 1 marks the report as completed. The returned intent below carries
                        // the literal 1 rather than the value read back.
                        diary.setPost(1);
                        diary.save(this);
                        DiaryVo dv1;
                        dv1 = new DiaryVo();
                        dv1 = DiaryDBHelper.queryDiaryVoByPostTime(EditDiaryActivity.this, diary.getPostTime());
                        int position = getIntent().getIntExtra("Position", -1);
                        Intent data = new Intent();
                        data.putExtra("Post", 1);
                        data.putExtra("DiaryVo", dv1);
                        data.putExtra("DiaryFormVo", mDiaryFormVo);
                        data.putExtra("Position", position);
                        setResult(RESULT_OK,data);
                        finish();
                }
            }else{
                Toast.makeText(this, "请选择发送人", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cancel returns RESULT_CANCELED and leaves the stored row untouched. Confirm replaces it with
     * a copy saved as post -1, the same way doSaveDiary does.
     */
    private void showAlertDialog() {
        mADBack = new AlertDialog.Builder(this)
        .setTitle("提醒")
        .setMessage("是否保存此信息汇报?")
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                finish();
            }
        })
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DiaryVo dv = (DiaryVo)getIntent().getSerializableExtra("Diary");
                int form_type = dv.getFormType();
                DiaryDBHelper.deleteDiaryByPostTime(getApplicationContext(), dv.getPostTime());
                Diary diary = assembleDiary(form_type);
                diary.setPost(-1);
                diary.save(EditDiaryActivity.this);
                DiaryVo dv1;
                dv1 = new DiaryVo();
                dv1 = DiaryDBHelper.queryDiaryVoByPostTime(EditDiaryActivity.this, diary.getPostTime());
                int position = getIntent().getIntExtra("Position", -1);
                Intent data = new Intent();
                data.putExtra("Post", -1);
                data.putExtra("DiaryVo", dv1);
                data.putExtra("DiaryFormVo", mDiaryFormVo);
                data.putExtra("Position", position);
                setResult(RESULT_OK, data);
                finish();
            }
        }).show();
    }
    
    /** 组装Diary */
    private Diary assembleDiary(int form_type) {
        Diary diary = new Diary();
        diary.setAddress(strAddress);
        diary.setFormType(form_type);
        diary.setIsMine(1);
        diary.setLatitude(dLatitude);
        diary.setLongitude(dLongitude);
        MyApp myApp = (MyApp) getApplication();
        diary.setName(myApp.getName());
        diary.setToUserNameList(mReceiverResultList);
        // Names are joined with commas and no trailing comma: receivers A and B give "A,B". An
        // empty list gives "".
        StringBuilder sbNames = new StringBuilder();
        int nSize = mReceiverResultList.size();
        for(int i=0;i<nSize;i++){
            StaffItemVo siv = mReceiverResultList.get(i);
            sbNames.append(siv.name);
            if(i < nSize-1){
                sbNames.append(',');
            }
        }
        diary.setToUserNameString(sbNames.toString());
        // The id list is only set when non-empty, so an empty selection leaves the Diary's id list
        // as the Diary constructor sets it.
        if(mIdResultList != null && !mIdResultList.isEmpty()){
            diary.setToUserIdList(mIdResultList);
        }
        // Only real images are copied. For [img1, img2, add tile], nCount is 2 and the list is
        // set. With only the add tile present, no image list is set.
        if(mDiaryFormVo.getIsImage() != 0){
            ArrayList<DiaryImageVo> imageList = new ArrayList<DiaryImageVo>();
            int nCount = 0;
            int size = mImageList.size();
            for(int i = 0 ;i < size; i++){
                DiaryImageVo div = mImageList.get(i);
                if(div.getType() != MyConstant.ADD_NEW_PHOTO){
                    imageList.add(div);
                    nCount++;
                }
            }
            if(nCount>0){
                diary.setDiaryImageList(imageList);
            }
        }
        // A new post time in milliseconds, stored as a string. It becomes the row's key, which the
        // callers use for the read-back query.
        long lgPostTime = System.currentTimeMillis(); // 发表时间
        diary.setPostTime(String.valueOf(lgPostTime));
        String strForUrl = "";
        String strForContent = "";
        StringBuilder sbFormUrl = new StringBuilder();
        StringBuilder sbContent = new StringBuilder();
        // Maps formName to the plain, unencoded value, with date rows stored in seconds. This
        // matches the all-digit check in iniView's date row.
        HashMap<String, String> tagMap = new HashMap<String, String>();
        // mFormViewMap is a LinkedHashMap, so fields are written in the order iniView added the
        // rows, which is the order of the form list.
        Set<DiaryFormVo> set = mFormViewMap.keySet();
        Iterator<DiaryFormVo> it = set.iterator();
        while(it.hasNext()){
            DiaryFormVo dfv = new DiaryFormVo();
            dfv = it.next();
            if("field".equalsIgnoreCase(dfv.getTextBox())||"view".equalsIgnoreCase(dfv.getTextBox())||
                    "number".equalsIgnoreCase(dfv.getTextBox())||"namebox".equalsIgnoreCase(dfv.getTextBox())||"mobilebox".equalsIgnoreCase(dfv.getTextBox())){
                EditText edt = (EditText)mFormViewMap.get(dfv);
                strForContent =  edt.getText().toString();
                strForUrl = strForContent;
            }else if("select".equalsIgnoreCase(dfv.getTextBox()) || "checkbox".equalsIgnoreCase(dfv.getTextBox())){
                TextView tv = (TextView)mFormViewMap.get(dfv);
                strForContent =  tv.getText().toString().trim();
                strForUrl = strForContent;
            }else if("datePicker".equalsIgnoreCase(dfv.getTextBox())){
                TextView tv = (TextView)mFormViewMap.get(dfv);
                strForContent = tv.getText().toString().trim();
                // Date rows show "yyyy.MM.dd", but the URL and tagMap get epoch seconds:
                // TimeUtil's milliseconds divided by 1000.
                strForUrl = String.valueOf(TimeUtil.getLongTime(strForContent) / 1000);
            }
            // Each field adds "&diary_value[tag][<formName>]=<value>" with the value URL-encoded
            // as UTF-8. For form name "t" and text "a b" this gives "&diary_value[tag][t]=a+b".
            sbFormUrl.append("&diary_value[tag][");
            sbFormUrl.append(dfv.getFormName());
            sbFormUrl.append("]=");
            try {
                sbFormUrl.append(URLEncoder.encode(strForUrl, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The readable content is header, full-width colon, value and a space, one after
            // another for all rows. For header "H" and value "v" that is "H：v ".
            sbContent.append(dfv.getHeader());
            sbContent.append("："); // 全角：
            sbContent.append(strForContent);
            sbContent.append(" "); // 间隔
            
            tagMap.put(dfv.getFormName(), strForUrl);
        }
        diary.setFormUrl(sbFormUrl.toString());
        diary.setContent(sbContent.toString());
        diary.setTagMap(tagMap);
        diary.setHeadUrl(myApp.getUserPicUrl());
        return diary;
    }

    
    /**
     * Looks up the returned gallery URI in MediaStore for its file path and id. The id is then
     * used to find a thumbnail path. A null cursor or a missing column throws inside the try and
     * is caught, which leaves image_path null.
     */
    private void doSysPickResult(Intent data) {
        DiaryImageVo ioPick = new DiaryImageVo();
        ioPick.type = MyConstant.IMAGE_FROM_PICK;
        String[] proj = {Media.DATA,Media._ID};
        Cursor cursor = null;
        ContentResolver cr = getContentResolver();
        try {
        Uri uri = data.getData();
            cursor = cr.query(uri, proj, null, null, null);
            if (cursor.moveToFirst()){
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(Media._ID));
                String strPath = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
                ioPick.image_path  = strPath;
                // The thumbnail is optional. When no thumbnail row exists, thumb_path stays unset
                // and the image is still added.
                String[] projTb = {Thumbnails.DATA};
                Cursor cursorTb = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projTb
                        , Thumbnails.IMAGE_ID+"="+id, null, null);
                if(cursorTb != null && cursorTb.moveToFirst()){
                    String strTbPath = cursorTb.getString(cursorTb.getColumnIndex(Thumbnails.DATA));
                    ioPick.thumb_path = strTbPath;
                    cursorTb.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        // A pick that could not be looked up has no path to upload, so no tile is added.
        if(ioPick.image_path == null){
            return;
        }
        int nGridSize = mImageList.size();
        // Inserts before the trailing add tile. [a, add] has size 2, so the new image goes in at
        // index 1, giving [a, new, add].
        if(nGridSize >= 1){// 适配器数组起码有一个保存(+)对象
            mImageList.add(nGridSize-1, ioPick);
        }
        // A new adapter is set on every change instead of notifying the old one, so the grid
        // redraws from the whole list.
        DiaryImageAdapter adapter = new DiaryImageAdapter(this, imageLoader, mImageList);
        gridView.setAdapter(adapter);
        mImageCount ++;
    }

    private void doCameraResult() {
        // The file was created empty before the camera started, so the existence check passes for
        // any RESULT_OK, with whatever the camera wrote.
        if(mCurPhotoFile != null && mCurPhotoFile.exists()){
            DiaryImageVo io = new DiaryImageVo();
            io.image_path = mCurPhotoFile.toString();
            io.type = MyConstant.IMAGE_FROM_CAMERA;
            int nGridSize = mImageList.size();
            // Same insert-before-tile rule as doSysPickResult: the photo goes just before the add
            // tile.
            mImageList.add(nGridSize-1, io);
            DiaryImageAdapter adapter = new DiaryImageAdapter(this, imageLoader, mImageList);
            gridView.setAdapter(adapter);
            try {
                Uri uri = Uri.fromFile(mCurPhotoFile);
                // The media scanner broadcast registers the new file in MediaStore, so the gallery
                // lists it.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(uri);
                sendBroadcast(intent);
                mImageCount++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void doChoiceResult(Intent data) {
        // DiaryChoiceActivity returns the "Form_Id" it was given. That id finds the row's content
        // TextView in mContentArray. A missing id becomes -1.
        int form_id = data.getIntExtra("Form_Id", -1);
        String strResult = data.getStringExtra("Choice_Result");
        ArrayList<String> multiResultList = data.getStringArrayListExtra("Result_List");
        // The multi-choice list is kept by form id. A checkbox row's next tap sends it back as
        // "Result_List", so earlier picks are passed back to the chooser.
        mMultiResultArray.put(form_id, multiResultList);
        TextView tvContent = (TextView)mContentArray.get(form_id);
        // An empty result leaves the row's old text in place. The stored list is still replaced
        // above.
        if(!TextUtils.isEmpty(strResult)){
            tvContent.setText(strResult);
        }
    }

    private void doReceiverResult(Intent data) {
        // Both lists are replaced by what the picker returned and may become null. The receiver
        // click handler and assembleDiary's id check handle a null id list.
        mIdResultList = data.getIntegerArrayListExtra("Id_Result_List");
        mReceiverResultList = (ArrayList<StaffItemVo>) data.getSerializableExtra("Receiver_Result_List");
        int size = 0;
        if(mReceiverResultList != null && !mReceiverResultList.isEmpty()){
            size = mReceiverResultList.size();
        }
        StringBuilder sbReceiver = new StringBuilder();
        if(size > 0){
            // Appends every name but the last with a trailing comma, then the last alone: [A, B,
            // C] gives "A,B," and then "C".
            for(int i=0;i<size-1;i++){
                StaffItemVo siv = mReceiverResultList.get(i);
                sbReceiver.append(siv.name);
                sbReceiver.append(',');
            }
            sbReceiver.append(mReceiverResultList.get(size-1).name);
        }
        // With no receivers the TextView keeps its previous text, because only a non-empty string
        // is written.
        if(!TextUtils.isEmpty(sbReceiver)){
            TextView tvReceiver = (TextView)findViewById(R.id.diary_activity_edit_tv_receiver);
            tvReceiver.setText(sbReceiver);
        }
    }

    /**
     * 根据表单配置动态加载表单内容
     */
    private void iniView(Bundle savedInstanceState) {
        // Read in both branches, because the form list and tagMap below always come from the
        // stored report's form type.
        DiaryVo dv = (DiaryVo)getIntent().getSerializableExtra("Diary");
        if(savedInstanceState != null){
            mDiaryFormVo = (DiaryFormVo) savedInstanceState.getSerializable("Diary_Form_Vo");
            mIdResultList = savedInstanceState.getIntegerArrayList("Id_Result_List");
            mReceiverResultList = (ArrayList<StaffItemVo>) savedInstanceState.getSerializable("Receiver_Result_list");
            mImageCount = savedInstanceState.getInt("Image_Count",0);
            mCurPhotoFile = (File) savedInstanceState.getSerializable("Cur_Photo_File");
            mImageList = (ArrayList<DiaryImageVo>) savedInstanceState.getSerializable("Image_Array_List");
            strAddress = savedInstanceState.getString("Address");
            isGetAddress = savedInstanceState.getBoolean("Is_GetAddress", false);
            dLongitude = savedInstanceState.getDouble("Longitude", 0.0);
            dLatitude  = savedInstanceState.getDouble("Latitude", 0.0);
            // Only mFormViewMap is emptied on restore. The loop below adds newly queried form
            // objects as keys, so old keys would otherwise pile up beside them.
            mFormViewMap.clear();
        }else{
            // On a fresh start, the lists keep their empty field values when the DiaryVo lacks
            // receivers or images.
            mDiaryFormVo = DiaryDBHelper.queryFormByType(getApplicationContext(), dv.getFormType());
            if(dv.getToUserIdList() != null){
                mIdResultList = dv.getToUserIdList();
            }
            if(dv.getToUserNameList() != null){
                mReceiverResultList = dv.getToUserNameList();
            }
            if(dv.getDiaryImageList() != null){
                mImageList = dv.getDiaryImageList();
                // Counted before the add tile is appended, so the count covers real images only: 3
                // stored images give mImageCount 3 and a list of 4.
                mImageCount = mImageList.size();
            }
            DiaryImageVo io = new DiaryImageVo();
            io.type = MyConstant.ADD_NEW_PHOTO;
            mImageList.add(io);
            // Clearing happens only on a fresh start (mFormViewMap, keyed by the re-queried forms,
            // also on restore). The maps are static, so after recreation
            // they still point at the previous instance's views. The form loop below reads the old
            // text from those views before it replaces the entries, so clearing here on recreation
            // would lose typed input.
            mFormViewMap.clear();
            mFormViewArray.clear();
            mContentArray.clear();
            mChoiceMap.clear();
            mMultiResultArray.clear();
        }
        TextView tvTitle = (TextView)findViewById(R.id.diary_activity_edit_tv_title);
        tvTitle.setText("发布"+mDiaryFormVo.getTitle());
        // Location is only started when isMap is non-zero. Otherwise the position text stays
        // hidden, and the coordinates stay at their restored or initial values.
        if(mDiaryFormVo.getIsMap() != 0){
            TextView tvPosition = (TextView)findViewById(R.id.diary_activity_edit_tv_position);
            tvPosition.setVisibility(View.VISIBLE);
            tvPosition.setText("正在定位...");
            iniLocationAndMKSearch();
        }
        TextView tvReceiver = (TextView)findViewById(R.id.diary_activity_edit_tv_receiver);
        StringBuilder sbReceiver = new StringBuilder();
        // The null check matters on restore, where the Bundle value may be null. A fresh start
        // keeps at least the field's empty list.
        if(mReceiverResultList != null){
            int receiverListSize = mReceiverResultList.size();
            for(int i=0;i<receiverListSize;i++){
                StaffItemVo siv = mReceiverResultList.get(i);
                sbReceiver.append(siv.name);
                if(i < receiverListSize-1){
                    sbReceiver.append(',');
                }
            }
        }
        if(!TextUtils.isEmpty(sbReceiver)){
            tvReceiver.setText(sbReceiver);
        }
        if(mDiaryFormVo.getIsImage() != 0){
            if(mImageList != null){
                gridView = (NoScrollGridView) findViewById(R.id.diary_activity_edit_gridView);
                gridView.setVisibility(View.VISIBLE);
                DiaryImageAdapter adapter = new DiaryImageAdapter(this, imageLoader, mImageList);
                gridView.setAdapter(adapter);
            }
        }
        
        // tagMap holds the stored value for each formName. It only fills a row that has no earlier
        // view in mFormViewArray, which is every row on a fresh start.
        HashMap<String, String> tagMap = DiaryDBHelper.getTagMap(getApplicationContext(), dv);
        List<DiaryFormVo> formList = DiaryDBHelper.queryAllFormByType(getApplicationContext(), dv.getFormType());
        LinearLayout llForm = (LinearLayout) findViewById(R.id.diary_activity_edit_ll_form);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One LayoutParams object is shared by every row: wrap_content with 8-pixel top and bottom
        // margins.
        lp.setMargins(0, 8, 0, 8);
        View view = null;
        int nSize = formList.size();
        for(int i = 0; i<nSize; i++){
            DiaryFormVo dfv = formList.get(i);
            // Only forms with isCheck 1 get a row. All the others are left out of the maps, so
            // they are never validated or saved.
            if(dfv.getIsCheck() == 1){
                if("field".equalsIgnoreCase(dfv.getTextBox())){
                    view = getLayoutInflater().inflate(R.layout.diary_form_single_txt, null);
                    TextView tvDescription = (TextView)view.findViewById(R.id.diary_new_form_single_tv_description);
                    tvDescription.setText(dfv.getHeader()+":");
                    EditText edt = (EditText)view.findViewById(R.id.diary_new_form_single_edit);
                    if(dfv.getIsNeed() == 1){
                        edt.setHint(R.string.input_equired);
                    }else{
                        edt.setHint(R.string.input_optional);
                    }
                    
                    if(mFormViewArray != null){
                        // On recreation this is the destroyed instance's EditText, still held by
                        // the static array. Its text is copied into the new view.
                        EditText edtt = (EditText) mFormViewArray.get(Integer.valueOf(dfv.getFormId()));
                        if(edtt != null){
                            String str = edtt.getText().toString();
                            if(!TextUtils.isEmpty(str)){
                                edt.setText(str);
                                // Puts the cursor at the end of the restored text.
                                edt.setSelection(str.length());
                            }
                        }else{
                            if(tagMap.containsKey(dfv.getFormName())){
                                String strContent = tagMap.get(dfv.getFormName());
                                edt.setText(strContent);
                                edt.setSelection(strContent.length());
                            }
                        }
                    }
                    
                    // Registers the row twice: by config, for validation and saving, and by form
                    // id, for the next recreation. The same pattern repeats for every row type
                    // below.
                    mFormViewMap.put(dfv, edt);
                    mFormViewArray.put(Integer.valueOf(dfv.getFormId()), edt);
                    
                    
                }else if("view".equalsIgnoreCase(dfv.getTextBox())){
                    // Same steps as the "field" row, with the multi-line layout. doComplete allows
                    // it up to 1000 characters.
                    view = getLayoutInflater().inflate(R.layout.diary_form_multi_txt, null);
                    TextView tvDescription = (TextView)view.findViewById(R.id.diary_new_form_multi_tv_description);
                    tvDescription.setText(dfv.getHeader()+":");
                    EditText edt = (EditText)view.findViewById(R.id.diary_new_form_multi_edit);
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
                        }else{
                            if(tagMap.containsKey(dfv.getFormName())){
                                String strContent = tagMap.get(dfv.getFormName());
                                edt.setText(strContent);
                                edt.setSelection(strContent.length());
                            }
                        }
                    }
                    
                    mFormViewMap.put(dfv, edt);
                    mFormViewArray.put(Integer.valueOf(dfv.getFormId()), edt);
                    
                }else if("datePicker".equalsIgnoreCase(dfv.getTextBox())){
                    // tvDate and cld are single fields. A tap points tvDate at the row tapped; the
                    // dialog starts from the last row's date.
                    view = getLayoutInflater().inflate(R.layout.diary_form_date, null);
                    TextView tvDescription = (TextView)view.findViewById(R.id.diary_new_form_date_tv_description);
                    tvDescription.setText(dfv.getHeader()+":");
                    tvDate = (TextView)view.findViewById(R.id.diary_new_form_date_tv_date);
                    String strContent = "";
                    cld = Calendar.getInstance(TimeZone.getDefault());
                    if(mFormViewArray != null){
                        TextView tv = (TextView) mFormViewArray.get(Integer.valueOf(dfv.getFormId()));
                        if(tv != null){
                            // A previous view holds "yyyy.MM.dd" text, which is turned into
                            // seconds here. Both sources then produce the same all-digit form for
                            // the check below.
                            strContent = String.valueOf(TimeUtil.getLongTime(tv.getText().toString()) / 1000);
                        }else{
                            if(tagMap.containsKey(dfv.getFormName())){
                                strContent = tagMap.get(dfv.getFormName());
                            }
                        }
                    }
                    // Only an all-digit value (seconds) is shown. "1700000000" becomes
                    // 1700000000000 ms. Any other value leaves the row blank, to be picked.
                    if(!TextUtils.isEmpty(strContent) && TextUtils.isDigitsOnly(strContent)){
                        long lgDate = Long.parseLong(strContent) * 1000;
                        cld.setTimeInMillis(lgDate);
                        String strDate = TimeUtil.getStrTimeFromLong(lgDate, "yyyy.MM.dd");
                        tvDate.setText(strDate);
                    }
                    tvDate.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            tvDate = (TextView) v;
                            onCreateDialog(DATE_DIALOG_ID).show();
                        }
                    });
                    
                    mFormViewMap.put(dfv, tvDate);
                    mFormViewArray.put(Integer.valueOf(dfv.getFormId()), tvDate);
                    
                }else if("select".equalsIgnoreCase(dfv.getTextBox())){
                    view = getLayoutInflater().inflate(R.layout.diary_form_choice, null);
                    TextView tvDescription = (TextView)view.findViewById(R.id.diary_new_form_choice_tv_description);
                    tvDescription.setText(dfv.getHeader()+":");
                    TextView tvContent = (TextView)view.findViewById(R.id.diary_new_form_choice_tv_content);
                    if(dfv.getIsNeed() == 1){
                        tvContent.setHint(R.string.choose_equired);
                    }else{
                        tvContent.setHint(R.string.choose_optional);
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(EditDiaryActivity.this, DiaryChoiceActivity.class);
                            // The listener is shared in pattern but not in state: the clicked row
                            // view is the key into mChoiceMap, which finds this row's config.
                            DiaryFormVo dfv = mChoiceMap.get(v);
                            intent.putExtra("Form_Id", dfv.getFormId());
                            intent.putExtra("Text_Box", dfv.getTextBox());
                            intent.putExtra("Header", dfv.getHeader());
                            ArrayList<String> list =  dfv.getChoice();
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
                        }else{
                            if(tagMap.containsKey(dfv.getFormName())){
                                String strContent = tagMap.get(dfv.getFormName());
                                tvContent.setText(strContent);
                            }
                        }
                    }
                    mFormViewMap.put(dfv, tvContent);
                    // mChoiceMap finds the config from the clicked row. mContentArray lets
                    // doChoiceResult find the content TextView by the returned form id.
                    mChoiceMap.put(view, dfv);
                    mContentArray.put(dfv.getFormId(), tvContent);
                    mFormViewArray.put(Integer.valueOf(dfv.getFormId()), tvContent);
                    
                }else if("checkbox".equalsIgnoreCase(dfv.getTextBox())){
                    view = getLayoutInflater().inflate(R.layout.diary_form_choice, null);
                    TextView tvDescription = (TextView)view.findViewById(R.id.diary_new_form_choice_tv_description);
                    tvDescription.setText(dfv.getHeader()+":");
                    TextView tvContent = (TextView)view.findViewById(R.id.diary_new_form_choice_tv_content);
                    if(dfv.getIsNeed() == 1){
                        tvContent.setHint(R.string.choose_equired);
                    }else{
                        tvContent.setHint(R.string.choose_optional);
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(EditDiaryActivity.this, DiaryChoiceActivity.class);
                            DiaryFormVo dfv = mChoiceMap.get(v);
                            intent.putExtra("Form_Id", dfv.getFormId());
                            intent.putExtra("Text_Box", dfv.getTextBox());
                            intent.putExtra("Header", dfv.getHeader());
                            ArrayList<String> list =  dfv.getChoice();
                            intent.putStringArrayListExtra("Choice_List", list);
                            // Only checkbox rows send back their earlier picks, taken from
                            // mMultiResultArray, which doChoiceResult and the split below keep up
                            // to date.
                            ArrayList<String>  multiResultList = mMultiResultArray.get(Integer.valueOf(dfv.getFormId()));
                            intent.putExtra("Result_List", multiResultList);
                            startActivityForResult(intent, REQUEST_CODE_CHOICE);
                        }
                    });
                    String strContent = "";
                    if(mFormViewArray != null){
                        TextView tv = (TextView) mFormViewArray.get(Integer.valueOf(dfv.getFormId()));
                        if(tv != null){
                            strContent = tv.getText().toString();
                            if(!TextUtils.isEmpty(strContent)){
                                tvContent.setText(strContent);
                            }
                        }else{
                            if(tagMap.containsKey(dfv.getFormName())){
                                strContent = tagMap.get(dfv.getFormName());
                                tvContent.setText(strContent);
                            }
                        }
                    }
                    mFormViewMap.put(dfv, tvContent);
                    mChoiceMap.put(view, dfv);
                    mContentArray.put(dfv.getFormId(), tvContent);
                    mFormViewArray.put(Integer.valueOf(dfv.getFormId()), tvContent);
                    // Rebuilds the picks from the displayed comma text. "A,B" gives ["A","B"], and
                    // empty text gives an empty list. This replaces any list stored earlier for
                    // this form id.
                    ArrayList<String> multiResultList = new ArrayList<String>();
                    if(!TextUtils.isEmpty(strContent)){
                        String[] multiArray = strContent.split(",");
                        for(String s : multiArray){
                            multiResultList.add(s);
                        }
                    }
                    mMultiResultArray.put(Integer.valueOf(dfv.getFormId()), multiResultList);
                    
                }else if("number".equalsIgnoreCase(dfv.getTextBox())){
                    // Like the "field" row, plus a unit label taken from the form's unit.
                    // doComplete limits the value to 5 characters.
                    view = getLayoutInflater().inflate(R.layout.diary_form_amount, null);
                    TextView tvDescription = (TextView)view.findViewById(R.id.diary_new_form_amount_tv_description);
                    tvDescription.setText(dfv.getHeader()+":");
                    TextView tvUnit = (TextView)view.findViewById(R.id.diary_new_form_amount_tv_unit);
                    tvUnit.setText(dfv.getUnit());
                    EditText edt = (EditText)view.findViewById(R.id.diary_new_form_amount_edit);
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
                        }else{
                            if(tagMap.containsKey(dfv.getFormName())){
                                String strContent = tagMap.get(dfv.getFormName());
                                edt.setText(strContent);
                                edt.setSelection(strContent.length());
                            }
                        }
                    }
                    mFormViewMap.put(dfv, edt);
                    mFormViewArray.put(Integer.valueOf(dfv.getFormId()), edt);
                    
                }else if("namebox".equalsIgnoreCase(dfv.getTextBox())){
                    // Like the "field" row, with its own layout. doComplete only checks that a
                    // required namebox is not empty.
                    view = getLayoutInflater().inflate(R.layout.diary_form_name, null);
                    TextView tvDescription = (TextView)view.findViewById(R.id.diary_new_form_name_tv_description);
                    tvDescription.setText(dfv.getHeader()+":");
                    EditText edt = (EditText)view.findViewById(R.id.diary_new_form_name_edit);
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
                        }else{
                            if(tagMap.containsKey(dfv.getFormName())){
                                String strContent = tagMap.get(dfv.getFormName());
                                edt.setText(strContent);
                                edt.setSelection(strContent.length());
                            }
                        }
                    }
                    mFormViewMap.put(dfv, edt);
                    mFormViewArray.put(Integer.valueOf(dfv.getFormId()), edt);
                    
                }else if("mobilebox".equalsIgnoreCase(dfv.getTextBox())){
                    // Like the "field" row. doComplete requires a length of 5 to 15 when the row
                    // is required.
                    view = getLayoutInflater().inflate(R.layout.diary_form_mobile, null);
                    TextView tvDescription = (TextView)view.findViewById(R.id.diary_new_form_mobile_tv_description);
                    tvDescription.setText(dfv.getHeader()+":");
                    EditText edt = (EditText)view.findViewById(R.id.diary_new_form_mobile_edit);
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
                        }else{
                            if(tagMap.containsKey(dfv.getFormName())){
                                String strContent = tagMap.get(dfv.getFormName());
                                edt.setText(strContent);
                                edt.setSelection(strContent.length());
                            }
                        }
                    }
                    mFormViewMap.put(dfv, edt);
                    mFormViewArray.put(Integer.valueOf(dfv.getFormId()), edt);
                }
                // view is reset to null after each row, so a textBox type that matches no branch
                // adds nothing instead of adding the previous row again.
                if(view != null){
                    view.setLayoutParams(lp);
                    llForm.addView(view);
                }
                view = null;
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        if(id == DATE_DIALOG_ID){
            dlg = new DatePickerDialog(this
                    ,new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year,
                                int monthOfYear, int dayOfMonth) {
                            StringBuilder sbDate = new StringBuilder();
                            sbDate.append(year);
                            sbDate.append(".");
                            // monthOfYear starts at 0, so values below 9 are months 1 to 9 and get
                            // a leading zero: monthOfYear 2 with day 7 gives ".03.07".
                            if(monthOfYear < 9){
                                sbDate.append("0");
                            }
                            sbDate.append(monthOfYear+1);
                            sbDate.append(".");
                            if(dayOfMonth < 10){
                                sbDate.append("0");
                            }
                            sbDate.append(dayOfMonth);
                            tvDate.setText(sbDate.toString());
                        }
            }
            ,cld.get(Calendar.YEAR)
            ,cld.get(Calendar.MONTH)
            ,cld.get(Calendar.DAY_OF_MONTH));
            
        }
        // Any id other than DATE_DIALOG_ID returns null.
        return dlg;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void createDatePickerDialog(Context context, final TextView tvDate,Calendar cld) {
        
        StringBuilder sb = new StringBuilder();
        sb.append(cld.get(Calendar.YEAR));
        sb.append("-");
        int monthOfYear = cld.get(Calendar.MONTH);
        if(monthOfYear < 9){
            sb.append("0");
        }
        sb.append(monthOfYear+1);
        sb.append("-");
        sb.append(cld.get(Calendar.DAY_OF_MONTH));
        sb.append(" 星期");
        sb.append(DateUtil.DateToWeek(null));
        
        View viewDlg = LayoutInflater.from(context).inflate(R.layout.date_picker_dialog, null);
        final DatePicker dp = (DatePicker)viewDlg.findViewById(R.id.dpd_datePicker);
        AlertDialog.Builder b = new AlertDialog.Builder(context)
                .setTitle(sb.toString())
                .setView(viewDlg)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sets the dialog's showing flag through reflection before each explicit
                        // dismiss.
                        setDialogDismiss(dialog, true);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int year = dp.getYear();
                        int monthOfYear = dp.getMonth();
                        int dayOfMonth = dp.getDayOfMonth();
                        StringBuilder sbDate = new StringBuilder();
                        sbDate.append(year);
                        sbDate.append(".");
                        if(monthOfYear < 9){
                            sbDate.append("0");
                        }
                        sbDate.append(monthOfYear+1);
                        sbDate.append(".");
                        if(dayOfMonth < 10){
                            sbDate.append("0");
                        }
                        sbDate.append(dayOfMonth);
                        tvDate.setText(sbDate.toString());
                        setDialogDismiss(dialog, true);
                        dialog.dismiss();
                    }
                });
        b.show();
    }
    
    /**
     * 通过反射设置dialog的mShowing状态
     */
    private void setDialogDismiss(DialogInterface dialog, boolean isShowing) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
            field.setAccessible(true);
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
     * Starts repeated location requests and prepares the reverse-geocode search. mSearch must be
     * set up here, because a GPS fix calls mSearch.reverseGeocode from the listener.
     */
    private void iniLocationAndMKSearch() {
        mLocationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.disableCache(true);// 不使用缓存定位
        option.setOpenGps(true);// 打开gps
        option.setAddrType("all");// 返回的定位结果包含地址信息
        option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
        option.setPriority(1);// 设置gps优先
        option.setProdName("com.example.oa");
        // Requests repeat every 6000 ms until the listener stops the client after a successful
        // fix. After a failure the client keeps running, so a later fix can still replace "定位失败".
        option.setScanSpan(6000);// 设置发起定位请求的间隔时间为6000ms
        mLocationClient.setLocOption(option);
        mLocationListener = new NewDiaryBDLocationListener();
        mLocationClient.registerLocationListener(mLocationListener); // 注册定位监听
        mLocationClient.start();
        
        MyApp oaApp = (MyApp)getApplication();
        // The map manager is started only when it exists. mSearch.init still receives it, null or
        // not.
        if (oaApp.mBMapManager != null) {
            oaApp.mBMapManager.start();
        }
        
        mSearch = new MKSearch();
        NewDiaryMKSearchListener searchListener = new NewDiaryMKSearchListener();
        mSearch.init(oaApp.mBMapManager, searchListener);
    }
    
    /**
     * 百度地图:百度定位监听
     */
    private class NewDiaryBDLocationListener implements BDLocationListener{

        @Override
        public void onReceiveLocation(BDLocation location) {
            if(location != null){
                if(mLocationClient != null){
                    if(location.getLocType() == 161){// 网络定位成功,结果带地址
                        dLongitude = location.getLongitude();
                        dLatitude = location.getLatitude();
                        mLocationClient.unRegisterLocationListener(mLocationListener);
                        mLocationClient.stop();
                        mLocationClient = null;
                        strAddress = location.getAddrStr();
                        setViewPosition("定位成功："+strAddress);
                        isGetAddress = true;
                    }else if(location.getLocType() == 61){// gps定位成功,需反查地址
                        dLongitude = location.getLongitude();
                        dLatitude = location.getLatitude();
                        mLocationClient.unRegisterLocationListener(mLocationListener);
                        mLocationClient.stop();
                        mLocationClient = null;
                        // GeoPoint takes microdegrees as ints: latitude 12.345678 becomes
                        // 12345678. Any digits past the sixth decimal place are truncated.
                        GeoPoint gp = new GeoPoint((int)(dLatitude * 1E6),(int)(dLongitude * 1E6));
                        mSearch.reverseGeocode(gp);
                    }else{// 定位失败
                        setViewPosition("定位失败");
                    }
                }
            }                
        }

        @Override
        public void onReceivePoi(BDLocation location) {
            
        }

    } 
    
    private class NewDiaryMKSearchListener implements MKSearchListener {

        @Override
        public void onGetAddrResult(MKAddrInfo result, int iError) {
            // 地址反向查询结果
            if (result.type == 1) {
                if (!TextUtils.isEmpty(result.strAddr)) {
                    strAddress = result.strAddr;
                    setViewPosition("定位成功："+strAddress);
                    isGetAddress = true;
                }else{
                    setViewPosition("定位失败");
                }
            }
        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult res, int iError) {}

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult res, int iError) {}

        @Override
        public void onGetPoiDetailSearchResult(int type, int iError) {}

        @Override
        public void onGetPoiResult(MKPoiResult res, int type, int iError) {}

        @Override
        public void onGetShareUrlResult(MKShareUrlResult result, int type, int iError) {
            
        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult res, int iError) {}

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult res, int iError) {}

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult res, int iError) {}

    }
    
    /**
     * 设置位置
     */
    private void setViewPosition(String strText) {
        TextView tv = (TextView)findViewById(R.id.diary_activity_edit_tv_position);
        tv.setText(strText);
    }
    
    /**
     * 显示用户选择图片来源的对话框
     */
    public void showAlertDialogForPhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择图片来源");
        builder.setItems(R.array.choose_photo_array,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                        case 0:
                            startCameraActivity();
                            break;
                        case 1:
                            startSysAlbum();
                            break;
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * 启动系统相册
     */
    private void startSysAlbum() {
        // Any image content URI returned here goes to doSysPickResult, which accepts it only if
        // MediaStore can resolve a file path for it.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_PICK);
    }
    
    /**
     * 开启相机
     */
    private void startCameraActivity() {
        // Without mounted external storage nothing happens and no feedback is shown.
        String state = Environment.getExternalStorageState();
        if(state.equals(Environment.MEDIA_MOUNTED)){
            File sdDir = Environment.getExternalStorageDirectory();
            File saveDir = new File(sdDir.toString() + "/" + "DCIM/Camera");
            if(!saveDir.exists()){
                // mkdir creates a single level, so this works only when DCIM already exists under
                // the storage root.
                saveDir.mkdir();
            }
            String strFileName = ImageUtil.createImageFileNameByTimeStamp();
            mCurPhotoFile = new File(saveDir,strFileName);       //得到将要存储图片的路径
            if(!mCurPhotoFile .exists()){
                try{
                    // The camera starts only if a new empty file was created. If a file with that
                    // timestamp name exists, or creation throws, no camera is started.
                    if(mCurPhotoFile.createNewFile()){
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurPhotoFile));
                        startActivityForResult(intent, REQUEST_CODE_CAMERA);
                    }
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }
    
}
