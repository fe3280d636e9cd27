/*
 * Drives the main frame in Robolectric. Each test logs in through the inherited helpers and builds
 * MainActivity from the exact intent the login screen started. It then works the sliding menu, the
 * home list, the update dialogs, push targets and quick sign-in. Tests change the in-process
 * server's Data and trigger a reload by opening 系统设置 from the menu and pressing back to reach home
 * again. Background work runs on real threads, so every check either waits on a condition or idles
 * the main looper instead of assuming an order. Shared helpers flatten list rows to text, send
 * back keys and finger drags, and read the staff table straight from the app's SQLite file.
 */
package com.example.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.oa.notice.NoticeDetailActivity;
import com.example.oa.sign.SignActivityDetail;
import com.example.oa.sign.SignActivityQuick;
import com.example.oa.task.TaskDetailActivity;
import com.example.oa.util.MyApp;
import com.example.oa.vo.RegistrationVo;
import com.example.oa.widget.XListView;

import oaserver.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/** Jobs B1-B6: the sliding menu, the home dashboard and its syncs, the update check, push targets, quick sign-in. */
public class MainFrameJobsTest extends AppRun {
	/**
	 * A row contributes only the ids its own layout contains, always in this order, so menu
	 * entries, home headers, to-do rows and sign-in rows all flatten through one table.
	 */
	private static final int[] ROW_TEXTS = { R.id.main_left_fragment_item0_text, R.id.main_left_fragment_item1_text,
			R.id.home_fragment_item0_text, R.id.home_fragment_item1_title, R.id.home_fragment_item1_content,
			R.id.home_fragment_item1_new, R.id.home_fragment_item02_title, R.id.home_fragment_item02_content };

	/** The rows of a list as the adapter draws them: their texts joined by "|". */
	private static List<String> rows(XListView lv) {
		ListAdapter a = lv.getAdapter();
		List<String> rows = new ArrayList<String>();
		// Adapter position 0 is skipped, so index i of the returned list is adapter position i +
		// 1; the taps in b2 and h3 rely on that offset.
		for (int i = 1; i < a.getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row, so no text from an earlier
			// row can linger in the result.
			View v = a.getView(i, null, lv);
			StringBuilder sb = new StringBuilder();
			// A separator goes only between texts: a header row gives plain "待办事项", while a
			// sign-in row gives "王五|" followed by the address.
			for (int id : ROW_TEXTS)
				if (v.findViewById(id) != null)
					sb.append(sb.length() > 0 ? "|" : "").append(((TextView) v.findViewById(id)).getText());
			rows.add(sb.toString());
		}
		return rows;
	}

