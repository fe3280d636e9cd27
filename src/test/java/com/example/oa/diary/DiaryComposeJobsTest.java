/*
 * Drives the report screens end to end under Robolectric, through the real activities and an
 * in-process server. Each test logs in, opens a report list from the sliding menu, composes or
 * edits reports, and checks three places: the list rows, the local database and what the server
 * recorded. Helpers at the top turn views into plain strings, such as "name|summary|state" rows
 * and "✓" before ticked items, and they tap views the way the UI expects. Started screens are
 * taken with follow(...), and their results are handed back with back(...) once they finish. The
 * fields main and page are set by openList, which every test must call before it calls compose,
 * rows or rowMenu.
 */
package com.example.oa.diary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.example.oa.AppRun;
import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.bean.Diary;
import com.example.oa.vo.DiaryImageVo;
import com.example.oa.vo.DiaryVo;
import com.example.oa.vo.MenuEntityVo;
import com.orm.androrm.DatabaseAdapter;

import oaserver.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/** Jobs E2-E5: compose and send a report, drafts and failed reports, the receiver and option pickers, photos. */
public class DiaryComposeJobsTest extends AppRun {
	/**
	 * Decoded once from Base64 (flag 0 is the default mode) and written wherever a file must read
	 * as an image; sendFailures writes other bytes to make an upload fail.
	 */
	static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==", 0);
	/**
	 * Ids on the compose screen; the edit screen has its own form, send-to and grid ids, which are
	 * passed explicitly where it is used.
	 */
	static final int NEW_FORM = R.id.diary_activity_new_ll_form, NEW_TO = R.id.diary_activity_new_rl_send_to, NEW_GRID = R.id.diary_activity_new_gridView;

	/**
	 * Set by openList and reused by compose, which starts the compose screen from it, and by back
	 * calls that return results to it.
	 */
	private MainActivity main;
	/**
	 * The list fragment for the report type opened last; rows and rowMenu read its pull-to-refresh
	 * list.
	 */
	private DiaryFragment page;

	/** Logs in, lets the home page's loading (the forms too) end, and opens the report list of this type from the sliding menu. */
	private void openList(String account, int type, String title) {
		main = loginToMain(account, "123456");
		tasksDone();
		ListView menu = (ListView) main.findViewById(R.id.main_left_fragment_list);
		int i = 0;
		// The loop has no bound, so the title must be in the menu; entries that are not
		// MenuEntityVo are skipped.
		while (!(menu.getAdapter().getItem(i) instanceof MenuEntityVo) || !title.equals(((MenuEntityVo) menu.getAdapter().getItem(i)).getEntityName()))
			i++;
		menu.performItemClick(null, i, i);
		// The pager position for a report type is type + 10, so type 1 (日报) is position 11 and
		// type 3 is 13.
		page = (DiaryFragment) main.mFragmentPagerAdapter.instantiateItem(main.mContainer, type + 10);
		// The fragment has no view until it is attached, and rows() needs that view.
		waitFor("the report list", () -> page.getView() != null);
	}

	private NewDiaryActivity compose() {
		page.getView().findViewById(R.id.diary_fragment_ib_new).performClick();
		return follow(main, NewDiaryActivity.class);
	}

