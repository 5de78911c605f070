/*
 * Robolectric tests run EarthquakeUpdateService and its DBAdapter quake store against GeoJSON
 * fixtures named to Feed.serve. Each service test sets preferences and then calls start. That
 * method launches the service with an intent, waits while auto-update is on until AsyncTask's
 * shared pool has finished one more task, and idles the main looper so posted results arrive
 * before the assertions. stored() reads back the only quake row, and the notification and alarm
 * shadows show what the service posted and scheduled. After every test, stopFeed stops the feed's
 * HTTP and HTTPS servers.
 */
package com.talletra.earthquakealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.maps.model.Marker;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import feedserver.FeedServer;

/** The background update, its alarm, the notification and the quake store. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Shadow view of the alarm manager, read for the repeating alarm that the service schedules or
	 * cancels.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@After
	public void stopFeed() {
		FeedServer.stop();
	}

	/** Starts the service as Android does for startService, and lets its refresh finish. */
	private static void start(Intent intent) throws Exception {
		// The completed count is read before the service starts, so only a task finishing after
		// this call can end the wait below.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final long done = pool.getCompletedTaskCount();
		Robolectric.buildService(EarthquakeUpdateService.class, intent).create().startCommand(0, 1);
		// With auto-update off the service fetches nothing (see
		// autoUpdateOffCancelsTheAlarmAndDoesNotRefresh), so there would be no task to wait for.
		if (Feed.prefs().getBoolean("PREF_AUTO_UPDATE", false)) {
			Feed.until(() -> pool.getCompletedTaskCount() > done);
		}
		// Runs work posted to the main looper, such as an AsyncTask's onPostExecute.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void startService() throws Exception {
		start(new Intent(app, EarthquakeUpdateService.class));
	}

	private String[] stored() {
		DBAdapter db = new DBAdapter(app).open();
		Cursor cur = db.getAllQuakes();
		// Null unless exactly one row is stored, so indexing the result throws
		// NullPointerException when the store holds no rows or several.
		String[] row = cur.moveToFirst() && cur.getCount() == 1
				? new String[] { cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4), cur.getString(5) } : null;
		cur.close();
		db.close();
		return row;
	}

	@Test
	public void alarmRestartsTheServiceWhichStoresFirstSilentlyThenNotifiesANewerQuake() throws Exception {
		// The frequency is minutes held as a string: "15" must become the 15 * 60 * 1000 = 900000
		// ms repeat asserted below.
		Feed.prefs().edit().putBoolean("PREF_AUTO_UPDATE", true).putString("PREF_UPDATE_FREQ", "15").commit();
		Feed.serve("day.geojson");
		Main main = Feed.launchLoaded();
		// Main asked for the service, and replaying that intent through start runs the first
		// fetch.
		start(shadowOf(main).getNextStartedService());
		assertEquals("6.1", stored()[0]);
		assertEquals("Newest big one", stored()[1]);
		// With no earlier quake stored, the first fetch only stores.
		assertEquals(0, shadowOf(notifications).size());

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
		Feed.serve("newer.geojson");
		// Sending the alarm's PendingIntent does what the end of the interval would, and it must
		// start the service again.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent restarted = shadowOf(app).getNextStartedService();
		assertEquals(EarthquakeUpdateService.class.getName(), restarted.getComponent().getClassName());
		start(restarted);

		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals("3.7M Newer one", notification.tickerText.toString());
		assertEquals("Earthquake Alerts", shadowOf(notification).getContentTitle().toString());
		// The text is the ticker line, a newline, and then the third field that stored() returns
		// for the new quake.
		assertEquals("3.7M Newer one\n" + stored()[2], shadowOf(notification).getContentText().toString());
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
		assertEquals("Newer one", stored()[1]);
		assertEquals("9", stored()[3]);

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MapActivity.class.getName(), tap.getComponent().getClassName());
		MapActivity quake = Robolectric.buildActivity(MapActivity.class, tap).setup().get();
		Marker marker = Feed.map(quake).getMap().getMarkers().get(0);
		// The title has two spaces after the magnitude, where the ticker text has one.
		assertEquals("3.7M  Newer one", marker.getTitle());
		assertEquals(38.25, marker.getPosition().latitude, 0);
	}

	@Test
	public void sameQuakePostsNothingAndMuteDropsTheSound() throws Exception {
		Feed.prefs().edit().putBoolean("PREF_AUTO_UPDATE", true).putBoolean("PREF_RINGTONE_MUTE", true).commit();
		Feed.serve("day.geojson");
		startService();
		// Fetching the same feed a second time must post nothing, because the stored quake is
		// unchanged.
		startService();
		assertEquals(0, shadowOf(notifications).size());
		Feed.serve("newer.geojson");
		startService();
		assertEquals(1, shadowOf(notifications).size());
		assertNull(shadowOf(notifications).getNotification(1).sound);
		notifications.cancelAll();
		// Cancelling the shown notification does not make the same newer quake post again.
		startService();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void autoUpdateOffCancelsTheAlarmAndDoesNotRefresh() throws Exception {
		Feed.prefs().edit().putBoolean("PREF_AUTO_UPDATE", true).commit();
		Feed.serve("day.geojson");
		startService();
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Auto-update is turned off before the next start, so the alarm must be removed and no
		// fetch may run, which leaves the day.geojson quake stored.
		Feed.prefs().edit().putBoolean("PREF_AUTO_UPDATE", false).commit();
		Feed.serve("newer.geojson");
		startService();
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals("Newest big one", stored()[1]);
	}

	@Test
	public void quakeStoreInsertsReadsUpdatesDeletesClearsAndKeepsTransactions() {
		DBAdapter db = new DBAdapter(app).open();
		assertTrue(db.insertQuake("4.7", "Here", "2026-06-16 07:53:20", "12.5", "1") > 0);
		db.insertQuake("2.9", "There", "2026-06-16 08:00:00", "3", "2");
		assertEquals(2, db.getAllQuakes().getCount());
		// The row is keyed by insertQuake's last argument, and the cursor is read without
		// moveToFirst, so getQuake must return it already on the row.
		Cursor one = db.getQuake("2");
		assertEquals("There", one.getString(one.getColumnIndexOrThrow(DBAdapter.KEY_PLACE)));
		// Row 1 is rewritten, and here the depth, "13", comes before the date.
		assertTrue(db.updateQuake(1, "4.8", "Here", "13", "2026-06-16 07:54:00", "1"));
		one = db.getQuake("1");
		assertEquals("4.8", one.getString(one.getColumnIndexOrThrow(DBAdapter.KEY_MAG)));
		assertEquals("13", one.getString(one.getColumnIndexOrThrow(DBAdapter.KEY_DEPTH)));
		assertTrue(db.deleteQuake("2"));
		assertEquals(0, db.getQuake("2").getCount());

		// This insert ends without setTransactionSuccessful, so it is rolled back: key "3" is
		// absent while "4" is kept.
		db.beginTransaction();
		db.insertQuake("5.1", "Rolled back", "t", "1", "3");
		db.endTransaction();
		db.beginTransaction();
		db.insertQuake("5.2", "Kept", "t", "1", "4");
		db.setTransactionSuccessful();
		db.endTransaction();
		assertEquals(0, db.getQuake("3").getCount());
		assertEquals(1, db.getQuake("4").getCount());

		assertTrue(db.clearTable());
		assertEquals(0, db.getAllQuakes().getCount());
		db.close();
	}
}