	/**
	 * The controller is returned rather than the activity so tests can drive its lifecycle later,
	 * for example newIntent in b5.
	 */
	private ActivityController<MainActivity> main(String account, String pwd) {
		LoginActivity login = login(account, pwd);
		// Peeking leaves the intent queued, so the next line can still take it with
		// getNextStartedActivity.
		waitFor("the main frame", () -> shadowOf(login).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
	}

	/** Whether the page at this pager position is the one shown. */
	private static boolean shows(MainActivity main, int position) {
		// A page counts as shown when its root view is VISIBLE, not when the pager reports it as
		// current; getView() is null for a page whose view was never created, and the call then
		// throws.
		Fragment f = (Fragment) main.mFragmentPagerAdapter.instantiateItem(main.mContainer, position);
		return f.getView().getVisibility() == View.VISIBLE;
	}

	private static void back(MainActivity main) {
		// The key goes through onKeyDown, so the activity's own KEYCODE_BACK handling runs: b1
		// shows that it first closes an open menu and otherwise returns to the home page.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The home list once gethome has answered. */
	private static XListView home(MainActivity main) {
		XListView lv = (XListView) main.findViewById(R.id.home_fragment_list);
		// The answer counts as arrived once the loading view is hidden and the adapter has more
		// than its position 0.
		waitFor("the home rows", () -> !main.findViewById(R.id.home_fragment_loading).isShown() && lv.getAdapter().getCount() > 1);
		return lv;
	}

	@Test
	public void b1MenuShowsUserAndEntriesSwitchesPagesBackGoesHome() {
		MainActivity main = main("zhangsan", "123456").get();
		// The left title button is what opens the sliding menu.
		main.findViewById(R.id.ivTitleBtnLeft).performClick();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		View header = main.findViewById(R.id.main_left_fragment_list);
		assertEquals("张三", ((TextView) header.findViewById(R.id.main_left_fragment_item2_name)).getText().toString());
		assertEquals("销售部 销售代表", ((TextView) header.findViewById(R.id.main_left_fragment_item2_position)).getText().toString());
		// The first entry is empty because the menu header's texts are not in ROW_TEXTS; 公司 and 个人
		// are section rows listed among the entries.
		assertEquals("[, 信息汇报, 日报, 周报, 客户拜访, 公司, 企业图库, 公司通知, 通讯录, 个人, 定位签到, 我的任务, 设置, 个人资料, 系统设置]",
				rows((XListView) main.findViewById(R.id.main_left_fragment_list)).toString());
		// Picking an entry closes the menu, shows page 1 and hides the home page, which sits at
		// pager position 8.
		menu(main, "公司通知");
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertTrue(shows(main, 1));
		assertFalse(shows(main, 8));
		// With the menu open, the first back only closes it and leaves page 1 in place; the second
		// back returns home.
		main.getSlidingMenu().showMenu();
		back(main);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertTrue(shows(main, 1));
		back(main);
		assertTrue(shows(main, 8));
		assertTrue(main.isHome);
	}

	@Test
	public void b2HomeShowsToDosAndColleaguesSignInsAndOpensEach() {
		MainActivity main = main("zhangsan", "123456").get();
		XListView lv = home(main);
		// Rows are the to-do header, three to-do rows of title, latest item and trailing number,
		// then the 最新动态 header and colleagues' sign-ins as name|address. The weekly report's
		// middle text comes from the server's first diary.
		assertEquals("[待办事项, 通知公告|销售部月度例会|2, 我的任务|整理客户资料|1, 周报|" + Data.diaries.get(0).title
				+ "|1, 最新动态, 王五|北京市东城区王府井大街88号, 王建国|北京市朝阳区工体北路]", rows(lv).toString());
		int[] at = new int[2];
		// getChildAt counts from the first visible row, so subtracting getFirstVisiblePosition
		// picks the view of adapter position 2; y is its vertical middle in window coordinates.
		View row = lv.getChildAt(2 - lv.getFirstVisiblePosition());
		row.getLocationInWindow(at);
		int y = at[1] + row.getHeight() / 2;
		// A drag from x 20 to 200 across a list row opens the menu, and 300 to 20 closes it;
		// neither drag counts as a tap on that row, so isHome stays true.
		drag(main, y, 20, 200);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		drag(main, y, 300, 20);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertTrue(main.isHome);
		// Each pair is an adapter position and the pager page it should open: 通知公告 at position 2
		// opens page 1, 我的任务 at 3 opens page 3, and 周报 at 4 opens page 12.
		int[][] taps = { { 2, 1 }, { 3, 3 }, { 4, 12 } };
		for (int[] t : taps) {
			lv.performItemClick(null, t[0], 0);
			assertTrue(shows(main, t[1]));
			back(main);
			// Coming back home reloads the list, so the test waits for the rows again before the
			// next tap.
			home(main);
		}
		// Position 6 is list index 5, 王五's sign-in, which must open SignActivityDetail carrying
		// sign id "2".
		lv.performItemClick(null, 6, 0);
		Intent sign = shadowOf(main).getNextStartedActivity();
		assertEquals(SignActivityDetail.class.getName(), sign.getComponent().getClassName());
		assertEquals("2", ((RegistrationVo) sign.getSerializableExtra("personVo")).getSignId());
	}

	@Test
	public void b3NewerDirectoryAndFormsFromHomeReachTheMenu() {
		MainActivity main = main("zhangsan", "123456").get();
		home(main);
		// The first form check has to finish and set isFormUpdate before the drag can show that
		// opening the menu clears it.
		waitFor("the first form check", () -> main.isFormUpdate);
		drag(main, 300, 20, 400);
		assertFalse(main.isFormUpdate);
		// Bumping userversion and formversion on the server is what should make the next home
		// visit pull the renamed colleague and the renamed form.
		Data.user("wangwu").name = "王小五";
		Data.set.put("userversion", "2");
		Data.forms.get(1).title = "周总结";
		Data.set.put("formversion", "4");
		menu(main, "系统设置");
		back(main);
		// The local staff table is read straight from the database file, so the check does not
		// depend on any screen.
		waitFor("the directory and forms", () -> main.isFormUpdate && staff(app).contains("王小五"));
		drag(main, 300, 20, 400);
		assertTrue(rows((XListView) main.findViewById(R.id.main_left_fragment_list)).contains("周总结"));
	}

	@Test
	public void b2SignInOfAColleagueNotYetInThePhonesDirectoryShowsPosterAndPlace() {
		MainActivity main = main("zhangsan", "123456").get();
		int count = home(main).getAdapter().getCount();
		// Both records are added under the Data.class lock, so any reader synchronizing on the
		// same class sees both of them or neither.
		synchronized (Data.class) {
			Data.User u = new Data.User();
			u.id = 6;
			u.account = "zhouqi";
			u.name = "周七";
			u.dept = 2;
			Data.users.add(u);
			Data.Sign s = new Data.Sign();
			s.id = 4;
			s.user = 6;
			// Sign times are in seconds, hence the division of the millisecond clock by 1000.
			s.time = System.currentTimeMillis() / 1000;
			s.address = "北京市西城区金融大街7号";
			Data.signs.add(s);
		}
		menu(main, "系统设置");
		back(main);
		XListView lv = (XListView) main.findViewById(R.id.home_fragment_list);
		// Growth of the row count marks the reload; the later assertion then shows that 周七 is
		// named and placed although the phone's staff table does not yet hold that user.
		waitFor("the new sign-in", () -> lv.getAdapter().getCount() > count);
		assertTrue(rows(lv).toString(), rows(lv).contains("周七|北京市西城区金融大街7号"));
	}

	/** A quick horizontal drag, as a finger gives it, then what it leads to on the main thread. */
	private static void drag(MainActivity main, float y, float fromX, float toX) {
		// All three events share one down time, and the moves come 10 and 20 ms later, so the
		// gesture reads as a quick fling.
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
		// Runs main-looper work due within one second of simulated time, so the menu's open or
		// close animation settles before the caller checks it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Waits, without running the main thread, until the app's background tasks stay ended (one may hand over to the next). */
	private static void settled() throws InterruptedException {
		// A single quiet moment is not enough, because one task may start another as it ends;
		// three rounds of a 50 ms pause followed by background() catch such a hand-over.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(50);
			background();
		}
	}

	/** The staff names in zhangsan's database. */
	static String staff(Context app) {
		// Flags 0 is OPEN_READWRITE; the file name joins the company code 8001 and the account.
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				app.getDatabasePath("8001_zhangsan.db").getPath(), null, 0);
		android.database.Cursor c = db.rawQuery("SELECT name FROM noticestaff", null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(0)).append(',');
		c.close();
		db.close();
		return sb.toString();
	}

	@Test
	public void b4UpdateDialogDownloadsTheNewVersion() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StartAccountJobsTest.otherBrowserOnly(app);
		MainActivity main = main("zhangsan", "123456").get();
		AlertDialog d = dialog(main, "更新提示");
		// The dialog's message must be the server's newcontent text verbatim.
		assertEquals(Data.set.get("newcontent"), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog(main, "正在下载");
		StartAccountJobsTest.toast("下载文件失败，改用系统浏览器下载");
		File apk = new File(Environment.getExternalStorageDirectory(), "yewu/download/yewu_" + Data.set.get("newversion") + ".apk");
		// The file stays at yewu/download/yewu_<newversion>.apk on external storage and holds 64 *
		// 1024 = 65536 bytes.
		assertEquals(64 * 1024, apk.length());
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// A null component means an implicit VIEW intent; it resolves to the http browser that
		// otherBrowserOnly registered.
		assertNull(browser.getComponent());
		assertTrue(browser.getDataString().endsWith("oa-" + Data.set.get("newversion") + ".apk"));
	}

	@Test
	public void b4CancelledDownloadEndsQuietlyAndALaterOneRunsToTheEnd() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = main("zhangsan", "123456").get();
		AlertDialog d = dialog(main, "更新提示");
		// The download waits behind other background work, and the user cancels it meanwhile.
		CountDownLatch busy = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so the download queued after this blocker
		// cannot start until busy is released.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog(main, "正在下载").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the cancel click take effect on the main thread while the download is still queued.
		shadowOf(Looper.getMainLooper()).idle();
		busy.countDown();
		// Only now can the queued download run; settled waits for it and anything it hands over
		// to, and the idle after it delivers whatever it posted back.
		settled();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());
		// Neither a browser intent nor the failure toast appears, so the cancelled download had no
		// visible effect.
		assertFalse("下载文件失败，改用系统浏览器下载".equals(ShadowToast.getTextOfLatestToast()));

