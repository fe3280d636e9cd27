/*
 * Drives the report screens end to end against the in-process server data held in Data. Each test
 * seeds reports with report(), signs in, and opens a report type's list from the menu or the home
 * dashboard. It then reads rows, details, search results and dialogs back as pipe-joined text
 * through shows(). Loads run on background tasks, so helpers wait with waitFor and idle the main
 * looper before asserting. Holding the Data class lock keeps a load from getting its answer, which
 * lets a test act while a load is in flight; signIn sets main and open sets page, and every later
 * helper reads them.
 */
package com.example.oa.diary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.oa.AppRun;
import com.example.oa.LoginActivity;
import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.bean.Diary;
import com.example.oa.util.DateUtil;
import com.example.oa.vo.DiaryVo;
import com.example.oa.vo.MenuEntityVo;
import com.example.oa.vo.WaitInfoVo;
import com.example.oa.widget.ImageViewTouchViewPager;
import com.orm.androrm.DatabaseAdapter;

import oaserver.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Jobs E1, E6, E7, E8: the report list (menu's 信息汇报 items or home rows), search by colleague, detail, replies. */
public class DiaryListJobsTest extends AppRun {
	private MainActivity main;
	private DiaryFragment page;
	/**
	 * The section title the list uses for last month, built the same way so the expected rows
	 * follow the calendar.
	 */
	private final String lastMonth = DateUtil.getLastMonthOfYear() + "月";

	/**
	 * Adds a type-1 report to the server's list and returns it so a test can add readers, replies
	 * or tags. Time and last get the same epoch seconds, title and date are empty, and the varargs
	 * become the receiver ids.
	 */
	private static Data.Diary report(int id, int from, long time, String content, Integer... to) {
		Data.Diary d = new Data.Diary();
		d.id = id;
		d.from = from;
		d.type = 1;
		d.time = d.last = time;
		d.title = d.date = "";
		d.content = content;
		d.to.addAll(Arrays.asList(to));
		Data.diaries.add(d);
		return d;
	}

	/**
	 * Epoch seconds the given number of seconds before now; for example ago(60) gives a report the
	 * list labels one minute old.
	 */
	private static long ago(int seconds) {
		return System.currentTimeMillis() / 1000 - seconds;
	}

	/**
	 * Replaces main with a fresh main screen, then blocks until the local noticestaff table holds
	 * five rows, so names and search suggestions resolve before the test goes on.
	 */
	private void signIn(String account, String pwd) {
		main = loginToMain(account, pwd);
		waitFor("the staff list", () -> {
			Cursor c = DatabaseAdapter.getInstance(app).query("SELECT * FROM noticestaff");
			int n = c.getCount();
			c.close();
			return n == 5;
		});
	}

	/** Taps the report type's row in the left menu, or on the home dashboard, and waits for its list. */
	private void open(String type, int listId) {
		ListView lv = (ListView) main.findViewById(listId);
		// The row appears only after the menu or dashboard has loaded, so position is polled until
		// it is found.
		waitFor("the row " + type, () -> position(lv, type) >= 0);
		lv.performItemClick(null, position(lv, type), 0);
		// Takes the fragment the pager adapter holds at this position so later helpers read that
		// page's list; settle then waits for it to load.
		page = (DiaryFragment) main.mFragmentPagerAdapter.instantiateItem(main.mContainer, main.infoReportTypeId + 10);
		settle();
	}

	private void open(String type) {
		open(type, R.id.main_left_fragment_list);
	}

	/**
	 * Returns the index of the first row whose menu entry name or dashboard type title equals
	 * type. Rows of other kinds compare against null and never match, and -1 means the row is not
	 * there yet.
	 */
	private static int position(ListView lv, String type) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (type.equals(o instanceof MenuEntityVo ? ((MenuEntityVo) o).getEntityName()
					: o instanceof WaitInfoVo ? ((WaitInfoVo) o).getInfoTypeTitle() : null))
				return i;
		}
		return -1;
	}

	/** Runs the app until the list has its rows and no refresh goes on. */
	private void settle() {
		// The one-second idle lets delayed main-thread posts run before any row is read.
		waitFor("the list", () -> page.getView() != null && adapter() != null && !page.mPullRefreshListView.isRefreshing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private ListView listView() {
		return page.mPullRefreshListView.getRefreshableView();
	}

	private DiaryAdapter adapter() {
		// The pull-to-refresh list wraps the report adapter for its header and footer views; this
		// is null until the fragment sets it, which settle relies on.
		HeaderViewListAdapter a = (HeaderViewListAdapter) listView().getAdapter();
		return a == null ? null : (DiaryAdapter) a.getWrappedAdapter();
	}

	/** The list: section titles in brackets and the reports' summaries. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter().getCount(); i++) {
			Object o = adapter().getItem(i);
			// Section items are not DiaryVo, so they show by their toString in brackets. Positions
			// here are those of the wrapped adapter, one less than the list's own, which is why
			// clicks add 1.
			rows.add(o instanceof DiaryVo ? ((DiaryVo) o).getContent() : "[" + o + "]");
		}
		return rows;
	}

	private String row(int i) {
		// Builds a fresh row view for wrapped position i, so the text is what the adapter would
		// show now, not a recycled on-screen view.
		return shows(adapter().getView(i, null, listView()));
	}

	/**
	 * Scrolls to the top and pulls down (refresh), or to the end and pulls up (load more); waits for the list. Until the
	 * load hands its rows over on the main thread, the list's adapter must keep the count the list was told of: a frame
	 * drawn meanwhile throws otherwise ("The content of the adapter has changed but ListView did not receive a notification").
	 */
	private void pull(boolean down) throws InterruptedException {
		// Selecting a row at either edge puts the list where a pull is taken as a refresh or a
		// load more.
		listView().setSelection(down ? 1 : listView().getCount() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View v = page.mPullRefreshListView;
		// The shared pool's active count shows when the load task has started.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		synchronized (Data.class) { // the load waits for the server
			long t = SystemClock.uptimeMillis();
			// The gesture starts 20 px inside the top or bottom edge, moves 400 px in ten steps of
			// 10 ms and lifts at 120 ms. Down drags toward the bottom for a refresh; up drags
			// toward the top for a load more.
			float y = down ? 20 : v.getHeight() - 20, dy = down ? 400 : -400;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
			for (int i = 1; i <= 10; i++)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y + dy * i / 10, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, y + dy, 0));
			// Waiting while still holding the lock makes sure the load is running but unanswered
			// when the lock is released.
			waitFor("the load", () -> tasks.getActiveCount() > 0);
		}
		background();
		// A mismatch here means the adapter's rows changed before the list was notified, the case
		// the method comment describes.
		assertEquals("rows the list was not told of", listView().getCount(), listView().getAdapter().getCount());
		settle();
	}

	/** Opens the report row's detail and waits for it to be filled. */
	private DiaryDetailActivity detail(String summary) {
		// indexOf gives a wrapped position, so 1 is added for the list's header; a summary that is
		// not shown gives -1 and clicks the header.
		listView().performItemClick(null, rows().indexOf(summary) + 1, 0);
		DiaryDetailActivity d = follow(main, DiaryDetailActivity.class);
		// The scroll view is shown only after the detail's load has filled it.
		waitFor("the detail", () -> d.findViewById(R.id.diary_detail_activity_scroll).isShown());
		return d;
	}

	/** Back from the detail to the list, which gets its result. */
	private void back(DiaryDetailActivity d) {
		d.onBackPressed();
		// Robolectric does not hand a finished activity's result back by itself, so it is passed
		// to main by hand, with the detail's own intent as the request.
		shadowOf(main).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
	}

	/** Types in the search box and picks the one suggestion with the keys. */
	private void search(String name) {
		AutoCompleteTextView actv = (AutoCompleteTextView) page.getView().findViewById(R.id.diary_fragment_actv_search);
		actv.setText(name);
		// setText starts filtering in the background; exactly one suggestion must appear before it
		// can be picked.
		waitFor("suggestions", () -> actv.getAdapter().getCount() == 1);
		actv.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		// Down selects the first suggestion and Enter picks it, as a keyboard user would; each key
		// is sent as a press and then a release.
		for (int key : new int[] { KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER }) {
			actv.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
			actv.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
		}
	}

	private static String text(Activity a, int id) {
		return shows(a.findViewById(id));
	}

	/** The rows of a list, as shows() reads each. */
	private static String items(Activity a, int id) {
		ListView lv = (ListView) a.findViewById(id);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(i > 0 ? "|" : "").append(shows(lv.getAdapter().getView(i, null, lv)));
		return sb.toString();
	}

	/** The visible texts of a view, joined by |. */
	private static String shows(View v) {
		// A hidden view counts as empty together with everything under it.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		// Views that are neither text nor groups give an empty string, and empty children add no
		// separator, so hidden parts leave no double bars.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String s = shows(((ViewGroup) v).getChildAt(i));
			sb.append(sb.length() > 0 && !s.isEmpty() ? "|" : "").append(s);
		}
		return sb.toString();
	}

	/** Whether a text view under v holds this text (the pull-up label, shown while pulling). */
	private static boolean has(View v, String text) {
		// Unlike shows, visibility is not checked here, so a label hidden by its parent still
		// matches; children are searched before the view itself.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (has(((ViewGroup) v).getChildAt(i), text))
				return true;
		return v instanceof TextView && ((TextView) v).getText().toString().equals(text);
	}

	@Test
	public void e1ListFromServerSectionsLoadMoreAndRefresh() throws InterruptedException {
		// A date 14 days into last month, so r3005 falls in the last-month section.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DateUtil.getFirstDayOfLastMonthTimeStamp());
		c.add(Calendar.DAY_OF_MONTH, 14);
		// r3001 to r3003 are 1199, 1198 and 1197 days old and r3004 a year old. Only r3004 comes
		// in the first page's older section; the rest come with load more.
		for (int i = 1; i <= 3; i++)
			report(3000 + i, 2, ago(86400 * (1200 - i)), "r" + (3000 + i), 4);
		report(3004, 2, ago(86400 * 365), "r3004", 4);
		report(3005, 2, c.getTimeInMillis() / 1000, "r3005", 4);
		// r3006 to r3013 are 8 down to 1 minutes old, so r3013 heads the current month section.
		for (int i = 6; i <= 13; i++)
			report(3000 + i, 2, ago(60 * (14 - i)), "r" + (3000 + i), 4);
		signIn("wangwu", "123456");
		open("日报");
		// The first load holds ten reports under three section titles.
		assertEquals("[[本月], r3013, r3012, r3011, r3010, r3009, r3008, r3007, r3006, [" + lastMonth + "], r3005, [更早], r3004]",
				rows().toString());
		assertEquals("张三|r3013|1分钟前|未读", row(1));

		// The first load more appends r3003 to r3001 after r3004, at positions 13 to 15. The
		// second finds nothing and leaves 16 rows with the end label.
		pull(false);
		assertEquals("[[更早], r3004, r3003, r3002, r3001]", rows().subList(11, 16).toString());
		pull(false);
		assertEquals(16, rows().size());
		assertTrue(has(page.mPullRefreshListView, "已显示全部内容"));

		// A report from another sender, 30 seconds old, shows as just now after a refresh.
		report(3014, 5, ago(30), "r3014", 4);
		pull(true);
		assertEquals("[[本月], r3014, r3013]", rows().subList(0, 3).toString());
		assertEquals("赵六|r3014|刚刚|未读", row(1));

		// Later, with these reports on the device: they show at once, then a refresh brings newer ones.
		report(3015, 5, ago(20), "r3015", 4);
		signIn("wangwu", "123456");
		open("日报");
		assertEquals("[[本月], r3015, r3014]", rows().subList(0, 3).toString());
		// The page shown again after the app asked for a refresh (timer or push).
		report(3016, 2, ago(10), "r3016", 4);
		// Going home and raising the app's refresh flag makes reopening the list load again, so
		// the newest report appears at the top.
		main.switchHome();
		main.myApp.DiaryRefreshOrNo = true;
		open("日报");
		assertEquals("[[本月], r3016, r3015]", rows().subList(0, 3).toString());
	}

	/** What a row shows per post state; unsent rows sit in 本月; a load more with drafts shown adds no row twice. */
	@Test
	public void rowsShowThePostStateAndLoadMoreSkipsShownRows() throws InterruptedException {
		// Sender 4 is the signed-in account, so r3303 shows as sent with its reply count. r3302 is
		// marked read by 4 and has one reply, while r3301 stays unread.
		report(3301, 2, ago(180), "unread", 4);
		Data.Diary read = report(3302, 5, ago(120), "read", 4);
		read.readers.add(4);
		read.replies.add(new String[] { "王五", "好", String.valueOf(ago(60)) });
		report(3303, 4, ago(60), "sent", 2);
		signIn("wangwu", "123456");
		String[] unsent = { "draft", "unedited", "failed", "sending" };
		long now = System.currentTimeMillis();
		// Four local reports with post states -2 to 1 and post times one millisecond apart, newest
		// first. The list shows them as draft, unedited, failed and sending in that order, all in
		// the current month section ahead of the server's rows.
		for (int i = 0; i < 4; i++) {
			Diary local = new Diary();
			local.setFormType(1);
			local.setIsMine(1);
			local.setName("王五");
			local.setContent(unsent[i]);
			local.setPost(i - 2);
			local.setPostTime(String.valueOf(now - i));
			local.save(app);
		}
		open("日报");
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < adapter().getCount(); i++)
			shown.add(row(i));
		assertEquals(Arrays.asList("本月", "王五|draft|草稿", "王五|unedited|未编辑", "王五|failed|发送失败", "王五|sending|正在发送…",
				"王五|sent|1分钟前|回复：0", "赵六|read|2分钟前|回复：1", "张三|unread|3分钟前|未读", lastMonth, "更早"), shown);
		// Load more must not add the shown rows again, so the count stays at ten with the end
		// label.
		pull(false);
		assertEquals(10, rows().size());
		assertTrue(has(page.mPullRefreshListView, "已显示全部内容"));
	}

	/** Others' reports match on the sender or the receivers, mine on the receivers (known once the detail was read). */
	@Test
	public void e6SearchByColleague() {
		// Account 2 is the sender of the first report and a receiver of the next two. A search for
		// it finds only the first until the other two details have been read.
		report(3201, 2, ago(240), "from zhangsan", 4);
		report(3202, 5, ago(180), "to zhangsan", 4, 2);
		report(3203, 4, ago(120), "mine to zhangsan", 2);
		report(3204, 4, ago(60), "mine to zhaoliu", 5);
		signIn("wangwu", "123456");
		open("日报");
		// Before any detail is read, only the report sent by the match is found.
		search("张");
		SearchResultActivity result = follow(main, SearchResultActivity.class);
		assertEquals("本月|张三|from zhangsan|4分钟前|未读|" + lastMonth + "|更早", items(result, R.id.diary_search_result_lv));
		((ListView) result.findViewById(R.id.diary_search_result_lv)).performItemClick(null, 1, 1);
		// Item 1 is the first row after the section title, and the detail gets that report in the
		// Diary extra.
		assertEquals(3201, ((DiaryVo) follow(result, DiaryDetailActivity.class).getIntent().getSerializableExtra("Diary")).getDiaryId());

		// Reading these two details tells the app their receivers, so the next search finds them
		// too.
		back(detail("to zhangsan"));
		back(detail("mine to zhangsan"));
		search("张三");
		result = follow(main, SearchResultActivity.class);
		assertEquals("本月|王五|mine to zhangsan|2分钟前|回复：0|赵六|to zhangsan|3分钟前|回复：0|张三|from zhangsan|4分钟前|未读|"
				+ lastMonth + "|更早", items(result, R.id.diary_search_result_lv));
		// A colleague with no report: the suggestion is picked, but no result screen starts.
		search("李四");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void e7DetailFieldsReceiversAddressPhotosCallAndLists() {
		// A report already in the server data. Three more receivers make four in all, shown as
		// three names and a count.
		Data.Diary d = Data.diaries.get(1);
		d.to.addAll(Arrays.asList(3, 4, 5));
		signIn("admin", "admin123");
		open("日报", R.id.home_fragment_list);
		assertTrue(row(1).endsWith("|未读"));
		DiaryDetailActivity detail = detail(d.content);
		assertEquals("日报详情", text(detail, R.id.diary_detail_activity_tv_title));
		assertEquals("张三|拨打电话", text(detail, R.id.diary_detail_activity_tv_poster) + "|" + text(detail, R.id.diary_detail_activity_rl_phone));
		// The time is the report's epoch seconds, formatted to the minute.
		assertEquals(DateFormat.format("yyyy.MM.dd kk:mm", d.time * 1000).toString(), text(detail, R.id.diary_detail_activity_tv_time));
		assertEquals("王建国,李四,王五...等4人", text(detail, R.id.diary_detail_activity_tv_receiver));
		assertEquals("北京市朝阳区建国路88号", text(detail, R.id.diary_detail_activity_tv_address));
		// The form's date field holds epoch seconds in tag f16 and shows as a day.
		String day = DateFormat.format("yyyy.MM.dd", Long.parseLong(d.tags.get("f16")) * 1000).toString();
		assertEquals("今日工作：|拜访客户三家|工作时长：|8|小时|工作状态：|正常|参与项目：|项目A,项目B,项目C,项目D|日期：|" + day,
				text(detail, R.id.diary_detail_activity_ll_form));
		assertTrue(text(detail, R.id.diary_detail_activity_ll_reply).startsWith("回复|（1）|收到，继续跟进|王建国|"));

		// Tapping the receivers opens the full list, and the multi-choice field's row opens its
		// values.
		detail.findViewById(R.id.diary_detail_activity_tv_receiver).performClick();
		Activity all = follow(detail, DiaryDetailMultiChoiceActivity.class);
		assertEquals("发送人|王建国|李四|王五|赵六", text(all, R.id.diary_detail_multi_choice_activity_tv_title) + "|"
				+ items(all, R.id.diary_detail_multi_choice_activity_lv));
		((View) detail.findViewById(R.id.diary_detail_form_choice_multi_iv).getParent()).performClick();
		all = follow(detail, DiaryDetailMultiChoiceActivity.class);
		assertEquals("参与项目|项目A|项目B|项目C|项目D", text(all, R.id.diary_detail_multi_choice_activity_tv_title) + "|"
				+ items(all, R.id.diary_detail_multi_choice_activity_lv));

		GridView photos = (GridView) detail.findViewById(R.id.diary_detail_activity_gridView);
		assertEquals(2, photos.getAdapter().getCount());
		photos.getAdapter().getView(1, null, photos).findViewById(R.id.grid_item_image_display_iv).performClick();
		DiaryDetailImageActivity viewer = follow(detail, DiaryDetailImageActivity.class);
		ImageViewTouchViewPager pager = (ImageViewTouchViewPager) viewer.findViewById(R.id.diary_detail_image_activity_pager);
		// Count and current item are packed into one number: 2 * 10 + 1 for two photos with the
		// second, index 1, shown.
		assertEquals("2 photos, the 2nd shown", 21, pager.getAdapter().getCount() * 10 + pager.getCurrentItem());

		detail.findViewById(R.id.diary_detail_activity_rl_phone).performClick();
		// The dialog lists the poster's number; picking it starts a dial intent rather than a
		// call.
		shadowOf(dialog(detail, "拨打电话")).clickOnItem(0);
		assertEquals("13800000002（张三）", shadowOf(dialog(detail, "拨打电话")).getItems()[0].toString());
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:13800000002", call.getAction() + " " + call.getDataString());

		back(detail);
		// After the detail was read, the row shows its reply count instead of the unread label.
		assertTrue(row(1).endsWith("|回复：1"));
	}

	@Test
	public void e8QuickReplyAndReply() {
		Data.Diary d = Data.diaries.get(1);
		signIn("admin", "admin123");
		open("日报");
		DiaryDetailActivity detail = detail(d.content);
		detail.findViewById(R.id.diary_detail_activity_tv_quick).performClick();
		// These are the five preset phrases; item 3 is the fourth, and it is copied into the reply
		// box.
		assertEquals("收到|好的，马上处理|已阅，辛苦了|请再补充一些细节|继续加油！", String.join("|", shadowOf(dialog(detail, "快捷回复")).getItems()));
		shadowOf(dialog(detail, "快捷回复")).clickOnItem(3);
		assertEquals("请再补充一些细节", text(detail, R.id.diary_detail_activity_edt_reply));
		detail.findViewById(R.id.diary_detail_activity_tv_reply).performClick();
		waitFor("the reply shown", () -> text(detail, R.id.diary_detail_activity_ll_reply).contains("请再补充一些细节|王建国|"));
		// The server now holds the reply as the second entry, with the replier's name first.
		assertEquals("王建国|请再补充一些细节", d.replies.get(1)[0] + "|" + d.replies.get(1)[1]);
		assertTrue(text(detail, R.id.diary_detail_activity_ll_reply).startsWith("回复|（2）|收到，继续跟进|王建国|"));
		// The box is cleared after sending.
		assertEquals("", text(detail, R.id.diary_detail_activity_edt_reply));
		back(detail);
		assertTrue(row(1).endsWith("|回复：2"));
	}

	/** My own report: no call button; a form without is_reply: no reply bar; an empty reply is refused; no phrases kept. */
	@Test
	public void detailRulesOwnReportAndReplies() {
		signIn("zhangsan", "123456");
		open("客户拜访");
		DiaryDetailActivity detail = detail(Data.diaries.get(2).content);
		assertEquals("张三|王建国", text(detail, R.id.diary_detail_activity_tv_poster) + "|" + text(detail, R.id.diary_detail_activity_tv_receiver));
		assertFalse(detail.findViewById(R.id.diary_detail_activity_rl_phone).isShown());
		assertEquals(1, ((GridView) detail.findViewById(R.id.diary_detail_activity_gridView)).getAdapter().getCount());
		assertFalse(detail.findViewById(R.id.diary_detail_activity_rl_bottom).isShown());
		back(detail);

		open("日报");
		detail = detail(Data.diaries.get(1).content);
		detail.findViewById(R.id.diary_detail_activity_tv_reply).performClick();
		// An empty box is refused with a toast, and the server keeps its single reply.
		assertEquals("请填写回复内容", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Data.diaries.get(1).replies.size());
		// With the local reply table emptied, quick reply has no phrases to offer.
		DatabaseAdapter.getInstance(app).exec("DELETE FROM reply");
		detail.findViewById(R.id.diary_detail_activity_tv_quick).performClick();
		assertEquals("暂无自定义回复，请添加", ShadowToast.getTextOfLatestToast());
	}

	/** The update page, opened by the activity in a browser the device has (not the one it names). */
	private static void updatePage(Activity from) {
		// Polls because the page opens after a background answer. The intent is implicit, with no
		// component, so the system chooses which browser handles it.
		waitFor("the update page", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent page = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " null", page.getAction() + " " + page.getComponent());
		assertTrue(page.getDataString().startsWith("http://oa-update.example/"));
	}

	/** A server that wants a newer version: a reply, a detail and a refresh open the update page. */
	@Test
	public void outdatedVersionOpensTheUpdatePage() throws InterruptedException {
		// A browser that handles http views is registered, because checkActivities(true) makes
		// starting an intent that no activity resolves fail.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addCategory(Intent.CATEGORY_DEFAULT);
		http.addDataScheme("http");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, http);
		shadowOf(app).checkActivities(true);
		report(3501, 2, ago(60), "r3501", 1);
		signIn("admin", "admin123");
		open("日报");
		DiaryDetailActivity detail = detail(Data.diaries.get(1).content);
		// Raising the server's minversion after the detail has loaded makes the next request, the
		// reply, meet the update demand.
		Data.set.put("minversion", "3.1.0");
		type(detail, R.id.diary_detail_activity_edt_reply, "好");
		detail.findViewById(R.id.diary_detail_activity_tv_reply).performClick();
		updatePage(detail);
		back(detail);
		// Opening another report and then refreshing each meet the same check.
		listView().performItemClick(null, rows().indexOf("r3501") + 1, 0);
		updatePage(follow(main, DiaryDetailActivity.class));
		pull(true);
		updatePage(main);
	}

	/** A detail left while it loads and another opened: each screen gets its own report. */
	@Test
	public void eachDetailGetsItsOwnReport() {
		report(3601, 2, ago(120), "first", 1).tags.put("f11", "甲");
		report(3602, 5, ago(60), "second", 1).tags.put("f11", "乙");
		signIn("admin", "admin123");
		open("日报");
		DiaryDetailActivity first, second;
		synchronized (Data.class) { // the loads wait for the server
			// Both details open while their loads are held; the first is left before its answer
			// comes.
			listView().performItemClick(null, rows().indexOf("first") + 1, 0);
			first = follow(main, DiaryDetailActivity.class);
			back(first);
			listView().performItemClick(null, rows().indexOf("second") + 1, 0);
			second = follow(main, DiaryDetailActivity.class);
		}
		View shown = first.findViewById(R.id.diary_detail_activity_scroll);
		// The first screen is finished, so its view is checked by visibility only; the second must
		// actually be shown.
		waitFor("both loads", () -> shown.getVisibility() == View.VISIBLE && second.findViewById(R.id.diary_detail_activity_scroll).isShown());
		// The second screen must show its own report's sender and form value, not the first's.
		assertEquals("赵六|今日工作：|乙", text(second, R.id.diary_detail_activity_tv_poster) + "|" + text(second, R.id.diary_detail_activity_ll_form));
	}

	/** Logs in with a main frame that the test can close (as leaving the app does). */
	private ActivityController<MainActivity> mainFrame(String account, String pwd) {
		LoginActivity login = login(account, pwd);
		waitFor("the main frame", () -> shadowOf(login).peekNextStartedActivity() != null);
		// Built through a controller so the test can drive pause, stop and destroy itself.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		main = c.get();
		dialog(main, "更新提示"); // the home's last load on a login: its update check
		tasksDone();
		return c;
	}

	/** The app left before a first load starts, and while one waits for an answer that fails. */
	@Test
	public void leavingTheAppWhileAListLoads() {
		ActivityController<MainActivity> c = mainFrame("wangwu", "123456");
		// The list's task is captured instead of run, so the activity can be destroyed before the
		// load starts.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		menu(main, "日报");
		// Restored so later tasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		c.pause().stop().destroy();
		assertFalse(held.isEmpty());
		// The held loads run after destroy, and the looper idle delivers their results to the gone
		// screen; the test fails only if that throws.
		for (Runnable load : held)
			load.run();
		shadowOf(Looper.getMainLooper()).idle();

		c = mainFrame("wangwu", "123456");
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		synchronized (Data.class) { // the load waits for the server
			menu(main, "日报");
			waitFor("the load", () -> tasks.getActiveCount() > 0);
			// Changing the account's rand makes the held answer fail, and the frame is destroyed
			// before the lock is released.
			Data.user("wangwu").rand = "expired";
			c.pause().stop().destroy();
		}
		tasksDone();
	}

	/** A report without content, shown in a row that held another report. */
	@Test
	public void reusedRowShowsNoOtherSummary() {
		report(3701, 2, ago(120), "有内容", 4);
		report(3702, 5, ago(60), "", 4);
		signIn("wangwu", "123456");
		open("日报");
		// A row view built for the report with content is handed back as the convert view for the
		// empty report's row. Its summary must not carry over, so only name, time and state
		// remain.
		View reused = adapter().getView(2, null, listView());
		assertEquals("赵六|1分钟前|未读", shows(adapter().getView(1, reused, listView())));
	}
}
