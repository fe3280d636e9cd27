/*
 * Runs the app's main screen: a sliding-menu activity whose left pane holds LeftMenuFragment and
 * whose content frame shows one page at a time, taken from a FragmentStatePagerAdapter driven by
 * hand through instantiateItem, setPrimaryItem and finishUpdate rather than by a ViewPager. Menu
 * pages sit at fixed MyConstant positions and diary pages at reportTypeId + 10. A handler loop
 * raises the refresh flags in MyApp every ten minutes while the app's process is in the
 * foreground, stops itself when it is not, and is restarted from onResume. switchTo, run from
 * onCreate and from onNewIntent, opens the screen named by MyApp.type. Every touch also goes to a
 * gesture detector so that a fling can report a form change.
 */
package com.example.oa;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.example.oa.common.InfoReportInf;
import com.example.oa.common.MyConstant;
import com.example.oa.common.OnFormChangeListener;
import com.example.oa.contact.ContactFragment;
import com.example.oa.diary.DiaryDetailActivity;
import com.example.oa.diary.DiaryFragment;
import com.example.oa.gallery.GalleryFragmentMain;
import com.example.oa.notice.NoticeDetailActivity;
import com.example.oa.notice.NoticeListFragment;
import com.example.oa.setting.ProfileFragment;
import com.example.oa.setting.SettingFragment;
import com.example.oa.sign.SignActivityDetail;
import com.example.oa.sign.SignFragmentMain;
import com.example.oa.task.TaskDetailActivity;
import com.example.oa.task.TaskListFragment;
import com.example.oa.util.MyApp;
import com.example.oa.vo.RegistrationVo;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MainActivity extends SlidingFragmentActivity implements GestureDetector.OnGestureListener {
	public SlidingMenu mSlidingMenu;
	public MyApp myApp;
	/**
	 * Returned by the adapter's getCount as its page count.
	 */
	public final int FRAGMENT_NUM = 20;
	public FrameLayout mContainer;
	public FragmentStatePagerAdapter mFragmentPagerAdapter;
	/**
	 * Called on each fling while isFormUpdate is true, so it must be set before isFormUpdate
	 * becomes true.
	 */
	public OnFormChangeListener onFormChange;
	public boolean isFormUpdate;
	public InfoReportInf infoReport;
	public int infoReportTypeId;
	public String infoReportTypeTitle;
	public ImageView portraitImg;
	public RegistrationVo newSign;
	public ActivityManager activityManager;
	public String packageName;
	/**
	 * Set to false when the refresh loop finds the app in the background and stops; onResume reads
	 * it to decide whether to restart the loop.
	 */
	public boolean isForeground = true;
	public GestureDetector detector;
	/**
	 * Chooses what the back key does when the menu is closed: true sends the task to the
	 * background, false returns to the home page.
	 */
	public boolean isHome = true;
	/**
	 * Report type ids whose diary pages the adapter has built, each held once, so
	 * DestroyFragmentItems can find and remove them.
	 */
	public List<Integer> infoReportIds = new ArrayList<Integer>();
	public Timer timer;
	/**
	 * Raises the notice and task refresh flags each time it runs.
	 */
	public TimerTask task = new TimerTask()
	{
		public void run()
		{
			myApp.NoticeRefreshOrNo = true;
			myApp.TaskRefreshOrNo = true;
		}
	};
	/**
	 * Created while the activity is constructed on the main thread, so the runnable posted to it
	 * runs on the UI thread.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable()
	{
		public void run()
		{
			// Each run either ends the loop by not posting again, or raises all four flags and
			// schedules itself 10 * 60 * 1000 = 600000 ms later.
			if (!isAppOnForeground())
			{
				isForeground = false;
				// Drops any other pending post of this runnable so that no extra tick is left once
				// the loop has stopped.
				handler.removeCallbacks(runnable);
			}
			else
			{
				myApp.NoticeRefreshOrNo = true;
				myApp.TaskRefreshOrNo = true;
				myApp.DiaryRefreshOrNo = true;
				myApp.SignRefreshOrNo = true;
				handler.postDelayed(this, 10 * 60 * 1000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		((MyApp) getApplication()).isOpen = true;
		myApp = ((MyApp) getApplication());
		// Needed by isAppOnForeground, which the runnable first calls ten minutes after the post
		// below.
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		packageName = getPackageName();
		detector = new GestureDetector(this);
		handler.postDelayed(runnable, 10 * 60 * 1000);
		// The menu and adapter must exist before switchTo, because type 3 shows a page through the
		// adapter.
		initSlidingMenu();
		switchTo();
	}

	private void initSlidingMenu() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setFadeDegree(0.4f);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setBehindScrollScale(0.2f);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Replaces the offset set from resources above: 35% of screen width stays visible when the
		// menu is open, e.g. a 1080 px wide screen keeps 1080 * 35 / 100 = 378 px of content
		// showing.
		mSlidingMenu.setBehindOffset(dm.widthPixels * 35 / 100);
		setBehindContentView(R.layout.main_left_layout);
		LeftMenuFragment leftMenu = new LeftMenuFragment();
		ft.replace(R.id.main_left_fragment, leftMenu);
		ft.commit();

		mContainer = (FrameLayout) findViewById(R.id.main_content_frame);

		// The adapter calls getItem only for a position that has no live fragment yet, so each
		// page is built once and then reused until it is destroyed.
		mFragmentPagerAdapter = new FragmentStatePagerAdapter(
				getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int index) {
				// 使用switch-case语句根据不同的页面返回不同的fragment
				Fragment fragment = null;
				// Any position that matches none of the menu constants falls to the default case
				// and is treated as a diary page.
				switch (index) {
				case MyConstant.MENU_PICTURE_SRC:
					fragment = GalleryFragmentMain.instantiation();
					break;

				case MyConstant.MENU_COM_NOTICE:
					fragment = NoticeListFragment.instantiation();
					break;

				case MyConstant.MENU_PER_SIGN:
					fragment = SignFragmentMain.instantiation();
					break;

				case MyConstant.MENU_MY_TASK:
					fragment = TaskListFragment.instantiation();
					break;
				case MyConstant.MENU_ADDRESS_BOOK:
					fragment = ContactFragment.instantiation();
					break;

				case MyConstant.MENU_PER_SRC:
					fragment = ProfileFragment.instantiation();
					break;

				case MyConstant.MENU_SYS_SETTING:
					fragment = SettingFragment.instantiation();
					break;
				case MyConstant.MENU_HOME_PAGE:
					fragment = HomeFragment.instantiation();
					break;
				// Reads infoReportTypeId and infoReportTypeTitle as they are when the adapter
				// calls this, so they must be set before switchInfoReportList. infoReport must be
				// non-null here. The id is recorded once so DestroyFragmentItems can remove this
				// page later.
				default:
					System.out.println("************getReportType"
							+ infoReport.getReportType());
					if (!infoReportIds.contains(infoReportTypeId)) {
						infoReportIds.add(infoReportTypeId);
					}
					fragment = DiaryFragment.newInstance(infoReportTypeId,
							infoReportTypeTitle);

					break;
				}
				return fragment;
			}

			@Override
			public int getCount() {
				// 返回fragment数量
				return FRAGMENT_NUM;
			}

		};
		// Shows the home page at startup; instantiateItem opens a fragment transaction, and
		// finishUpdate commits it, so without that call the page is never added.
		Fragment fragment = (Fragment) mFragmentPagerAdapter.instantiateItem(
				mContainer, MyConstant.MENU_HOME_PAGE);
		// The position argument is 0 in every switch method; the adapter marks the page as primary
		// by the fragment object passed with it.
		mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
		mFragmentPagerAdapter.finishUpdate(mContainer);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void switchHome() {
		Fragment fragment = (Fragment) mFragmentPagerAdapter.instantiateItem(
				mContainer, MyConstant.MENU_HOME_PAGE);
		mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
		mFragmentPagerAdapter.finishUpdate(mContainer);
	}

	public void switchNoticeList() {
		Fragment fragment = (Fragment) mFragmentPagerAdapter.instantiateItem(
				mContainer, MyConstant.MENU_COM_NOTICE);
		mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
		mFragmentPagerAdapter.finishUpdate(mContainer);
	}

	public void switchTaskList() {
		Fragment fragment = (Fragment) mFragmentPagerAdapter.instantiateItem(
				mContainer, MyConstant.MENU_MY_TASK);
		mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
		mFragmentPagerAdapter.finishUpdate(mContainer);

	}

	/**
	 * Diary pages sit at reportTypeId + 10, e.g. type 3 is position 13. The same offset must be
	 * used in DestroyFragmentItems.
	 */
	public void switchInfoReportList(int reportTypeId) {

		Fragment fragment = (Fragment) mFragmentPagerAdapter.instantiateItem(
				mContainer, reportTypeId + 10);
		mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
		mFragmentPagerAdapter.finishUpdate(mContainer);
	}

	public void switchSignList() {
		Fragment fragment = (Fragment) mFragmentPagerAdapter.instantiateItem(
				mContainer, MyConstant.MENU_PER_SIGN);
		mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
		mFragmentPagerAdapter.finishUpdate(mContainer);
	}


	public void switchPersonInfo() {
		Fragment fragment = (Fragment) mFragmentPagerAdapter.instantiateItem(
				mContainer, MyConstant.MENU_PER_SRC);
		mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
		mFragmentPagerAdapter.finishUpdate(mContainer);
		// Unlike the other switch methods, this one also slides the menu with animation after the
		// page is shown.
		mSlidingMenu.toggle(true);
	}

	public void switchPicLib() {
		Fragment fragment = (Fragment) mFragmentPagerAdapter.instantiateItem(
				mContainer, MyConstant.MENU_PICTURE_SRC);
		mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
		mFragmentPagerAdapter.finishUpdate(mContainer);
	}

	/**
	 * Removes each diary page and six menu pages by fetching the fragment with instantiateItem,
	 * which builds it through getItem if it does not yet exist, and passing it to destroyItem. The
	 * home and contact positions are not in the list.
	 */
	public void DestroyFragmentItems() {
		// diary
		Object destroyObj;
		for (Integer infoId : infoReportIds) {
			// Each page has its own try so that a failure on one page still lets the others be
			// removed.
			try {
				destroyObj = mFragmentPagerAdapter.instantiateItem(mContainer,
						infoId + 10);
				mFragmentPagerAdapter.destroyItem(mContainer, infoId + 10,
						destroyObj);
			} catch (Exception ex) {
			}
		}

		// GalleryFragmentMain
		try {
			destroyObj = mFragmentPagerAdapter.instantiateItem(mContainer, MyConstant.MENU_PICTURE_SRC);
			mFragmentPagerAdapter.destroyItem(mContainer, MyConstant.MENU_PICTURE_SRC, destroyObj);
		} catch (Exception ex) {
		}

		// NoticeListFragment
		try {
			destroyObj = mFragmentPagerAdapter.instantiateItem(mContainer, MyConstant.MENU_COM_NOTICE);
			mFragmentPagerAdapter.destroyItem(mContainer, MyConstant.MENU_COM_NOTICE, destroyObj);
		} catch (Exception ex) {
		}

		// SignFragmentMain
		try {
			destroyObj = mFragmentPagerAdapter.instantiateItem(mContainer, MyConstant.MENU_PER_SIGN);
			mFragmentPagerAdapter.destroyItem(mContainer, MyConstant.MENU_PER_SIGN, destroyObj);
		} catch (Exception ex) {
		}

		// TaskListFragment
		try {
			destroyObj = mFragmentPagerAdapter.instantiateItem(mContainer, MyConstant.MENU_MY_TASK);
			mFragmentPagerAdapter.destroyItem(mContainer, MyConstant.MENU_MY_TASK, destroyObj);
		} catch (Exception ex) {
		}

		// ProfileFragment
		try {
			destroyObj = mFragmentPagerAdapter.instantiateItem(mContainer, MyConstant.MENU_PER_SRC);
			mFragmentPagerAdapter.destroyItem(mContainer, MyConstant.MENU_PER_SRC, destroyObj);
		} catch (Exception ex) {
		}

		// SettingFragment
		try {
			destroyObj = mFragmentPagerAdapter.instantiateItem(mContainer, MyConstant.MENU_SYS_SETTING);
			mFragmentPagerAdapter.destroyItem(mContainer, MyConstant.MENU_SYS_SETTING, destroyObj);
		} catch (Exception ex) {
		}

		// Emptied so that ids from removed pages are not looked up again on a later call.
		infoReportIds.clear();
		System.gc();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		System.out.println("************onNewIntent");

		boolean isFromWel = intent.getBooleanExtra("isFromWel", false);
		// Only an intent carrying isFromWel = true opens a target; otherwise MyApp.type is left as
		// it is for a later call.
		if (isFromWel) {
			switchTo();
		}
	}

	/**
	 * Consumes MyApp.type once: it is reset to 0 before dispatch so that a later call does not
	 * open the same target again. Types 1 and 6 open a diary, 2 a notice, 3 the gallery, and 4, 7,
	 * 8 and 9 a task. Type 8 raises no refresh flag. Type 10 opens a sign entry. 0 and any other
	 * value do nothing. MyApp.opid is passed as taskId and the type as taskFlag.
	 */
	public void switchTo() {
		int type = MyApp.type;
		MyApp.type = 0;
		Intent intent = new Intent();
		intent.putExtra("isFromPush", true);
		switch (type) {
		case 1:
			intent.putExtra("infoReplay", MyApp.opid);
			intent.setClass(this, DiaryDetailActivity.class);
			myApp.DiaryRefreshOrNo = true;
			startActivity(intent);
			break;
		case 2:
			intent.putExtra("noticeId", MyApp.opid);
			intent.setClass(this, NoticeDetailActivity.class);
			myApp.NoticeRefreshOrNo = true;
			startActivity(intent);
			break;
		case 3:
			switchPicLib();
			break;
		case 4:
			intent.putExtra("taskId", MyApp.opid);
			intent.putExtra("taskFlag", type);
			intent.setClass(this, TaskDetailActivity.class);
			myApp.TaskRefreshOrNo = true;
			startActivity(intent);
			break;
		case 6:
			intent.putExtra("infoReplay", MyApp.opid);
			intent.setClass(this, DiaryDetailActivity.class);
			myApp.DiaryRefreshOrNo = true;
			startActivity(intent);
			break;
		case 7:
			intent.putExtra("taskId", MyApp.opid);
			intent.putExtra("taskFlag", type);
			intent.setClass(this, TaskDetailActivity.class);
			myApp.TaskRefreshOrNo = true;
			startActivity(intent);
			break;
		case 8:
			intent.putExtra("taskId", MyApp.opid);
			intent.putExtra("taskFlag", type);
			intent.setClass(this, TaskDetailActivity.class);
			startActivity(intent);
			break;
		case 9:
			intent.putExtra("taskId", MyApp.opid);
			intent.putExtra("taskFlag", type);
			intent.setClass(this, TaskDetailActivity.class);
			myApp.TaskRefreshOrNo = true;
			startActivity(intent);
			break;
		case 10:
			// The sign id is the text form of MyApp.opid, e.g. opid 42 gives "42".
			RegistrationVo rv = new RegistrationVo();
			rv.setSignId(MyApp.opid + "");
			rv.setIsFull(0);
			intent.putExtra("personVo", rv);
			intent.putExtra("isFromHome", true);
			intent.setClass(this, SignActivityDetail.class);
			myApp.SignRefreshOrNo = true;
			startActivity(intent);
			break;
		}
	}

	/**
	 * Scans the running processes for one whose name equals the package name exactly and whose
	 * importance is foreground. A null process list, or a list with no such entry, gives false.
	 */
	public boolean isAppOnForeground() {
		boolean result = false;
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();// 获得运行里已经开启的所有进程的信息。
		if (appProcesses != null) {
			for (RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(packageName)
						&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always returns true, so the default back action never runs: an open menu is closed,
		// then isHome decides between sending the task to the background and showing the home
		// page. Other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getSlidingMenu().isMenuShowing())
				getSlidingMenu().showContent();
			else if (this.isHome)
				moveTaskToBack(false);
			else
				switchHome();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	protected void onResume() {
		super.onResume();
		// Switches to the task list on every resume for as long as toTaskList stays 1.
		if (((MyApp) getApplication()).toTaskList == 1)
			switchTaskList();
		// Restarts the loop only after it has stopped itself and the app is back in front; the
		// flag check keeps a second post from being added while the loop is still running.
		if (!this.isForeground && isAppOnForeground()) {
			this.isForeground = true;
			this.handler.postDelayed(this.runnable, 10 * 60 * 1000);
		}
		System.out.println("************MainActivity_onResume");
	}

	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending tick before the pages are released so that the runnable does not run
		// after destroy.
		handler.removeCallbacks(runnable);
		myApp.isOpen = false;
		DestroyFragmentItems();
		System.out.println("************MainActivity_onDestroy");
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Returns false after notifying, so the fling is not consumed.
		if (isFormUpdate) {
			onFormChange.onFormChange();
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * The detector sees each event before normal dispatch, and the method returns false whatever
	 * the superclass returns.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		detector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		return false;
	}
}