		// Raising minversion turns the next check into a forced update, which ignores the earlier
		// choice.
		Data.set.put("minversion", "3.0.6");
		menu(main, "系统设置");
		back(main);
		// The forced dialog shows up as a second 更新提示 dialog besides the first one.
		waitFor("the forced update", () -> shown(main, "更新提示").size() == 2);
		dialog(main, "更新提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartAccountJobsTest.toast("下载文件失败，改用系统浏览器下载");
		File apk = new File(Environment.getExternalStorageDirectory(), "yewu/download/yewu_" + Data.set.get("newversion") + ".apk");
		assertEquals(64 * 1024, apk.length());
	}

	@Test
	public void b4UpdateCheckEndingAfterTheMainFrameClosedIsQuiet() throws InterruptedException {
		LoginActivity login = login("zhangsan", "123456");
		waitFor("the main frame", () -> shadowOf(login).peekNextStartedActivity() != null);
		// Pushing nextUpdateTime one hour ahead (3600 * 1000 ms) keeps the optional check at
		// startup from showing a dialog, so only the forced one could appear.
		app.getSharedPreferences("User_Info", Context.MODE_PRIVATE).edit().putLong("nextUpdateTime", System.currentTimeMillis() + 3600 * 1000).commit();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		MainActivity main = c.get();
		home(main);
		tasksDone();
		Data.set.put("minversion", "3.0.6");
		// The Data.class lock is held across the reload trigger and later across the close; code
		// that synchronizes on the same class cannot run inside either block.
		synchronized (Data.class) {
			menu(main, "系统设置");
			back(main);
			shadowOf(Looper.getMainLooper()).idle();
		}
		settled();
		// The home page takes the answer and starts the forced update's check, and the main frame closes meanwhile.
		synchronized (Data.class) {
			shadowOf(Looper.getMainLooper()).idle();
			// The whole lifecycle is run down to destroy while the lock is still held.
			c.pause().stop().destroy();
		}
		tasksDone();
		// No 更新提示 dialog may appear once the activity is destroyed.
		assertTrue(shown(main, "更新提示").isEmpty());
	}

