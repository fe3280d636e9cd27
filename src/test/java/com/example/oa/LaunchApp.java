/*
 * Builds the launcher activity named by the package manager, then builds the activity that one
 * starts. It prints the class names and the visible view tree of that screen, then asserts that
 * the launcher is WelcomeActivity. The assertion comes after the printing, so the output appears
 * even when it fails.
 */
package com.example.oa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android would, here under Robolectric: the launcher named in the manifest, with MyApp,
 * the hosts setting and the replacement server; prints what the first screen holds (README: "Start the app").
 */
public class LaunchApp extends AppRun {
	@Test
	public void launch() {
		// The package manager resolves the manifest's launcher entry into an Intent.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launcher: " + launcher.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
		// Taken right after setup without waiting, so WelcomeActivity must start the next screen
		// during its own setup.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
		System.out.println("first screen: " + screen.getClass().getName());
		print(screen.getWindow().getDecorView(), "  ");
		assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The class is loaded by name from the intent's component. The cast is unchecked, and
			// a class that is not an Activity fails only when Robolectric builds it.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// A missing class becomes an AssertionError, so the test fails instead of erroring.
			throw new AssertionError(e);
		}
	}

	private static void print(View v, String indent) {
		// Invisible and gone views are skipped together with everything under them.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// TextViews also show their text in quotes.
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + text);
		// Children are printed depth-first, two more spaces per level.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
