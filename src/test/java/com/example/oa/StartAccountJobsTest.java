/*
 * Covers start-up and account flows: welcome and guide, login with every input and server failure,
 * auto-login, logout, no network, password recovery and the forced first-login change. Tests
 * launch WelcomeActivity the way the launcher does, follow each started activity, and read saved
 * state from the two preference files USER_INFO and User_Info. Server failures come from editing
 * the in-process Data: a raised minversion, a changed rand, a shortened form list. Static helpers
 * for clicking by text, waiting for a toast and faking a phone with only a third-party browser are
 * shared with the other job tests, and every test ends by waiting for background tasks.
 */
package com.example.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.oa.setting.ModifyPasswordActivity;
import com.example.oa.vo.DiaryFormVo;

import oaserver.Data;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs A1-A7: welcome and guide, login, auto-login, the remembered form, no network, forgotten and forced passwords. */
public class StartAccountJobsTest extends AppRun {

	/** The app as the launcher starts it: the welcome screen, which starts the next one at once. */
	private Activity launch() {
		// The launcher intent comes from the package manager, so the activity starts exactly as
		// the manifest declares it.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
	}

	/** A later run: the guide was seen. */
	private Activity later() {
		// The guide flag lives in USER_INFO, which is a different preferences file from User_Info
		// read by user(), because the names differ in case.
		app.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).edit().putBoolean("is_ShowGuide", false).commit();
		return launch();
	}

	/** Clicks the visible view that shows this text (buttons and onClick texts of the layouts). */
	static boolean click(View v, String text) {
		// Depth-first search: a hidden view skips its whole subtree, and the first matching text
		// wins.
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	static void click(Activity a, String text) {
		assertTrue(text, click(a.getWindow().getDecorView(), text));
	}

	static void toast(String text) {
		// Only the latest toast is compared, so a matching toast that a newer one replaced does
		// not count.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A phone without the stock browser: an intent no activity takes fails to start, and another browser shows http pages. */
	public static void otherBrowserOnly(Context app) throws Exception {
		// With checkActivities on, Robolectric makes startActivity throw for an intent that no
		// registered activity resolves.
		shadowOf((Application) app).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.BrowserActivity");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(browser);
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addCategory(Intent.CATEGORY_DEFAULT);
		http.addDataScheme("http");
		// The filter accepts VIEW intents in the DEFAULT category with an http scheme, so an
		// implicit http link resolves to this activity.
		pm.addIntentFilterForActivity(browser, http);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private SharedPreferences user() {
		return app.getSharedPreferences("User_Info", Context.MODE_PRIVATE);
	}

	@After
	public void settle() {
		// Waits for background work so one test's tasks cannot run into the next test.
		tasksDone();
	}

	@Test
	public void a1GuideOnFirstRunThenLogin() {
		Activity guide = follow(launch(), GuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		// On the third page only the third dot uses the current-point drawable.
		pager.setCurrentItem(2);
		int[] dots = { R.id.guide_ll_bottom_iv_first, R.id.guide_ll_bottom_iv_second, R.id.guide_ll_bottom_iv_third };
		for (int i = 0; i < 3; i++)
			assertEquals(i == 2 ? R.drawable.guide_point_current : R.drawable.guide_point_normal,
					shadowOf(guide.findViewById(dots[i]).getBackground()).getCreatedFromResId());
		click(guide, "立即体验");
		assertFalse(app.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).getBoolean("is_ShowGuide", true));
		follow(guide, LoginActivity.class);
		// With the flag saved, a fresh launch skips the guide and goes straight to login.
		follow(launch(), LoginActivity.class);
	}

	@Test
	public void a2LoginSavesUserSyncsFormsAndStaffThenOpensMain() {
		MainActivity main = loginToMain("zhangsan", "123456");
		assertEquals("张三", user().getString("Name", ""));
		assertEquals("8001", user().getString("Com_Code", ""));
		assertTrue(user().getBoolean("Is_LogAuto", false));
		assertEquals("[日报, 周报, 客户拜访]", titles(main.getIntent()).toString());
		// The local staff table holds exactly as many names as the server has users.
		assertEquals(Data.users.size(), MainFrameJobsTest.staff(app).split(",").length);
	}

	private static List<String> titles(Intent main) {
		List<String> l = new ArrayList<String>();
		// The form list travels as a serializable extra of DiaryFormVo objects on the main frame's
		// intent.
		for (Object f : (List<?>) main.getSerializableExtra("Diary_Form_List"))
			l.add(((DiaryFormVo) f).title);
		return l;
	}

	@Test
	public void a2FailedStaffDownloadEndsTheLoginWithAMessage() throws InterruptedException {
		LoginActivity login = login("zhangsan", "123456");
		// The login is answered; before its staff download starts, the account signs in elsewhere.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().endsWith("$LoginThread"))
				t.join(20000);
		Data.user("zhangsan").rand = "elsewhere";
		toast("载入数据失败，请重新登录");
		shadowOf(Looper.getMainLooper()).idle();
		// The progress dialog is closed and no activity is started, so the failed staff download
		// ends the login on the login screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void a2LoginChecksInputAndShowsEachServerFailure() throws Exception {
		// Built directly rather than through login(), so all fields start empty.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, "登录");
		// An empty company code makes that field run an animation besides the toast.
		assertNotNull(login.findViewById(R.id.login_edit_com_code).getAnimation());
		toast("请输入企业编号");
		// Each row is company code, account, password and the toast expected for it; "12345" has 5
		// characters and falls below the 6 required.
		String[][] cases = { { "8001", "", "", "请输入个人帐号/手机号" },
				{ "8001", "zhangsan", "", "请输入密码" }, { "8001", "zhangsan", "12345", "密码长度少于6个字符" },
				{ "8001", "zhangsan", "654321", "密码错误" }, { "8002", "zhangsan", "123456", "企业编码错误" },
				{ "8001", "nobody", "123456", "账号不存在" } };
		for (String[] c : cases) {
			type(login, R.id.login_edit_com_code, c[0]);
			type(login, R.id.login_edit_user, c[1]);
			type(login, R.id.login_edit_password, c[2]);
			click(login, "登录");
			toast(c[3]);
		}
		otherBrowserOnly(app);
		// A minversion above the app's version makes an otherwise valid login fail and open the
		// update page.
		Data.set.put("minversion", "3.1.0");
		type(login, R.id.login_edit_user, "zhangsan");
		type(login, R.id.login_edit_password, "123456");
		click(login, "登录");
		toast("你的版本号过低，请升级到最新版本");
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertNull(browser.getComponent());
		assertTrue(browser.getDataString().startsWith("http://oa-update.example/mobilesoft/"));
		// Only that single browser intent is started.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void a3AutoLoginOpensMainWithStoredForms() {
		LoginActivity first = login("zhangsan", "123456");
		waitFor("the main frame", () -> shadowOf(first).peekNextStartedActivity() != null);
		// Removing a server form after the first login shows that auto-login takes the three forms
		// from local storage.
		Data.forms.remove(0);
		LoginActivity later = follow(later(), LoginActivity.class);
		MainActivity main = follow(later, MainActivity.class);
		assertEquals("[日报, 周报, 客户拜访]", titles(main.getIntent()).toString());
	}

	@Test
	public void a4LogoutThenLoginFormRemembersCompanyUserAndLogo() {
		LoginActivity first = login("zhangsan", "123456");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				follow(first, MainActivity.class).getIntent()).setup();
		MainActivity main = c.get();
		menu(main, "系统设置");
		click(main, "退出登录");
		dialog(main, "退出程序").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LoginActivity login = follow(main, LoginActivity.class);
		assertNull(Data.user("zhangsan").rand);
		// The loop then checks both the login screen reached by logging out and one from a fresh
		// launch.
		c.pause().stop().destroy();
		for (LoginActivity l : new LoginActivity[] { login, follow(later(), LoginActivity.class) }) {
			assertEquals("8001", text(l, R.id.login_edit_com_code));
			assertEquals("zhangsan", text(l, R.id.login_edit_user));
			assertEquals("", text(l, R.id.login_edit_password));
			ImageView logo = (ImageView) l.findViewById(R.id.login_iv_logo);
			// The logo counts as loaded once it is drawn from something other than the default
			// login_logo resource.
			waitFor("the company logo", () -> logo.getDrawable() != null && shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.login_logo);
		}
	}

	@Test
	public void a5NoNetworkOnFirstLaunchOffersWirelessSettings() {
		// A null active network is how "no network" is simulated.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AlertDialog d = dialog(login, "没有可用网络");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the wireless settings", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
	}

	@Test
	public void a6ForgotPasswordSendsCodeChecksItAndSetsNewPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, "忘记密码？");
		FindActivity find = follow(login, FindActivity.class);
		type(find, R.id.find_edt_mobile, "13800000002");
		click(find, "获取验证码");
		Data.User u = Data.user("zhangsan");
		TextView code = (TextView) find.findViewById(R.id.find_edt_captcha);
		// The hint names the number of the code the server generated, so the expected hint is read
		// from the user record itself.
		waitFor("the code's number", () -> ("请输入序号为" + u.smsNum + "的验证码").equals(String.valueOf(code.getHint())));
		type(find, R.id.find_edt_captcha, u.smsCode);
		click(find, "下一步");
		toast("校验成功");
		waitFor("the new password form", () -> find.findViewById(R.id.find_layout_set_new_password).isShown());
		assertEquals("8001", text(find, R.id.set_new_password_layout_tv_com_code));
		assertEquals("zhangsan", text(find, R.id.set_new_password_layout_tv_user));
		type(find, R.id.set_new_password_layout_edit_input, "abcdef");
		type(find, R.id.set_new_password_layout_edit_confirm, "abcdef");
		click(find, "确定");
		waitFor("the screen to close", find::isFinishing);
		// The new password reaches the server record only after 确定 closes the screen.
		assertEquals("abcdef", u.pwd);
	}

	@Test
	public void a6WrongCodeFailsAndUnknownPhoneKeepsCountdown() {
		FindActivity find = Robolectric.buildActivity(FindActivity.class).setup().get();
		Button get = (Button) find.findViewById(R.id.find_btn_get_captcha);
		// Ten digits are rejected before anything is sent.
		type(find, R.id.find_edt_mobile, "1380000000");
		get.performClick();
		toast("请输入11位手机号");
		type(find, R.id.find_edt_mobile, "13800000002");
		get.performClick();
		// The countdown has ended once the button reads 获取验证码 again, and by then the server holds
		// a code.
		waitFor("the code", () -> get.getText().toString().equals("获取验证码") && Data.user("zhangsan").smsCode != null);
		type(find, R.id.find_edt_captcha, "0000");
		click(find, "下一步");
		toast("校验失败");
		assertFalse(find.findViewById(R.id.find_layout_set_new_password).isShown());
		type(find, R.id.find_edt_mobile, "13900000000");
		get.performClick();
		toast("您输入的手机号不存在，请重新输入");
		// For an unknown number the button stays in its 重新获取 countdown and cannot be clicked.
		assertTrue(get.getText().toString().startsWith("重新获取 ("));
		assertFalse(get.isClickable());
	}

	@Test
	public void a7FirstLoginForcesPasswordChangeThenMain() {
		LoginActivity login = login("lisi", "123456");
		ModifyPasswordActivity modify = follow(login, ModifyPasswordActivity.class);
		// On a first login the old-password row is hidden and auto-login is not saved until the
		// change succeeds.
		assertEquals("首次登录，请先设置新密码", shadowOf(dialog(modify, "提醒")).getMessage().toString());
		assertFalse(modify.findViewById(R.id.ModifyPassword_ll_old_pwd).isShown());
		assertFalse(user().getBoolean("Is_LogAuto", false));
		type(modify, R.id.ModifyPassword_edit_new_pwd, "abc123");
		type(modify, R.id.ModifyPassword_edit_confirm, "abc123");
		click(modify, "完成");
		MainActivity main = follow(modify, MainActivity.class);
		assertEquals("[日报, 周报, 客户拜访]", titles(main.getIntent()).toString());
		assertEquals("abc123", Data.user("lisi").pwd);
		assertEquals("abc123", user().getString("Password", ""));
		// After the change, the stored password and rand must match the server's, and auto-login
		// is switched on.
		assertEquals(Data.user("lisi").rand, user().getString("Rand_Code", ""));
		assertTrue(user().getBoolean("Is_LogAuto", false));
	}

	@Test
	public void a7UnfinishedChangeGivesNoAutoLogin() {
		LoginActivity login = login("lisi", "123456");
		ModifyPasswordActivity modify = follow(login, ModifyPasswordActivity.class);
		// Three characters are below the six-character minimum, so the change is refused.
		type(modify, R.id.ModifyPassword_edit_new_pwd, "abc");
		type(modify, R.id.ModifyPassword_edit_confirm, "abc");
		click(modify, "完成");
		toast("新密码长度少于6个字符!");
		LoginActivity later = follow(later(), LoginActivity.class);
		// A later launch stops on the login screen, and the server keeps the old password.
		assertNull(shadowOf(later).getNextStartedActivity());
		assertEquals("123456", Data.user("lisi").pwd);
	}
}
