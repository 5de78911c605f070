/*
 * Covers MapActivity, the single-quake screen, plus the share and legal notices actions it has in
 * common with Main. open builds a MapActivity straight from string extras for one quake, bypassing
 * the list, while the list-tap test builds one from the intent Main actually started. showsText
 * searches a view tree for an exact text and is also used by DayFeedTest. The back-key test
 * depends on a random choice inside the activity, so it retries until both paths have been seen.
 */
package com.talletra.earthquakealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import feedserver.FeedServer;

/** One quake on its own map, share, legal notices and leaving it. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	@After
	public void stopFeed() {
		FeedServer.stop();
	}

	/**
	 * Every value is passed as a string; only the magnitude varies between calls.
	 */
	static MapActivity open(String mag) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("mag", mag)
				.putExtra("place", "Somewhere").putExtra("time", "2026-06-16 07:53:20").putExtra("lat", "24.0")
				.putExtra("lon", "122.0").putExtra("depth", "21.7");
		return Robolectric.buildActivity(MapActivity.class, intent).setup().get();
	}

	/**
	 * Depth-first search for a TextView whose whole text equals the given string; partial matches
	 * do not count. Views are searched whatever their visibility.
	 */
	static boolean showsText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (showsText(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void listTapOpensTheQuakeOnItsOwnMapAtZoomNineWithInfoWindow() throws Exception {
		Feed.prefs().edit().putString("PREF_MAP", "MAP_TYPE_HYBRID").commit();
		Feed.serve("day.geojson");
		Main main = Feed.launchLoaded();
		ListView list = Feed.alerts(main).getListView();
		// Clicking row 0 only records Main's startActivity call, so the intent is read back and
		// used to build the activity.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
		MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		GoogleMap map = Feed.map(activity).getMap();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		Marker marker = map.getMarkers().get(0);
		assertEquals("6.1M  Newest big one", marker.getTitle());
		assertTrue(marker.getSnippet().endsWith(" Depth:10Km"));
		assertEquals(R.drawable.circlemarker, marker.getIcon().resourceId);
		// The quake's marker opens its info window at once, and the camera centres on it at zoom
		// 9.
		assertTrue(marker.isInfoWindowShown());
		assertEquals(40.0, map.getCameraPosition().target.latitude, 0);
		assertEquals(15.0, map.getCameraPosition().target.longitude, 0);
		assertEquals(9f, map.getCameraPosition().zoom, 0);
		View area = Feed.map(activity).getView();
		// A tap at the centre moves the target to latitude 0 but keeps zoom 9, so tapping pans
		// without zooming.
		Feed.tap(area, area.getWidth() / 2f, area.getHeight() / 2f);
		assertEquals(0.0, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(9f, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void markerBandsAcceptADecimalComma() {
		// Decimal commas are read as points: "2,4" becomes 2.4M and yellow, and "4,99" stays
		// orange because it is under 5. "5" keeps its text as given and gets the red circlemarker.
		String[][] cases = { { "2,4", "2.4M  Somewhere" }, { "2.5", "2.5M  Somewhere" }, { "4,99", "4.99M  Somewhere" }, { "5", "5M  Somewhere" } };
		int[] icons = { R.drawable.circlemarkeryellow, R.drawable.circlemarkerorange, R.drawable.circlemarkerorange, R.drawable.circlemarker };
		for (int i = 0; i < cases.length; i++) {
			Marker marker = Feed.map(open(cases[i][0])).getMap().getMarkers().get(0);
			assertEquals(cases[i][1], marker.getTitle());
			assertEquals(icons[i], marker.getIcon().resourceId);
		}
	}

	@Test
	public void shareButtonsOpenAChooserForPlainText() throws Exception {
		// The single-quake screen shares its own place, "Somewhere".
		MapActivity activity = open("4.4");
		activity.findViewById(R.id.share_button).performClick();
		assertShare(shadowOf(activity).getNextStartedActivity(), "Somewhere");

		// Main's own share button is checked next, once the day feed has loaded.
		Feed.serve("day.geojson");
		Main main = Feed.launchLoaded();
		main.findViewById(R.id.share_button).performClick();
		// the day map shares the place of the last quake it loaded
		assertShare(shadowOf(main).getNextStartedActivity(), "Orange edge");
	}

	/**
	 * Expects a chooser titled "Share via" wrapping a plain-text ACTION_SEND. Its text must have
	 * the place between " - " separators and end with a details?id reference to the app's package,
	 * closed by ")".
	 */
	private static void assertShare(Intent chooser, String place) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Earthquake Alerts", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(" - " + place + " - ") && text.endsWith("details?id=com.talletra.earthquakealerts)"));
	}

	@Test
	public void legalNoticesShowThePlayServicesLicenceText() throws Exception {
		MapActivity activity = open("4.4");
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_legalnotices));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The expected body comes from the Play services library itself, so the test follows
		// whatever licence text that call returns.
		String licence = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(activity);
		assertTrue(dialog.isShowing());
		assertTrue(showsText(dialog.getWindow().getDecorView(), "Legal Notices"));
		assertTrue(showsText(dialog.getWindow().getDecorView(), licence));

		Feed.serve("day.geojson");
		Main main = Feed.launchLoaded();
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_legalnotices));
		// Main shows an AlertDialog that is read through its shadow for title and message, while
		// MapActivity's dialog is searched by its text.
		ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Legal Notices", shown.getTitle().toString());
		assertEquals(licence, shown.getMessage().toString());
	}

	@Test
	public void backKeyTakesTheAdPathOrGoesStraightToMain() {
		boolean straight = false, ad = false;
		// Opens at most 40 activities and stops early once both outcomes have appeared; the test
		// fails if either never does.
		for (int i = 0; i < 40 && !(straight && ad); i++) {
			MapActivity activity = open("4.4");
			// The back key must be consumed on both paths.
			assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				assertEquals(Main.class.getName(), next.getComponent().getClassName());
				// Going straight back starts Main with NEW_TASK and CLEAR_TOP and finishes the map
				// activity.
				assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
				assertTrue(activity.isFinishing());
				straight = true;
			} else {
				// StartApp's stand-in has no ad, and no interstitial loaded: the user stays
				assertFalse(activity.isFinishing());
				ad = true;
			}
		}
		assertTrue(straight && ad);
	}

	@Test
	public void closedAdLeadsToMainAfterOneSecond() {
		MapActivity activity = open("4.4");
		// Calling the ad callback directly schedules the move to Main one second later. Nothing
		// has started at 900 ms, and by 1100 ms Main has started and this activity is finishing.
		activity.callbackResponse.onConfirmation(null, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(shadowOf((Activity) activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(Main.class.getName(), shadowOf((Activity) activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
