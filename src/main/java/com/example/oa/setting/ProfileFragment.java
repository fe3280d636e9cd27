/*
 * Shows the logged-in user's profile from MyApp and runs the flow for changing the avatar. Tapping
 * the avatar row starts AvatarActivity. The Uri it returns goes to the system crop action at 160
 * by 160. doCropResult writes the cropped bitmap as JPEG to avatar.jpg under external storage and
 * hands the path to PostPortraitTask. When the upload succeeds, that task calls back into
 * updateUserPicUrl, updateAvatar and updatePortrait, which refresh SharedPreferences, MyApp, the
 * local noticestaff table and both on-screen images. The back button returns to the home screen
 * through MainActivity.
 */
package com.example.oa.setting;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.common.MyConstant;
import com.example.oa.util.MyApp;
import com.example.oa.widget.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileFragment extends Fragment implements View.OnClickListener{
	/**
	 * The two request codes tell the avatar-picker result apart from the crop result in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_AVATAR = 1;
	private static final int REQUEST_CODE_CUT = 2;
	private static final String TEMP_PHOTO_DIR = "/yewu/temp/";
	/**
	 * Built from the external storage root; temp.jpg and avatar.jpg both live in this directory.
	 */
	private String path = Environment.getExternalStorageDirectory() + TEMP_PHOTO_DIR;
	
	private File tempFile = new File(path,"temp.jpg");
	private File photoFile = new File(path,"avatar.jpg");
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private MyApp myApp;
	
	/**
	 * 创建ProfileFragment实例
	 * 
	 * @return ProfileFragment对象
	 */
	public static ProfileFragment instantiation() {
		return new ProfileFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate, before onCreateView, so setUserInfo can use it.
		myApp = (MyApp)getActivity().getApplication();
		// head_default is shown while loading, for an empty URL and on failure.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.head_default)
		.showImageForEmptyUri(R.drawable.head_default)
		.showImageOnFail(R.drawable.head_default)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.profile_fragment, container, false);
		ImageButton ibBack = (ImageButton)convertView.findViewById(R.id.ProfileFragment_ib_back);
		ibBack.setOnClickListener(this);
		RelativeLayout rlAvatar = (RelativeLayout)convertView.findViewById(R.id.ProfileFragment_rl_avatar);
		rlAvatar.setOnClickListener(this);
		//设置页面UI
		setUserInfo(convertView);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ProfileFragment_ib_back:
			//返回切换HomeFragment
			backToHomeFragment();
			break;
		case R.id.ProfileFragment_rl_avatar:
			//跳转更换头像界面
			startAvatarActivity();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_AVATAR:
			if (data != null) {
		        // The chosen image is read from the Photo_Uri extra; a null Intent skips cropping.
		        Uri uri = data.getParcelableExtra("Photo_Uri");
		        startPhotoZoom(uri, 160);
		    }
			break;
		case REQUEST_CODE_CUT:
			if (data != null) {
		        doCropResult(data);
		    }
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only temp.jpg is removed here; avatar.jpg is kept.
		if(tempFile.exists()){
			tempFile.delete();
		}
	}

	/**
	 * 保存裁剪后的图片并上传
	 * @param data 
	 * */
	private void doCropResult(Intent data){
		// Any old avatar is deleted; otherwise the directory is created, because FileOutputStream
		// fails when the parent directory is missing.
		if(photoFile.exists()){
			photoFile.delete();
		}else{
			//文件夹不存在，先创建文件夹
			File curFileDir = photoFile.getParentFile();
			curFileDir.mkdirs();
		}
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			// Because the crop request sets return-data, the result comes back as a Bitmap in the
			// data extra.
			Bitmap photo = bundle.getParcelable("data");
			FileOutputStream outputStream = null;
			String fileName = photoFile.getPath();
			try {
				outputStream = new FileOutputStream(fileName);
				// Written as JPEG at quality 90; a false return is turned into an IOException so
				// it takes the same failure path.
				if (!photo.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
					throw new IOException("头像写入失败");
				}
				outputStream.flush();
				
				// A media-scan broadcast makes the new file visible to gallery apps.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    	        Uri  uri = Uri.fromFile(new File(fileName));
    	        intent.setData(uri);
    	        getActivity().sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "头像保存失败", Toast.LENGTH_SHORT).show();
				// Returning here skips the upload, while finally still closes the stream.
				return;
			}finally{
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			//提交更新用户头像任务
			PostPortraitTask task = new PostPortraitTask(fileName,ProfileFragment.this);
			// Runs with no params; the task takes the path from its constructor.
			task.execute();
		}
	}
	
	/**
	 * 切换回HomeFragment
	 * */
	private void backToHomeFragment() {
		MainActivity ra = (MainActivity) getActivity();
		if (ra != null) {
			ra.switchHome();
		}
	}
	
	/**
	 * 跳转选择头像界面
	 * */
	private void startAvatarActivity(){
		Intent intent = new Intent();
		intent.setClass(getActivity(),AvatarActivity.class);  
		startActivityForResult(intent, REQUEST_CODE_AVATAR);
		int version = Integer.valueOf(Build.VERSION.SDK_INT);  
        // ECLAIR is API level 5, so the fade transition is applied from that level up.
        if (Build.VERSION_CODES.ECLAIR <= version) {  
        	getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);  
        }
	}
	
	/**
	 * 裁剪头像图片
	 * */
	private void startPhotoZoom(Uri uri, int size) {  
		// Asks the system crop action for a square of size by size pixels, returned in the result
		// Intent rather than written to a file.
		Intent intent = new Intent("com.android.camera.action.CROP");  
		intent.setDataAndType(uri, "image/*");  
		intent.putExtra("crop", "true");  
		intent.putExtra("aspectX", 1);  
		intent.putExtra("aspectY", 1);  
		intent.putExtra("outputX", size);  
		intent.putExtra("outputY", size);  
		intent.putExtra("return-data", true);  
		startActivityForResult(intent, REQUEST_CODE_CUT);  
	}
	
	/**
	 * 用户资料页面UI
	 * @param convertView 本Fragment顶层View
	 * */
	private void setUserInfo(View convertView){
		RoundImageView ivAvatar = (RoundImageView)convertView.findViewById(R.id.ProfileFragment_iv_avatar);
		photoFile.exists();
		
		TextView tvComName = (TextView)convertView.findViewById(R.id.ProfileFragment_tv_com_name);
		TextView tvComCode = (TextView)convertView.findViewById(R.id.ProfileFragment_tv_com_code);
		TextView tvUser = (TextView)convertView.findViewById(R.id.ProfileFragment_tv_user);
		TextView tvName = (TextView)convertView.findViewById(R.id.ProfileFragment_tv_name);
		TextView tvMobile = (TextView)convertView.findViewById(R.id.ProfileFragment_tv_mobile);
		TextView tvDepartment = (TextView)convertView.findViewById(R.id.ProfileFragment_tv_department);
		TextView tvPosition = (TextView)convertView.findViewById(R.id.ProfileFragment_tv_position);
		// If myApp is null, the layout's default text stays; the avatar loads only when a URL is
		// stored.
		if(myApp != null){
			String strUserPicUrl = myApp.getUserPicUrl();
			if(!TextUtils.isEmpty(strUserPicUrl)){
				imageLoader.displayImage(strUserPicUrl,ivAvatar,options);
			}
			tvComName.setText(myApp.getComName());
			tvComCode.setText(myApp.getComCode());
			tvUser.setText(myApp.getAccount());
			tvName.setText(myApp.getName());
			tvMobile.setText(myApp.getMobile());
			tvDepartment.setText(myApp.getDepartment());
			tvPosition.setText(myApp.getPosition());
		}
	}
	
	/**
	 * 为主界面头像赋值
	 * @param portraitUrl 头像网络路径
	 * */
	public void updatePortrait(String portraitUrl){
		MainActivity mainActivity = (MainActivity)getActivity();
		// The host activity must be MainActivity, since the image is set directly on its
		// portraitImg.
		imageLoader.displayImage(portraitUrl, mainActivity.portraitImg, options);
	}
	
	/**
	 * 更新通讯录用户头像
	 * @param theUserPicUrl 头像地址
	 * */
	public void updateAvatar(String theUserPicUrl){
		// Needs the fragment's view to exist, because getView is used without a null check.
		RoundImageView ivAvatar = (RoundImageView)getView().findViewById(R.id.ProfileFragment_iv_avatar);
		if(!TextUtils.isEmpty(theUserPicUrl)){
			imageLoader.displayImage(theUserPicUrl, ivAvatar, options);
		}
		// The database name is set before the adapter instance is fetched.
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
		Where where = new Where();
		where.and("staffId", ((MyApp)getActivity().getApplication()).getUserID());
		ContentValues values = new ContentValues(1);
		values.put("portraitUrl", theUserPicUrl);
		// Inserts or updates the noticestaff row whose staffId is the current user, setting only
		// portraitUrl.
		adapter.doInsertOrUpdate("noticestaff",values, where);
	}
	
	/**
	 * 更新本地和MyApp中的用户头像路径
	 * @param strUserPicUrl 头像网络路径
	 * */
	public void updateUserPicUrl(String strUserPicUrl){
		MainActivity mainActivity = (MainActivity)getActivity();
		//将用户头像URL保存在本地 
		SharedPreferences sp = mainActivity.getSharedPreferences("User_Info", Context.MODE_PRIVATE);
		if(sp != null){
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("User_Pic_Url", strUserPicUrl);
			// commit writes synchronously, so the new URL is stored before MyApp is updated.
			editor.commit();
		}
		//更新MyApp用户头像路径
		myApp.setUserPicUrl(strUserPicUrl);
	}
	
	@Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The root view becomes GONE when the menu is hidden and VISIBLE when it is shown.
        if (this.getView() != null)
            this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
    }
}
