/*
 * Exercises the profile page and the system settings pages under Robolectric against the
 * oaserver.Data fake server, logged in as one fixed account. Each test drives a page through
 * clicks, typed text and dialog buttons. Child screens are followed from the intent the page
 * started, and results go back through receiveResult, so every flow mirrors onActivityResult by
 * hand. Assertions check what the screens show or toast, and what the fake server, shared
 * preferences or local database ended up holding. Tests that need an answer held back keep the
 * Data class monitor.
 */
package com.example.oa.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.oa.AppRun;
import com.example.oa.DiaryFormDBHelper;
import com.example.oa.LoginActivity;
import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.StartAccountJobsTest;
import com.example.oa.bean.Diary;
import com.example.oa.bean.Reply;
import com.example.oa.diary.DiaryDBHelper;
import com.example.oa.sign.SignActivityNew;
import com.example.oa.vo.DiaryImageVo;
import com.example.oa.vo.ReplyVo;
import com.example.oa.vo.StaffItemVo;
import com.example.oa.widget.SwitchButton;

import oaserver.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** Jobs I1-I9: the profile (menu item 个人资料) and the system settings (menu item 系统设置). */
public class SettingJobsTest extends AppRun {
	private MainActivity main;

	/** Logs in as zhangsan and opens a page of the main frame from the menu. */
	private void page(String item) {
		// Idling the main looper lets the page's posted work run before any view is read.
		main = loginToMain("zhangsan", "123456");
		menu(main, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the visible view that shows this text (buttons wired by android:onClick). */
	private static void tap(Activity a, String text) {
		// Searches the whole decor view for a TextView whose text equals the string exactly,
		// clicks the first match and idles the looper. No match fails the test.
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("no " + text);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View v, String text) {
		// Buttons are TextViews, so they match too.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		// The search is depth-first in child order and returns at the first hit.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void toast(String text) {
		// Polls the latest toast, because it comes from a server callback that may not have run
		// yet.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static boolean shows(ImageView v, int rgb) {
		if (!(v.getDrawable() instanceof BitmapDrawable))
			return false;
		// Samples the pixel at (5,5), so the bitmap must be at least 6 pixels on each side.
		int p = ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(5, 5);
		// A match needs a summed channel difference under 30; for example, (250,5,5) against pure
		// red gives 5+5+5=15 and passes. Anything other than a BitmapDrawable, such as an unset
		// image, gives false.
		return Math.abs(Color.red(p) - Color.red(rgb)) + Math.abs(Color.green(p) - Color.green(rgb))
				+ Math.abs(Color.blue(p) - Color.blue(rgb)) < 30;
	}

	private static Intent next(Activity from) {
		waitFor("an activity to be started", () -> shadowOf(from).peekNextStartedActivity() != null);
		// Consumes the started intent, so each start can be read only once.
		return shadowOf(from).getNextStartedActivity();
	}

	@Test
	public void i1Profile() {
		page("个人资料");
		assertEquals("示例科技有限公司", text(main, R.id.ProfileFragment_tv_com_name));
		assertEquals("8001", text(main, R.id.ProfileFragment_tv_com_code));
		assertEquals("zhangsan", text(main, R.id.ProfileFragment_tv_user));
		assertEquals("张三", text(main, R.id.ProfileFragment_tv_name));
		assertEquals("13800000002", text(main, R.id.ProfileFragment_tv_mobile));
		assertEquals("销售部", text(main, R.id.ProfileFragment_tv_department));
		assertEquals("销售代表", text(main, R.id.ProfileFragment_tv_position));
		ImageView avatar = (ImageView) main.findViewById(R.id.ProfileFragment_iv_avatar);
		// The avatar loads asynchronously, so the wait runs until its bitmap is close to 0x3949AB.
		waitFor("the avatar", () -> shows(avatar, 0x3949AB));
	}

	/** On the profile page: the avatar chooser, a photo from the album, and the crop request it leads to. */
	private Intent crop() {
		click(R.id.ProfileFragment_rl_avatar);
		AvatarActivity chooser = follow(main, AvatarActivity.class);
		chooser.findViewById(R.id.avatar_activity_tv_album).performClick();
		Intent pick = next(chooser);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The album pick's result goes to the chooser first; the chooser then finishes, and its
		// own result is relayed to the main frame.
		shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		assertTrue(chooser.isFinishing());
		shadowOf(main).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

		Intent crop = next(main);
		// The main frame answers with a crop request on the same photo URI.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(photo, crop.getData());
		return crop;
	}

	private static Bitmap red() {
		// A 160x160 all-red bitmap, which shows() can tell apart from the earlier avatar once it
		// is displayed.
		Bitmap cropped = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		return cropped;
	}

	@Test
	public void i2ChangeAvatarFromTheAlbum() {
		page("个人资料");
		// The crop result carries the bitmap in the data extra.
		shadowOf(main).receiveResult(crop(), Activity.RESULT_OK, new Intent().putExtra("data", red()));
		toast("头像上传成功");

		String url = Data.user("zhangsan").pic;
		// The uploaded URL must reach the server record, the app object, the User_Info preferences
		// and the local database entry for user id 2.
		assertTrue(url, url.startsWith(Data.PIC + "up"));
		assertEquals(url, app.getUserPicUrl());
		assertEquals(url, app.getSharedPreferences("User_Info", 0).getString("User_Pic_Url", ""));
		assertEquals(url, DiaryDBHelper.queryHeadUrlById(main, 2));
		ImageView profile = (ImageView) main.findViewById(R.id.ProfileFragment_iv_avatar);
		// Both the profile image and the menu portrait must switch to red.
		waitFor("the new avatar in the profile and the menu", () -> shows(profile, Color.RED) && shows(main.portraitImg, Color.RED));
	}

	@Test
	public void i2CropWithoutAPictureSendsNothing() {
		page("个人资料");
		String pic = Data.user("zhangsan").pic;
		// A result with only an output URI and no data bitmap is refused with a toast, and the
		// server picture stays as it was.
		shadowOf(main).receiveResult(crop(), Activity.RESULT_OK, new Intent().putExtra("output", Uri.parse("content://media/external/images/media/8")));
		toast("头像保存失败");
		assertEquals(pic, Data.user("zhangsan").pic);
	}

	@Test
	public void i2UploadEndingAfterTheMainFrameClosedIsQuiet() {
		LoginActivity login = login("zhangsan", "123456");
		waitFor("the main frame", () -> shadowOf(login).peekNextStartedActivity() != null);
		// The main frame is built by hand to keep its controller, so the test can destroy it
		// mid-upload.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		main = c.get();
		menu(main, "个人资料");
		tasksDone();
		Intent crop = crop();
		// The upload is under way when the main frame closes (the phone turned, say).
		synchronized (Data.class) {
			shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", red()));
			// The activity is destroyed while the lock holds back the upload's answer.
			c.pause().stop().destroy();
		}
		// The upload still completes on the server after the activity is gone.
		waitFor("the upload", () -> Data.user("zhangsan").pic.startsWith(Data.PIC + "up"));
	}

	@Test
	public void i3HdPhotoAndMapSwitches() throws Exception {
		page("系统设置");
		SwitchButton hd = (SwitchButton) main.findViewById(R.id.SettingFragment_sb_sync_enterprise_gallery);
		SwitchButton map = (SwitchButton) main.findViewById(R.id.SettingFragment_sb_load_map);
		// HD photos start off and the map starts on; each click toggles one switch.
		assertFalse(hd.isChecked());
		assertTrue(map.isChecked());
		hd.performClick();
		map.performClick();
		// A new sign-in screen reads the map switch when it is created, so it hides the map while
		// the switch is off.
		SignActivityNew sign = Robolectric.buildActivity(SignActivityNew.class).setup().get();
		assertEquals(View.GONE, sign.findViewById(R.id.newSign_bdMapView).getVisibility());
		map.performClick();
		sign = Robolectric.buildActivity(SignActivityNew.class).setup().get();
		assertEquals(View.VISIBLE, sign.findViewById(R.id.newSign_bdMapView).getVisibility());

		// HD over Wi-Fi: a report's 2048x1536 photo goes up at 1024x768 (else 640x480)
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		menu(main, "日报");
		click(R.id.diary_fragment_ib_new);
		Intent compose = next(main);
		// A 2048x1536 JPEG is written to app storage as the report's photo.
		File file = new File(app.getFilesDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		DiaryImageVo photo = new DiaryImageVo();
		photo.setImagePath(file.getPath());
		StaffItemVo lisi = new StaffItemVo();
		lisi.staffId = 3;
		Diary d = new Diary();
		d.setFormType(1);
		d.setPostTime(String.valueOf(System.currentTimeMillis()));
		d.setContent("今日工作：拜访客户");
		d.setFormUrl("&diary_value[tag][f11]=" + URLEncoder.encode("拜访客户", "UTF-8") + "&diary_value[tag][f13]=8&diary_value[tag][f14]="
				+ URLEncoder.encode("正常", "UTF-8"));
		d.setAddress("");
		d.setToUserNameList(new ArrayList<StaffItemVo>(Arrays.asList(lisi)));
		d.setDiaryImageList(new ArrayList<DiaryImageVo>(Arrays.asList(photo)));
		d.setPost(1);
		// The report is saved locally with one recipient and the photo, as the compose screen
		// would leave it.
		d.save(main);
		int reports = Data.diaries.size();
		// The report is handed back as if its compose screen returned it: the saved report found
		// by post time and the first local form.
		shadowOf(main).receiveResult(compose, Activity.RESULT_OK, new Intent().putExtra("Post", 1)
				.putExtra("DiaryVo", DiaryDBHelper.queryDiaryVoByPostTime(main, d.getPostTime()))
				.putExtra("DiaryFormVo", DiaryFormDBHelper.queryAllDiaryForms(main).get(0)));
		waitFor("the report", () -> Data.diaries.size() > reports);
		URL sent = new URL(Data.diaries.get(reports).pics.get(0));
		// A width of 1024, half of 2048, shows the HD size was used over Wi-Fi.
		assertEquals(1024, BitmapFactory.decodeStream(sent.openStream()).getWidth());
	}

	@Test
	public void i4CheckForUpdate() throws Exception {
		StartAccountJobsTest.otherBrowserOnly(app);
		page("系统设置");
		click(R.id.SettingFragment_rl_check);
		waitFor("the update dialog", () -> update() != null);
		// Without external storage mounted, the download fails and falls back to a browser intent.
		update().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("下载文件失败，改用系统浏览器下载");
		Intent browser = next(main);
		// A null component means an implicit intent, and its data names the apk of the server's
		// newversion.
		assertNull(browser.getComponent());
		assertTrue(browser.getDataString().endsWith("oa-" + Data.set.get("newversion") + ".apk"));

		// With storage mounted, the download goes ahead and then fails the package check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(R.id.SettingFragment_rl_check);
		waitFor("the update dialog", () -> update() != null);
		AlertDialog dialog = update();
		assertEquals("更新提示", shadowOf(dialog).getTitle());
		assertEquals(Data.set.get("newcontent"), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("安装包校验失败");

		// Once the server's version equals the app's own 3.0.5, the check reports it is already
		// the latest.
		Data.set.put("newversion", "3.0.5");
		click(R.id.SettingFragment_rl_check);
		toast("已是最新版本");
	}

	/** The settings page's update dialog (the home page's own has the button 立即更新). */
	private static AlertDialog update() {
		// Returns the showing AlertDialog whose positive button reads 更新, or null. Other dialogs
		// are skipped.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()
					&& "更新".equals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()))
				return (AlertDialog) d;
		return null;
	}

	private CustomReplyActivity replies() {
		page("系统设置");
		click(R.id.SettingFragment_rl_custom_reply);
		return follow(main, CustomReplyActivity.class);
	}

	private static String rows(CustomReplyActivity replies) {
		ListView lv = (ListView) replies.findViewById(R.id.custom_reply_lv);
		StringBuilder sb = new StringBuilder();
		// Starts at 1 because adapter item 0 is not a reply; each reply is followed by a |
		// separator.
		for (int i = 1; i < lv.getAdapter().getCount(); i++)
			sb.append(((ReplyVo) lv.getAdapter().getItem(i)).getCustomReply()).append('|');
		return sb.toString();
	}

	private static View row(CustomReplyActivity replies, int i) {
		ListView lv = (ListView) replies.findViewById(R.id.custom_reply_lv);
		// Offsets by one to match rows(), so row 0 is the first reply.
		return lv.getAdapter().getView(i + 1, null, lv);
	}

	/** Writes a phrase on the add/edit screen and returns to the list with its result. */
	private static NewCustomReplyActivity write(CustomReplyActivity replies, String title, String text) {
		Intent request = next(replies);
		// The request intent is copied plainly here, with no parcel round trip.
		NewCustomReplyActivity edit = Robolectric.buildActivity(NewCustomReplyActivity.class, new Intent(request)).setup().get();
		assertEquals(title, text(edit, R.id.new_custom_reply_tv_title));
		type(edit, R.id.new_custom_reply_edit, text);
		tap(edit, "完成");
		// Only a finished editor hands back a result; a refused entry stays open and leaves the
		// list unchanged.
		if (edit.isFinishing())
			shadowOf(replies).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		return edit;
	}

	@Test
	public void i5CustomRepliesAddEditDelete() {
		CustomReplyActivity replies = replies();
		String seeded = "收到|好的，马上处理|已阅，辛苦了|请再补充一些细节|继续加油！|";
		assertEquals(seeded, rows(replies));
		tap(replies, "添加");
		write(replies, "添加自定义回复", "明天见");
		assertEquals(seeded + "明天见|", rows(replies));

		// Row 5 is the added phrase, after the five seeded ones.
		row(replies, 5).findViewById(R.id.custom_reply_item_btn_edit).performClick();
		write(replies, "编辑自定义回复", "后天见");
		assertEquals(seeded + "后天见|", rows(replies));

		// Deleting row 0 asks for confirmation first.
		row(replies, 0).findViewById(R.id.custom_reply_item_btn_del).performClick();
		AlertDialog confirm = dialog(replies, "提醒");
		assertEquals("确定删除", shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String now = "好的，马上处理|已阅，辛苦了|请再补充一些细节|继续加油！|后天见|";
		assertEquals(now, rows(replies));
		replies.finish();
		click(R.id.SettingFragment_rl_custom_reply);
		// Reopening the list reads the stored phrases, which shows the edit and the deletion were
		// kept.
		assertEquals(now, rows(follow(main, CustomReplyActivity.class)));
	}

	@Test
	public void repliesAtMostTenOfTwentyCharacters() {
		CustomReplyActivity replies = replies();
		tap(replies, "添加");
		// An empty phrase and a 21-character phrase are refused, and the editor stays open.
		assertFalse(write(replies, "添加自定义回复", "").isFinishing());
		assertEquals("请输入新的回复语！", ShadowToast.getTextOfLatestToast());
		tap(replies, "添加");
		assertFalse(write(replies, "添加自定义回复", "一二三四五六七八九十一二三四五六七八九十多").isFinishing());
		assertEquals("请输入不超过20个字的回复语！", ShadowToast.getTextOfLatestToast());
		tap(replies, "添加");
		// Exactly 20 characters are accepted.
		assertTrue(write(replies, "添加自定义回复", "一二三四五六七八九十一二三四五六七八九十").isFinishing());
		// The five seeded phrases and one added phrase make six, and four stored directly bring
		// the count to ten.
		for (int i = 7; i <= 10; i++) {
			Reply r = new Reply();
			r.setCustomReply("第" + i + "条");
			r.save(replies);
		}
		tap(replies, "添加");
		assertEquals("自定义回复语数量为10条！", ShadowToast.getTextOfLatestToast());
		// At ten, 添加 only toasts and starts no editor.
		assertNull(shadowOf(replies).getNextStartedActivity());
	}

	private ModifyPasswordActivity password() {
		page("系统设置");
		click(R.id.SettingFragment_rl_modify_password);
		return follow(main, ModifyPasswordActivity.class);
	}

	private static void fill(ModifyPasswordActivity m, String old, String pwd, String confirm) {
		type(m, R.id.ModifyPassword_edit_old_pwd, old);
		type(m, R.id.ModifyPassword_edit_new_pwd, pwd);
		type(m, R.id.ModifyPassword_edit_confirm, confirm);
		tap(m, "完成");
	}

	@Test
	public void i6ChangePassword() {
		ModifyPasswordActivity m = password();
		fill(m, "654321", "abc12345", "abc12345");
		toast("旧密码填写错误!");
		// A wrong old password leaves the server's password unchanged.
		assertEquals("123456", Data.user("zhangsan").pwd);
		// With +, &, #, % and a space, the new password only arrives intact if the request encodes
		// it.
		String pwd = "a+b&c#d% e";
		fill(m, "123456", pwd, pwd);
		toast("修改成功");
		assertEquals(pwd, Data.user("zhangsan").pwd);
		// Logging in with the new password reaches the main frame.
		follow(login("zhangsan", pwd), MainActivity.class);
	}

	@Test
	public void passwordRules() {
		ModifyPasswordActivity m = password();
		// The cases run in order on one screen, each expecting its toast. A new password of 5
		// characters is too short and one of 33 is too long.
		String[][] cases = { { "", "abc12345", "abc12345", "请输入旧密码!" }, { "123456", "", "", "请输入新密码!" },
				{ "123456", "abc12", "abc12", "新密码长度少于6个字符!" },
				{ "123456", "abcdefghijabcdefghijabcdefghij123", "", "新密码长度超过32个字符!" },
				{ "123456", "abc12345", "", "请确认新密码!" }, { "123456", "abc12345", "abc12346", "两次输入密码不一致!" } };
		for (String[] c : cases) {
			fill(m, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused attempts changed the server's password.
		assertEquals("123456", Data.user("zhangsan").pwd);
	}

	@Test
	public void i7Feedback() {
		page("系统设置");
		click(R.id.SettingFragment_rl_feedback);
		FeedbackActivity feedback = follow(main, FeedbackActivity.class);
		tap(feedback, "提交");
		assertEquals("请填写反馈内容！", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.Feedback_edit_suggestion, "希望增加夜间模式");
		tap(feedback, "提交");
		// Sending finishes the screen, so the wait ends once the server has answered.
		waitFor("the feedback to be sent", feedback::isFinishing);
		assertEquals(1, Data.feedback.size());
		Map<String, String> kept = Data.feedback.get(0);
		assertEquals("希望增加夜间模式", kept.get("content"));
		assertEquals("意见反馈", kept.get("title"));
		// beizhu carries the platform and the app version.
		assertEquals("安卓手机端3.0.5", kept.get("beizhu"));
		assertEquals("2", kept.get("user_id"));
	}

	@Test
	public void feedbackRefusedSaysSoAndKeepsTheText() {
		page("系统设置");
		click(R.id.SettingFragment_rl_feedback);
		FeedbackActivity feedback = follow(main, FeedbackActivity.class);
		type(feedback, R.id.Feedback_edit_suggestion, "希望增加夜间模式");
		// Giving rand another value on the server makes the submission be refused.
		Data.user("zhangsan").rand = "elsewhere";
		tap(feedback, "提交");
		toast("反馈失败");
		assertFalse(feedback.isFinishing());
		// A refused submission keeps the screen open and the typed text.
		assertEquals("希望增加夜间模式", text(feedback, R.id.Feedback_edit_suggestion));
		assertTrue(Data.feedback.isEmpty());
	}

	@Test
	public void i8About() {
		page("系统设置");
		click(R.id.SettingFragment_rl_about);
		AboutActivity about = follow(main, AboutActivity.class);
		assertEquals("移动办公", text(about, R.id.about_tv_name));
		assertEquals("版本号：3.0.5", text(about, R.id.about_tv_version));
		tap(about, "返回");
		assertTrue(about.isFinishing());
	}

	/** Taps 退出登录 and confirms; returns the login screen it leads to. */
	private LoginActivity exit() {
		click(R.id.SettingFragment_btn_exit);
		AlertDialog dialog = dialog(main, "退出程序");
		assertEquals("确定退出当前程序?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LoginActivity login = follow(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		// The login form comes back filled in with the company code and account.
		assertEquals("8001", text(login, R.id.login_edit_com_code));
		assertEquals("zhangsan", text(login, R.id.login_edit_user));
		return login;
	}

	@Test
	public void i9ExitToTheLoginForm() {
		page("系统设置");
		LoginActivity login = exit();
		// Logging out clears rand on the server.
		assertNull(Data.user("zhangsan").rand);
		// The login screen does not log in again on its own.
		assertNull(shadowOf(login).getNextStartedActivity());
		LoginActivity relaunch = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// A fresh launch also stays on the form, with the account filled in.
		assertNull(shadowOf(relaunch).getNextStartedActivity());
		assertEquals("zhangsan", text(relaunch, R.id.login_edit_user));
	}

	@Test
	public void exitEvenWhenTheServerRefuses() {
		page("系统设置");
		// Giving rand another value makes the server refuse the logout.
		Data.user("zhangsan").rand = "elsewhere";
		exit();
		// Is_LogAuto must be false even after a refused logout; the default true in the read means
		// a missing key fails.
		assertFalse(app.getSharedPreferences("User_Info", 0).getBoolean("Is_LogAuto", true));
	}
}