	@Test
	public void b4OptionalUpdateWaitsADayForcedOneExits() {
		MainActivity main = main("zhangsan", "123456").get();
		AlertDialog d = dialog(main, "更新提示");
		// The optional dialog can be cancelled; its negative button postpones the check.
		assertTrue(shadowOf(d).isCancelable());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the dialog to close", () -> !d.isShowing());
		long next = app.getSharedPreferences("User_Info", Context.MODE_PRIVATE).getLong("nextUpdateTime", 0);
		// The postponement must exceed 23 hours, which is 23 * 3600 * 1000 = 82,800,000 ms after
		// now.
		assertTrue(next > System.currentTimeMillis() + 23 * 3600 * 1000L);
		menu(main, "系统设置");
		back(main);
		home(main);
		// Returning home inside that window adds no second dialog.
		assertEquals(1, shown(main, "更新提示").size());
		Data.set.put("minversion", "3.0.6");
		menu(main, "系统设置");
		back(main);
		waitFor("the forced update", () -> shown(main, "更新提示").size() == 2);
		AlertDialog forced = dialog(main, "更新提示");
		// The forced dialog cannot be cancelled; its negative button leads to a 退出提示 dialog that
		// cannot be cancelled either.
		assertFalse(shadowOf(forced).isCancelable());
		forced.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AlertDialog exit = dialog(main, "退出提示");
		assertFalse(shadowOf(exit).isCancelable());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the exit", main::isFinishing);
		// Confirming the exit finishes the activity and kills the process, which ShadowProcess
		// records.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void b5PushTargetOpensOnStartAndFromWelcome() {
		// The static push target is set before login; type 2 with opid 2 must open the notice
		// detail with noticeId 2 as soon as the main frame starts.
		MyApp.type = 2;
		MyApp.opid = 2;
		ActivityController<MainActivity> c = main("zhangsan", "123456");
		Intent notice = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(NoticeDetailActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals(2, notice.getIntExtra("noticeId", 0));
		MyApp.type = 8;
		// A second launch through the welcome screen while logged in goes straight to
		// MainActivity, and that intent is delivered to the running frame.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Intent again = shadowOf(Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
		c.newIntent(again);
		Intent task = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), task.getComponent().getClassName());
		assertEquals(2, task.getIntExtra("taskId", 0));
		// Type 8 opens the task detail with opid 2 as taskId and 8 as taskFlag, and MyApp.type is
		// reset to 0 afterwards so the target opens only once.
		assertEquals(8, task.getIntExtra("taskFlag", 0));
		assertEquals(0, MyApp.type);
	}

	@Test
	public void b6QuickSignFromMenuHeaderIsSentAndShownOnSignPage() {
		MainActivity main = main("zhangsan", "123456").get();
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, "北京市东城区正义路2号");
		// The geocoder shadow answers every reverse lookup with this one address.
		shadowOf(app.mBMapManager.getGeocoder()).setFromLocation(Collections.singletonList(address));
		main.getSlidingMenu().showMenu();
		View header = main.findViewById(R.id.main_left_fragment_list);
		// The quick-sign button in the menu header closes the menu and starts SignActivityQuick
		// for a result.
		header.findViewById(R.id.main_left_fragment_item2_shortcutsign).performClick();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		SignActivityQuick quick = Robolectric.buildActivity(SignActivityQuick.class, intent).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9055);
		fix.setLongitude(116.3976);
		// The GPS fix is set after the sign screen is up, and five simulated seconds give its
		// location polling time to read it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TextView gps = (TextView) quick.findViewById(R.id.newSign_gps);
		waitFor("the address", () -> "北京市东城区正义路2号".equals(gps.getText().toString()));
		type(quick, R.id.newSign_edit, "拜访刘先生");
		quick.findViewById(R.id.newSign_bottom_btnNewSign).performClick();
		assertEquals(SignActivityQuick.RESULT_SIGNINFO, shadowOf(quick).getResultCode());
		// Handing the result back switches the frame to page 2, and the sign with this content and
		// address must then reach the server as user 2.
		shadowOf(main).receiveResult(intent, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
		assertTrue(shows(main, 2));
		waitFor("the sign on the server", () -> Data.signs.stream().anyMatch(s -> s.user == 2 && "拜访刘先生".equals(s.content)
				&& "北京市东城区正义路2号".equals(s.address)));
	}
}
