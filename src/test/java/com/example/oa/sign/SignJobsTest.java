/*
 * Robolectric tests that drive the sign-in screens as a user would. They cover the list's refresh
 * and load more, a new sign made in SignActivityNew and handed back to MainActivity, sends that
 * fail and are resent or deleted, and the detail screen opened three ways. Server records are
 * seeded into Data.signs with sign(), and the device's fix and geocoder answer are set with
 * position(). What the list shows is read back as "name|address[|state]" strings through rows().
 * Several tests hold Data's monitor so the server's answer blocks, which freezes a send or load
 * halfway so its in-between state can be checked.
 */
package com.example.oa.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.search.MKSearchListener;
import com.example.oa.AppRun;
import com.example.oa.LoginActivity;
import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.util.MyApp;
import com.example.oa.vo.DynamicVo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import oaserver.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

/** Jobs F1-F3: the sign-in list, a new sign-in (sent, failed, resent, deleted) and the sign detail. */
public class SignJobsTest extends AppRun {
	/**
	 * Set lazily by openList, or directly by tests that need their own login path; openList reuses
	 * it when it is non-null, so one test keeps a single MainActivity.
	 */
	private MainActivity main;
	/**
	 * The inner ListView of the pull-to-refresh view; it is valid only after openList has run.
	 */
	private ListView list;

