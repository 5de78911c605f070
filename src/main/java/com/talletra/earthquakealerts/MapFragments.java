/*
 * Shows the past day's earthquakes from a GeoJSON summary feed as colored markers on a Google map,
 * in a map fragment that also offers refresh, legal notices and a share button. onCreateView and
 * the refresh menu item build the feed URL from the saved minimum magnitude and call
 * isNetworkAvailable, which probes the network on background threads and posts what 1 or 0 to the
 * handler. On 1 the handler runs an AsyncTask that downloads the JSON, adds markers colored by
 * magnitude, fills feedsList and fits the camera to all points once the map view has been laid
 * out; on 0 it shows an alert dialog fragment. The parsed strings and the feeds array are instance
 * fields shared by that task, its layout listener and the share button.
 */
package com.talletra.earthquakealerts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.Watson;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragments extends SupportMapFragment implements
		GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, SharedPreferences.OnSharedPreferenceChangeListener,
		Watson.OnCreateOptionsMenuListener, Watson.OnOptionsItemSelectedListener{


	/**
	 * Taken from the child map fragment in onCreateView; if getMap returned null, the map type,
	 * listeners and UI settings are all skipped.
	 */
	private GoogleMap myMap;
	ListAdapter adapter;
	 /**
	  * These keys both read the feed's properties object and name the columns of each feedsList
	  * row; TAG_LAT and TAG_LON are only row keys, while TAG_FEATURES names the top-level array.
	  */
	 private static final String TAG_MAG = "mag";
	 private static final String TAG_PLACE = "place";
	 private static final String TAG_TIME = "time";
	 private static final String TAG_LAT = "lat";
	 private static final String TAG_LON = "lon";
	 private static final String TAG_FEATURES = "features";
	 /**
	  * Preference file opened with MODE_PRIVATE in onCreateView; it holds PREF_MAP, PREF_MIN_MAG
	  * and theme_list_preference.
	  */
	 public static final String SHARED_PREFS_NAME = "earthquakealertssettings";
	 AdRequest adRequest;
	 AdView adView;
	// features JSONArray
	 JSONArray feeds = null;
	 
	 SharedPreferences SP;
	 Bundle bundle;
	 /**
	  * Overwritten for every feature while parsing, so after a load they hold the last feature's
	  * values; place is what the share button sends.
	  */
	 String time,DateS,place,latit,longit,mag,depth;
	 TextView tvLocInfo;
	 /**
	  * Set by the handler: true on message 1, false on any other message.
	  */
	 Boolean online;
	 static ProgressDialog progressDialog;
	 Context con;
	 SharedPreferences preferences;
	 AlertDialog alertDialog;
	 final int RQS_GooglePlayServices = 1;
	 private GoogleAnalyticsTracker tracker;
	 /**
	  * One row per parsed feature for the SimpleAdapter; it is cleared before each load so rows
	  * are not appended twice.
	  */
	 ArrayList<HashMap<String, String>> feedsList = new ArrayList<HashMap<String, String>>();
	 /**
	  * Read by doInBackground, so it must be built before isNetworkAvailable is called;
	  * PREF_MIN_MAG "2.5" gives a path ending in 2.5_day.geojson.
	  */
	 private String url;
     
	@Override
	public void onActivityCreated(Bundle bundle) {
	    super.onActivityCreated(bundle);
	}
	// onCreateView sets up the Google map.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// replace the old layout file with an inflater, referencing the layout
		// file created for the fragment
		super.onCreateView(inflater, container, savedInstanceState);
		// The fragment instance survives configuration changes, so fields such as feedsList and
		// myMap outlive the recreated activity.
		this.setRetainInstance(true);
		SP = getActivity().getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		SP.registerOnSharedPreferenceChangeListener(this);
		View view = inflater.inflate(R.layout.map, container, false);
		// tell the fragment manager that you want to include the
		// items/events in the options.menu (Action Bar at the top)

		setHasOptionsMenu(true);

		tracker = GoogleAnalyticsTracker.getInstance();

		// Recursively sets every SurfaceView in the inflated hierarchy to a transparent
		// background.
		setMapTransparent((ViewGroup) view);
		
		// Any stored value other than the three known names leaves the map type unchanged.
		String mapType = SP.getString("PREF_MAP", "MAP_TYPE_NORMAL");
		
		

		// create the map, through finding the fragment
		SupportMapFragment mySupportMapFragment = (SupportMapFragment) this.getChildFragmentManager()
				.findFragmentById(R.id.map);

		myMap = mySupportMapFragment.getMap();
		 
		if (myMap != null) {
			
			if (mapType.equals("MAP_TYPE_NORMAL")) {

				
				myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
			else if (mapType.equals("MAP_TYPE_SATELLITE")) {

				
				myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
			else if (mapType.equals("MAP_TYPE_HYBRID")) {

				
				myMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
			myMap.setMyLocationEnabled(true);
			myMap.setOnMapClickListener(this);
			myMap.setOnMapLongClickListener(this);
			myMap.getUiSettings().setZoomControlsEnabled(true);
			myMap.getUiSettings().setMyLocationButtonEnabled(true);
			myMap.getUiSettings().setScrollGesturesEnabled(true);
			myMap.getUiSettings().setZoomGesturesEnabled(true);

		}
		tvLocInfo = (TextView) view.findViewById(R.id.locinfo);

				((Activity) getActivity())
				.setSupportProgressBarIndeterminateVisibility(false);
		
		// With no saved preference the feed is the 2.5 magnitude one; the same default is used by
		// refresh.
		String minMag = SP.getString("PREF_MIN_MAG", "2.5");
		url = "http://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/"
				+ minMag + "_day.geojson";
		feedsList.clear();
		
		// Gives the probe 4000 ms; the answer arrives later on handler as message 1 or 0.
		isNetworkAvailable(handler, 4000);

		Button shareButton = (Button) view.findViewById(R.id.share_button);
	 	
	    shareButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            Intent shareIntent = new Intent (Intent.ACTION_SEND);
	         
	            shareIntent.setType("text/plain"); 
	 
	            // Add data to the intent, the receiving app will decide what to do with it.
	            String link = ("(https://play.google.com/store/apps/details?id=com.talletra.earthquakealerts)");
	            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
	            // place is null until a feed has loaded, so string concatenation then writes the
	            // text "null".
	            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening) +  " - " + place + 
	            		" - " + getString(R.string.checkitout) + " " + getString(R.string.app_name) + " " + getString(R.string.android) + " " + link );
	            
	            String title = getResources().getString(R.string.share_action);
	            Intent chooser = Intent.createChooser(shareIntent, title);
	            startActivity(chooser);
	        }
	    });
		return view;
	}
	
	/**
	 * Depth-first walk; children that are neither ViewGroups nor SurfaceViews are left untouched.
	 */
	private void setMapTransparent(ViewGroup group) {
		
		int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
        	
            View child = group.getChildAt(i);
            
            if (child instanceof ViewGroup) {
                setMapTransparent((ViewGroup) child);
            } else if (child instanceof SurfaceView) {
                child.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
	// this function handles the selection of options menu items.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the two handled items return true; other ids return false so the host can still
		// process them.
		boolean retVal = false;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			
			// Clearing both the rows and the markers keeps a refresh from stacking markers on top
			// of the previous load.
			feedsList.clear();
			if (myMap != null) {
				myMap.clear();
			}
			// Rebuilding the URL picks up a minimum magnitude changed since the view was created;
			// this probe waits 3000 ms rather than 4000.
			String minMag = SP.getString("PREF_MIN_MAG", "2.5");
			url = "http://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/"
					+ minMag + "_day.geojson";
		
					((Activity) getActivity())
					.setSupportProgressBarIndeterminateVisibility(true);
			
			isNetworkAvailable(handler, 3000);
			retVal = true;
			break;

		case R.id.menu_legalnotices:
			
				// Shows the Play services open-source license text in a plain dialog.
				String LicenseInfo = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getActivity());
				 AlertDialog.Builder LicenseDialog = new AlertDialog.Builder(getActivity());
				 LicenseDialog.setTitle("Legal Notices");
				 LicenseDialog.setMessage(LicenseInfo);
				 LicenseDialog.show();
				 retVal = true;
				 break;
	

		default:
			retVal = false;
			break;
		}
		return retVal;
	}

	/**
	 * The no-argument constructor binds it to the looper of the thread that constructs this
	 * fragment, so the probe's messages are handled there and not on the probe threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
				// Only 0 or 1 are sent; 0 posts updateRunnable, which shows the offline dialog.
				if (msg.what != 1) {

					online = false;

					handler.post(updateRunnable);

				} else {
					online = true;
					// A fresh task per message: onPreExecute and onPostExecute run on the UI
					// thread, while only the download runs in the background.
					new AsyncTask<Void, Void, JSONObject>() {

						@Override
						protected void onPreExecute() {
							
							// getActivity can be null once the fragment is detached; the exception
							// is swallowed so the download still starts.
							try{ ((Activity) getActivity())
									.setSupportProgressBarIndeterminateVisibility(true);
							}
									
							catch(Exception e){
								
							}
						}

						@Override
						protected JSONObject doInBackground(Void... arg0) {
							// Creating JSON Parser instance
							JSONParser jParser = new JSONParser();

							// getting JSON from URL
						
							return jParser.getJSONFromUrl(url);
						}

						@Override
						protected void onPostExecute(JSONObject json) {
							
							
							// Reset so a failed parse leaves null instead of the previous load's
							// array.
							feeds = null;
							try {
								// Getting JSON Array
								if (json.getJSONArray(TAG_FEATURES) == null) {
									cancel(true);

								} else {
									

									feeds = json.getJSONArray(TAG_FEATURES);
								}

								// looping through all features
								for (int i = 0; i < feeds.length(); i++) {
									JSONObject feed = feeds
											.getJSONObject(i);

									JSONObject properties = feed
											.getJSONObject("properties");
								

									place = properties.getString(TAG_PLACE);
									mag = properties.getString(TAG_MAG);
									// time is epoch milliseconds, stored as a string in the feed.
									time = properties.getString(TAG_TIME);	

									JSONObject geometry = feed
											.getJSONObject("geometry");

								    JSONArray coordinates = geometry.getJSONArray("coordinates");
									
								
									// GeoJSON orders coordinates longitude, latitude, depth, so
									// index 0 is longitude; depth is shown in km.
									longit = coordinates.getString(0);
									latit = coordinates.getString(1);
									depth = coordinates.getString(2);
									
								
									Double lati = Double.parseDouble(latit);
									Double longi = Double.parseDouble(longit);
									
									// The millisecond value is formatted as yyyy-MM-dd HH:mm:ss in
									// the device's default time zone for the list row, while the
									// marker snippet uses Date.toString instead.
									long times = Long.valueOf(time);
									Date timeS = new Date(times);
									Format formatter = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									DateS = formatter.format(timeS);
									Double magi = Double.parseDouble(mag);
								
									LatLng latLng = new LatLng(lati, longi);
									
									//place a Marker at the quake position, colored by magnitude, and add an info window
									if (magi < 2.5) {
										myMap.addMarker(
												new MarkerOptions()
														.position(latLng)
														.title(mag + "M  " + place)
														.snippet(timeS + " " +  getString(R.string.depth) + ":" +
														depth + "Km")
														.icon(BitmapDescriptorFactory
																.fromResource(R.drawable.circlemarkeryellow))).showInfoWindow();
									
									} else if (magi >= 2.5 && magi < 5.0) {
										myMap.addMarker(
												new MarkerOptions()
														.position(latLng)
														.title(mag + "M  " + place)
														.snippet(timeS + " " +  getString(R.string.depth) + ":" +
														depth + "Km")
														.icon(BitmapDescriptorFactory
																.fromResource(R.drawable.circlemarkerorange))).showInfoWindow();
									
									} else if (magi >= 5.0) {
										myMap.addMarker(
												new MarkerOptions()
														.position(latLng)
														.title(mag + "M  " + place)
														.snippet(timeS + " " +  getString(R.string.depth) + ":" +
														depth + "Km")
														.icon(BitmapDescriptorFactory
																.fromResource(R.drawable.circlemarker))).showInfoWindow();
									
									}

									// creating new HashMap
									HashMap<String, String> map = new HashMap<String, String>();

									// adding each child node to HashMap key =>
									// value
									map.put(TAG_MAG, mag);
									// The row stores the formatted DateS under TAG_TIME, and
									// latitude and longitude as the raw coordinate strings.
									map.put(TAG_PLACE, place);
									map.put(TAG_TIME, DateS);
									map.put(TAG_LAT, latit);
									map.put(TAG_LON, longit);
									// adding HashList to ArrayList
									feedsList.add(map);

								}
								//get the map fragment from the FragmentManager
								Fragment map_fragment = getFragmentManager()
										.findFragmentById(R.id.map);

								//get the map's GlobalLayoutListener
								final View mapView = map_fragment.getView();
								// Fitting the camera to bounds needs the map view's size, so it
								// waits for a global layout pass instead of moving the camera at
								// once.
								if (mapView.getViewTreeObserver().isAlive()) {
									mapView.getViewTreeObserver()
											.addOnGlobalLayoutListener(
													new ViewTreeObserver.OnGlobalLayoutListener() {
														@SuppressLint("NewApi")
														@Override
														public void onGlobalLayout() {
															// Rereads every feature's coordinates from feeds to
															// build the bounds, overwriting latit, longit and
															// depth with the same values again.
															LatLngBounds.Builder bld = new LatLngBounds.Builder();
												
															try {
																for (int i = 0; i < feeds.length(); i++) {
																	JSONObject geometry = feeds.getJSONObject(i).getJSONObject("geometry");
																	JSONArray coordinates = geometry.getJSONArray("coordinates");
																	longit = coordinates.getString(0);
																	latit = coordinates.getString(1);
																	depth = coordinates.getString(2);
																	Double lati = Double.parseDouble(latit);
																	Double longi = Double.parseDouble(longit);
																	LatLng ll = new LatLng(
																			lati,longi );
																	bld.include(ll);
																}
																try {
																	// build throws IllegalStateException when no point
																	// was included, as does moveCamera before layout;
																	// the listener then stays registered and retries on
																	// the next layout pass.
																	LatLngBounds bounds = bld
																			.build();
															
																	// Padding of 70 px keeps edge markers away from the
																	// map border.
																	myMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
																					bounds, 70));

																	// Removed only after a successful move, so the
																	// camera is fitted once per load.
																	mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
																} catch (IllegalStateException e) {
																	// layout not yet done!
																	
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													}); // end addOnGlobalLayoutListener
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} 
							catch (NullPointerException e) {
							
							}
							catch(IllegalStateException e){
								
							}
							// Hides the spinner; getActivity or progressDialog may be null, and
							// any exception is swallowed.
							try {

								((Activity) getActivity())
										.setSupportProgressBarIndeterminateVisibility(false);

								
								progressDialog.dismiss();
							} catch (Exception e) {
								

							}
														
							// from and to pair up by index: mag goes to R.id.mag, place to
							// R.id.place, and so on.
							String[] from = { TAG_MAG, TAG_PLACE, TAG_TIME, TAG_LAT, TAG_LON };

							
							// Ids of views in alertsrows
							int[] to = { R.id.mag, R.id.place, R.id.time,
									R.id.lat, R.id.lon};

							// Instantiating an adapter to store each items
					
							try {
								// The adapter is rebuilt from the full feedsList after every load
								// and kept in the adapter field.
								adapter = new SimpleAdapter(getActivity(),feedsList,
										R.layout.alertsrows, from, to);
								((Activity) getActivity())
								.setSupportProgressBarIndeterminateVisibility(false);

								 progressDialog.dismiss();
							} catch (Exception e) {

								
							}

						}

					}.execute();

				}

				if (!online) {

				}
			}

	};
	private Runnable updateRunnable = new Runnable() {

		public void run() {

			showDialog();

		}
	};

	// function called to attempt a network connection based on the Internet
	// address.

	public static void isNetworkAvailable(final Handler handler, final int timeout) {
		// ask for message '0' (not connected) or '1' (connected) on 'handler'
		// the answer is sent once the request succeeds or the 'timeout'
		// (in milliseconds) has passed

		new Thread() {
			

			// Written by the request thread and polled by the waiting thread; volatile makes the
			// write visible across threads.
			private volatile boolean responded = false;

			@Override
			public void run() {

				// start thread that tests the network by requesting a page
				// from a server

				new Thread() {
					
					@Override
					public void run() {
						// Any response, whatever its status code, counts as connected; only an
						// exception leaves responded false.
						HttpGet requestForTest = new HttpGet(
								"http://www.connectivity-check.example/net.html");
						DefaultHttpClient client = new DefaultHttpClient();
						try {
							client.execute(requestForTest); // can
																				// last...
							responded = true;
						} catch (Exception e) {
						} finally {
							// Shutting down in finally releases the connection on success and
							// failure alike.
							client.getConnectionManager().shutdown();
						}
					}
				}.start();

				try {
					int waited = 0;
					// Polls every 100 ms, adding to waited only while still unanswered; with a
					// 4000 ms timeout it gives up after about 40 sleeps, and a request finishing
					// later is ignored.
					while (!responded && (waited < timeout)) {
						sleep(100);
						if (!responded) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) { // do nothing
				} finally {
					// The finally block posts exactly one message, even after an interrupt, which
					// reports 0 unless the request had already answered.
					if (!responded) {
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			}
		}.start();
	}
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 // With no stored theme the light menu is used; any value other than AppThemeLight
		 // inflates R.menu.main.
		 String pref = SP.getString("theme_list_preference", "AppThemeLight");
		
			if(pref.equals("AppThemeLight")){
		inflater.inflate(R.menu.main_light, menu);
			}
			else{
				inflater.inflate(R.menu.main, menu);
			}
	}

	/**
	 * Shows the alert dialog fragment under the tag "dialog"; exceptions, such as showing after
	 * the state is saved, are swallowed.
	 */
	void showDialog() {

		DialogFragment newFragment = Alerts.MyAlertDialogFragment
				.newInstance();

		try {

			newFragment.show(getFragmentManager(), "dialog");
			
		} catch (Exception e) {

		}
	}


	@Override
	public void onMapClick(LatLng point) {
		// Shows the tapped coordinates as text and recenters on them while keeping the current
		// zoom.
		tvLocInfo.setText(point.toString());
		myMap.animateCamera(CameraUpdateFactory.newLatLng(point));//this will animate the movement across the map 

	}
	@Override
	public void onMapLongClick(LatLng point) {

	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		

	}
	@Override
	public void onPause() {
		super.onPause();
		// Pauses ads only once onResume has created the AdView.
		if (adView != null) {
			adView.pause();
		}
	}
	/** Called before the fragment is destroyed. */
	@Override
	public void onDestroy() {
		// Destroy the AdView.
		super.onDestroy();
		// Ends the analytics session obtained in onCreateView.
		tracker.stopSession();
		if (adView != null) {
			adView.destroy();
		}
	}
	@Override
	public void onResume() {
		try{
		// Any NullPointerException from tracking is swallowed so it can't stop the resume.
		tracker.trackPageView("/MapFragment");

		tracker.dispatch();
		}
		catch(NullPointerException e){
			
		}
		super.onResume();
		// Resume any paused load activity, if applicable.
		if (adView != null) {
			adView.resume();
		}
		else{
			// On the first resume there is no AdView yet, so it is found in the fragment's view
			// and loads an ad; later resumes only call resume.
			adView = (AdView) getView().findViewById(R.id.adView);
		     adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}
}
