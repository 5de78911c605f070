/*
 * Keeps the app's earthquake check running. On each start it reads the saved settings, then either
 * schedules a repeating wake-up alarm or cancels it, and when auto update is on it fetches the
 * day's GeoJSON feed on a background task. The result handler compares the first feature's time
 * with the first row stored in the database. For a new quake it posts a notification that opens
 * MapActivity, then stores that quake as the new reference. The parsed quake values live in
 * instance fields shared by the result handler and both notification builders, and onStartCommand
 * must set alarmIntent before onHandleIntent uses it.
 */
package com.talletra.earthquakealerts;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EarthquakeUpdateService extends IntentService {

	private static final String TAG_FEATURES = "features";

	/**
	 * Same name as MapActivity's constant, so both read one set of settings.
	 */
	public static final String SHARED_PREFS_NAME = "earthquakealertssettings";

	public static String TAG = "EARTHQUAKE_UPDATE_SERVICE";

	Cursor cur;

	private SimpleCursorAdapter dataAdapter;

	SharedPreferences SP;
	SharedPreferences prefs;
	/**
	 * Read from PREF_RINGTONE_MUTE on each start; when true, notifications are posted without a
	 * sound.
	 */
	boolean disableNotification;
	private boolean notificationSent;
	/**
	 * Fixed id, so each new notification replaces the previous one instead of stacking.
	 */
	final int NOTIFICATION_ID = 1;
	NotificationManager mNotificationManager;
	Notification mNotification = null;
	private AlarmManager alarmManager;
	/**
	 * Broadcast fired by the repeating alarm; onHandleIntent needs it both to schedule and to
	 * cancel.
	 */
	private PendingIntent alarmIntent;

	private DBAdapter db;
	/**
	 * Values of the quake being handled; onPostExecute fills them before a notification builder
	 * reads them for the text and the MapActivity extras.
	 */
	String place, depth, time;
	String latit, longit, mag, DateS;
	ArrayList<HashMap<String, String>> feedsList = new ArrayList<HashMap<String, String>>();

	Uri ringtoneUri;
	Context con;
	String strRingtonePreference;
	String url;
	

	public EarthquakeUpdateService() {
		super("com.talletra.earthquakealerts.EarthquakeUpdateService");
	}

	/**
	 * Called directly from onStartCommand, so alarmManager from onCreate and alarmIntent must
	 * already be set.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		getApplicationContext();
		SP = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		// get ringtone from preferences
		strRingtonePreference = SP.getString("PREF_RINGTONE", "DEFAULT_SOUND");
		// Falls back to the system default notification sound when no ringtone is saved; when the
		// result equals that default, it is written back so the key exists afterwards.
		ringtoneUri = Uri.parse(SP.getString("PREF_RINGTONE",
				Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		if (ringtoneUri.equals(Settings.System.DEFAULT_NOTIFICATION_URI))
			SP.edit().putString("PREF_RINGTONE",
					Settings.System.DEFAULT_NOTIFICATION_URI.toString())
					.commit();

		// Minutes between refreshes, stored as a string; a non-integer value makes parseInt throw
		// NumberFormatException. With the default "5", the interval is 5 * 60 * 1000 = 300000 ms.
		int updateFreq = Integer.parseInt(SP.getString("PREF_UPDATE_FREQ", "5"));
		boolean autoUpdateChecked = SP.getBoolean("PREF_AUTO_UPDATE", false);
		disableNotification = SP.getBoolean("PREF_RINGTONE_MUTE", false);

		if (autoUpdateChecked) {
			int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
			// The first alarm fires one interval from now; the refresh below covers the current
			// start at once.
			long timeToRefresh = SystemClock.elapsedRealtime() + updateFreq
					* 60 * 1000;
			alarmManager.setInexactRepeating(alarmType, timeToRefresh, updateFreq * 60 * 1000,
					alarmIntent);
			
			refreshEarthquakes();
		} else
			alarmManager.cancel(alarmIntent);

		// refreshEarthquakes only starts the fetch; its result handler, which reads db, runs later
		// on the main thread, after this assignment.
		db = new DBAdapter(getApplicationContext());

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The same action names the alarm broadcast and the intent passed straight to
		// onHandleIntent, which ignores the intent's contents.
		final String ALARM_ACTION = "com.talletra.earthquakealerts.ACTION_REFRESH_EARTHQUAKE_ALARM";
		Intent intentToFire = new Intent(ALARM_ACTION);
		alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);
		try {
			// Class.forName initializes AsyncTask on the current thread before refreshEarthquakes
			// creates a task; a failure only prints a stack trace.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		onHandleIntent(intentToFire);

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		alarmManager = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
	}

	// JSON node keys
	private static final String TAG_MAG = "mag";
	private static final String TAG_PLACE = "place";
	private static final String TAG_TIME = "time";
	private static final String TAG_LAT = "lat";
	private static final String TAG_LON = "lon";
	private static final String TAG_DEPTH = "depth";

	public void refreshEarthquakes() {

		// The minimum magnitude is part of the feed file name: the default "2.5" gives
		// 2.5_day.geojson.
		String minMag = SP.getString("PREF_MIN_MAG", "2.5");
		url = "https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/"
				+ minMag + "_day.geojson";

		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected JSONObject doInBackground(Void... arg0) {

				// Create an instance of JSONParser and get JSON data
				JSONParser jParser = new JSONParser();
				return jParser.getJSONFromUrl(url);

			}

			@Override
			protected void onPostExecute(JSONObject json) {

				// A null json makes the first call below throw NullPointerException, and a missing
				// features key makes getJSONArray throw JSONException; the catches at the end
				// handle both.
				try {
					
					JSONArray feeds = null;

					if (json.getJSONArray(TAG_FEATURES) == null) {
						cancel(true);

					} else
						feeds = json.getJSONArray(TAG_FEATURES);

					// Get json length
					int length = feeds.length();

					int i;
					// parsing Json object
					// loop through all fields
					for (i = 0; i < length; i++) {

						JSONObject feed = feeds.getJSONObject(i);

						JSONObject properties = feed.getJSONObject("properties");

						place = properties.getString(TAG_PLACE);
						mag = properties.getString(TAG_MAG);
						time = properties.getString(TAG_TIME);

						JSONObject geometry = feed.getJSONObject("geometry");

						// GeoJSON stores a point as longitude, latitude, then depth, hence the
						// index order below.
						JSONArray coordinates = geometry
								.getJSONArray("coordinates");

						longit = coordinates.getString(0);
						latit = coordinates.getString(1);
						depth = coordinates.getString(2);

						// time holds epoch milliseconds, formatted in the device's time zone;
						// DateS is both the stored value and the comparison key.
						long times = Long.valueOf(time);
						Date timeS = new Date(times);
						Format formatter = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						DateS = formatter.format(timeS);

						// Check if the newest earthquake is already in the database
							db.close();
							db.open();
							cur = db.getAllQuakes();
							// Every branch below pushes i past length, so only feature 0 is
							// examined and added to feedsList. For example, with length 10, i
							// becomes 0 + 10 + 1 = 11 and the loop test fails after i++.
							if (cur.moveToFirst()) {
								String time = cur.getString(cur
										.getColumnIndexOrThrow("time"));
								if (!time.equals(DateS)) {
									// only the newest entry is handled; leave the loop
									i = i + length + 1;
									
									// Both builders read the quake fields set above, so those
									// assignments must come first.
									if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
										createJBNotification(place);
									} else {
										// compat notification for older versions
										setUpAsForeground(place);
									}
									String quakeid = "1";
									// Clearing before inserting leaves this quake as the only row,
									// the reference for the next comparison.
									db.clearTable();
									db.insertQuake(mag, place, DateS,
											depth, quakeid);
									cur.close();
									db.close();

								} else {
									// Same time as the stored quake: no notification and no
									// database write.
									i = i + length + 1;
									cur.close();
									db.close();
									cancel(true);
								}
							} else {
								// Empty table, as on a first run: the quake is stored as the
								// reference without a notification.
								i = i + length + 1;
								
								String quakeid = "1";

								db.clearTable();
								db.insertQuake(mag, place, DateS,
										depth, quakeid);
								cur.close();
								db.close();
								cancel(true);
							}

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_MAG, mag);
						map.put(TAG_PLACE, place);
						map.put(TAG_TIME, DateS);
						map.put(TAG_LAT, latit);
						map.put(TAG_LON, longit);
						map.put(TAG_DEPTH, depth);

						// adding HashList to ArrayList
						feedsList.add(map);

					}

					
				} catch (JSONException e) {
					
					e.printStackTrace();
					
				} catch (NullPointerException e){
					// Reached when json is null; apart from this log line the check ends silently.
					Log.d("EA", "NullPointerException");
				}
			}
		}.execute((Void) null);

	}

	
	void updateNotification(String text ) {

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
		} 

	}

	/**
	 * Notification.Builder.build() needs Jelly Bean; onPostExecute calls this only when SDK_INT is
	 * at least that level.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void createJBNotification(String text) {

		Intent notificationIntent = new Intent(this, MapActivity.class);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// These keys match what MapActivity reads in onCreate, where lat and lon must parse as
		// numbers.
		notificationIntent.putExtra("lat", latit);
		notificationIntent.putExtra("lon", longit);
		notificationIntent.putExtra("depth", depth);
		notificationIntent.putExtra("time", DateS);
		notificationIntent.putExtra("mag", mag);
		notificationIntent.putExtra("place", place);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens the latest quake.
		PendingIntent pi = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder jbmBuilder = new Notification.Builder(this);

		jbmBuilder.setOngoing(true);
		jbmBuilder.setAutoCancel(true);
		jbmBuilder.setSmallIcon(R.drawable.ic_launcher);
		jbmBuilder.setTicker(mag + "M " + text);
		jbmBuilder.setContentTitle(getResources().getString(R.string.app_name));

		if (disableNotification == false) {
			jbmBuilder.setSound(ringtoneUri);
		}

		// For mag "4.6" this reads "4.6M " plus the place, then the formatted time on a new line.
		CharSequence contextText = mag + "M " + text + "\n" + DateS;
		jbmBuilder.setContentText(contextText);

		jbmBuilder.setContentIntent(pi);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		nm.notify(NOTIFICATION_ID, jbmBuilder.build());
	}

	/**
	 * Posts the same notification as createJBNotification through the support library builder for
	 * older versions, under the same id.
	 */
	public void setUpAsForeground(String text) {

		Intent notificationIntent = new Intent(this, MapActivity.class);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("lat", latit);
		notificationIntent.putExtra("lon", longit);
		notificationIntent.putExtra("depth", depth);
		notificationIntent.putExtra("time", DateS);
		notificationIntent.putExtra("mag", mag);
		notificationIntent.putExtra("place", place);

		PendingIntent pi = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(this);

		compatBuilder.setOngoing(true);
		compatBuilder.setAutoCancel(true);
		compatBuilder.setSmallIcon(R.drawable.ic_launcher);
		compatBuilder.setTicker(mag + "M " + text);
		compatBuilder.setContentTitle(getResources().getString(R.string.app_name));

		if (disableNotification == false) {
			compatBuilder.setSound(ringtoneUri);
		}

		CharSequence contextText = mag + "M " + text + "\n" + DateS;
		compatBuilder.setContentText(contextText);

		compatBuilder.setContentIntent(pi);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		nm.notify(NOTIFICATION_ID, compatBuilder.build());
	}

}