	/** A drag on a pull-to-refresh view: positive dy pulls down (refresh), negative pulls up (load more). */
	public static void drag(View v, float dy) {
		// A downward pull starts 20px from the top and an upward one 20px above the bottom, so the
		// finger has room to travel: with dy=400 the touch goes 20→420, and with dy=-400 on an
		// 800px view it goes 780→380.
		long t = SystemClock.uptimeMillis();
		float y = dy > 0 ? 20 : v.getHeight() - 20;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		// Ten moves, each a tenth of dy and 10ms apart, give the library a gradual drag; the UP at
		// t+120 comes after the last move at t+100.
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y + dy * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, y + dy, 0));
	}

	/** The sign rows the list shows, as "name|address" plus "|state" while a state shows. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		// A null adapter yields an empty list, so waits on the size can start before the list has
		// an adapter.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			TextView name = (TextView) v.findViewById(R.id.sign_item_name);
			// Rows without a name view are skipped, so an index into the result is not an adapter
			// position.
			if (name == null)
				continue;
			TextView state = (TextView) v.findViewById(R.id.sign_item_state_text);
			// The state text is added only while it is visible, so a sent sign reads
			// "name|address" and a pending or failed one gains "|state".
			rows.add(name.getText() + "|" + ((TextView) v.findViewById(R.id.sign_item_addr)).getText()
					+ (state.getVisibility() == View.VISIBLE ? "|" + state.getText() : ""));
		}
		return rows;
	}

	/**
	 * Clicks the first row whose address text equals the given text exactly, passing the adapter
	 * index as both position and id; this is an adapter position and can differ from the row's
	 * index in rows().
	 */
	private void tapRow(String text) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			TextView addr = (TextView) v.findViewById(R.id.sign_item_addr);
			if (addr != null && addr.getText().toString().equals(text)) {
				list.performItemClick(v, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private void openList(int rows) {
		if (main == null)
			main = loginToMain("zhangsan", "123456");
		// The side menu is used on every call, so calling openList again re-enters the list
		// screen.
		menu(main, "定位签到");
		list = ((PullToRefreshListView) main.findViewById(R.id.publishSign_ListView)).getRefreshableView();
		// Inside the lambda, `rows` is the int parameter and `rows()` is the method; the wait ends
		// only at an exact count.
		waitFor(rows + " sign rows", () -> rows().size() == rows);
	}

	private static Data.Sign sign(int id, int user, int minutesAgo, String address) {
		Data.Sign s = new Data.Sign();
		s.id = id;
		s.user = user;
		// Time is in seconds: now minus 60 per minute, so minutesAgo=30 puts the sign 1800 seconds
		// in the past.
		s.time = System.currentTimeMillis() / 1000 - 60L * minutesAgo;
		s.lat = "39.9";
		s.lng = "116.4";
		s.address = address;
		s.content = "";
		s.title = "";
		// The record is added to the live server list and also returned, so a caller can change
		// fields afterwards, as f3 does with content.
		Data.signs.add(s);
		return s;
	}

	/** The device's last known fix (none unless fix) and the address the geocoder gives for it (none when null). */
	private void position(boolean fix, String address) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is always enabled; when fix is false only the last known location is
		// null.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = null;
		if (fix) {
			l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(39.98);
			l.setLongitude(116.31);
		}
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		List<Address> found = new ArrayList<Address>();
		if (address != null) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, address);
			found.add(a);
		}
		// An empty result list is set when address is null, so the reverse lookup for any fix
		// finds nothing.
		shadowOf(app.mBMapManager.getGeocoder()).setFromLocation(found);
	}

	/** Taps the new-sign button, waits for the position and address, types the remark and submits; the list gets the result. */
	private void newSign(String address, String remark) {
		main.findViewById(R.id.publishSign_bottom_btnNewSign).performClick();
		// The started intent is captured so SignActivityNew can be built from it and the result
		// later routed back for the same request.
		Intent request = shadowOf(main).getNextStartedActivity();
		SignActivityNew sign = Robolectric.buildActivity(SignActivityNew.class, request).setup().get();
		TextView gps = (TextView) sign.findViewById(R.id.newSign_gps);
		// Matching the label to the expected address means the fix arrived and the reverse lookup
		// finished before the remark is typed.
		waitFor("the address", () -> gps.getText().toString().equals(address));
		type(sign, R.id.newSign_edit, remark);
		sign.findViewById(R.id.newSign_bottom_btnNewSign).performClick();
		// Submitting finishes the screen at once, without waiting for the server.
		assertTrue(sign.isFinishing());
		// Replays the child's result into main as Android would on return; this is what puts the
		// new sign into the list.
		shadowOf(main).receiveResult(request, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
	}

	@Test
	public void f1_listShowsServerSignsRefreshAndLoadMore() throws InterruptedException {
		// i=4..7 gives ids 10..13 for user 5, made 60, 50, 40 and 30 minutes ago, so the sign with
		// i=7 is newest and is shown first.
		for (int i = 4; i <= 7; i++) // ids 10-13, of another length than the seed's 1-3
			sign(i + 6, 5, 100 - 10 * i, "地址" + i);
		// The first page holds five rows: the four added signs and the newest seeded one.
		openList(5);
		assertEquals(Arrays.asList("赵六|地址7", "赵六|地址6", "赵六|地址5", "赵六|地址4", "张三|北京市东城区东长安街1号"), rows());

		View ptr = main.findViewById(R.id.publishSign_ListView);
		// Made one minute ago, so after the refresh it must be the top row.
		sign(14, 4, 1, "新地址");
		drag(ptr, 400);
		waitFor("the new sign", () -> rows().size() == 6);
		assertEquals("王五|新地址", rows().get(0));

		drag(ptr, -400); // to the end of the list, then pull up
		// Idling runs the first drag's scroll before the second gesture, so the second gesture is
		// a pull-up at the end of the list.
		shadowOf(Looper.getMainLooper()).idle();
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// waitFor passes only once a pool thread is active, which proves the load started before
		// the lock is released.
		synchronized (Data.class) { // the load waits for the server
			drag(ptr, -400);
			waitFor("the load", () -> tasks.getActiveCount() > 0);
		}
		background(); // what the load hands over waits: the list's adapter must keep the count the list was told of
		assertEquals("rows the list was not told of", list.getCount(), list.getAdapter().getCount());
		waitFor("older signs", () -> rows().size() == 8);
		// Load more appends the two oldest seeded signs at positions 6 and 7, after the six rows
		// from the refresh.
		assertEquals(Arrays.asList("王五|北京市东城区王府井大街88号", "王建国|北京市朝阳区工体北路"), rows().subList(6, 8));
	}

	@Test
	public void f2_newSignWithPositionAddressAndRemarkIsSent() {
		position(true, "北京市海淀区中关村大街1号");
		openList(3);
		synchronized (Data.class) { // the server waits, so the sign stays in sending
			newSign("北京市海淀区中关村大街1号", "拜访客户");
			// The new sign is put at the top at once with the sending state, before any server
			// answer.
			assertEquals("张三|北京市海淀区中关村大街1号|正在发送...", rows().get(0));
			// After idling, the laid-out child view is checked as well, not just a fresh getView,
			// for the address and the visible sending indicator.
			shadowOf(Looper.getMainLooper()).idle();
			View row = list.getChildAt(1);
			assertEquals("北京市海淀区中关村大街1号", ((TextView) row.findViewById(R.id.sign_item_addr)).getText().toString());
			assertEquals(View.VISIBLE, row.findViewById(R.id.sign_item_state).getVisibility());
		}
		// Once the lock is released the send completes and the state text hides, leaving
		// "name|address".
		waitFor("the sign sent", () -> rows().get(0).equals("张三|北京市海淀区中关村大街1号"));
		// The last server record is the one just sent: user 2 is the logged-in account, and
		// lat/lng are parsed from strings and compared with a tolerance to the fix set by
		// position().
		Data.Sign s = Data.signs.get(Data.signs.size() - 1);
		assertEquals(2, s.user);
		assertEquals("北京市海淀区中关村大街1号", s.address);
		assertEquals("拜访客户", s.content);
		assertEquals(39.98, Double.parseDouble(s.lat), 1e-6);
		assertEquals(116.31, Double.parseDouble(s.lng), 1e-6);
	}

	@Test
	public void f2_failedSignCanBeResentOrDeleted() {
		position(true, "北京市海淀区中关村大街1号");
		openList(3);
		Data.set.remove("minversion"); // the server now fails every call (HTTP 500)
		newSign("北京市海淀区中关村大街1号", "第一次");
		waitFor("the send failed", () -> rows().get(0).endsWith("|发送失败"));
		// Counting server records here shows that the failed attempt stored nothing, and that the
		// resend below adds exactly one.
		int before = Data.signs.size();

		Data.set.put("minversion", "3.0.0");
		tapRow("北京市海淀区中关村大街1号");
		// Tapping the failed row opens a choice dialog whose item 0 resends and item 1 deletes.
		AlertDialog dialog = dialog(main, "请选择");
		assertEquals("重发", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(0);
		waitFor("the sign resent", () -> rows().get(0).equals("张三|北京市海淀区中关村大街1号"));
		assertEquals(before + 1, Data.signs.size());
		// The resent record keeps the remark typed for the first attempt.
		assertEquals("第一次", Data.signs.get(before).content);

		String rand = app.getRandCode();
		// A stale rand code makes the server refuse the send; the real code is saved so it can be
		// restored after the refused sign is deleted.
		app.setRandCode("stale");
		position(true, "北京市西城区金融街2号");
		newSign("北京市西城区金融街2号", "第二次");
		waitFor("the send refused", () -> rows().get(0).equals("张三|北京市西城区金融街2号|发送失败"));
		assertTrue(ShadowToast.showedToast("验证码错误,请登出"));
		tapRow("北京市西城区金融街2号");
		shadowOf(dialog(main, "请选择")).clickOnItem(1);
		// Deleting the refused sign leaves four rows: three seeded and the one resent.
		assertEquals(4, rows().size());
		app.setRandCode(rand);
		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.publishSign_ListView);
		// A refresh from the server keeps four rows with the resent sign on top, and the server
		// count is unchanged, so the deleted sign never reached the server.
		drag(ptr, 400);
		assertTrue(ptr.isRefreshing());
		waitFor("the list reloaded", () -> !ptr.isRefreshing());
		assertEquals(4, rows().size());
		assertEquals("张三|北京市海淀区中关村大街1号", rows().get(0));
		assertEquals(before + 1, Data.signs.size());
	}

	@Test
	public void f2_emptyListAndNoPositionFixKeepSubmitOff() {
		// Clearing the server list makes the first load return nothing, which shows the empty view
		// and a toast.
		Data.signs.clear();
		position(false, null);
		openList(0);
		waitFor("the empty list", () -> ShadowToast.showedToast("无数据"));
		assertTrue(list.getEmptyView().isShown());

		main.findViewById(R.id.publishSign_bottom_btnNewSign).performClick();
		SignActivityNew sign = Robolectric.buildActivity(SignActivityNew.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Six seconds of main-looper time pass with no fix: the label stays at the locating text
		// and submit stays disabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		TextView gps = (TextView) sign.findViewById(R.id.newSign_gps);
		assertEquals("正在定位…", gps.getText().toString());
		assertFalse(sign.findViewById(R.id.newSign_bottom_btnNewSign).isEnabled());

		// A fix now exists but the geocoder has no address; advancing the clock again lets the
		// screen see the fix, show the lookup-failure text and enable submit anyway.
		position(true, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("the failed address lookup", () -> gps.getText().toString().equals("无法获取到城市信息"));
		assertTrue(sign.findViewById(R.id.newSign_bottom_btnNewSign).isEnabled());
	}

	/** A field of the app's or a stand-in's object, through which a test hands over what the location SDK would. */
	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass
		// throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A network fix (161) that comes without an address string. */
	@Test
	public void f2_signWithoutAddressIsSent() throws Exception {
		// No fix and no geocoder address, so only the location injected below reaches the screen.
		position(false, null);
		openList(3);
		main.findViewById(R.id.publishSign_bottom_btnNewSign).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		SignActivityNew sign = Robolectric.buildActivity(SignActivityNew.class, request).setup().get();
		// BDLocation's (int, double, double) constructor is not public, so reflection builds the
		// fix that is fed straight to the screen's listener.
		Constructor<BDLocation> fix = BDLocation.class.getDeclaredConstructor(int.class, double.class, double.class);
		fix.setAccessible(true);
		((BDLocationListener) field(sign, "LocationListener")).onReceiveLocation(fix.newInstance(161, 39.98, 116.31));
		type(sign, R.id.newSign_edit, "没有地址");
		sign.findViewById(R.id.newSign_bottom_btnNewSign).performClick();
		shadowOf(main).receiveResult(request, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
		// The row shows a placeholder text in place of the empty address, while the server stores
		// an empty string.
		waitFor("the sign sent", () -> rows().get(0).equals("张三|无地址"));
		Data.Sign s = Data.signs.get(Data.signs.size() - 1);
		assertEquals("没有地址", s.content);
		assertEquals("", s.address);
	}

	/** The quick sign from the menu header, with a fix from the start, whose address lookup then fails with no result. */
	@Test
	public void f2_quickSignLivesThroughAFailedAddressLookup() throws Exception {
		// A fix exists but the reverse lookup returns no result.
		position(true, null);
		main = loginToMain("zhangsan", "123456");
		// The menu is opened first so the quick-sign shortcut in its header can be clicked.
		main.getSlidingMenu().showMenu();
		main.findViewById(R.id.main_left_fragment_item2_shortcutsign).performClick();
		SignActivityQuick quick = Robolectric.buildActivity(SignActivityQuick.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TextView gps = (TextView) quick.findViewById(R.id.newSign_gps);
		// The failure text appears once the fix's lookup comes back empty.
		waitFor("the fix", () -> gps.getText().toString().equals("无法获取到城市信息"));
		((MKSearchListener) field(field(quick, "mSearch"), "mListener")).onGetAddrResult(null, 1);
		// Even after a further null address result is delivered straight to the search listener,
		// submit still finishes with RESULT_SIGNINFO.
		quick.findViewById(R.id.newSign_bottom_btnNewSign).performClick();
		assertEquals(SignActivityQuick.RESULT_SIGNINFO, shadowOf(quick).getResultCode());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void f3_detailFromPushListAndDashboard() {
		// Sign 9 from user 5, made now, with a remark; it is the sign the push values below point
		// at.
		sign(9, 5, 0, "推送地址").content = "刚到";
		LoginActivity login = login("zhangsan", "123456");
		// type and opid are set before MainActivity is built; with these values it starts the
		// detail of sign 9 on its own.
		MyApp.type = 10;
		MyApp.opid = 9;
		main = follow(login, MainActivity.class);
		SignActivityDetail pushed = follow(main, SignActivityDetail.class);
		waitFor("the pushed sign", () -> text(pushed, R.id.signDetail_addr).equals("地址：推送地址"));
		assertEquals("赵六", text(pushed, R.id.signDetail_name));
		assertEquals("备注：刚到", text(pushed, R.id.signDetail_remark));

		// Four rows: the three seeded signs plus sign 9.
		openList(4);
		tapRow("北京市东城区东长安街1号");
		SignActivityDetail detail = follow(main, SignActivityDetail.class);
		waitFor("the remark", () -> text(detail, R.id.signDetail_remark).equals("备注：到达客户公司"));
		assertEquals("张三", text(detail, R.id.signDetail_name));

		// The list's back button returns to the home dashboard, whose list mixes item types.
		main.findViewById(R.id.publishSign_title_btnBack).performClick();
		ListView dash = (ListView) main.findViewById(R.id.home_fragment_list);
		waitFor("the dashboard's signs", () -> dash.getAdapter().getCount() > 3);
		// Clicks every DynamicVo whose sign id is 2, passing a null view; follow() then reads the
		// detail that was started.
		for (int i = 0; i < dash.getAdapter().getCount(); i++)
			if (dash.getAdapter().getItem(i) instanceof DynamicVo && ((DynamicVo) dash.getAdapter().getItem(i)).getSignId() == 2)
				dash.performItemClick(null, i, i);
		SignActivityDetail fromHome = follow(main, SignActivityDetail.class);
		waitFor("the remark", () -> text(fromHome, R.id.signDetail_remark).equals("备注：上午拜访"));
		assertEquals("地址：北京市东城区王府井大街88号", text(fromHome, R.id.signDetail_addr));
	}
}
