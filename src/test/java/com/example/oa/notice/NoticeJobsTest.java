/*
 * Drives the notice screens end to end under Robolectric against the in-process oaserver.Data fake
 * server. Each test logs in, opens the notice list fragment, acts through real clicks, touches and
 * dialogs, and then checks both the rows as drawn and what the server stored. Rows are read back
 * as "title marker" strings, so an assertion can compare a whole list at once. A child screen is
 * taken from the next intent its parent started, rebuilt through a Parcel, and its result is
 * handed back by hand. Every start must therefore be followed by a matching back. Tests that need
 * the server to hold its answer keep the Data class monitor for as long as it must wait.
 */
package com.example.oa.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.oa.AppRun;
import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.util.TimeUtil;
import com.example.oa.vo.NavigateVo;
import com.example.oa.vo.WaitNTVo;
import com.example.oa.widget.XListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.orm.androrm.DatabaseAdapter;

import oaserver.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Jobs C1-C6: the notice list (menu item 公司通知 or the home notice row), reading, publishing, recipients, drafts, failed notices. */
public class NoticeJobsTest extends AppRun {
	/**
	 * Set by open or loginToMain at the start of each test; every child screen is started from it
	 * and results are handed back to it.
	 */
	private MainActivity main;
	/**
	 * The notice list fragment; rows, ptr and lv all read through its view, so open (or the same
	 * steps by hand) must run before any of them.
	 */
	private NoticeListFragment page;

	/** Logs in, opens the notice list from the menu (or the home dashboard's notice row) and waits for its first load. */
	private void open(String account, String pwd, boolean fromHome) {
		main = loginToMain(account, pwd);
		if (fromHome) {
			XListView home = (XListView) main.findViewById(R.id.home_fragment_list);
			// The home adapter fills asynchronously, so the wait polls homeRow until it stops
			// returning -1.
			waitFor("the home notice row", () -> homeRow(home) > 0);
			home.performItemClick(null, homeRow(home), 0);
		} else {
			menu(main, "公司通知");
		}
		// The main pager's position 1 holds the notice list, and the instance comes from the
		// adapter the pager already uses.
		page = (NoticeListFragment) main.mFragmentPagerAdapter.instantiateItem(main.mContainer, 1);
		// The first load counts as done once the fragment's view is attached and shown and the
		// pull-to-refresh header has stopped refreshing.
		waitFor("the notice list", () -> page.getView() != null && page.getView().isShown() && !ptr().isRefreshing());
	}

	/**
	 * Returns the adapter position of the first WaitNTVo whose getNoticeOrTask is 0. It returns -1
	 * when the adapter is null, empty or holds no such item, and open's wait relies on that -1.
	 */
	private static int homeRow(XListView home) {
		for (int i = 0; home.getAdapter() != null && i < home.getAdapter().getCount(); i++)
			if (home.getAdapter().getItem(i) instanceof WaitNTVo && ((WaitNTVo) home.getAdapter().getItem(i)).getNoticeOrTask() == 0) return i;
		return -1;
	}

	private PullToRefreshListView ptr() {
		return (PullToRefreshListView) page.getView().findViewById(R.id.notice_list_act_list);
	}

	private ListView lv() {
		return ptr().getRefreshableView();
	}