	/** The rows of the report list: the section titles, and "name|summary|state" for a report. */
	private List<String> rows() {
		// The list has no adapter before the first load, which gives an empty list.
		ListView lv = page.mPullRefreshListView.getRefreshableView();
		List<String> rows = new ArrayList<String>();
		if (lv.getAdapter() == null)
			return rows;
		// The list wraps the report adapter in a HeaderViewListAdapter. Indexes here are those of
		// the wrapped adapter, so they don't count the header.
		ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, lv);
			// View type 0 is a section title. That is why index 0 of rows() is a title and the
			// newest report sits at index 1.
			if (a.getItemViewType(i) == 0) {
				rows.add(text(v, R.id.list_item_category_tv_title));
				continue;
			}
			String state = "";
			// When several state views are visible, the last one in this order wins. The time text
			// inside the read and unread groups is removed, so only words such as "未读" or "回复：0"
			// remain.
			for (int id : new int[] { R.id.diary_list_item_tv_draft, R.id.diary_list_item_tv_editing, R.id.diary_list_item_tv_fail,
					R.id.diary_list_item_ll_sending, R.id.diary_list_item_ll_unread, R.id.diary_list_item_ll_read })
				if (v.findViewById(id).getVisibility() == View.VISIBLE)
					state = texts(v.findViewById(id)).replace(text(v, R.id.diary_list_item_tv_time_read), "").replace(text(v, R.id.diary_list_item_tv_time_unread), "");
			// The summary is trimmed so its padding never reaches the strings the tests compare.
			rows.add(text(v, R.id.diary_list_item_tv_name) + "|" + text(v, R.id.diary_list_item_tv_summary).trim() + "|" + state);
		}
		return rows;
	}

	/** Taps the report row that starts with this text and picks an item of the menu it opens. */
	private void rowMenu(String row, int item) {
		List<String> r = rows();
		int i = 0;
		while (!r.get(i).startsWith(row))
			i++;
		// Index i of rows() is list position i + 1, because the list header takes position 0.
		page.mPullRefreshListView.getRefreshableView().performItemClick(null, i + 1, i + 1);
		// The menu depends on the row's state, as the tests use it. For a draft, item 0 edits it
		// and item 1 asks to delete it. For a failed report, item 0 sends it again and item 1
		// edits it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * Joins the text of every TextView in the subtree, depth first, with no separator; a view that
	 * is neither a TextView nor a ViewGroup adds nothing.
	 */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static String text(Object in, int id) {
		// The root may be an Activity or a View; an id absent from that root ends in a
		// NullPointerException from getText.
		return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
	}

	/** The child of this list or layout that shows the text. */
	static View child(ViewGroup parent, String text) {
		// Matches by containment and returns the first direct child, so "王五" finds the row
		// "王五（销售经理）".
		for (int i = 0; i < parent.getChildCount(); i++)
			if (texts(parent.getChildAt(i)).contains(text))
				return parent.getChildAt(i);
		throw new AssertionError("no " + text + " in " + texts(parent));
	}

	/** What a list or grid shows, one entry a row, "✓" before a ticked one. */
	static List<String> items(AbsListView lv) {
		// Only the rows that are laid out are read, so a row scrolled out of view is not listed.
		waitFor("rows", () -> lv.getChildCount() > 0);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			// ListView header rows are skipped by position.
			if (lv instanceof ListView && lv.getPositionForView(v) < ((ListView) lv).getHeaderViewsCount())
				continue;
			// Option rows and receiver rows use different ids for the tick image.
			ImageView tick = v.findViewById(R.id.list_item_choice_iv) != null ? (ImageView) v.findViewById(R.id.list_item_choice_iv)
					: (ImageView) v.findViewById(R.id.list_item_choose_receiver_iv);
			// An item counts as ticked only if its drawable was created from check_selected.
			boolean on = tick != null && tick.getDrawable() != null && shadowOf(tick.getDrawable()).getCreatedFromResId() == R.drawable.check_selected;
			// Rows with no text at all are left out.
			if (texts(v).length() > 0)
				items.add((on ? "✓" : "") + texts(v));
		}
		return items;
	}

	/** Taps a row as a finger does: the row's own click listener, else the list's item click. */
	static void tap(AbsListView lv, String text) {
		waitFor("rows", () -> lv.getChildCount() > 0);
		View row = child(lv, text);
		// Receiver and option rows may carry their own listener. Rows without one go through the
		// list's item click, with id 0.
		if (row.hasOnClickListeners())
			row.performClick();
		else
			lv.performItemClick(row, lv.getPositionForView(row), 0);
	}

	/** Clicks the view that shows this text (or the clickable layout around it). */
	static void click(Activity a, String text) {
		View v = child((ViewGroup) a.getWindow().getDecorView(), text);
		// Goes down from the decor view, each time into the child that holds the text. It stops at
		// the first view with a click listener, or at a TextView.
		while (!v.hasOnClickListeners() && !(v instanceof TextView))
			v = child((ViewGroup) v, text);
		v.performClick();
	}

	static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Runs the work the button posted to the main looper, so the next assertion sees its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Gives the activity that {@code from} started back to it, with the result it set. */
	static void back(Activity from, Activity done) {
		// Validation failures show up as toasts, so the latest toast is put in the failure
		// message.
		assertTrue("still open, toast: " + ShadowToast.getTextOfLatestToast(), done.isFinishing());
		// The finished screen's start intent, result code and data go to from's onActivityResult,
		// the same path a real return takes.
		shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	static void toast(String text) {
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** The device's position fix and the address the geocoder gives for it. */
	private void fix(double lat, double lng, String address) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled and the fix is stamped with the current time. The compose
		// screen reads it as its last known location.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, address);
		// The geocoder held by app.mBMapManager returns this one address line for any position.
		shadowOf(app.mBMapManager.getGeocoder()).setFromLocation(Arrays.asList(a));
	}

	/** The form row of this header. */
	static View field(Activity a, int form, String header) {
		// A form row shows its header followed by an ASCII ":", and that text is how the row is
		// found.
		return child((ViewGroup) a.findViewById(form), header + ":");
	}

	/** Opens the option chooser from the form row and picks the values (one for select, several then 确定 for checkbox). */
	static void choose(Activity a, int form, String header, String... values) {
		field(a, form, header).performClick();
		DiaryChoiceActivity c = follow(a, DiaryChoiceActivity.class);
		for (String v : values)
			tap((ListView) c.findViewById(R.id.new_diary_choice_activity_lv), v);
		// A single-choice list closes the chooser on the first tap, so 确定 is pressed only when the
		// chooser is still open.
		if (!c.isFinishing())
			c.findViewById(R.id.new_diary_choice_activity_tv_complete).performClick();
		back(a, c);
	}

	/** Opens the receiver screen from the send-to row and toggles the names. */
	static void receivers(Activity a, int row, String... names) {
		a.findViewById(row).performClick();
		DiaryReceiverActivity r = follow(a, DiaryReceiverActivity.class);
		// Each tap toggles a name; tapping a ticked name unticks it.
		for (String n : names)
			tap((ListView) r.findViewById(R.id.diary_activity_receiver_lv), n);
		r.findViewById(R.id.diary_activity_receiver_tv_complete).performClick();
		back(a, r);
	}

	/** The photo tiles, "+" last. */
	static ViewGroup grid(Activity a, int grid) {
		ViewGroup g = (ViewGroup) a.findViewById(grid);
		// Waits until the grid has laid out its tiles; the last tile is always the "+" tile.
		waitFor("photo grid", () -> g.getChildCount() > 0);
		return g;
	}

	/** Taps the "+" tile and picks a photo source: 0 the camera, 1 the system picker; returns the intent started. */
	static Intent addPhoto(Activity a, int grid, int source) {
		ViewGroup g = grid(a, grid);
		g.getChildAt(g.getChildCount() - 1).findViewById(R.id.grid_item_image_upload_iv_display).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		// getNextStartedActivity removes the intent it returns, so each started intent is read
		// only once.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Takes a photo: the camera writes the image where the app asked it to (files are named by the millisecond). */
	static File camera(Activity a, int grid, byte[] image) throws Exception {
		// The file names follow the millisecond. Two shots taken within the same millisecond would
		// share one path, and the second would overwrite the first.
		Thread.sleep(2);
		// Mounted external storage and a DCIM folder are set up before the tap.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
		Intent shot = addPhoto(a, grid, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The path comes from the capture intent's EXTRA_OUTPUT. The file is written there before
		// RESULT_OK arrives, just as a camera app would do it.
		File f = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		write(f, image);
		shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
		return f;
	}

	static void write(File f, byte[] bytes) throws IOException {
		// Replaces whatever the file held.
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
	}

	/** The daily report's required fields. */
	static void fillDaily(Activity a, int form, String work) {
		// Fills the fields the daily form requires; the multi-line field and the project and date
		// fields stay empty.
		type(a, R.id.diary_new_form_single_edit, work);
		type(a, R.id.diary_new_form_amount_edit, "2");
		choose(a, form, "工作状态", "正常");
	}

	private Data.Diary lastPosted() {
		// The report the server took last.
		return Data.diaries.get(Data.diaries.size() - 1);
	}

	@Test
	public void e2_composeAndSend() throws Exception {
		// The fix is set before compose, so the screen's first location lookup finds it.
		fix(39.9087, 116.3975, "北京市东城区东长安街1号");
		openList("zhangsan", 1, "日报");
		NewDiaryActivity nd = compose();
		assertEquals("发布日报", text(nd, R.id.diary_activity_new_tv_title));
		waitFor("the position", () -> text(nd, R.id.diary_activity_new_tv_position).equals("定位成功：北京市东城区东长安街1号"));
		type(nd, R.id.diary_new_form_single_edit, "拜访两家客户");
		type(nd, R.id.diary_new_form_multi_edit, "整理报价");
		type(nd, R.id.diary_new_form_amount_edit, "8");
		choose(nd, NEW_FORM, "工作状态", "延期");
		choose(nd, NEW_FORM, "参与项目", "项目A", "项目C");
		field(nd, NEW_FORM, "日期").findViewById(R.id.diary_new_form_date_tv_date).performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month in updateDate counts from 0, so 10 is November and the row shows 2026.11.03.
		dlg.updateDate(2026, 10, 3);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The receiver text joins the names with "," in the order they were ticked.
		receivers(nd, NEW_TO, "王建国", "王五");
		assertEquals("王建国,王五", text(nd, R.id.diary_activity_new_tv_receiver));
		camera(nd, NEW_GRID, PNG);
		click(nd, "完成");
		back(main, nd);
		String content = "今日工作：拜访两家客户 明日计划：整理报价 工作时长：8 工作状态：延期 参与项目：项目A,项目C 日期：2026.11.03";
		// Right after the screen closes, the report shows as sending. The sent state comes later.
		assertEquals("张三|" + content + "|正在发送…", rows().get(1));
		waitFor("the report sent", () -> rows().get(1).equals("张三|" + content + "|回复：0"));
		ListView lv = page.mPullRefreshListView.getRefreshableView();
		View sent = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(1, null, lv);
		assertEquals("刚刚", text(sent, R.id.diary_list_item_tv_time_read));
		Data.Diary d = lastPosted();
		// The server stores the two receivers as user ids.
		assertEquals(Arrays.asList(1, 4), d.to);
		assertEquals(content, d.content);
		assertEquals("北京市东城区东长安街1号 39.9087 116.3975", d.address + " " + d.lat + " " + d.lng);
		// The date field f16 holds the picked day's local midnight in seconds since the epoch.
		long day = new SimpleDateFormat("yyyy.MM.dd").parse("2026.11.03").getTime() / 1000;
		// A TreeMap sorts the tags by key, so the string comparison does not depend on map order.
		assertEquals("{f11=拜访两家客户, f12=整理报价, f13=8, f14=延期, f15=项目A,项目C, f16=" + day + "}", new TreeMap<String, String>(d.tags).toString());
		assertEquals(1, d.pics.size());
		assertTrue(d.pics.get(0).startsWith(Data.PIC + "up"));
		// The local row's post value marks its state: 2 once sent. The tests use 0 for failed and
		// -2 for a draft.
		assertEquals(2, DiaryDBHelper.queryDiaryVoById(app, d.id).getPost());
		// the receivers see it: wangwu's phone
		DatabaseAdapter.getInstance(app).delete("diary", null);
		openList("wangwu", 1, "日报");
		waitFor("wangwu's list", () -> rows().contains("张三|" + content + "|未读"));
	}

	@Test
	public void e3_draftsAndFailedReports() {
		openList("zhangsan", 1, "日报");
		// a draft saved on leaving, then edited and sent
		NewDiaryActivity nd = compose();
		type(nd, R.id.diary_new_form_single_edit, "整理合同");
		click(nd, "返回");
		// Leaving the screen with input asks whether to keep a draft; the positive button saves
		// it.
		assertEquals("是否保存草稿？", dialogMessage());
		button(DialogInterface.BUTTON_POSITIVE);
		back(main, nd);
		// Empty fields still show their header, with nothing after the "：".
		String draft = "张三|今日工作：整理合同 明日计划： 工作时长： 工作状态： 参与项目： 日期：";
		assertTrue(rows().get(1), rows().get(1).startsWith(draft) && rows().get(1).endsWith("|草稿"));
		rowMenu(draft, 0);
		EditDiaryActivity ed = follow(main, EditDiaryActivity.class);
		assertEquals("整理合同", text(ed, R.id.diary_new_form_single_edit));
		// a picked image the device's media store does not answer for adds no tile
		Intent pick = addPhoto(ed, R.id.diary_activity_edit_gridView, 1);
		// Id 99 has no row in the media store, so the pick adds nothing and only the "+" tile
		// stays.
		shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99)));
		assertEquals(1, ((GridView) ed.findViewById(R.id.diary_activity_edit_gridView)).getAdapter().getCount());
		fillDaily(ed, R.id.diary_activity_edit_ll_form, "整理合同");
		receivers(ed, R.id.diary_activity_edit_rl_send_to, "王五");
		click(ed, "完成");
		back(main, ed);
		waitFor("the draft sent", () -> rows().get(1).startsWith("张三|今日工作：整理合同 明日计划： 工作时长：2 工作状态：正常") && rows().get(1).endsWith("|回复：0"));
		assertTrue(lastPosted().content.startsWith("今日工作：整理合同 明日计划： 工作时长：2 工作状态：正常"));
		// a report that fails (the server no longer takes the session), edited and left, then sent again
		String session = Data.user("zhangsan").rand;
		Data.user("zhangsan").rand = "expired";
		NewDiaryActivity nd2 = compose();
		// The new report starts with the receivers of the last report sent.
		assertEquals("王五", text(nd2, R.id.diary_activity_new_tv_receiver));
		fillDaily(nd2, NEW_FORM, "走访客户");
		click(nd2, "完成");
		back(main, nd2);
		waitFor("the report failed", () -> rows().get(1).endsWith("|发送失败"));
		rowMenu("张三|今日工作：走访客户", 1);
		ed = follow(main, EditDiaryActivity.class);
		type(ed, R.id.diary_new_form_single_edit, "走访两家客户");
		// Leaving the edit of a failed report asks nothing and keeps the report failed, with the
		// edited text.
		click(ed, "返回");
		back(main, ed);
		assertTrue(rows().get(1), rows().get(1).startsWith("张三|今日工作：走访两家客户 ") && rows().get(1).endsWith("|发送失败"));
		int posted = Data.diaries.size();
		Data.user("zhangsan").rand = session;
		rowMenu("张三|今日工作：走访两家客户", 0);
		// A send started from the row menu shows as sending at once.
		assertTrue(rows().get(1).endsWith("|正在发送…"));
		waitFor("sent again", () -> rows().get(1).startsWith("张三|今日工作：走访两家客户 ") && rows().get(1).endsWith("|回复：0"));
		// Sending again posts exactly one report.
		assertEquals(posted + 1, Data.diaries.size());
		// a draft deleted
		nd = compose();
		type(nd, R.id.diary_new_form_single_edit, "作废");
		click(nd, "返回");
		button(DialogInterface.BUTTON_POSITIVE);
		back(main, nd);
		// The post time is read before deletion, to check afterwards that the local row is gone.
		// Header position 2 is index 1 of rows().
		String postTime = ((DiaryVo) ((HeaderViewListAdapter) page.mPullRefreshListView.getRefreshableView().getAdapter()).getItem(2)).getPostTime();
		rowMenu("张三|今日工作：作废", 1);
		assertEquals("确定删除", dialogMessage());
		button(DialogInterface.BUTTON_POSITIVE);
		assertFalse(rows().toString().contains("作废"));
		assertNull(DiaryDBHelper.queryDiaryVoByPostTime(app, postTime));
	}

	@Test
	public void e4_receiverAndOptionPickers() {
		openList("zhangsan", 1, "日报");
		NewDiaryActivity nd = compose();
		nd.findViewById(NEW_TO).performClick();
		// Built directly from the started intent, with window focus given before the list is read.
		DiaryReceiverActivity r = Robolectric.buildActivity(DiaryReceiverActivity.class, shadowOf(nd).getNextStartedActivity()).setup().windowFocusChanged(true).get();
		ListView lv = (ListView) r.findViewById(R.id.diary_activity_receiver_lv);
		// Each department heads its members, and each member shows a title in full-width brackets.
		assertEquals("[技术部, 赵六（测试工程师）, 李四（工程师）, 销售部, 王五（销售经理）, 总经理办公室, 王建国（总经理）]", items(lv).toString());
		TextView done = (TextView) r.findViewById(R.id.diary_activity_receiver_tv_complete);
		tap(lv, "王建国");
		assertEquals("确定（1）", done.getText().toString());
		tap(lv, "王建国");
		// With nothing ticked, the done button is hidden.
		assertEquals(View.GONE, done.getVisibility());
		AutoCompleteTextView search = (AutoCompleteTextView) r.findViewById(R.id.diary_receiver_activit_actv_search);
		search.requestFocus();
		search.setText("王五"); // a name that is not the list's first
		waitFor("suggestions", () -> search.getAdapter().getCount() == 1);
		search.showDropDown();
		// AutoCompleteTextView keeps its drop-down in the private field mPopup, which is read by
		// reflection so the suggestion can be clicked.
		ListPopupWindow popup = ReflectionHelpers.getField(search, "mPopup");
		waitFor("the drop-down", () -> popup.getListView().getChildCount() == 1);
		popup.performItemClick(0);
		tap(lv, "李四");
		// The count shows two picks: 王五 from the search and 李四 from the list.
		assertEquals("确定（2）", done.getText().toString());
		assertEquals("[技术部, 赵六（测试工程师）, ✓李四（工程师）, 销售部, ✓王五（销售经理）, 总经理办公室, 王建国（总经理）]", items(lv).toString());
		done.performClick();
		back(nd, r);
		// Names are joined in pick order: 王五 comes first because it was picked first, even though
		// 李四 is higher in the list.
		assertEquals("王五,李四", text(nd, R.id.diary_activity_new_tv_receiver));
		// a single choice returns at once
		field(nd, NEW_FORM, "工作状态").performClick();
		DiaryChoiceActivity c = follow(nd, DiaryChoiceActivity.class);
		assertEquals("工作状态", text(c, R.id.new_diary_choice_activity_tv_title));
		assertEquals("[正常, 延期, 提前完成]", items((ListView) c.findViewById(R.id.new_diary_choice_activity_lv)).toString());
		// A single choice returns at once, without 确定.
		tap((ListView) c.findViewById(R.id.new_diary_choice_activity_lv), "提前完成");
		back(nd, c);
		assertEquals("提前完成", text(field(nd, NEW_FORM, "工作状态"), R.id.diary_new_form_choice_tv_content));
		// several choices, then changed again from what was ticked
		choose(nd, NEW_FORM, "参与项目", "项目B", "项目D");
		assertEquals("项目B,项目D", text(field(nd, NEW_FORM, "参与项目"), R.id.diary_new_form_choice_tv_content));
		field(nd, NEW_FORM, "参与项目").performClick();
		c = follow(nd, DiaryChoiceActivity.class);
		ListView options = (ListView) c.findViewById(R.id.new_diary_choice_activity_lv);
		// Reopening the chooser shows the earlier picks ticked and counts them on the button.
		assertEquals("[项目A, ✓项目B, 项目C, ✓项目D]", items(options).toString());
		assertEquals("确定（2）", text(c, R.id.new_diary_choice_activity_tv_complete));
		tap(options, "项目B");
		c.findViewById(R.id.new_diary_choice_activity_tv_complete).performClick();
		back(nd, c);
		assertEquals("项目D", text(field(nd, NEW_FORM, "参与项目"), R.id.diary_new_form_choice_tv_content));
	}

	/** The device's media store, as the system picker and the album screens query it. */
	public static class Media extends ContentProvider {
		/**
		 * An in-memory SQLite database, since create(null) opens no file; it lives only as long as
		 * this provider instance.
		 */
		private final SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			db.execSQL("CREATE TABLE images(_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER, bucket_display_name TEXT, mime_type TEXT, date_modified INTEGER)");
			db.execSQL("CREATE TABLE thumbnails(_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER)");
			return true;
		}

		private static String table(Uri uri) {
			// The images table is used unless the URI has a "thumbnails" segment.
			return uri.getPathSegments().contains("thumbnails") ? "thumbnails" : "images";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(table(uri));
			// A numeric last segment limits the query to that _id, so a URI ending in 99 finds
			// nothing when no row 99 exists.
			if (uri.getLastPathSegment().matches("\\d+"))
				qb.appendWhere("_id=" + uri.getLastPathSegment());
			return qb.query(db, projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the URI with the new row id appended; photo() reads that id back.
			return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports image/png.
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A photo on the device: the file and its media store row; returns its id. */
	private long photo(String name, int bucket, String album, long modified) throws IOException {
		// Writes the file in the app's files folder and adds a media store row with its album
		// bucket and modified time.
		File f = new File(app.getFilesDir(), name);
		write(f, PNG);
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("bucket_id", bucket);
		v.put("bucket_display_name", album);
		v.put("mime_type", "image/png");
		v.put("date_modified", modified);
		return ContentUris.parseId(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
	}

	@Test
	public void e5_photos() throws Exception {
		// Registers the provider under authority "media", the authority of the MediaStore URIs
		// used below.
		Robolectric.setupContentProvider(Media.class, "media");
		// Camera holds a, b and c, modified at 1, 2 and 3. Screenshots holds one photo, modified
		// at 4.
		long a = photo("a.png", 7, "Camera", 1), b = photo("b.png", 7, "Camera", 2), c = photo("c.png", 7, "Camera", 3);
		photo("d.png", 9, "Screenshots", 4);
		openList("zhangsan", 1, "日报");
		NewDiaryActivity nd = compose();
		Intent pick = addPhoto(nd, NEW_GRID, 1);
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
		shadowOf(nd).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a)));
		// The second pick, id 99, has no media store row, so only a becomes a tile.
		shadowOf(nd).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99)));
		GridView tiles = (GridView) nd.findViewById(NEW_GRID);
		assertEquals("a photo and +", 2, tiles.getAdapter().getCount());
		// The "+" view is passed back as convertView for tile 0. A recycled view must still show
		// the photo tile's delete icon.
		View plus = tiles.getAdapter().getView(1, null, tiles);
		assertEquals(View.VISIBLE, tiles.getAdapter().getView(0, plus, tiles).findViewById(R.id.grid_item_image_upload_iv_del).getVisibility());
		File shot = camera(nd, NEW_GRID, PNG);
		camera(nd, NEW_GRID, PNG);
		camera(nd, NEW_GRID, PNG);
		// One picked photo plus three shots makes 4, and the "+" tile makes 5 children.
		waitFor("4 photos and +", () -> grid(nd, NEW_GRID).getChildCount() == 5);
		addPhoto(nd, NEW_GRID, 0);
		// A fifth photo is refused with a toast; the limit is 4.
		toast("一次上传照片最多为4张");
		// Child 3 is the last shot, so the remaining order is a, the first shot, then the second
		// shot.
		grid(nd, NEW_GRID).getChildAt(3).findViewById(R.id.grid_item_image_upload_iv_del).performClick();
		waitFor("3 photos and +", () -> grid(nd, NEW_GRID).getChildCount() == 4);
		// kept with the report: leave and save the draft
		click(nd, "返回");
		button(DialogInterface.BUTTON_POSITIVE);
		List<String> paths = new ArrayList<String>();
		// The saved draft's DiaryVo in the result intent keeps the photos in the order they were
		// added.
		for (DiaryImageVo i : ((DiaryVo) shadowOf(nd).getResultIntent().getSerializableExtra("DiaryVo")).getDiaryImageList())
			paths.add(i.image_path);
		assertEquals(3, paths.size());
		assertEquals(new File(app.getFilesDir(), "a.png").getPath(), paths.get(0));
		assertEquals(shot.getPath(), paths.get(1));
		// the album picker returns a selection to whatever starts it
		DiaryImageVo queued = new DiaryImageVo();
		queued.image_id = String.valueOf(a);
		Intent start = new Intent(app, AlbumPickActivity.class).putExtra("PhotoToUpload", 1)
				.putExtra("PhotoToUploadArrayList", new ArrayList<DiaryImageVo>(Arrays.asList(queued)));
		AlbumPickActivity albums = Robolectric.buildActivity(AlbumPickActivity.class, start).setup().get();
		AbsListView albumGrid = (AbsListView) albums.findViewById(R.id.album_pick_gridview);
		assertEquals("[Screenshots(1), Camera(3)]", items(albumGrid).toString());
		tap(albumGrid, "Camera(3)");
		PhotoPickActivity photos = follow(albums, PhotoPickActivity.class);
		AbsListView photoGrid = (AbsListView) photos.findViewById(R.id.photo_pick_gridview);
		// The grid shows newest first: child 0 is c, child 1 is b and child 2 is a.
		waitFor("photos", () -> photoGrid.getChildCount() == 3);
		photoGrid.getChildAt(2).findViewById(R.id.gv_item_photo_pick_thumbImage).performClick();
		toast("该图片已选择过！");
		photoGrid.getChildAt(0).findViewById(R.id.gv_item_photo_pick_thumbImage).performClick();
		photoGrid.getChildAt(1).findViewById(R.id.gv_item_photo_pick_thumbImage).performClick();
		// The count is 3: the queued a, plus c and b.
		assertEquals("确定（3）", text(photos, R.id.photo_pick_tv_complete));
		photos.findViewById(R.id.photo_pick_tv_complete).performClick();
		back(albums, photos);
		assertTrue(albums.isFinishing());
		Intent result = shadowOf(albums).getResultIntent();
		// NewSelectedPhoto counts only the new picks, c and b.
		assertEquals(2, result.getIntExtra("NewSelectedPhoto", 0));
		List<String> picked = new ArrayList<String>();
		for (DiaryImageVo i : (List<DiaryImageVo>) result.getSerializableExtra("PickArrayList"))
			picked.add(i.image_id);
		// PickArrayList holds only the new picks, in tap order.
		assertEquals(Arrays.asList(String.valueOf(c), String.valueOf(b)), picked);
	}

	private void complete(Activity a, String toast) {
		click(a, "完成");
		toast(toast);
		// A failed check shows a toast and keeps the screen open.
		assertFalse(a.isFinishing());
	}

	@Test
	public void composeChecks() {
		for (Data.Form f : Data.forms)
			if (f.type == 3)
				f.fields.get(1).need = 1;
		openList("zhangsan", 3, "客户拜访");
		NewDiaryActivity nd = compose();
		// No fix is set, so the lookup fails.
		waitFor("no position", () -> text(nd, R.id.diary_activity_new_tv_position).equals("定位失败"));
		complete(nd, "此信息汇报必须要定位，才能提交");
		fix(31.2304, 121.4737, "上海市黄浦区南京东路100号");
		// Moves the main looper's clock six seconds ahead, so delayed location work runs and finds
		// the new fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		waitFor("the position", () -> text(nd, R.id.diary_activity_new_tv_position).equals("定位成功：上海市黄浦区南京东路100号"));
		// The order of the checks: position, then receivers, then the fields in form order, then
		// photos.
		complete(nd, "请选择发送人");
		receivers(nd, NEW_TO, "王五");
		complete(nd, "请输入客户姓名");
		type(nd, R.id.diary_new_form_name_edit, "刘先生");
		click(nd, "返回");
		assertEquals("是否保存草稿？", dialogMessage());
		// Cancelling the save dialog keeps the screen open with its input.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		complete(nd, "请输入联系电话");
		type(nd, R.id.diary_new_form_mobile_edit, "1391");
		// A 4-digit number is rejected; the 16-digit number below is rejected too, and 11 digits
		// pass.
		complete(nd, "联系电话输入有误！");
		type(nd, R.id.diary_new_form_mobile_edit, "1391234567890123");
		complete(nd, "联系电话输入有误！");
		type(nd, R.id.diary_new_form_mobile_edit, "13912345678");
		complete(nd, "请选择拜访结果");
		choose(nd, NEW_FORM, "拜访结果", "成交");
		complete(nd, "请选择要上传的图片");
		// lengths of the daily report's text and number fields, also checked on leaving
		openList("zhangsan", 1, "日报");
		NewDiaryActivity daily = compose();
		receivers(daily, NEW_TO, "王五");
		// 21 characters is over the 20-character limit; the same check also stops the screen from
		// closing on 返回.
		type(daily, R.id.diary_new_form_single_edit, "一二三四五六七八九十一二三四五六七八九十一");
		complete(daily, "今日工作输入超过20个字！");
		click(daily, "返回");
		toast("今日工作输入超过20个字！");
		assertFalse(daily.isFinishing());
		// Exactly 20 characters pass.
		type(daily, R.id.diary_new_form_single_edit, "一二三四五六七八九十一二三四五六七八九十");
		complete(daily, "请输入工作时长");
		type(daily, R.id.diary_new_form_amount_edit, "123456");
		// 6 digits is over the 5-character limit of the time field; 5 digits pass.
		complete(daily, "工作时长输入超过5个字！");
		type(daily, R.id.diary_new_form_amount_edit, "12345");
		complete(daily, "请选择工作状态");
	}

	@Test
	public void sendFailures() throws Exception {
		openList("zhangsan", 1, "日报");
		// the server's form now wants a field the app's copy leaves optional: its message is shown
		for (Data.Form f : Data.forms)
			if (f.type == 1)
				f.fields.get(1).need = 1;
		int posted = Data.diaries.size();
		NewDiaryActivity nd = compose();
		fillDaily(nd, NEW_FORM, "拜访客户");
		receivers(nd, NEW_TO, "王五");
		click(nd, "完成");
		back(main, nd);
		waitFor("the report failed", () -> rows().get(1).startsWith("张三|今日工作：拜访客户 ") && rows().get(1).endsWith("|发送失败"));
		// The server's message is shown as a toast.
		toast("明日计划不能为空");
		// a photo the server does not take as an image: the report is not posted
		nd = compose();
		fillDaily(nd, NEW_FORM, "整理照片");
		receivers(nd, NEW_TO, "王五");
		camera(nd, NEW_GRID, "not a picture".getBytes());
		click(nd, "完成");
		back(main, nd);
		waitFor("the report failed", () -> rows().get(1).startsWith("张三|今日工作：整理照片 ") && rows().get(1).endsWith("|发送失败"));
		// The failed upload stops the report, so the server records nothing new.
		assertEquals(posted, Data.diaries.size());
		for (int i = 1; i <= 2; i++) {
			// List position i + 1 is index i of rows(). Both failed reports are stored locally
			// with post 0.
			DiaryVo dv = (DiaryVo) ((HeaderViewListAdapter) page.mPullRefreshListView.getRefreshableView().getAdapter()).getItem(i + 1);
			assertEquals(0, DiaryDBHelper.queryDiaryVoByPostTime(app, dv.getPostTime()).getPost());
		}
		// a photo deleted after it was taken: the report goes without it
		nd = compose();
		fillDaily(nd, NEW_FORM, "照片已删");
		type(nd, R.id.diary_new_form_multi_edit, "跟进");
		receivers(nd, NEW_TO, "王五");
		// The shot's file is deleted before sending. The report still goes, with no pictures.
		assertTrue(camera(nd, NEW_GRID, PNG).delete());
		click(nd, "完成");
		back(main, nd);
		waitFor("the report sent", () -> rows().get(1).startsWith("张三|今日工作：照片已删 ") && rows().get(1).endsWith("|回复：0"));
		assertEquals(0, lastPosted().pics.size());
	}

	@Test
	public void inputKeptWhenRecreated() {
		openList("zhangsan", 1, "日报");
		page.getView().findViewById(R.id.diary_fragment_ib_new).performClick();
		// Built through a controller, so the screen can be recreated below.
		ActivityController<NewDiaryActivity> c = Robolectric.buildActivity(NewDiaryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		fillDaily(c.get(), NEW_FORM, "拜访");
		choose(c.get(), NEW_FORM, "参与项目", "项目A", "项目B");
		receivers(c.get(), NEW_TO, "王五");
		// Recreating keeps the typed values, the choices and the receivers.
		c.recreate();
		NewDiaryActivity nd = c.get();
		field(nd, NEW_FORM, "参与项目").performClick();
		DiaryChoiceActivity ch = follow(nd, DiaryChoiceActivity.class);
		assertEquals("[✓项目A, ✓项目B, 项目C, 项目D]", items((ListView) ch.findViewById(R.id.new_diary_choice_activity_lv)).toString());
		click(nd, "返回");
		button(DialogInterface.BUTTON_POSITIVE);
		back(main, nd);
		String draft = "张三|今日工作：拜访 明日计划： 工作时长：2 工作状态：正常 参与项目：项目A,项目B 日期：";
		// 今日工作 appears once, so recreation did not duplicate the content.
		assertTrue(rows().get(1), rows().get(1).startsWith(draft) && rows().get(1).endsWith("|草稿") && rows().get(1).indexOf("今日工作") == rows().get(1).lastIndexOf("今日工作"));
		rowMenu(draft, 0);
		ActivityController<EditDiaryActivity> e = Robolectric.buildActivity(EditDiaryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		choose(e.get(), R.id.diary_activity_edit_ll_form, "工作状态", "延期");
		String day = text(e.get(), R.id.diary_new_form_date_tv_date);
		e.recreate();
		EditDiaryActivity ed = e.get();
		assertEquals("延期", text(field(ed, R.id.diary_activity_edit_ll_form, "工作状态"), R.id.diary_new_form_choice_tv_content));
		// The picked date text survives recreation, and the date row still opens its picker.
		assertEquals(day, text(ed, R.id.diary_new_form_date_tv_date));
		ed.findViewById(R.id.diary_new_form_date_tv_date).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		click(ed, "完成");
		back(main, ed);
		waitFor("sent", () -> rows().get(1).endsWith("|回复：0"));
		assertEquals("今日工作：拜访 明日计划： 工作时长：2 工作状态：延期 参与项目：项目A,项目B 日期：" + day, lastPosted().content);
	}

	/** Picks a date in the date row. */
	static void pickDate(View row, int year, int month, int day) {
		row.findViewById(R.id.diary_new_form_date_tv_date).performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dlg.updateDate(year, month, day);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work, so the row shows the date before it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String date(Activity a, int form, String header) {
		return text(field(a, form, header), R.id.diary_new_form_date_tv_date);
	}

	/** Two date rows: a date lands in the row tapped, also in a draft kept from before the form had dates. */
	@Test
	public void datesLandInTheRowTapped() {
		int edForm = R.id.diary_activity_edit_ll_form;
		// A date field 17 (截止) is added to the daily form after the app has it in use.
		Data.Field due = new Data.Field();
		due.id = 17;
		due.name = "f17";
		due.header = "截止";
		due.box = "datePicker";
		due.unit = "";
		due.checked = 1;
		due.choices = Collections.emptyList();
		for (Data.Form f : Data.forms)
			if (f.type == 1)
				f.fields.add(due);
		openList("zhangsan", 1, "日报");
		Diary draft = new Diary();
		draft.setFormType(1);
		draft.setIsMine(1);
		draft.setName("张三");
		draft.setContent("今日工作：盘点 ");
		// The draft is stored with post -2 and only tag f11, so it has no value for the new field.
		draft.setTagMap(new HashMap<String, String>(Collections.singletonMap("f11", "盘点")));
		draft.setPost(-2);
		draft.setPostTime(String.valueOf(System.currentTimeMillis()));
		draft.save(app);
		// Opening the list again loads the saved draft.
		openList("zhangsan", 1, "日报");
		NewDiaryActivity nd = compose();
		String today = date(nd, NEW_FORM, "截止");
		pickDate(field(nd, NEW_FORM, "日期"), 2026, 10, 3);
		// Picking 日期 leaves 截止 at its default date.
		assertEquals("2026.11.03|" + today, date(nd, NEW_FORM, "日期") + "|" + date(nd, NEW_FORM, "截止"));
		rowMenu("张三|今日工作：盘点", 0);
		EditDiaryActivity ed = follow(main, EditDiaryActivity.class);
		pickDate(field(ed, edForm, "截止"), 2026, 11, 24);
		pickDate(field(ed, edForm, "日期"), 2026, 9, 1);
		// The month counts from 0: 11 gives December and 9 gives October, and each date lands in
		// the row that was tapped.
		assertEquals("2026.10.01|2026.12.24", date(ed, edForm, "日期") + "|" + date(ed, edForm, "截止"));
	}

	/** A colleague without a title, shown in a row that showed another's. */
	@Test
	public void receiverRowShowsOnlyItsOwnTitle() {
		// 李四 gets an empty title.
		Data.user("lisi").position = "";
		openList("zhangsan", 1, "日报");
		NewDiaryActivity nd = compose();
		nd.findViewById(NEW_TO).performClick();
		DiaryReceiverActivity r = follow(nd, DiaryReceiverActivity.class);
		ListView lv = (ListView) r.findViewById(R.id.diary_activity_receiver_lv);
		ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		assertEquals("赵六（测试工程师）", texts(a.getView(1, null, lv)));
		// Row 2 reuses row 1's view, which showed 赵六's title; the reused row must show 李四 alone.
		assertEquals("李四", texts(a.getView(2, a.getView(1, null, lv), lv)));
	}
}
