/*
 * Launches whatever activity the manifest marks as launcher, driving it through the full
 * Robolectric lifecycle and then printing its title and every piece of text on screen. It then
 * inflates the options menu and prints each item's title. It asserts nothing and serves as a
 * readable dump of the startup screen.
 */
package br.com.calvemex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher does, under Robolectric, and prints the main screen and its
 * options menu. Run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The class comes from the launcher intent, not from a hard-coded name, so the dump
		// follows the manifest.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup runs create, start and resume, so the text set in onResume is already there when
		// printed.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		// The options menu, filled as the window fills it.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("[menu] " + menu.getItem(i).getTitle());
		}
	}

	/**
	 * Depth-first walk in child order. Buttons print too, since they are TextViews; other leaf
	 * views print nothing.
	 */
	private static void print(View view) {
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
