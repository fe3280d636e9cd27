/*
 * Holds int codes for message groups, menu entries, image sources, item kinds and relay types,
 * plus page sizes, database settings and mutable session fields such as user name, position and
 * id. Codes are only distinct within their own group: TYPE_NOTICE, MENU_PICTURE_SRC and
 * TYPE_NOTICE_PP are all 0.
 */
package com.example.oa.common;

public class MyConstant
{
	//信息分组
	public static final int TYPE_NOTICE = 0;
	public static final int TYPE_TASK = 1;

	//菜单
	public static final int MENU_PICTURE_SRC = 0;

	public static final int MENU_COM_NOTICE = 1;
	public static final int MENU_PER_SIGN = 2;
	public static final int MENU_MY_TASK = 3;
	public static final int MENU_ADDRESS_BOOK = 4;
	public static final int MENU_PER_SRC = 5;
	public static final int MENU_SYS_SETTING = 6;
	public static final int MENU_INFO_REPORT = 7;
	public static final int MENU_HOME_PAGE = 8;
	public static final int MENU_EXIT = 9;


	//选图片
	public static final int IMAGE_FROM_CAMERA = - 1;
	public static final int IMAGE_FROM_PICK = - 2;

	public static final int ADD_NEW_PHOTO = - 3;

	public static final int TYPE_NOTICE_PP = 0;
	public static final int TYPE_TASK_PP = 1;
	public static final int TYPE_INFO_PP = 2;
	public static final int TYPE_ALBUM_PP = 3;
	public static final int TYPE_FORM_PP = 4;

	//转发
	public static final int RELAY_RELEASE_TYPE = 1;
	public static final int RELAY_DRAFT_TYPE = 2;

	/**
	 * These are non-final statics, so any code may overwrite them at run time; the strings start
	 * empty.
	 */
	public static String USER_NAME = "";
	public static String POSITION = "";
	public static String USER_ID = "";
	public static int USER_ID_INT = 373;

	public final static int INIT_NUM = 15;
	public final static int PULL_MORE_NUM = 10;


	public static final int DB_VERSION = 7;
	public static String DB_NAME = "salesmaster.db";

	public static int MAX_1 = 2147483646;

	public static String RAND_CODE = "";

	public static final int FROM_NEW_ACTIVITY = 1;
	public static final int FROM_EDIT_ACTIVITY = 2;
}
