/*
 * Base class for the app's tests. Each test begins with OaServer.reset and the application
 * Robolectric created. Helpers then drive the screens as a user would: login fills the form,
 * follow picks up the activity that was started, and menu taps a left-menu item of a MainActivity.
 * waitFor polls the main looper while background threads run, and tasksDone drains the AsyncTask
 * pool after every test.
 */
package com.example.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.example.oa.util.MyApp;
import com.example.oa.vo.MenuEntityVo;

import oaserver.OaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Base of the app's tests: the replacement server from stubs/server, the app as Android joins it, and its background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	protected MyApp app;

	@Before
	public void serverAndApp() throws Exception {
		OaServer.reset();
		// The cast requires the manifest's application class to be MyApp, or it throws
		// ClassCastException.
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, while the app's threads and tasks go on, until the condition holds (at most about 20 s). */
	protected static void waitFor(String what, BooleanSupplier done) {
		// Each round first runs whatever is queued on the main looper, then checks the condition,
		// then sleeps so background threads can progress.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// fail throws an AssertionError naming what was awaited.
		fail("timed out waiting for " + what);
	}

	/** Lets the app's background tasks end, with what they hand to the main thread, inside the test that started them. */
	@After
	public void tasksDone() {
		// The cast holds because Android's AsyncTask pool is a ThreadPoolExecutor, even though it
		// is declared as an Executor.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor("the app's tasks", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		// A last idle runs results that tasks posted after the final check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app's background tasks without running the main thread, so what they hand over waits. */
	protected static void background() throws InterruptedException {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Gives up silently after about 10 s (500 rounds of 20 ms), unlike waitFor, which fails.
		for (int i = 0; i < 500 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++)
			Thread.sleep(20);
	}

	/** The alert dialogs with this title that this activity has shown (the home's update check shows one on every login). */
	protected static List<AlertDialog> shown(Activity owner, String title) {
		List<AlertDialog> l = new ArrayList<AlertDialog>();
		// Keeps only AlertDialogs whose base context is the owner activity and whose title matches
		// exactly. A missing title reads as "null" through String.valueOf.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && ((ContextWrapper) d.getContext()).getBaseContext() == owner
					&& title.equals(String.valueOf(shadowOf(d).getTitle())))
				l.add((AlertDialog) d);
		return l;
	}

	/** Waits for this activity to show a dialog with this title; returns the latest. */
	protected static AlertDialog dialog(Activity owner, String title) {
		waitFor("the dialog " + title, () -> !shown(owner, title).isEmpty());
		List<AlertDialog> l = shown(owner, title);
		// Shown dialogs keep their showing order, so the last entry is the most recent.
		return l.get(l.size() - 1);
	}

	/** The activity that {@code from} started, created with the intent it was given. */
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// peek leaves the intent queued, and getNextStartedActivity below consumes it, so a later
		// follow sees the next start.
		waitFor(expected.getSimpleName() + " to be started", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup takes the new activity through create, start and resume with the intent it was
		// started with.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		// assertNotNull fails clearly when the id is missing from the layout. A view that is not
		// an EditText fails the cast instead.
		EditText edit = (EditText) a.findViewById(id);
		assertNotNull(edit);
		edit.setText(text);
	}

	/**
	 * Logs in on the login form as a user does; returns the login screen, which has started the next one. The form
	 * is opened as the exit opens it (with extras), so that a stored auto-login of an earlier user does not run.
	 */
	protected LoginActivity login(String account, String pwd) {
		// An empty Bundle still makes the intent carry extras.
		Intent form = new Intent(app, LoginActivity.class).putExtras(new Bundle());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, form).setup().get();
		type(login, R.id.login_edit_com_code, "8001");
		type(login, R.id.login_edit_user, account);
		type(login, R.id.login_edit_password, pwd);
		// Calls the click handler directly with a null view, so the handler must not use its
		// argument.
		login.onClick_login(null);
		return login;
	}

	/** Opens the left menu as a user does and taps the item with this name. */
	protected static void menu(MainActivity main, String name) {
		// Opened only when closed, so calling menu again while the menu is open does not toggle
		// it.
		if (!main.getSlidingMenu().isMenuShowing())
			main.showMenu();
		ListView lv = (ListView) main.findViewById(R.id.main_left_fragment_list);
		// The ListView's adapter includes header rows, so index i is also the list position passed
		// to performItemClick. A header row's item is not a MenuEntityVo and is skipped.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof MenuEntityVo && name.equals(((MenuEntityVo) lv.getAdapter().getItem(i)).getEntityName())) {
				// The view argument is null, so the click listener must not depend on it.
				lv.performItemClick(null, i, i);
				return;
			}
		fail("no menu item " + name);
	}

	/** Logs in and opens the main frame. */
	protected MainActivity loginToMain(String account, String pwd) {
		// follow waits until the login screen has started MainActivity, then builds it.
		return follow(login(account, pwd), MainActivity.class);
	}
}
