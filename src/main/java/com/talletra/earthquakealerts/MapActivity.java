/*
 * Shows one earthquake on a Google map. onCreate reads the quake's values from the starting
 * intent, applies the saved map type, and places a marker whose icon depends on the magnitude
 * before zooming in. The back key picks at random between returning to Main at once and showing an
 * interstitial, with a StartApp ad as fallback when none is loaded. Closing an ad returns to Main
 * after one second. A share button sends a text about the place, and a menu item shows the Play
 * services license notices.
 */
package com.talletra.earthquakealerts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.applovin.sdk.AppLovinAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.Random;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.TextView;

public class MapActivity extends Activity implements GoogleMap.OnMapClickListener,
		GoogleMap.OnMapLongClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	private GoogleMap myMap;
	
	SharedPreferences preferences;
	
	SharedPreferences SP;
	
	/**
	 * Same name as in EarthquakeUpdateService, so the map type comes from the service's settings
	 * file.
	 */
	public static final String SHARED_PREFS_NAME = "earthquakealertssettings";
	
	Bundle extras;
	String lat, lon, mag, timeStamp, place, dep;
	final int RQS_GooglePlayServices = 1;
	Circle myCircle;
	TextView tvLocInfo;
	
	private AppLovinAd currentAd;

	// Add the Interstitial
	InterstitialAd mInterstitialAd;
	
	// StartApp Adv
	private StartAppAd startAppAd = new StartAppAd(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mapactivity);
		
		// StartApp Advertisement
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);

		// Create an ad.
	    mInterstitialAd = new InterstitialAd(this);
	    mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
	    
	    // Create ad request. 
	    requestNewInterstitial();
	    
	    
	 // Create an ad listener.
		mInterstitialAd.setAdListener(new AdListener() {
		        // When the interstitial closes, the activity waits 1000 ms, then starts Main with
		        // NEW_TASK and CLEAR_TOP and finishes, the same exit the other ad callbacks use.
		        @Override
		        public void onAdClosed() {
		            // Code to be executed when the interstitial ad is closed.
		        	
		        	// Return to the main screen after one second
		            final Handler handlerTimer = new Handler();
		            handlerTimer.postDelayed(new Runnable() {
		               @Override
		               public void run() {
		            	   
		            	   Intent intent = new Intent();
		            	   intent.setClass(MapActivity.this, Main.class);
		            	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                   startActivity(intent);
		                   finish();
		                   
		                   
		               }
		            }, 1000);
		        	
		        }
		});

		
		SP = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SP
		.registerOnSharedPreferenceChangeListener(MapActivity.this);
		
		// Filled by the notification that EarthquakeUpdateService builds, under the same keys.
		extras = getIntent().getExtras();

		if (extras != null) {
			mag = extras.getString("mag");
			place = extras.getString("place");
			timeStamp = extras.getString("time");
			lat = extras.getString("lat");
			lon = extras.getString("lon");
			dep = extras.getString("depth");
			extras.clear();

		}

		// Precondition: lat and lon must be decimal strings; absent extras or a missing value make
		// parseDouble throw here, before the try below.
		Double lati = Double.parseDouble(lat);
		Double longi = Double.parseDouble(lon);

		// get preferences
		String mapType = SP.getString("PREF_MAP",
				"MAP_TYPE_NORMAL");

		SupportMapFragment mySupportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		myMap = mySupportMapFragment.getMap();

		// If getMap returned null, the first call on myMap throws NullPointerException, caught at
		// the end, so no marker or camera move happens. A saved map type other than the three
		// below keeps the map's default type.
		try {
			// Check the preferences and take the appropriate action.
				if ((mapType.equals("MAP_TYPE_NORMAL"))) {
					myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				
				else if (mapType.equals("MAP_TYPE_SATELLITE")) {
					myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				} else if (mapType.equals("MAP_TYPE_HYBRID")) {
					myMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				
				// Shows the device location with its button and routes click and long-click to
				// this activity's handlers.
				myMap.setMyLocationEnabled(true);
				myMap.setOnMapClickListener(this);
				myMap.setOnMapLongClickListener(this);
				
				myMap.getUiSettings().setZoomControlsEnabled(true);
				myMap.getUiSettings().setMyLocationButtonEnabled(true);
				myMap.getUiSettings().setScrollGesturesEnabled(true);
				myMap.getUiSettings().setZoomGesturesEnabled(true);

				LatLng latLng = new LatLng(lati, longi);

				try {

					    // Decimal commas become points, so "4,6" parses as 4.6 and falls in the
					    // middle band.
					    mag = mag.replaceAll(",", ".");
						Double magi = Double.parseDouble(mag);
						
						// Bands: below 2.5 uses circlemarkeryellow, 2.5 up to 5 uses
						// circlemarkerorange, and 5 and above uses circlemarker. NaN fails every
						// test and adds no marker.
						if (magi < 2.5) {
							// The title is the magnitude, "M" and the place; the snippet is the
							// time plus the depth label and value in km. The info window opens at
							// once.
							Marker marker = myMap.addMarker(new MarkerOptions()
									.position(latLng)
									.title(mag + "M  " + place)
									.snippet(
											timeStamp + " "+getString(R.string.depth)+":"
													+ dep + "Km")
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.circlemarkeryellow)));

							marker.showInfoWindow();

						} else if (magi >= 2.5 && magi < 5) {
							Marker marker = myMap.addMarker(new MarkerOptions()
									.position(latLng)
									.title(mag + "M  " + place)
									.snippet(
											timeStamp + " "+getString(R.string.depth)+":"
													+ dep + "Km")
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.circlemarkerorange)));

							marker.showInfoWindow();

						}

						else if (magi >= 5) {
							Marker marker = myMap.addMarker(new MarkerOptions()
									.position(latLng)
									.title(mag + "M  " + place)
									.snippet(
											timeStamp + " "+getString(R.string.depth)+":"
													+ dep + "Km")
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.circlemarker)));

							marker.showInfoWindow();

						}

				

				} catch (NumberFormatException ex) {
					// An unparsable magnitude skips only the marker; the camera still moves to the
					// quake.
					ex.printStackTrace();
				}

				myMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
				// Centres first, then animates to zoom level 9 on the same point.
				myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 9));

				myMap.setOnMapClickListener(this);
		}

		catch (NullPointerException e) {
			e.printStackTrace();
		}

	}
	
	// Loads a new interstitial ad
    private void requestNewInterstitial() {
        // Only emulators are registered as test devices, so real devices request live ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)       // All emulators
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

	/**
	 * True only when Play services report SUCCESS; every other status, recoverable or not, yields
	 * false.
	 */
	protected boolean isPlayServicesAvailable() {
		int result = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(MapActivity.this);
		if (result == ConnectionResult.SUCCESS) {
			return true;
		} else {
			if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
			}
			return false;
		}
	}
	
	/**
	 * Sends a plain-text ACTION_SEND built from the app's share strings and the place, letting the
	 * user pick the receiving app through a chooser.
	 */
	public void shareButton(View view) {
		
	    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    // Add data to the intent, the receiving app will decide
	    // what to do with it.
	    String link = "(https://play.google.com/store/apps/details?id=com.talletra.earthquakealerts)";
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
	    // When the activity started without extras, place is null and appears as "null" in this
	    // text.
	    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening)+ " - " + place +
	    		" - "+getString(R.string.checkitout) + " " + getString(R.string.app_name)+" "+ getString(R.string.android)+ " "+ link);
	    String title = getResources().getString(R.string.share_action);
	    // Create intent to show the chooser dialog
	    Intent chooser = Intent.createChooser(shareIntent, title);

	        startActivity(chooser);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/** Handle the legal notices menu item. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Only the legal notices item is handled here; any other id goes to the superclass.
		switch (item.getItemId()) {
		

		
		case R.id.menu_legalnotices:
			String LicenseInfo = GooglePlayServicesUtil
					.getOpenSourceSoftwareLicenseInfo(getApplicationContext());
			AlertDialog.Builder LicenseDialog = new AlertDialog.Builder(
					MapActivity.this);
			LicenseDialog.setTitle("Legal Notices");
			LicenseDialog.setMessage(LicenseInfo);
			LicenseDialog.show();
			return true;
		
		

		}
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();
			
	}

	@Override
	public void onMapLongClick(LatLng point) {

	}

	@Override
	public void onMapClick(LatLng point) {
		// Recentres on the tapped point and keeps the current zoom.
		myMap.animateCamera(CameraUpdateFactory.newLatLng(point));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is always consumed by returning true; other keys return false without calling the
	    // superclass.
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	
	        	// Generate randoms
				 Random r = new Random();
				 // nextInt(2) yields 0 or 1 with equal odds: 0 tries an ad, 1 returns to Main
				 // right away.
				 int choice = r.nextInt(2);
	        			
				if (choice == 0) {    
					// With no interstitial loaded, StartApp is tried instead, and the return to
					// Main then waits for that ad's listener.
					if (mInterstitialAd.isLoaded()) {
						mInterstitialAd.show();
					} else {
							// LoadStartApp
							loadStartApp();
						
					}
				} else {
								Intent intent = new Intent();
								intent.setClass(this, Main.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();

									
				}
	            return true;
	    
	       
	   }
	    
	    return false;
	    
	}
	
	/**
	 * Shows a StartApp ad, then calls loadAd to fetch another. When the ad is hidden, the activity
	 * returns to Main after one second. When it cannot be shown, the interstitial is shown if
	 * loaded; otherwise the user stays on the map.
	 */
	public void loadStartApp() {
		startAppAd.showAd(new AdDisplayListener() {

			@Override
			public void adHidden(Ad arg0) {
				// Return to the main screen after one second
	            final Handler handlerTimer = new Handler();
	            handlerTimer.postDelayed(new Runnable() {
	               @Override
	               public void run() {
	            	   Intent intent = new Intent();
	            	   intent.setClass(MapActivity.this, Main.class);
	            	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                   startActivity(intent);
	                   finish();
	                  
	               }
	            }, 1000);
			}

			@Override
			public void adClicked(Ad arg0) {}
			

			@Override
			public void adDisplayed(Ad arg0) {}

			@Override
			public void adNotDisplayed(Ad arg0) {
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
					
				}
			}
			
		});
		
		startAppAd.loadAd();	
	}
	
	/**
	 * On confirmation, performs the same one-second delayed return to Main as the ad listeners.
	 */
	CallbackResponse callbackResponse = new CallbackResponse() {
	    @Override
	    public void onConfirmation(MobileCore.AD_UNIT_TRIGGER ad_unit_trigger, CallbackResponse.TYPE type) {
	    	 // Return to the main screen after one second
            final Handler handlerTimer = new Handler();
            handlerTimer.postDelayed(new Runnable() {
               @Override
               public void run() {
            	   
            	   Intent intent = new Intent();
            	   intent.setClass(MapActivity.this, Main.class);
            	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                   startActivity(intent);
                   finish();
                   
                   
               }
            }, 1000);
	    }
	};

}
