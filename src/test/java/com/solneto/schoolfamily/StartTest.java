/*
 * Finds the app's only launcher activity by asking the package manager which activity answers a
 * MAIN/LAUNCHER intent, starts it under Robolectric, and walks its visible view tree to collect
 * every text or hint shown. It first compares HOST with LibWebAPI.HOST, and finally checks that
 * LoginActivity launched and that something was printed.
 */
package com.solneto.schoolfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norravio.library.webapi.LibWebAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Starts the app as Android does (App, then the manifest's launcher activity) and prints its first screen. */
public class StartTest extends AppTestCase {

	@Test
	public void launcherShowsTheLoginScreen() throws Exception {
		assertEquals(HOST, LibWebAPI.HOST);
		// setPackage limits the query to this app, so activities of other installed packages do
		// not count.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// The manifest must declare exactly one launcher, or the test stops here before get(0).
		assertEquals(1, launchers.size());
		Class<? extends Activity> first = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
		// setup() carries the activity through create, start and resume, so its layout is attached
		// before the decor view is read.
		Activity screen = Robolectric.buildActivity(first, main).setup().get();
		StringBuilder shown = new StringBuilder();
		print(screen.getWindow().getDecorView(), shown);
		System.out.println("First screen: " + first.getSimpleName() + "\n" + shown);
		assertEquals(LoginActivity.class, first);
		assertTrue(shown.toString(), shown.length() > 0);
	}

	private static void print(View view, StringBuilder out) {
		// Returning here also skips the view's whole subtree, because children are reached only
		// through the recursion below.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// A text field with no text and the hint Name prints as "[EditText] (Name)".
			String hint = text.getHint() == null ? "" : "(" + text.getHint() + ")";
			if (text.length() > 0 || hint.length() > 0)
				out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(text.getText()).append(hint).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), out);
	}
}
