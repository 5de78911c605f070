/*
 * Runs the app once as a command rather than a check, so nothing here asserts. It starts
 * FeedServer unless told not to, launches Main through the launcher intent, and pumps the main
 * looper until the alert list has an adapter or a "dialog" fragment appears. It then prints the
 * visible text, the map type, camera and markers, and any showing dialog, and draws the window
 * into a PNG. FeedServer.stop is the last step, after all printing.
 */
package com.talletra.earthquakealerts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import feedserver.FeedServer;

/**
 * The start command (see README): launches the app as Android's launcher would, against the feed
 * stand-in on a data file (-Dfeed=none runs it with no feed server), prints what the screen shows
 * and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

	@Test
	public void start() throws Exception {
		// Sends android.util.Log output to the console, so app logging is interleaved with the
		// printed screen.
		org.robolectric.shadows.ShadowLog.stream = System.out;
		// When -Dfeed is not given, the sample file under stubs/feedserver is served.
		String feed = System.getProperty("feed", "stubs/feedserver/sample.geojson");
		if (!feed.equals("none")) {
			FeedServer.start(new File(feed));
		}
		Main main = launchMain();
		Alerts alerts = (Alerts) main.getSupportFragmentManager().findFragmentById(R.id.alerts);
		// Waits at most 8 seconds of wall time. Loading runs off the main thread, so each round
		// idles the looper and sleeps 50 ms, stopping once the list is filled or a fragment tagged
		// "dialog" is added.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end && alerts.getListAdapter() == null
				&& main.getSupportFragmentManager().findFragmentByTag("dialog") == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// A further 100 ms of looper time lets work posted just as the wait ended run before
		// anything is read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));

		// Prints "none" rather than a count when the wait ran out without an adapter.
		System.out.println("list rows: " + (alerts.getListAdapter() == null ? "none" : alerts.getListAdapter().getCount()));
		System.out.println("=== " + main.getComponentName().getClassName() + ": " + main.getSupportActionBar().getTitle());
		print(main.getWindow().getDecorView(), "");
		MapFragments map = (MapFragments) main.getSupportFragmentManager().findFragmentById(R.id.map);
		// MapFragments holds the real SupportMapFragment as a child under the same id R.id.map, so
		// the lookup goes through its child fragment manager.
		SupportMapFragment inner = (SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map);
		System.out.println("--- map: type " + inner.getMap().getMapType() + ", camera " + inner.getMap().getCameraPosition().target);
		for (Marker marker : inner.getMap().getMarkers()) {
			System.out.println("  marker " + marker.getTitle() + " | " + marker.getSnippet());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("--- dialog:");
			print(dialog.getWindow().getDecorView(), "");
		}
		View root = main.getWindow().getDecorView();
		// The decor view's size comes from the @Config qualifiers: 360 by 640 dp at xhdpi (factor
		// 2) gives a 720 by 1280 pixel bitmap. NATIVE graphics mode makes draw produce real
		// pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// FileOutputStream creates no directories, so target/ must already exist.
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("=== screenshot: target/screenshot.png");
		FeedServer.stop();
	}

	/** Starts the manifest's launcher activity as Android's launcher does. */
	static Main launchMain() {
		// Resolves the launcher entry from the manifest instead of naming Main directly, so a
		// different MAIN/LAUNCHER activity breaks the cast below. get(0) throws when none is
		// declared.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// setup() runs create, start, postCreate, resume and visible, so the layout's fragments
		// exist when this returns.
		return (Main) Robolectric.buildActivity(Main.class, launch).setup().get();
	}

	/**
	 * Prints the non-empty text of every visible TextView, depth-first. A view that is not VISIBLE
	 * hides its whole subtree, and children of a ListView get one more "| " prefix for each level.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + (view instanceof android.widget.ListView ? "| " : ""));
			}
		}
	}
}
