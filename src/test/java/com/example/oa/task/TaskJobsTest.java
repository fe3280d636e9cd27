/*
 * Robolectric tests that drive the task screens as a user reaches them. They cover list grouping
 * and paging, posting, drafts, failed sends with resend, edit and delete, the detail from the
 * server and then from the local cache, completion, editing, closing and the form's checks.
 * Helpers read each row as its joined visible text, make pull gestures and replay activity results
 * into parents. Some tests lock Data.class or DatabaseAdapter.class so the server or the local
 * table blocks, which freezes a load while its state is checked. Server records are seeded with
 * posted() and looked up with server() and task(); the net field keeps the network so
 * network(true) can restore it.
 */
package com.example.oa.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.oa.AppRun;
import com.example.oa.LoginActivity;
import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.contact.ContactDetailActivity;
import com.example.oa.vo.StaffItemVo;
import com.example.oa.vo.WaitNTVo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.orm.androrm.DatabaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import oaserver.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs D1-D8 (tasks) as a user reaches them: the menu, the home dashboard, a contact's detail. */
public class TaskJobsTest extends AppRun {

	// ---- reaching and reading the screens

	/** Clicks the first row whose adapter item matches. */
	static void click(ListView lv, Predicate<Object> item) {
		// Positions here are adapter positions, headers included; null items are skipped before
		// the predicate runs.
		for (int p = 0; p < lv.getAdapter().getCount(); p++)
			if (lv.getAdapter().getItem(p) != null && item.test(lv.getAdapter().getItem(p))) {
				lv.performItemClick(null, p, p);
				return;
			}
		// On no match, the failure message lists what the rows show, for diagnosis.
		fail("no such row in " + rows(lv));
	}

	static PullToRefreshListView ptr(MainActivity main) {
		return (PullToRefreshListView) main.findViewById(R.id.task_list_act_list);
	}

	/** 我的任务 from the menu, once its load is done. */
	static ListView tasks(MainActivity main) {
		menu(main, "我的任务");
		return loaded(main);
	}

	static ListView loaded(MainActivity main) {
		ListView lv = ptr(main).getRefreshableView();
		// Waits both for the refresh to end and for at least one content row, because a finished
		// load with headers only would still count as empty.
		waitFor("the task list", () -> !ptr(main).isRefreshing() && rows(lv).size() > 0);
		return lv;
	}

