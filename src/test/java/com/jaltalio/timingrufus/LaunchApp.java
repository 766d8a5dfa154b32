/*
 * Runs as a JUnit method but only prints. It resolves the manifest's launcher intent, sets up that
 * activity with Robolectric and lets pending work finish. It then prints the server URL, the
 * screen's class and title, and each visible text view in the window.
 */
package com.jaltalio.timingrufus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): starts the manifest's launcher activity against the server
 * stand-in and prints what its screen shows. Not part of the test suite.
 */
public class LaunchApp extends TimingRufusTestBase {

	@Test
	public void launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class name comes from the launch intent, so the printout follows whichever activity
		// the manifest marks as the launcher.
		Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
		idle();
		System.out.println("Server stand-in: " + server.getUrl());
		System.out.println("Screen: " + type.getSimpleName() + " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Returning here for a hidden view also skips all of its children. An empty text view
		// prints its hint in parentheses instead.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			String text = textView.getText().length() > 0 ? textView.getText().toString()
					: "(" + textView.getHint() + ")";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
