/*
 * Tests the alert list and the day map end to end. Each test points FeedServer at a GeoJSON file
 * under src/test/resources, launches the app through Feed, and waits for loading by pumping the
 * main looper. It then checks rows, magnitude colour bands, markers, the camera and dialogs.
 * PREF_MIN_MAG and PREF_MAP are written before launch so the first load uses them. stopFeed runs
 * after every test so the next one can serve a different file.
 */
package com.talletra.earthquakealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDrawable;

import feedserver.FeedServer;

/** The day's list, offline, refresh and the day map, against the feed stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DayFeedTest {

	@After
	public void stopFeed() {
		FeedServer.stop();
	}

	/**
	 * Inflates a fresh row from the adapter with no view to recycle, so any position can be
	 * checked whether or not it is on screen.
	 */
	private static View row(Main main, int position) {
		ListAdapter adapter = Feed.alerts(main).getListAdapter();
		return adapter.getView(position, null, Feed.alerts(main).getListView());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Checks one band: the magnitude text, the colour of the M label beside it, and the resource
	 * the row icon was created from. The tests below expect red from 5.0 up, orange from 2.5 to
	 * just under 5, and yellow below 2.5.
	 */
	private static void assertBand(View row, String mag, String colour, int icon) {
		assertEquals(mag, text(row, R.id.mag));
		assertEquals(Color.parseColor(colour), ((TextView) row.findViewById(R.id.magM)).getCurrentTextColor());
		android.widget.ImageView image = (android.widget.ImageView) row.findViewById(R.id.icon);
		assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void listShowsTheFeedAtTheMinimumMagnitudeWithBandsAndDismissesProgress() throws Exception {
		// At the default minimum, day.geojson gives four rows, newest first. The every-quake test
		// sees six, so two quakes fall below that minimum.
		Feed.serve("day.geojson");
		Main main = Feed.launchLoaded();
		assertEquals(4, Feed.alerts(main).getListAdapter().getCount());
		View newest = row(main, 0);
		assertBand(newest, "6.1", "#FF0000", R.drawable.red);
		assertEquals("Newest big one", text(newest, R.id.place));
		// Only the yyyy-MM-dd HH:mm:ss shape is checked, not the value.
		assertTrue(text(newest, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Whole coordinates and depths are shown without a trailing .0.
		assertEquals("40", text(newest, R.id.lat));
		assertEquals("15", text(newest, R.id.lon));
		assertEquals("10", text(newest, R.id.depth));
		assertBand(row(main, 1), "5.0", "#FF0000", R.drawable.red);
		assertBand(row(main, 2), "4.9", "#FF9C00", R.drawable.orange);
		assertBand(row(main, 3), "2.5", "#FF9C00", R.drawable.orange);
		// progressDialog is a static field of Alerts, so it holds whichever dialog was assigned
		// last.
		assertFalse(Alerts.progressDialog.isShowing());
	}

	/** The list alone (the day map takes no empty magnitude), on the feed of every quake. */
	public static class AlertsHost extends org.holoeverywhere.app.Activity {
		@Override
		protected void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A bare FrameLayout with the id R.id.alerts holds the fragment, so lookups by that id
			// work as they do in Main, with no map fragment present.
			android.widget.FrameLayout frame = new android.widget.FrameLayout(this);
			frame.setId(R.id.alerts);
			setContentView(frame);
			getSupportFragmentManager().beginTransaction().add(R.id.alerts, new Alerts()).commit();
		}
	}

	@Test
	public void everyQuakeFeedShowsYellowBelowTwoAndAHalfAndAnEmptyMagnitudeAsZero() throws Exception {
		// "all" lets in the quakes under 2.5 and the one with an empty magnitude, which the day
		// map cannot take; hence the list-only host.
		Feed.prefs().edit().putString("PREF_MIN_MAG", "all").commit();
		Feed.serve("day.geojson");
		AlertsHost host = org.robolectric.Robolectric.buildActivity(AlertsHost.class).setup().get();
		Alerts alerts = (Alerts) host.getSupportFragmentManager().findFragmentById(R.id.alerts);
		// With no map present, a non-null adapter is the only sign that loading has finished.
		Feed.until(() -> alerts.getListAdapter() != null);
		assertEquals(6, alerts.getListAdapter().getCount());
		assertBand(alerts.getListAdapter().getView(4, null, alerts.getListView()), "2.4", "#FFFC01", R.drawable.yellow);
		// The quake with an empty magnitude shows as 0.0 and is banded yellow.
		assertBand(alerts.getListAdapter().getView(5, null, alerts.getListView()), "0.0", "#FFFC01", R.drawable.yellow);
	}

	@Test
	public void offlineShowsNoConnectionDialogWhoseOkDismissesProgress() throws Exception {
		// No serve call here, so no feed server answers and loading ends in the no-connection
		// dialog.
		Main main = Feed.launch();
		Feed.until(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		assertTrue(dialog.isShowing());
		assertTrue(MapActivityTest.showsText(dialog.getWindow().getDecorView(), "No connection"));
		// The progress dialog stays up under the error until OK is pressed. The click's effect is
		// posted, so the looper is idled before checking it.
		assertTrue(Alerts.progressDialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Alerts.progressDialog.isShowing());
	}

	@Test
	public void refreshReplacesListAndMarkersWithTheStoredMinimum() throws Exception {
		Feed.serve("day.geojson");
		Main main = Feed.launchLoaded();
		// This marker list is kept by reference, and the wait below expects the same list to drop
		// to three after the refresh.
		List<Marker> markers = Feed.map(main).getMap().getMarkers();
		assertEquals(4, markers.size());
		// Raising the minimum to 4.5 drops the 2.5 quake from the four, leaving 6.1, 5.0 and 4.9.
		// The third marker's title keeps the feed's 4.87, while its row shows 4.9.
		Feed.prefs().edit().putString("PREF_MIN_MAG", "4.5").commit();
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_refresh));
		// the user scrolls the shown rows while the new feed loads
		Feed.alerts(main).getListView().scrollListBy(150);
		// Both counts are awaited because the list and the markers are refilled separately.
		Feed.until(() -> Feed.alerts(main).getListAdapter().getCount() == 3 && markers.size() == 3);
		assertEquals("4.87M  Upper orange", markers.get(2).getTitle());
	}

	@Test
	public void dayMapHasABandedMarkerPerQuakeFitsTheCameraAndPansToATap() throws Exception {
		// The map type is stored as the constant's name string.
		Feed.prefs().edit().putString("PREF_MAP", "MAP_TYPE_SATELLITE").commit();
		Feed.serve("day.geojson");
		Main main = Feed.launchLoaded();
		GoogleMap map = Feed.map(main).getMap();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		List<Marker> markers = map.getMarkers();
		assertEquals(4, markers.size());
		Marker newest = markers.get(0);
		assertEquals("6.1M  Newest big one", newest.getTitle());
		assertTrue(newest.getSnippet(), newest.getSnippet().endsWith(" Depth:10Km"));
		assertEquals(40.0, newest.getPosition().latitude, 0);
		assertEquals(R.drawable.circlemarker, newest.getIcon().resourceId);
		assertEquals(R.drawable.circlemarker, markers.get(1).getIcon().resourceId);
		assertEquals(R.drawable.circlemarkerorange, markers.get(2).getIcon().resourceId);
		assertEquals(R.drawable.circlemarkerorange, markers.get(3).getIcon().resourceId);
		// fitted around 40..43 N, 12..15 E once laid out
		assertEquals(41.5, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(13.5, map.getCameraPosition().target.longitude, 1e-9);

		View area = Feed.map(main).getView();
		// A tap a quarter of the way down the centre column moves the camera target to 45 N, 0 E.
		// The locinfo text must then equal that LatLng's toString.
		Feed.tap(area, area.getWidth() / 2f, area.getHeight() / 4f);
		assertEquals(45.0, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(0.0, map.getCameraPosition().target.longitude, 1e-6);
		TextView locinfo = (TextView) main.findViewById(R.id.locinfo);
		assertEquals(map.getCameraPosition().target.toString(), locinfo.getText().toString());
	}

	@Test
	public void emptyFeedAndFailedDownloadLeaveEmptyListAndNoMarkers() throws Exception {
		// Covers both an empty feed and a file name the server has no file for, with a fresh serve
		// and launch for each.
		for (String data : new String[] { "empty.geojson", "missing.geojson" }) {
			Feed.serve(data);
			Main main = Feed.launch();
			Feed.until(() -> Feed.alerts(main).getListAdapter() != null);
			// Extra looper time gives any late markers or dialog a chance to appear before the
			// test asserts there are none.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			assertEquals(0, Feed.alerts(main).getListAdapter().getCount());
			assertTrue(Feed.map(main).getMap().getMarkers().isEmpty());
			assertFalse(Alerts.progressDialog.isShowing());
			assertNotNull(main.getWindow().getDecorView());
		}
	}
}