	/** What each row of a list shows, its visible texts joined. */
	static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<String>();
		// Header and footer positions are skipped, so index 0 is the first content row; tap() adds
		// the header count back.
		for (int p = lv.getHeaderViewsCount(); p < lv.getAdapter().getCount() - lv.getFooterViewsCount(); p++)
			out.add(text(lv.getAdapter().getView(p, null, lv)).trim());
		return out;
	}

	/**
	 * Walks the tree depth-first: an invisible view contributes nothing, children included, and
	 * each visible TextView adds its text and a space, so texts "a" and "b" give "a b ", which
	 * rows() trims.
	 */
	static String text(View v) {
		String s = "";
		if (v.getVisibility() != View.VISIBLE)
			return s;
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static String row(ListView lv, String part) {
		// Matching is by substring, so a part found in several rows returns the first row; null
		// means no row.
		for (String r : rows(lv))
			if (r.contains(part))
				return r;
		return null;
	}

	static void tap(ListView lv, String part) {
		List<String> r = rows(lv);
		for (int i = 0; i < r.size(); i++)
			if (r.get(i).contains(part)) {
				// The index in rows() plus the header count is the adapter position; the id passed
				// is always 0.
				lv.performItemClick(null, i + lv.getHeaderViewsCount(), 0);
				return;
			}
		fail(part + " not in " + r);
	}

	static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean visible(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	static void press(Activity a, int id) {
		// performClick returns true only when a click listener ran, so this also asserts that the
		// view is wired.
		assertTrue(a.findViewById(id).performClick());
	}

	/** The finished {@code child} hands its result to {@code parent}, as Android does. */
	static void back(Activity parent, Activity child) {
		// Waits for the child to finish, then replays its result with the intent that started it,
		// which keeps the parent's request matching.
		waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Picks an item of the menu (请选择) that {@code owner} shows. */
	static void choose(Activity owner, int item) {
		shadowOf(dialog(owner, "请选择")).clickOnItem(item);
		// Idling runs what the item's handler posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the question (提醒) that {@code owner} asks with its positive button. */
	static void confirm(Activity owner) {
		dialog(owner, "提醒").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A pull of the list, down (refresh) or up (load more), as a finger does it. */
	static void pull(PullToRefreshListView ptr, boolean down) {
		ListView lv = ptr.getRefreshableView();
		// Selecting position 0 or count-2 puts the list at its top or bottom; the measure and
		// layout at the current size apply that selection before the gesture.
		lv.setSelection(down ? 0 : lv.getCount() - 2);
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		long t = SystemClock.uptimeMillis();
		float y = down ? 20 : ptr.getHeight() - 20;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		// Eight moves of 60px, all stamped at time t, then UP at 480px: a downward pull goes
		// 20→80…500, and an upward one mirrors it from 20px above the bottom.
		for (int i = 1; i <= 8; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y + (down ? 60 : -60) * i, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, y + (down ? 480 : -480), 0));
	}

	/**
	 * A pull whose load waits for the table until the pull has started it. Once the load has read the table, the list
	 * must still hold the rows it was told of: a frame drawn then would throw.
	 */
	void heldPull(MainActivity main, boolean down) throws InterruptedException {
		// Earlier tasks are drained first, so the active count seen below belongs only to this
		// pull's load.
		tasksDone();
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ListView lv = ptr(main).getRefreshableView();
		// Holding the table's lock lets the pull start its load while the load cannot read; the
		// wait proves a pool thread is running before the lock is released.
		synchronized (DatabaseAdapter.class) {
			pull(ptr(main), down);
			waitFor("the load", () -> tasks.getActiveCount() > 0);
		}
		background();
		assertEquals("rows the list was not told of", lv.getCount(), lv.getAdapter().getCount());
		waitFor("the load to end", () -> !ptr(main).isRefreshing());
	}

	/**
	 * The active network saved by network(false); network(true) restores it.
	 */
	private NetworkInfo net;

	void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Calls must alternate, starting with off, for on to bring back the saved network; on
		// before any off sets null.
		if (!on)
			net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? net : null);
	}

	// ---- the new-task screen and the server

	/** Picks a receiver in StaffSelectActivity, searching by name as a user does. */
	static void receiver(Activity form, String name) {
		press(form, R.id.task_new_range);
		StaffSelectActivity ssa = follow(form, StaffSelectActivity.class);
		type(ssa, R.id.task_staffsel_act_search, name);
		// The search filters the staff list first, so the tap by name hits the matching person.
		tap((ListView) ssa.findViewById(R.id.task_staffsel_act_list), name);
		back(form, ssa);
	}

	/** Picks a deadline in the date dialog; returns the local midnight of that day in seconds. */
	static long deadline(Activity form, int daysAhead) {
		// The target day is today plus daysAhead; the picker is set to that date and confirmed,
		// then idled so the form applies it.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, daysAhead);
		press(form, R.id.task_new_time_item);
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// set(y,m,d,0,0,0) keeps getInstance's milliseconds, but the division by 1000 drops them,
		// so daysAhead=3 yields local midnight three days ahead in whole seconds.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		return c.getTimeInMillis() / 1000;
	}

	static void fill(Activity form, String title, String content) {
		type(form, R.id.task_new_newtitle, title);
		type(form, R.id.task_new_newcontent, content);
	}

	static Data.Task server(String title) {
		// Iterates over a copy of the server list, so records added or removed by server threads
		// do not disturb the scan; the first match wins and null means none.
		for (Data.Task t : new ArrayList<Data.Task>(Data.tasks))
			if (t.title.equals(title))
				return t;
		return null;
	}

	static Data.Task task(int id) {
		for (Data.Task t : new ArrayList<Data.Task>(Data.tasks))
			if (t.id == id)
				return t;
		return null;
	}

	/** Posts a task to 张三 with +; returns the rows shown while it is sending, which the list builds from the rows it holds. */
	static List<String> sending(MainActivity main, ListView lv, String title) {
		press(main, R.id.task_list_act_add);
		NewTaskActivity nta = follow(main, NewTaskActivity.class);
		receiver(nta, "张三");
		deadline(nta, 3);
		fill(nta, title, "内容");
		press(nta, R.id.task_new_act_commit);
		// With the lock held the server cannot answer, so the rows read here show the new task
		// still sending, alongside the rows the list already held.
		synchronized (Data.class) { // the server answers once the rows were read
			back(main, nta);
			return rows(lv);
		}
	}

	/** A task the admin posted to zhangsan, as the server holds it. */
	static void posted(int id, String title) {
		Data.Task t = new Data.Task();
		t.id = id;
		t.from = 1;
		t.to = 2;
		// time and last rise with id, so a higher id is newer: id 101 is now-19899 and id 116 is
		// now-19884.
		t.time = t.last = System.currentTimeMillis() / 1000 - 20000 + id;
		// Five days ahead, so the list shows five days left.
		t.deadline = System.currentTimeMillis() / 1000 + 86400 * 5;
		t.title = title;
		t.content = title;
		Data.tasks.add(t);
	}

	/** The task's detail, opened from the list. */
	static TaskDetailActivity detail(MainActivity main, ListView lv, String title) {
		tap(lv, title);
		TaskDetailActivity tda = follow(main, TaskDetailActivity.class);
		// The scroll view shows only once the detail has loaded, so callers can read fields right
		// away.
		waitFor("the detail", () -> visible(tda, R.id.task_detail_act_scroll));
		return tda;
	}

	// ---- the jobs

	@Test
	public void d1ListGroupsDaysLeftRefreshAndLoadMore() throws InterruptedException {
		// Ids 101..116, all posted to the logged-in user and all open.
		for (int i = 1; i <= 16; i++)
			posted(100 + i, "批量任务" + i);
		MainActivity main = loginToMain("zhangsan", "123456");
		ListView lv = tasks(main);
		List<String> r = rows(lv);
		// Row 0 is the open-group header, and the first page holds 15 task rows under it, the
		// newest being id 116.
		assertEquals("未完成", r.get(0));
		assertEquals(15, r.size() - 1);
		assertEquals("王建国指派给我 批量任务16 剩余5天", row(lv, "批量任务16"));

		pull(ptr(main), false);
		waitFor("older tasks", () -> row(lv, "提交季度报表") != null && !ptr(main).isRefreshing());
		// Load more adds older tasks: 18 tasks plus two group headers make 20 rows.
		assertEquals(18 + 2, rows(lv).size());
		assertTrue(row(lv, "整理客户资料").endsWith("剩余3天"));
		List<String> all = rows(lv);
		// The done group comes last with its header; the done task's deadline passed yesterday, so
		// it shows a date instead of days left.
		assertEquals("已完成", all.get(all.size() - 2));
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals("王建国指派给我 提交季度报表 " + DateFormat.format("yyyy-MM-dd", end), all.get(all.size() - 1));

		pull(ptr(main), false);
		// A second load more finds nothing older and leaves 20 rows.
		waitFor("a load more with nothing older to end", () -> !ptr(main).isRefreshing());
		assertEquals(20, rows(lv).size());
		network(false); // a refresh without an answer shows the stored rows
		heldPull(main, true);
		network(true);

		// Id 300 is newest, so after the refresh it sits at index 1, right under the open header.
		posted(300, "新到任务");
		pull(ptr(main), true);
		waitFor("the refresh", () -> row(lv, "新到任务") != null && !ptr(main).isRefreshing());
		assertEquals("王建国指派给我 新到任务 剩余5天", rows(lv).get(1));

		// A new login reads its list from the local table, so the held load more must serve the
		// older tasks from there.
		MainActivity next = loginToMain("zhangsan", "123456"); // the older tasks are in the table now
		ListView again = tasks(next);
		heldPull(next, false);
		assertNotNull(row(again, "提交季度报表"));
	}

	@Test
	public void d2AdminPostsTaskThatReachesReceiver() {
		MainActivity main = loginToMain("admin", "admin123");
		ListView lv = tasks(main);
		press(main, R.id.task_list_act_add);
		NewTaskActivity nta = follow(main, NewTaskActivity.class);
		receiver(nta, "张三");
		assertEquals("张三", label(nta, R.id.task_new_range_receive));
		// The returned midnight must match the deadline the server stores, and the four days left
		// shown in both users' rows.
		long end = deadline(nta, 4);
		fill(nta, "拜访新客户", "下周拜访三家新客户。");
		press(nta, R.id.task_new_act_commit);
		back(main, nta);
		waitFor("the task on the server", () -> server("拜访新客户") != null);
		Data.Task t = server("拜访新客户");
		assertEquals(2, t.to);
		assertEquals(end, t.deadline);
		assertEquals("下周拜访三家新客户。", t.content);
		waitFor("the sent row", () -> "我指派给张三 拜访新客户 剩余4天".equals(row(lv, "拜访新客户")));

		MainActivity his = loginToMain("zhangsan", "123456");
		assertEquals("王建国指派给我 拜访新客户 剩余4天", row(tasks(his), "拜访新客户"));
	}

	@Test
	public void d3TaskFromContactDetail() {
		LoginActivity login = login("admin", "admin123");
		// The main frame is built by hand so its controller can later pause and resume it.
		waitFor("the main frame", () -> shadowOf(login).peekNextStartedActivity() != null);
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		MainActivity main = ctl.get();
		menu(main, "通讯录");
		ListView contacts = (ListView) main.findViewById(R.id.contact_fragment_lv);
		waitFor("the contacts", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > 3);
		click(contacts, o -> o instanceof StaffItemVo && "王五".equals(((StaffItemVo) o).name));
		ContactDetailActivity cd = follow(main, ContactDetailActivity.class);
		press(cd, R.id.contact_detail_btn_assign_task);
		NewTaskActivity nta = follow(cd, NewTaskActivity.class);
		assertEquals("王五", label(nta, R.id.task_new_range_receive));
		// Opened from a contact, the receiver is fixed and the picker is disabled.
		assertFalse(nta.findViewById(R.id.task_new_range).isEnabled());
		long end = deadline(nta, 2);
		fill(nta, "整理报价单", "整理本季度报价单。");
		press(nta, R.id.task_new_act_commit);
		// No result is handed back here; instead main is paused and resumed, and its list is then
		// waited on for the new row.
		assertTrue(nta.isFinishing());

		ctl.pause().resume();
		ListView lv = ptr(main).getRefreshableView();
		waitFor("the task on the server", () -> server("整理报价单") != null);
		// Receiver id 4 is the contact picked from the directory.
		assertEquals(4, server("整理报价单").to);
		assertEquals(end, server("整理报价单").deadline);
		waitFor("its row", () -> "我指派给王五 整理报价单 剩余2天".equals(row(lv, "整理报价单")));
	}

	@Test
	public void d4DraftThenSend() {
		MainActivity main = loginToMain("admin", "admin123");
		ListView lv = tasks(main);
		press(main, R.id.task_list_act_add);
		NewTaskActivity nta = follow(main, NewTaskActivity.class);
		receiver(nta, "赵六");
		fill(nta, "测试计划", "");
		// Leaving with unsaved input asks whether to save a draft; confirming saves it and the row
		// shows the draft state.
		press(nta, R.id.task_new_back);
		assertEquals("是否保存草稿？", shadowOf(dialog(nta, "提醒")).getMessage());
		confirm(nta);
		back(main, nta);
		waitFor("the draft row", () -> "我指派给赵六 测试计划 草稿".equals(row(lv, "测试计划")));

		tap(lv, "测试计划");
		// Item 0 on a draft reopens it in the form, with its title kept.
		choose(main, 0);
		NewTaskActivity again = follow(main, NewTaskActivity.class);
		assertEquals("测试计划", label(again, R.id.task_new_newtitle));
		long end = deadline(again, 1);
		// A deadline is added and the draft saved again, so the later reopening must show both
		// receiver and deadline.
		press(again, R.id.task_new_back);
		confirm(again);
		back(main, again);
		// The list shown while another task is sending still holds the existing tasks; tasksDone
		// then lets that post finish.
		assertTrue(sending(main, lv, "新任务").toString().contains("准备产品演示"));
		tasksDone();
		pull(ptr(main), true);
		waitFor("the refresh", () -> !ptr(main).isRefreshing());

		tap(lv, "测试计划");
		choose(main, 0);
		NewTaskActivity edit = follow(main, NewTaskActivity.class);
		assertEquals("赵六", label(edit, R.id.task_new_range_receive));
		assertEquals(DateFormat.format("yyyy-MM-dd", end * 1000), label(edit, R.id.task_new_time));
		type(edit, R.id.task_new_newcontent, "写出下版本的测试计划。");
		press(edit, R.id.task_new_act_commit);
		back(main, edit);
		waitFor("the task on the server", () -> server("测试计划") != null);
		assertEquals(5, server("测试计划").to);
		waitFor("the sent row", () -> "我指派给赵六 测试计划 剩余1天".equals(row(lv, "测试计划")));
		// Exactly one row has this title, so sending the draft replaced its row instead of adding
		// a second one.
		assertEquals(1, rows(lv).stream().filter(x -> x.contains("测试计划")).count());

		// a draft without a receiver asks for one when it is sent
		press(main, R.id.task_list_act_add);
		NewTaskActivity none = follow(main, NewTaskActivity.class);
		fill(none, "无人任务", "内容");
		press(none, R.id.task_new_back);
		confirm(none);
		back(main, none);
		waitFor("the draft row", () -> row(lv, "无人任务") != null);
		tap(lv, "无人任务");
		choose(main, 0);
		NewTaskActivity draft = follow(main, NewTaskActivity.class);
		// With a deadline but no receiver, the commit is refused with a toast and the form stays
		// open.
		deadline(draft, 2);
		press(draft, R.id.task_new_act_commit);
		assertEquals("请确定任务接收者", ShadowToast.getTextOfLatestToast());
		assertFalse(draft.isFinishing());
	}

	@Test
	public void d4FailedTaskResendEditAndDelete() {
		MainActivity main = loginToMain("admin", "admin123");
		ListView lv = tasks(main);
		// With no network both posts fail, and each gets a failed row once its load ends.
		network(false);
		for (String title : new String[] { "离线任务一", "离线任务二" }) {
			press(main, R.id.task_list_act_add);
			NewTaskActivity nta = follow(main, NewTaskActivity.class);
			receiver(nta, "张三");
			deadline(nta, 3);
			fill(nta, title, "内容");
			press(nta, R.id.task_new_act_commit);
			back(main, nta);
			waitFor("the failed row", () -> ("我指派给张三 " + title + " 发送失败").equals(row(lv, title)) && !ptr(main).isRefreshing());
		}
		network(true);

		tap(lv, "离线任务一");
		// Item 1 on a failed task edits it; the saved edit keeps the failed state without sending,
		// even though the network is back.
		choose(main, 1);
		NewTaskActivity edit = follow(main, NewTaskActivity.class);
		type(edit, R.id.task_new_newtitle, "离线任务甲");
		press(edit, R.id.task_new_act_commit);
		back(main, edit);
		assertEquals("我指派给张三 离线任务甲 发送失败", row(lv, "离线任务甲"));
		assertEquals("我指派给张三 离线任务二 发送失败", row(lv, "离线任务二"));
		// While a third task is sending, the other failed row stays in the list.
		assertTrue(sending(main, lv, "离线任务三").contains("我指派给张三 离线任务二 发送失败"));
		tasksDone();

		tap(lv, "离线任务甲");
		// Item 0 resends; the row then shows days left and the task is on the server.
		choose(main, 0);
		waitFor("the resent task", () -> server("离线任务甲") != null && row(lv, "离线任务甲").endsWith("剩余3天"));
		tap(lv, "离线任务二");
		// Item 2 deletes after the confirm; a refresh shows the deleted task is not restored and
		// the resent one remains.
		choose(main, 2);
		confirm(main);
		assertNull(row(lv, "离线任务二"));
		pull(ptr(main), true);
		waitFor("the refresh", () -> !ptr(main).isRefreshing());
		assertNull(row(lv, "离线任务二"));
		assertNotNull(row(lv, "离线任务甲"));
	}

	@Test
	public void d5DetailFromServerThenCache() {
		MainActivity main = loginToMain("admin", "admin123");
		ListView lv = tasks(main);
		TaskDetailActivity tda = detail(main, lv, "准备产品演示");
		assertEquals("准备产品演示", label(tda, R.id.task_detail_act_name_value));
		assertEquals("王建国", label(tda, R.id.task_detail_act_release_value));
		assertEquals("王五", label(tda, R.id.task_detail_act_receive_value));
		assertEquals("为下周客户拜访准备产品演示。", label(tda, R.id.task_detail_act_content));
		// The poster sees the modify action on their own task.
		assertTrue(visible(tda, R.id.task_detail_act_modify));

		// Offline, a second opening of the detail must come from the local cache with the same
		// content and receiver.
		network(false);
		tda.finish();
		TaskDetailActivity cached = detail(main, lv, "准备产品演示");
		assertEquals("为下周客户拜访准备产品演示。", label(cached, R.id.task_detail_act_content));
		assertEquals("王五", label(cached, R.id.task_detail_act_receive_value));
	}

	@Test
	public void d6ReceiverCompletesFromHomeRow() {
		MainActivity main = loginToMain("zhangsan", "123456");
		ListView home = (ListView) main.findViewById(R.id.home_fragment_list);
		waitFor("the home task row", () -> home.getAdapter().getCount() > 2 && rows(home).toString().contains("整理客户资料"));
		// Clicks the first home item that is a task (getNoticeOrTask()==1); it leads to the task
		// list.
		click(home, o -> o instanceof WaitNTVo && ((WaitNTVo) o).getNoticeOrTask() == 1);
		ListView lv = loaded(main);
		TaskDetailActivity tda = detail(main, lv, "整理客户资料");
		// Finishing opens the remark screen, and results are replayed in chain: remark → detail →
		// main.
		press(tda, R.id.task_detail_act_finish_btn);
		RemarkActivity rma = follow(tda, RemarkActivity.class);
		type(rma, R.id.notice_release_releasecontent, "资料已录入。");
		press(rma, R.id.task_remark_act_commit);
		back(tda, rma);
		back(main, tda);
		// Task 2 is marked ended on the server and stores the remark.
		assertEquals(1, task(2).end);
		assertEquals("资料已录入。", task(2).remark);
		List<String> r = rows(lv);
		// The done header comes before the row, so the completed task moved into the done group.
		assertTrue(r.toString(), r.indexOf("已完成") < r.indexOf(row(lv, "整理客户资料")));

		MainActivity poster = loginToMain("admin", "admin123");
		ListView his = tasks(poster);
		// The poster sees the same grouping and reads the receiver's remark in the detail.
		assertTrue(rows(his).indexOf("已完成") < rows(his).indexOf(row(his, "整理客户资料")));
		assertEquals("资料已录入。", label(detail(poster, his, "整理客户资料"), R.id.task_detail_act_relati1_description));
	}

	@Test
	public void d7PosterEditsTask() {
		MainActivity main = loginToMain("admin", "admin123");
		ListView lv = tasks(main);
		TaskDetailActivity tda = detail(main, lv, "准备产品演示");
		press(tda, R.id.task_detail_act_modify);
		// Item 0 of the modify menu opens the edit screen, whose results go back through the
		// detail to main.
		choose(tda, 0);
		EditTaskActivity eta = follow(tda, EditTaskActivity.class);
		assertEquals("准备产品演示", label(eta, R.id.task_new_newtitle));
		receiver(eta, "赵六");
		type(eta, R.id.task_new_newtitle, "准备产品演示文稿");
		press(eta, R.id.task_new_act_commit);
		back(tda, eta);
		back(main, tda);
		waitFor("the edit on the server", () -> "准备产品演示文稿".equals(task(3).title));
		// The receiver became id 5, so the poster's row is rebuilt with the new receiver.
		assertEquals(5, task(3).to);
		waitFor("the edited row", () -> row(lv, "准备产品演示文稿") != null);
		assertTrue(row(lv, "准备产品演示文稿").startsWith("我指派给赵六"));
		assertTrue(sending(main, lv, "新任务").toString().contains("整理客户资料"));
	}

	@Test
	public void detailLeftWhileLoadingShowsNoAlert() {
		MainActivity main = loginToMain("admin", "admin123");
		ListView lv = tasks(main);
		TaskDetailActivity tda;
		synchronized (Data.class) { // the task's answer waits until the screen is left
			tap(lv, "整理客户资料");
			tda = follow(main, TaskDetailActivity.class);
			Dialog loading = ShadowDialog.getLatestDialog();
			// A touch outside dismisses the loading dialog while the answer is still blocked.
			loading.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
			assertFalse(loading.isShowing());
			press(tda, R.id.task_detail_back);
			// Removing task 2 while the lock is held means the late answer finds no task; once
			// released and drained, the finished screen must not show an alert.
			Data.tasks.remove(task(2));
		}
		tasksDone();
		assertTrue(tda.isFinishing());
		assertTrue(shown(tda, "提示").isEmpty());
	}

	@Test
	public void d8PosterClosesTask() {
		MainActivity main = loginToMain("admin", "admin123");
		ListView lv = tasks(main);
		TaskDetailActivity tda = detail(main, lv, "整理客户资料");
		press(tda, R.id.task_detail_act_modify);
		// Item 1 of the modify menu closes the task; the detail's result goes straight back to
		// main.
		choose(tda, 1);
		back(main, tda);
		waitFor("the close on the server", () -> task(2).lock == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(row(lv, "准备产品演示"));
		TaskDetailActivity closed = detail(main, lv, "整理客户资料");
		// A closed task shows the closed section and no longer offers modify, even to its poster.
		assertTrue(visible(closed, R.id.task_detail_act_relati2));
		assertFalse(visible(closed, R.id.task_detail_act_modify));
	}

	// ---- the rules the jobs rest on

	@Test
	public void newTaskChecksReceiverDeadlineTitleAndContent() {
		MainActivity main = loginToMain("admin", "admin123");
		tasks(main);
		press(main, R.id.task_list_act_add);
		NewTaskActivity nta = follow(main, NewTaskActivity.class);
		// Each step gives title, content and the expected toast. A receiver is added before step 1
		// and a deadline before step 2, so the checks fire in order: receiver, deadline, title
		// 2..25 chars, content 1..2000 chars. The fourth title has 26 chars, and the fifth, 25
		// chars, passes.
		String[][] steps = { { "", "", "请确定任务接收者" }, { "", "", "请确定任务截至时间" }, { "甲", "x", "标题长度不能小于2" },
				{ "一二三四五六七八九十一二三四五六七八九十一二三四五六", "x", "标题长度不能大于25" },
				{ "一二三四五六七八九十一二三四五六七八九十一二三四五", "", "内容长度不能小于1" },
				{ "标题", "长".repeat(2001), "内容长度不能大于2000" } };
		for (int i = 0; i < steps.length; i++) {
			if (i == 1)
				receiver(nta, "李四");
			if (i == 2)
				deadline(nta, 0);
			fill(nta, steps[i][0], steps[i][1]);
			press(nta, R.id.task_new_act_commit);
			assertEquals(steps[i][2], ShadowToast.getTextOfLatestToast());
			assertFalse(nta.isFinishing());
		}
		// Exactly 2000 chars passes, and the form finishes with RELEASE_TASK.
		fill(nta, "标题", "长".repeat(2000));
		press(nta, R.id.task_new_act_commit);
		assertEquals(NewTaskActivity.RELEASE_TASK, shadowOf(nta).getResultCode());
	}

	@Test
	public void receiverPickerKeepsReceiverOnConfirmOrHeader() {
		MainActivity main = loginToMain("admin", "admin123");
		tasks(main);
		press(main, R.id.task_list_act_add);
		NewTaskActivity nta = follow(main, NewTaskActivity.class);
		receiver(nta, "王五");
		press(nta, R.id.task_new_range);
		StaffSelectActivity ssa = follow(nta, StaffSelectActivity.class);
		// Confirming without a new pick keeps the receiver chosen before.
		press(ssa, R.id.task_staffsel_act_confirm);
		back(nta, ssa);
		assertEquals("王五", label(nta, R.id.task_new_range_receive));
		press(nta, R.id.task_new_range);
		StaffSelectActivity again = follow(nta, StaffSelectActivity.class);
		// Tapping a department header does not replace the receiver, and the task goes to id 4,
		// the first pick.
		tap((ListView) again.findViewById(R.id.task_staffsel_act_list), "销售部");
		back(nta, again);
		assertEquals("王五", label(nta, R.id.task_new_range_receive));
		deadline(nta, 1);
		fill(nta, "拜访客户", "拜访。");
		press(nta, R.id.task_new_act_commit);
		back(main, nta);
		waitFor("the task on the server", () -> server("拜访客户") != null);
		assertEquals(4, server("拜访客户").to);
	}

	@Test
	public void detailActionsFollowViewerAndState() {
		// Task 3 is given to the logged-in user and locked, so this user sees an open, a done and
		// a closed task.
		task(3).to = 2;
		task(3).lock = 1;
		MainActivity main = loginToMain("zhangsan", "123456");
		ListView lv = tasks(main);
		// The receiver of an open task may finish it but not modify it.
		TaskDetailActivity open = detail(main, lv, "整理客户资料");
		assertTrue(visible(open, R.id.task_detail_act_finish_btn));
		assertFalse(visible(open, R.id.task_detail_act_modify));
		// A done task hides finish and shows its remark section.
		TaskDetailActivity done = detail(main, lv, "提交季度报表");
		assertFalse(visible(done, R.id.task_detail_act_finish_btn));
		assertTrue(visible(done, R.id.task_detail_act_relati1));
		assertEquals("已提交，详见邮件。", label(done, R.id.task_detail_act_relati1_description));
		TaskDetailActivity closed = detail(main, lv, "准备产品演示");
		assertFalse(visible(closed, R.id.task_detail_act_finish_btn));
		assertTrue(visible(closed, R.id.task_detail_act_relati2));

		MainActivity poster = loginToMain("admin", "admin123");
		// Its poster sees modify and the relati3 section but no finish button.
		TaskDetailActivity own = detail(poster, tasks(poster), "整理客户资料");
		assertTrue(visible(own, R.id.task_detail_act_modify));
		assertTrue(visible(own, R.id.task_detail_act_relati3));
		assertFalse(visible(own, R.id.task_detail_act_finish_btn));
	}
}
