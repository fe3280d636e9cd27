/*
 * Exercises the directory reached from the 通讯录 menu entry: its list grouped under initial letters,
 * the dial button, search suggestions, the contact detail with its call, message and copy menu,
 * and the full-size avatar. openDirectory logs in, opens the page and waits on the static
 * ContactFragment.instance until its list has an adapter, then keeps main and list in fields for
 * the row helpers. Extra colleagues are added to the server's Data before the directory loads so
 * they arrive with the sync. The last test parks a task on the serial executor to show that a
 * search pick made before the list loads does nothing.
 */
package com.example.oa.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.oa.AppRun;
import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.vo.StaffItemVo;
import com.example.oa.widget.ImageViewTouch;
import com.example.oa.widget.XListView;

import oaserver.Data;

import org.junit.Test;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Jobs H1-H3: the directory from the menu item 通讯录, its search and the contact detail. */
public class ContactJobsTest extends AppRun {
	/**
	 * Both fields are set by openDirectory; row() reads list, so it works only after openDirectory
	 * has run.
	 */
	private MainActivity main;
	private XListView list;

	/** Opens the directory as zhangsan; returns its rows as text: a header's letter, a colleague's name. */
	private List<String> openDirectory() {
		// The static instance is cleared first so the wait cannot be satisfied by a fragment left
		// over from an earlier test.
		ContactFragment.instance = null;
		main = loginToMain("zhangsan", "123456");
		menu(main, "通讯录");
		waitFor("the directory", () -> ContactFragment.instance != null && ContactFragment.instance.getView() != null
				&& ((XListView) ContactFragment.instance.getView().findViewById(R.id.contact_fragment_lv)).getAdapter() != null);
		list = (XListView) ContactFragment.instance.getView().findViewById(R.id.contact_fragment_lv);
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Header entries are plain letter Strings and staff entries are StaffItemVo objects;
			// anything else would fail the cast.
			rows.add(o instanceof StaffItemVo ? ((StaffItemVo) o).name : (String) o);
		}
		return rows;
	}

	private View row(int position, View recycled) {
		// Passing a recycled view as convertView checks that binding overwrites every text of the
		// reused row.
		return list.getAdapter().getView(position, recycled, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Adds a colleague of 销售部 with no position, mobile 1380000000 followed by the id, to the server's staff. */
	private static void colleague(int id, String account, String name, String pic) {
		Data.User u = new Data.User();
		u.id = id;
		u.account = account;
		u.name = name;
		// The mobile is the prefix plus the id, so id 6 gives "13800000006" and id 7 gives
		// "13800000007".
		u.mobile = "1380000000" + id;
		u.position = "";
		u.dept = 2;
		u.pwd = "123456";
		u.pic = pic;
		Data.users.add(u);
	}

	@Test
	public void h1ListGroupedByInitialWithDial() {
		colleague(6, "zhouqi", "周七", Data.user("lisi").pic);
		List<String> rows = openDirectory();
		// Colleagues are grouped under initial letters, with each letter as its own row before its
		// names.
		assertEquals("[L, 李四, W, 王五, 王建国, Z, 周七, 赵六]", rows.toString());
		View lisi = row(2, null);
		assertEquals("李四", text(lisi, R.id.contact_fragment_item_tv_name));
		assertEquals("（工程师）", text(lisi, R.id.contact_fragment_item_tv_position));
		assertEquals("技术部", text(lisi, R.id.contact_fragment_item_tv_department));
		// Position 8's view is reused for position 7, and the empty position must replace the text
		// the earlier row left behind.
		View recycled = row(7, row(8, null));
		assertEquals("周七", text(recycled, R.id.contact_fragment_item_tv_name));
		assertEquals("", text(recycled, R.id.contact_fragment_item_tv_position));
		lisi.findViewById(R.id.contact_fragment_item_ib_phone).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial button starts ACTION_DIAL with 李四's mobile as a tel: URI, with no chooser.
		assertEquals("tel:13800000003", dial.getDataString());
	}

	@Test
	public void h2SearchOpensTheColleague() {
		openDirectory();
		AutoCompleteTextView search = (AutoCompleteTextView) ContactFragment.instance.getView()
				.findViewById(R.id.contact_fragment_actv_search);
		search.setText("王");
		waitFor("suggestions", () -> search.getAdapter().getCount() == 2);
		// Two names match "王", and 王建国 comes first; picking index 1 opens 王五.
		assertEquals("王建国", search.getAdapter().getItem(0));
		search.showDropDown();
		ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		suggestions.performItemClick(suggestions.getAdapter().getView(1, null, suggestions), 1, 1);
		ContactDetailActivity detail = follow(main, ContactDetailActivity.class);
		assertEquals("王五", text(detail.getWindow().getDecorView(), R.id.contact_detail_tv_name));
	}

	@Test
	public void h3DetailCallMessageCopyAndAvatar() {
		openDirectory();
		// Adapter position 4 is list index 3, which is 王五's row.
		list.performItemClick(null, 4, 4);
		ContactDetailActivity detail = follow(main, ContactDetailActivity.class);
		View v = detail.getWindow().getDecorView();
		assertEquals("王五", text(v, R.id.contact_detail_tv_name));
		assertEquals("帐号：wangwu", text(v, R.id.contact_detail_tv_user));
		assertEquals("13800000004", text(v, R.id.contact_detail_tv_mobile));
		assertEquals("销售部", text(v, R.id.contact_detail_tv_department));
		assertEquals("销售经理", text(v, R.id.contact_detail_tv_position));
		assertEquals(View.GONE, v.findViewById(R.id.contact_detail_btn_assign_task).getVisibility());

		String[] expected = { "android.intent.action.DIAL tel:13800000004", "android.intent.action.SENDTO smsto:13800000004" };
		// The three menu items are dial, message and copy; only the first two start an activity,
		// and the copy item writes the clipboard.
		for (int item = 0; item < 3; item++) {
			v.findViewById(R.id.contact_detail_ll_mobile).performClick();
			AlertDialog dialog = dialog(detail, "王五");
			assertEquals("复制号码 13800000004", shadowOf(dialog).getItems()[2].toString());
			shadowOf(dialog).clickOnItem(item);
			if (item < 2) {
				Intent i = shadowOf(detail).getNextStartedActivity();
				assertEquals(expected[item], i.getAction() + " " + i.getDataString());
			}
		}
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("13800000004", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("号码已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		v.findViewById(R.id.contact_detail_iv_avatar).performClick();
		AvatarDetailActivity avatar = follow(detail, AvatarDetailActivity.class);
		ImageViewTouch image = (ImageViewTouch) avatar.findViewById(R.id.contact_avatar_detail_imageViewTouch);
		waitFor("the avatar", () -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// The avatar must decode at full size: 480 pixels wide, with the given colour at its
		// centre pixel.
		assertEquals(0xFF6D4C41, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(240, 240));
		avatar.onBackPressed();
		assertTrue(avatar.isFinishing());
	}

	@Test
	public void h4ColleagueWithoutNameOrAvatar() {
		colleague(7, "nameless", "", Data.user("lisi").pic.replace("u3.png", "gone.png"));
		// A colleague with an empty name is listed first, under "#".
		assertEquals("[#, , L, 李四, W, 王五, 王建国, Z, 赵六]", openDirectory().toString());
		// Reusing position 4's view for position 2 must clear the name to the empty string.
		assertEquals("", text(row(2, row(4, null)), R.id.contact_fragment_item_tv_name));

		list.performItemClick(null, 2, 2);
		ContactDetailActivity detail = follow(main, ContactDetailActivity.class);
		detail.findViewById(R.id.contact_detail_ll_mobile).performClick();
		AlertDialog dialog = dialog(detail, "");
		// With no name, the menu title is empty and the call item shows only the bracketed number.
		assertEquals("打电话给 （13800000007）", shadowOf(dialog).getItems()[0].toString());
		dialog.dismiss();

		detail.findViewById(R.id.contact_detail_iv_avatar).performClick();
		AvatarDetailActivity avatar = follow(detail, AvatarDetailActivity.class);
		ImageViewTouch image = (ImageViewTouch) avatar.findViewById(R.id.contact_avatar_detail_imageViewTouch);
		waitFor("the fail image", () -> image.getDrawable() instanceof BitmapDrawable);
		// A picture URL whose file is missing still ends in a bitmap, with the progress bar gone.
		assertEquals(View.GONE, avatar.findViewById(R.id.contact_avatar_detail_progressBar).getVisibility());
	}

	@Test
	public void h2SearchPickedBeforeTheListLoads() throws Exception {
		ContactFragment.instance = null;
		main = loginToMain("zhangsan", "123456");
		CountDownLatch hold = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() { // the directory's task waits behind this one, on the same serial executor
			protected Void doInBackground(Void... v) {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		// The latch is released in finally so the blocked task cannot hold the serial executor
		// past this test, even when an assertion fails.
		try {
			menu(main, "通讯录");
			waitFor("the directory's search", () -> ContactFragment.instance != null && ContactFragment.instance.getView() != null);
			AutoCompleteTextView search = (AutoCompleteTextView) ContactFragment.instance.getView()
					.findViewById(R.id.contact_fragment_actv_search);
			search.setText("王");
			waitFor("suggestions", () -> search.getAdapter().getCount() == 2);
			search.showDropDown();
			ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
			suggestions.performItemClick(suggestions.getAdapter().getView(1, null, suggestions), 1, 1);
			// A suggestion picked while the directory is still loading starts no activity.
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			hold.countDown();
		}
	}
}
