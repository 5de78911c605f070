/*
 * Shared test plumbing. serve starts FeedServer on a file under src/test/resources, and prefs
 * opens the app's SharedPreferences by Alerts.SHARED_PREFS_NAME. The lookups find the list
 * fragment and the inner map fragment by id. launchLoaded combines launch with until, which polls
 * a condition while idling the main looper so that background results get delivered, and fails
 * after 15 seconds.
 */
package com.talletra.earthquakealerts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

import feedserver.FeedServer;

/** Test helpers: the feed stand-in on a test data file, and the app launched as Android's launcher launches it. */
final class Feed {
	static void serve(String name) throws Exception {
		FeedServer.start(new File("src/test/resources/" + name));
	}

	static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Alerts.SHARED_PREFS_NAME, 0);
	}

	static Alerts alerts(Main main) {
		return (Alerts) main.getSupportFragmentManager().findFragmentById(R.id.alerts);
	}

	static com.google.android.gms.maps.SupportMapFragment map(android.support.v4.app.FragmentActivity activity) {
		android.support.v4.app.Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.map);
		// In Main the real map sits as a child of MapFragments under the same id; a
		// SupportMapFragment found directly under R.id.map is returned as it is.
		return (com.google.android.gms.maps.SupportMapFragment) (map instanceof MapFragments
				? map.getChildFragmentManager().findFragmentById(R.id.map) : map);
	}

	/** Launches Main and waits for the list to load. */
	static Main launchLoaded() throws Exception {
		final Main main = launch();
		// Waits for markers as well as the adapter, since the list and the map finish loading
		// separately.
		until(() -> alerts(main).getListAdapter() != null && !map(main).getMap().getMarkers().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		return main;
	}

	static Main launch() {
		return Launch.launchMain();
	}

	/** A finger's tap on the view at (x, y). */
	static void tap(android.view.View view, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		// A down and an up at the same point and time, with no move between them, is read as a tap
		// rather than a drag.
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Runs the main looper until the condition holds, letting background threads work. */
	static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Uses wall time, not the paused looper clock, so background threads get real time to
		// work. The condition is checked before each idle, so an already-true condition returns at
		// once.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