	/** The rows as the list draws them: "[本月]" for a header, else "title marker". */
	private List<String> rows() {
		List<String> out = new ArrayList<String>();
		ListAdapter a = lv().getAdapter();
		// Header and footer views are skipped, so index 0 of the result is the first data row and
		// tap must add the header count back.
		for (int i = lv().getHeaderViewsCount(); i < a.getCount() - lv().getFooterViewsCount(); i++) {
			// Each row is inflated afresh with a null convertView, so its text reflects the
			// adapter's current data rather than a recycled view.
			View v = a.getView(i, null, lv());
			if (a.getItem(i) instanceof NavigateVo) {
				out.add("[" + text(v, R.id.home_fragment_item0_text) + "]");
				continue;
			}
			// The time field is the default marker; the tests expect it to hold either a relative
			// time or 未读.
			String mark = text(v, R.id.notice_list_act_item_time);
			// Later checks overwrite earlier ones, so a visible draft flag wins over failed and
			// failed wins over sending.
			if (shown(v, R.id.notice_list_act_item_send)) mark = "发送中";
			if (shown(v, R.id.notice_list_act_item_fail)) mark = "发送失败";
			if (shown(v, R.id.notice_list_act_item_draft)) mark = "草稿";
			out.add(text(v, R.id.notice_list_act_item_title) + " " + mark);
		}
		return out;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps the notice row that starts with this title. */
	private void tap(String title) {
		List<String> r = rows();
		for (int i = 0; i < r.size(); i++)
			if (r.get(i).startsWith(title + " ")) {
				// The header count is added back because rows() started after the headers.
				lv().performItemClick(null, i + lv().getHeaderViewsCount(), 0);
				return;
			}
		throw new AssertionError("no row " + title + " in " + r);
	}

	/** Chooses an item of the row's action dialog. */
	private void choose(int item) {
		// The meaning of an index depends on the row kind. On a draft, 0 edits and 1 deletes. On a
		// failed notice, 0 resends, 1 edits and 2 deletes.
		shadowOf(dialog(main, "请选择")).clickOnItem(item);
	}

	/** Presses the positive button (保存, 确定) of the alert 提醒 that this screen shows. */
	private static void yes(Activity owner) {
		dialog(owner, "提醒").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the button posted before the caller checks the
		// outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen {@code from} started, built from a marshalled copy of its intent as Android hands extras over. */
	private static <T extends Activity> T start(Activity from, Class<T> expected) {
		// The start may be posted from a background callback, so the shadow is polled until it has
		// recorded one.
		waitFor(expected.getSimpleName() + " to be started", () -> shadowOf(from).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent, so each start can be read only once.
		Intent intent = copy(shadowOf(from).getNextStartedActivity());
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup drives create, start, resume and visible, so the child's views are ready when it
		// is returned.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static Intent copy(Intent intent) {
		// A null passes through, which lets back hand over a child that set no result intent.
		if (intent == null) return null;
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		// The parcel is rewound before reading; otherwise createFromParcel would start at the end
		// of the written data.
		p.setDataPosition(0);
		Intent c = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return c;
	}

	/** Hands a finished child screen's result to the screen that started it. */
	private static void back(Activity parent, Activity child) {
		// The child must already have called finish. The parent then receives the child's intent
		// as the request, its result code and a marshalled copy of its result data.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), copy(shadowOf(child).getResultIntent()));
	}

	/** Drags the list down from its top (refresh) or up at its end (load more), lets it go and waits for the load. */
	private void pull(boolean down) {
		drag(down);
		// The wait ends when the header stops refreshing, whether the load found rows or failed.
		waitFor("the load to end", () -> !ptr().isRefreshing());
	}

	/** The drag of {@link #pull} without the wait. */
	private void drag(boolean down) {
		ListView l = lv();
		// For load more, the inner list is first scrolled twenty half-heights so the library sees
		// its end; a refresh drags from the top as it is.
		for (int i = 0; !down && i < 20; i++)
			l.scrollListBy(l.getHeight() / 2);
		PullToRefreshListView p = ptr();
		// The touches run at x 100 from half height, 20 ms apart: a down, three moves and an up.
		// The y offsets are 0, 40, 50, 900 and 900, so a refresh moves from h/2 to h/2+900, and
		// load more covers the same distances upward.
		float y = p.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		float[] dy = { 0, 40, 50, 900, 900 };
		for (int i = 0; i < dy.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dy.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 100, y + (down ? dy[i] : -dy[i]), 0);
			p.dispatchTouchEvent(e);
			e.recycle();
		}
		// If the gesture fell short, this fails at once instead of letting pull time out.
		assertTrue(p.isRefreshing());
	}

	/** Opens the compose screen with + and types a title and content. */
	private ReleaseActivity compose(String title, String content) {
		// The + button is gone for non-admins (see onlyAdminsSeePublishButton), so compose needs
		// an admin login.
		page.getView().findViewById(R.id.notice_list_act_add).performClick();
		ReleaseActivity ra = start(main, ReleaseActivity.class);
		type(ra, R.id.notice_release_releasetitle, title);
		type(ra, R.id.notice_release_releasecontent, content);
		return ra;
	}

	/** Opens the recipient picker from the compose screen's range row. */
	private static DepmtSelectActivity picker(ReleaseActivity ra) {
		ra.findViewById(R.id.notice_release_range).performClick();
		return start(ra, DepmtSelectActivity.class);
	}

	/** The picker's rows as drawn: "[技术部]" for a header, else the name and "+" when ticked. */
	private static List<String> rows(DepmtSelectActivity d) {
		XListView l = (XListView) d.findViewById(R.id.notice_depmsel_act_list);
		List<String> out = new ArrayList<String>();
		for (int i = l.getHeaderViewsCount(); i < l.getAdapter().getCount() - l.getFooterViewsCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			// A row either is a CheckBox itself or holds one under
			// notice_staffsel_act_item_checkbox. A row with neither is a department header and is
			// shown in brackets.
			CheckBox c = v instanceof CheckBox ? (CheckBox) v : (CheckBox) v.findViewById(R.id.notice_staffsel_act_item_checkbox);
			out.add(c == null ? "[" + text(v, R.id.home_fragment_item0_text) + "]" : c.getText() + (c.isChecked() ? "+" : ""));
		}
		return out;
	}

	/** Taps picker rows by name. */
	private static void tick(DepmtSelectActivity d, String... names) {
		XListView l = (XListView) d.findViewById(R.id.notice_depmsel_act_list);
		for (String name : names) {
			// The rows are rebuilt before each tap, because ticking a row such as 全公司 changes how
			// other rows read.
			List<String> r = rows(d);
			// A name matches whether ticked or not; Math.max keeps whichever indexOf hit, since
			// the other gives -1.
			int i = Math.max(r.indexOf(name), r.indexOf(name + "+"));
			assertTrue(name + " in " + r, i >= 0);
			l.performItemClick(null, i + l.getHeaderViewsCount(), 0);
		}
	}

	private static void confirm(ReleaseActivity ra, DepmtSelectActivity d) {
		// The confirm button finishes the picker with its selection, which back then hands to the
		// compose screen.
		d.findViewById(R.id.notice_depmsel_act_confirm).performClick();
		back(ra, d);
	}

	/** Commits the compose screen and hands its result to the list. */
	private void commit(ReleaseActivity ra) {
		// The compose screen must finish on commit for back's assertion to hold;
		// titleAndContentLimits clicks commit directly to see the refusals.
		ra.findViewById(R.id.notice_release_act_commit).performClick();
		back(main, ra);
	}

	/** Publishes through the compose screen to the picked departments. */
	private void publish(String title, String... depts) {
		ReleaseActivity ra = compose(title, title + "的内容");
		DepmtSelectActivity d = picker(ra);
		tick(d, depts);
		confirm(ra, d);
		commit(ra);
	}

	private void waitRow(String row) {
		waitFor(row, () -> rows().contains(row));
	}

	/**
	 * A linear search of the fake server's list by title. It returns the first match or null, and
	 * c6 uses the null to show that a deleted notice is gone.
	 */
	private static Data.Notice server(String title) {
		for (Data.Notice n : Data.notices)
			if (n.title.equals(title)) return n;
		return null;
	}

	private NetworkInfo network(boolean on, NetworkInfo info) {
		// The previous active network is returned so a caller can restore it later with
		// network(true, was). Passing false leaves no active network.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo was = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? info : null);
		return was;
	}

	/** A notice the server holds for everyone; last = epoch seconds. */
	private static void notice(int id, long last, String title) {
		Data.Notice n = new Data.Notice();
		n.id = id;
		n.poster = 1;
		// time and last get the same epoch-second value; depts "all" with empty staff makes the
		// notice visible to every user.
		n.time = n.last = last;
		n.depts = "all";
		n.staff = "";
		n.title = title;
		n.content = title;
		Data.notices.add(n);
	}

	/**
	 * Calendar.add after setting day 1 rolls month and year together, so back 1 in January gives
	 * December 1 of the year before. Milliseconds are left as they were, but dividing by 1000
	 * drops them.
	 */
	private static long monthStart(int back) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.add(Calendar.MONTH, -back);
		return c.getTimeInMillis() / 1000;
	}

	@Test
	public void c1ListGroupsByMonthRefreshesAndLoadsMore() {
		// The server list starts empty so row counts are exact.
		Data.notices.clear();
		long now = System.currentTimeMillis() / 1000;
		// 通知3 and 通知5 at the first second of last month and of this month
		long[] at = { 0, monthStart(1) - 172800, monthStart(1) - 86400, monthStart(1), monthStart(1) + 3600, monthStart(0) };
		for (int i = 1; i <= 18; i++)
			notice(i, i <= 5 ? at[i] : now - 10 * (20 - i), "通知" + i);
		// Index 17 is notice 18. Adding reader 2, the logged-in account, makes only that row show
		// a time instead of 未读.
		Data.notices.get(17).readers.add(2);
		open("zhangsan", "123456", false);
		List<String> r = rows();
		String last = "[" + TimeUtil.getLastMonth() + "]";
		assertEquals(Arrays.asList("[本月]", "通知18 " + TimeUtil.convertTime(now - 20), "通知17 未读"), r.subList(0, 3));
		assertEquals(Arrays.asList("通知5 未读", last, "通知4 未读"), r.subList(14, 17));
		// The first load holds this month's header, notices 18 down to 5, last month's header and
		// notice 4. That is 17 rows and 15 notices, so older notices wait for load more.
		assertEquals(17, r.size());
		notice(19, now - 8, "通知19");
		notice(20, now - 6, "通知20");
		pull(true);
		// The refresh puts 19 and 20 above 18 under the existing month header rather than adding a
		// second one.
		assertEquals(Arrays.asList("[本月]", "通知20 未读", "通知19 未读", "通知18 " + TimeUtil.convertTime(now - 20)), rows().subList(0, 4));
		pull(true);
		notice(21, now + 60, "通知21"); // the server's clock is ahead of the phone's
		pull(true);
		// Row 0 is the header, so the future-stamped notice still comes first among the notices.
		assertEquals("通知21 未读", rows().get(1));
		pull(false);
		r = rows();
		assertEquals(Arrays.asList(last, "通知4 未读", "通知3 未读", "[更早]", "通知2 未读", "通知1 未读"), r.subList(r.size() - 6, r.size()));
		// Load more adds notice 3, the [更早] header, and notices 2 and 1. Those four, plus the
		// three refreshed notices, take 17 rows to 24.
		assertEquals(24, r.size());
	}

	@Test
	public void c2ReadNoticeFromHomeRowThenItShowsReadAndStaysCached() {
		// This account has the 销售部月度例会 notice unread on the server fixture and reaches the list
		// through the home row.
		open("zhangsan", "123456", true);
		Data.Notice n = server("销售部月度例会");
		assertTrue(rows().contains("销售部月度例会 未读"));
		tap("销售部月度例会");
		NoticeDetailActivity d = start(main, NoticeDetailActivity.class);
		// The detail's scroll view turns visible only once the content has arrived.
		waitFor("the notice", () -> d.findViewById(R.id.notice_detail_act_scroll).getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("销售部月度例会", "王建国", "销售部", n.content), Arrays.asList(text(d, R.id.notice_detail_act_content_title),
				text(d, R.id.notice_detail_act_content_name), text(d, R.id.notice_detail_act_content_scope), text(d, R.id.notice_detail_act_content_detail)));
		d.onBackPressed();
		back(main, d);
		// After the detail closes, the row shows the notice's time instead of 未读, and the server
		// has recorded reader 2.
		assertTrue(rows().contains("销售部月度例会 " + TimeUtil.convertTime(n.last)));
		assertTrue(n.readers.contains(2));
		// With no network, the second open must still fill the title, so the detail comes from
		// what was kept locally.
		network(false, null);
		tap("销售部月度例会");
		NoticeDetailActivity again = start(main, NoticeDetailActivity.class);
		waitFor("the cached notice", () -> text(again, R.id.notice_detail_act_content_title).equals("销售部月度例会"));
	}

	@Test
	public void c3AdminPublishesToDepartmentSendingThenSent() {
		open("admin", "admin123", false);
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.notice_list_act_add).getVisibility());
		ReleaseActivity ra = compose("年终总结会", "周五下午三点开会");
		DepmtSelectActivity d = picker(ra);
		tick(d, "销售部");
		confirm(ra, d);
		assertEquals("销售部", text(ra, R.id.notice_release_which));
		synchronized (Data.class) { // the server answers once the sending row was seen
			commit(ra);
			// The lock is still held here, so the row must read 发送中 before the server can answer.
			assertEquals(Arrays.asList("[本月]", "年终总结会 发送中"), rows().subList(0, 2));
		}
		// 刚刚 is the time marker of a notice just sent.
		waitRow("年终总结会 刚刚");
		Data.Notice n = server("年终总结会");
		// Picking 销售部 reaches the server as depts "2" with no staff, and poster is 1 for the admin
		// account.
		assertEquals(Arrays.asList("周五下午三点开会", "2", "", 1), Arrays.asList(n.content, n.depts, n.staff, n.poster));
	}

	@Test
	public void c4PickWholeCompanyDepartmentsAndSearchedStaff() {
		open("admin", "admin123", false);
		ReleaseActivity ra = compose("技术评审", "请准备材料");
		DepmtSelectActivity d = picker(ra);
		tick(d, "全公司");
		// Ticking 全公司 ticks every department, and the confirm label counts all four.
		assertEquals(Arrays.asList("全公司+", "技术部+", "销售部+", "总经理办公室+"), rows(d));
		assertEquals("确定(4)", text(d, R.id.notice_depmsel_act_confirm));
		// Ticking 全公司 again clears every department before the staff tab is opened.
		tick(d, "全公司");
		d.findViewById(R.id.notice_depmsel_act_staff).performClick();
		assertEquals(Arrays.asList("[技术部]", "赵六", "李四", "[销售部]"), rows(d).subList(0, 4));
		tick(d, "李四");
		// The search box narrows the staff rows to names containing the typed text, and the
		// department headers drop out.
		type(d, R.id.notice_depmsel_act_search, "张");
		assertEquals(Collections.singletonList("张三"), rows(d));
		tick(d, "张三");
		d.findViewById(R.id.notice_depmsel_act_depm).performClick();
		// On the department tab nothing is ticked after the clear, while the staff picks are kept.
		assertEquals(Arrays.asList("全公司", "技术部", "销售部", "总经理办公室"), rows(d));
		tick(d, "总经理办公室");
		// The label reads 1 with one department ticked, even though two staff are also ticked.
		assertEquals("确定(1)", text(d, R.id.notice_depmsel_act_confirm));
		d.findViewById(R.id.notice_depmsel_act_staff).performClick();
		// The staff tab keeps the search filter and the tick made under it.
		assertEquals(Collections.singletonList("张三+"), rows(d));
		confirm(ra, d);
		// The range text lists the staff in tick order, then the departments.
		assertEquals("李四,张三,总经理办公室", text(ra, R.id.notice_release_which));
		commit(ra);
		waitRow("技术评审 刚刚");
		// Departments and staff go to the server as id lists, with staff in tick order as "3,2".
		assertEquals(Arrays.asList("1", "3,2"), Arrays.asList(server("技术评审").depts, server("技术评审").staff));
	}

	@Test
	public void c5DraftSavedOnLeavingEditedPublishedAndDeleted() {
		open("admin", "admin123", false);
		ReleaseActivity ra = compose("草稿一", "未写完");
		// Leaving a compose screen with its fields filled asks whether to save a draft.
		ra.onBackPressed();
		assertEquals("是否保存草稿？", shadowOf(dialog(ra, "提醒")).getMessage().toString());
		yes(ra);
		back(main, ra);
		waitRow("草稿一 草稿");
		tap("草稿一");
		// On a draft, item 0 reopens it for editing with the saved content filled in.
		choose(0);
		ra = start(main, ReleaseActivity.class);
		assertEquals("未写完", text(ra, R.id.notice_release_releasecontent));
		type(ra, R.id.notice_release_releasetitle, "草稿二");
		ra.onBackPressed();
		yes(ra);
		back(main, ra);
		assertEquals(Arrays.asList("[本月]", "草稿二 草稿"), rows().subList(0, 2));
		// Saving under a new title replaces the reopened draft instead of adding a second one.
		assertFalse(rows().contains("草稿一 草稿"));
		tap("草稿二");
		choose(0);
		ra = start(main, ReleaseActivity.class);
		DepmtSelectActivity d = picker(ra);
		tick(d, "全公司");
		confirm(ra, d);
		commit(ra);
		waitRow("草稿二 刚刚");
		assertFalse(rows().contains("草稿二 草稿"));
		// Sending a draft removes its draft row, and 全公司 reaches the server as depts "all".
		assertEquals("all", server("草稿二").depts);
		// A draft with empty content is still saved.
		ra = compose("草稿三", "");
		ra.onBackPressed();
		yes(ra);
		back(main, ra);
		waitRow("草稿三 草稿");
		tap("草稿三");
		choose(1);
		// Item 1 on a draft asks for confirmation, and yes deletes it.
		yes(main);
		assertFalse(rows().contains("草稿三 草稿"));
		pull(true);
		// A refresh after the deletion must not bring the deleted draft back.
		assertEquals(Arrays.asList("[本月]", "草稿二 刚刚"), rows().subList(0, 2));
	}

	@Test
	public void c6FailedNoticeEditedResentAndDeleted() throws InterruptedException {
		open("admin", "admin123", false);
		// Clearing the admin flag on the server makes the next publish be refused, which leaves a
		// failed row and a 提示 alert.
		Data.user("admin").admin = 0;
		publish("季度会议", "销售部");
		waitRow("季度会议 发送失败");
		assertEquals("您没有发布通知的权限", shadowOf(dialog(main, "提示")).getMessage().toString());
		Data.user("admin").admin = 1;
		tap("季度会议");
		// On a failed row, item 1 reopens it in the compose screen titled 编辑通知.
		choose(1);
		ReleaseActivity ra = start(main, ReleaseActivity.class);
		assertEquals("编辑通知", text(ra, R.id.notice_release_act_title));
		type(ra, R.id.notice_release_releasetitle, "季度总结会议");
		commit(ra);
		pull(true);
		// Committing an edited failed notice only renames it; the row stays 发送失败 until it is
		// resent.
		assertEquals(Arrays.asList("[本月]", "季度总结会议 发送失败"), rows().subList(0, 2));
		tap("季度总结会议");
		// Item 0 resends the failed notice with its stored range.
		choose(0);
		waitRow("季度总结会议 刚刚");
		assertEquals("2", server("季度总结会议").depts);
		Thread.sleep(1100); // the sent notice's time is past, so a refresh would group a second copy of it
		pull(true);
		// Exactly one row of the sent notice may remain after the refresh.
		assertEquals(1, Collections.frequency(rows(), "季度总结会议 刚刚"));
		// With no network the publish fails before reaching the server.
		NetworkInfo net = network(false, null);
		publish("临时通知", "技术部");
		waitRow("临时通知 发送失败");
		network(true, net);
		tap("临时通知");
		choose(2);
		// Item 2 deletes the failed notice after confirmation; since it never reached the server,
		// there is none there afterwards.
		yes(main);
		pull(true);
		assertFalse(rows().toString().contains("临时通知"));
		assertEquals(null, server("临时通知"));
	}

	/** The stored rows of this notice. */
	private int stored(String title) {
		// Counts the local noticelistitems rows with this title. The title is placed inside a
		// quoted SQL literal as is, so titles passed here must not contain a single quote.
		Cursor c = DatabaseAdapter.getInstance(app).query("SELECT * FROM noticelistitems WHERE noticeTitle = '" + title + "'");
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void overlappingSendsAndRefreshesKeepEachNoticeOnce() throws InterruptedException {
		open("admin", "admin123", false);
		// Both publishes are queued while the lock holds back the server, so the two sends
		// overlap.
		synchronized (Data.class) { // both are sending when the first one fails
			publish("甲通知", "技术部");
			publish("乙通知", "销售部");
			Data.depts.remove(3);
		}
		waitRow("乙通知 刚刚");
		tasksDone();
		pull(true); // a refresh that found 乙 in the table first left the failed row for the next one
		List<String> r = rows();
		// The failed send must show once as failed and leave no sending row behind.
		assertTrue(r.toString(), r.contains("甲通知 发送失败") && !r.contains("甲通知 发送中"));
		// a refresh fetches a notice whose send has not been handed to the list yet
		publish("丙通知", "销售部");
		// The refresh flag and setMenuVisibility(true) start a list refresh while the send of 丙通知
		// has not yet been handed to the list.
		background();
		app.NoticeRefreshOrNo = true;
		page.setMenuVisibility(true);
		background();
		tasksDone();
		// The local table must hold 丙通知 exactly once after both paths have written it.
		assertEquals(1, stored("丙通知"));
	}

	@Test
	public void firstLoadOfflineThenRefreshShowsTheListAndEndsLoading() {
		main = loginToMain("zhangsan", "123456");
		NetworkInfo net = network(false, null);
		menu(main, "公司通知");
		page = (NoticeListFragment) main.mFragmentPagerAdapter.instantiateItem(main.mContainer, 1);
		// isShown is not awaited here; the failed first load only has to stop refreshing.
		waitFor("the failed load", () -> page.getView() != null && !ptr().isRefreshing());
		network(true, net);
		pull(true);
		assertTrue(rows().contains("销售部月度例会 未读"));
		// No loading ProgressDialog may still be showing after the refresh.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse("正在加载... left up", d instanceof ProgressDialog && d.isShowing());
	}

	@Test
	public void titleAndContentLimits() {
		open("admin", "admin123", false);
		ReleaseActivity ra = compose("年会", "");
		// Each case is title, content and the expected toast. The first case runs before any range
		// is picked, so the missing range is reported ahead of the valid title and content.
		String[][] cases = { { "年会", "x", "请确定通知范围" }, { "年", "x", "标题长度不能小于2" }, { chars(26), "x", "标题长度不能大于25" },
				{ "年会", "", "内容长度不能小于1" }, { "年会", chars(2001), "内容长度不能大于2000" } };
		for (int i = 0; i < cases.length; i++) {
			// The range is picked once before case 1 and kept for every later case.
			if (i == 1) {
				DepmtSelectActivity d = picker(ra);
				tick(d, "技术部");
				confirm(ra, d);
			}
			type(ra, R.id.notice_release_releasetitle, cases[i][0]);
			type(ra, R.id.notice_release_releasecontent, cases[i][1]);
			ra.findViewById(R.id.notice_release_act_commit).performClick();
			assertEquals(cases[i][2], ShadowToast.getTextOfLatestToast());
			// A refused commit keeps the compose screen open.
			assertFalse(ra.isFinishing());
		}
		type(ra, R.id.notice_release_releasetitle, chars(25));
		type(ra, R.id.notice_release_releasecontent, chars(2000));
		// 25 title characters and 2000 content characters are the largest accepted, and the
		// content reaches the server whole.
		commit(ra);
		waitRow(chars(25) + " 刚刚");
		assertEquals(2000, server(chars(25)).content.length());
	}

	private static String chars(int n) {
		// new char[n] holds n '\0' characters; replacing each gives n copies of 字.
		return new String(new char[n]).replace('\0', '字');
	}

	@Test
	public void onlyAdminsSeePublishButton() {
		open("zhangsan", "123456", false);
		// GONE rather than INVISIBLE: the button takes no space for a non-admin.
		assertEquals(View.GONE, page.getView().findViewById(R.id.notice_list_act_add).getVisibility());
	}

	@Test
	public void refreshWithFailedAndDraftRowsStillFetchesNewNotices() {
		open("admin", "admin123", false);
		ReleaseActivity ra = compose("一份草稿", "内容");
		ra.onBackPressed();
		yes(ra);
		back(main, ra);
		waitRow("一份草稿 草稿");
		NetworkInfo net = network(false, null);
		publish("没发出去", "技术部");
		waitRow("没发出去 发送失败");
		network(true, net);
		notice(2001, System.currentTimeMillis() / 1000 - 5, "别人发的通知");
		pull(true);
		List<String> r = rows();
		assertTrue(r.toString(), r.contains("别人发的通知 刚刚"));
		assertEquals(1, Collections.frequency(r, "一份草稿 草稿"));
		assertEquals(1, Collections.frequency(r, "没发出去 发送失败"));
	}

	/** The titles the list shows to this user. */
	private String titlesFor(String account) {
		// open logs in again with 123456, so every account passed here must have that password on
		// the server.
		open(account, "123456", false);
		tasksDone();
		return rows().toString();
	}

	@Test
	public void recipientScopeDepartmentsAndStaffOnlyAfterRescoping() {
		open("admin", "admin123", false);
		publish("销售部专题", "销售部");
		waitRow("销售部专题 刚刚");
		NetworkInfo net = network(false, null);
		// With no network this publish fails, and so does the next one, which is addressed to a
		// single staff member.
		publish("赵六专题", "全公司");
		waitRow("赵六专题 发送失败");
		ReleaseActivity ra = compose("技术部专题", "内容");
		DepmtSelectActivity d = picker(ra);
		d.findViewById(R.id.notice_depmsel_act_staff).performClick();
		tick(d, "王五");
		confirm(ra, d);
		commit(ra);
		waitRow("技术部专题 发送失败");
		network(true, net);
		tap("赵六专题");
		choose(1);
		ra = start(main, ReleaseActivity.class);
		d = picker(ra);
		// Ticking 全公司 again clears the whole-company range, leaving only the staff member picked
		// next.
		tick(d, "全公司");
		d.findViewById(R.id.notice_depmsel_act_staff).performClick();
		tick(d, "赵六");
		confirm(ra, d);
		// The range text shows only the staff member, so the department pick is gone.
		assertEquals("赵六", text(ra, R.id.notice_release_which));
		commit(ra);
		tap("赵六专题");
		choose(0);
		waitRow("赵六专题 刚刚");
		tap("技术部专题"); // from 王五 to 技术部
		choose(1);
		ra = start(main, ReleaseActivity.class);
		d = picker(ra);
		d.findViewById(R.id.notice_depmsel_act_staff).performClick();
		tick(d, "王五");
		// Switching tabs after unticking the staff member keeps that untick, so only the
		// department remains in the range.
		d.findViewById(R.id.notice_depmsel_act_depm).performClick();
		tick(d, "技术部");
		confirm(ra, d);
		assertEquals("技术部", text(ra, R.id.notice_release_which));
		commit(ra);
		tap("技术部专题");
		choose(0);
		waitRow("技术部专题 刚刚");
		// After rescoping from staff to department, the server gets depts "3" and an empty staff
		// list.
		assertEquals(Arrays.asList("3", ""), Arrays.asList(server("技术部专题").depts, server("技术部专题").staff));
		String wangwu = titlesFor("wangwu"), zhaoliu = titlesFor("zhaoliu");
		assertTrue(wangwu.contains("销售部专题") && !wangwu.contains("赵六专题"));
		// Each account sees only the notices addressed to it: the department notice reaches one
		// account and the staff-only notice the other.
		assertTrue(zhaoliu.contains("赵六专题") && !zhaoliu.contains("销售部专题"));
	}

	@Test
	public void loadMoreOfStoredRowsHandsThemToTheListOnTheMainThread() throws InterruptedException {
		for (int i = 1; i <= 16; i++)
			notice(100 + i, System.currentTimeMillis() / 1000 - 100 + i, "通知" + i);
		open("zhangsan", "123456", false);
		pull(false);
		// The first load more stored the older rows locally, so the reopened list's load more can
		// read them from the table.
		open("zhangsan", "123456", false); // the older rows are in the table now
		tasksDone();
		// AsyncTask's shared pool, used to see that the load task has started before the lock is
		// released.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		synchronized (DatabaseAdapter.class) { // the load waits for the table
			drag(false);
			waitFor("the load", () -> tasks.getActiveCount() > 0);
		}
		background();
		// The ListView's count must equal its adapter's; rows added without telling the list would
		// leave the two apart.
		assertEquals("rows the list was not told of", lv().getCount(), lv().getAdapter().getCount());
		waitFor("the load to end", () -> !ptr().isRefreshing());
		assertTrue(rows().toString(), rows().toString().contains("关于国庆节放假的通知"));
	}

	@Test
	public void noticeLeftWhileLoadingShowsNoAlert() {
		open("zhangsan", "123456", false);
		NoticeDetailActivity d;
		synchronized (Data.class) { // the notice's answer waits until the screen is left
			tap("销售部月度例会");
			d = start(main, NoticeDetailActivity.class);
			Dialog loading = ShadowDialog.getLatestDialog();
			// A touch outside the loading dialog cancels it.
			loading.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
			assertFalse(loading.isShowing());
			d.onBackPressed();
			// The notice is removed from the server before the held answer is released.
			Data.notices.remove(server("销售部月度例会"));
		}
		tasksDone();
		// The detail screen is finishing from the back press and stays that way after the task
		// ends.
		assertTrue(d.isFinishing());
		assertTrue(shown(d, "提示").isEmpty());
	}
}
