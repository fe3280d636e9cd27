/*
 * Application object shared by every screen, holding the logged-in user's profile, public flags,
 * push fields, and the shared image loader and map manager. onCreate sets the static instance that
 * helper classes use, initialises the image loader and map manager, and restores part of the
 * profile from the User_Info preferences. The profile setters change memory only, so a value
 * survives a new process only if it is written to those preferences elsewhere. The Hd_Photo and
 * Load_Map settings, by contrast, are read from and written to the preferences on every call.
 */
package com.example.oa.util;

import android.app.Application;
import android.content.SharedPreferences;

import com.baidu.mapapi.BMapManager;
import com.example.oa.webservice.ServiceUrl;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用对象：保存登录用户信息与全局标志
 */
public class MyApp extends Application {
	/** 应用上下文，供无Context的工具类使用 */
	static MyApp instance;

	// 推送相关
	public static String TOKEN;
	public static int type;
	public static int opid;
	public static int taskFlag;
	/** 强制检查更新 */
	public static boolean backUpgrade;

	/**
	 * WelcomeActivity reads this to go straight to the main screen.
	 */
	public boolean isOpen;
	public int toTaskList;
	public boolean NoticeRefreshOrNo;
	public boolean TaskRefreshOrNo;
	public boolean DiaryRefreshOrNo;
	public boolean SignRefreshOrNo;
	public boolean staffRefreshOrNo;
	public int albumVersion;
	public long nextUpdateTime;
	/**
	 * Created in onCreate with this application as its context and held for as long as the
	 * application object lives.
	 */
	public BMapManager mBMapManager;

	private String user;
	private String name;
	private String randCode;
	private int userId;
	private String comCode;
	private String comName;
	private String department;
	private int departmentId;
	private String mobile;
	private int isAdmin;
	private String adminCode;
	private String position;
	private int oneLogin;
	private String userPicUrl;
	private int sex;
	private String logoUrl;
	private int remoteFormVersion;

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this runs, instance is null, so ImageUtil and JSONHelper depend on the application
		// having been created.
		instance = this;
		// ImageLoader must be initialised once before any displayImage call anywhere in the app.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		mBMapManager = new BMapManager(this);
		// 新进程中恢复登录时保存的用户信息(LoginActivity写入User_Info)，供自动登录使用
		SharedPreferences sp = getSharedPreferences("User_Info", MODE_PRIVATE);
		user = sp.getString("User", "");
		name = sp.getString("Name", "");
		randCode = sp.getString("Rand_Code", "");
		// Missing keys leave userId at 0 and every string empty rather than null.
		userId = sp.getInt("User_Id", 0);
		comCode = sp.getString("Com_Code", "");
		comName = sp.getString("Com_Name", "");
		department = sp.getString("Department", "");
		mobile = sp.getString("Moblie", "");
		isAdmin = sp.getInt("Is_Admin", 0);
		position = sp.getString("Position", "");
		userPicUrl = sp.getString("User_Pic_Url", "");
	}

	/** 客户端版本号，与请求地址中的版本一致 */
	public String getVersion() {
		// A new ServiceUrl is built on each call just to read its VERSION field.
		return new ServiceUrl(true).VERSION;
	}

	/** 相册缩略图地址后缀(12个字符) */
	public String getPicSuffix() {
		return "_150x150.jpg";
	}

	public String getAccount() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRandCode() {
		return randCode;
	}

	public void setRandCode(String randCode) {
		this.randCode = randCode;
	}

	public int getUserID() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getComCode() {
		return comCode;
	}

	public void setComCode(String comCode) {
		this.comCode = comCode;
	}

	public String getComName() {
		return comName;
	}

	public void setComName(String comName) {
		this.comName = comName;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setDepartmentId(int departmentId) {
		this.departmentId = departmentId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(int isAdmin) {
		this.isAdmin = isAdmin;
	}

	public void setAdminCode(String adminCode) {
		this.adminCode = adminCode;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setOneLogin(int oneLogin) {
		this.oneLogin = oneLogin;
	}

	public String getUserPicUrl() {
		return userPicUrl;
	}

	public void setUserPicUrl(String userPicUrl) {
		this.userPicUrl = userPicUrl;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public int getRemoteFormVersion() {
		return remoteFormVersion;
	}

	public void setRemoteFormVersion(int remoteFormVersion) {
		this.remoteFormVersion = remoteFormVersion;
	}

	/** 是否上传高清图(User_Info中的Hd_Photo，手动登录时重置) */
	public boolean getHdPhoto() {
		return getSharedPreferences("User_Info", MODE_PRIVATE).getBoolean("Hd_Photo", false);
	}

	public void setHdPhoto(boolean hdPhoto) {
		// commit writes synchronously and blocks until the preference file is saved.
		getSharedPreferences("User_Info", MODE_PRIVATE).edit().putBoolean("Hd_Photo", hdPhoto).commit();
	}

	/** 是否加载地图 */
	public boolean getLoadMap() {
		// Map loading defaults to on, while Hd_Photo defaults to off.
		return getSharedPreferences("User_Info", MODE_PRIVATE).getBoolean("Load_Map", true);
	}

	public void setLoadMap(boolean loadMap) {
		getSharedPreferences("User_Info", MODE_PRIVATE).edit().putBoolean("Load_Map", loadMap).commit();
	}
}
