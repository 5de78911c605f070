/*
 * Settings screen that applies the saved theme before setup, loads the preference XML into the
 * shared preferences file the side menu also reads, and prepares an AdMob interstitial and a
 * StartApp ad. Each exit route (action bar home, back key and back press) rolls a random number to
 * either show one of the two ads or start Main at once. Both ad paths start Main once their ad
 * closes or, for StartApp, fails to display. Every start of Main here uses flags that clear the
 * current task.
 */
package com.talletra.earthquakealerts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.Random;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.SharedPreferences;

public class Preference extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private GoogleAnalyticsTracker tracker;
	/**
	 * Constructed during field initialization, before onCreate, with this activity as its context.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	InterstitialAd mInterstitialAd;

	android.content.SharedPreferences SP;
	public static final String SHARED_PREFS_NAME = "earthquakealertssettings";
	public static final boolean DEBUG_MODE = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setForceThemeApply(true);

		// Get the theme from Preferences
		SP = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SP.registerOnSharedPreferenceChangeListener(null);

		// With no theme stored, the first default matches and gives LIGHT. A stored
		// AppThemeLightDarkActionBar fails the first test and gives MIXED, and AppThemeDark gives
		// DARK. Any other value restarts nothing. All of this runs before super.onCreate.
		if (SP.getString("theme_list_preference", "AppThemeLight").equals(
				"AppThemeLight")) {
			ThemeManager.restartWithTheme(this, ThemeManager.LIGHT);
		} else if (SP.getString("theme_list_preference",
				"AppThemeLightDarkActionBar").equals(
				"AppThemeLightDarkActionBar")) {
			ThemeManager.restartWithTheme(this, ThemeManager.MIXED);
		} else if (SP.getString("theme_list_preference", "AppThemeDark").equals(
				"AppThemeDark")) {
			ThemeManager.restartWithTheme(this, ThemeManager.DARK);
		}

		super.onCreate(savedInstanceState);

		try {
			this.tracker = GoogleAnalyticsTracker.getInstance();
			this.tracker.trackPageView("/Settings");
			this.tracker.dispatch();
		} catch (NullPointerException npe) {

		}

		ActionBar actionBar = this.getSupportActionBar();

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.settings);

		// Uses the same file name as SP and MenuFragment, so the values edited on this screen are
		// the ones the menu reads for its icon choice.
		getPreferenceManager().setSharedPreferencesName(SHARED_PREFS_NAME);
		this.addPreferencesFromResource(R.xml.preferences);
		this.getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Ad

		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);

		// Create the interstitial.
		this.mInterstitialAd = new InterstitialAd(this);
		this.mInterstitialAd
				.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// Create ad request.
		requestNewInterstitial();

		// Set the AdListener
		this.mInterstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {

				// Code to be executed when the interstitial ad is closed.

				Intent intent = new Intent();
				intent.setClass(Preference.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);

			}
		});

	}

	/**
	 * Each call builds a fresh request and loads it into the single interstitial; the emulator is
	 * registered as a test device.
	 */
	private void requestNewInterstitial() {
		// Create an ad request. Check logcat output for the hashed device ID to
		// get test ads on a physical device.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

		this.mInterstitialAd.loadAd(adRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		this.tracker.stopSession();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Stays false for every item except home, so only the other items reach
		// super.onOptionsItemSelected.
		boolean handled = false;
		Random rand = new Random();

		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = null;
			// nextInt(3) gives 0, 1 or 2. On 0 the interstitial is shown when loaded; otherwise
			// there is no break and control falls into case 1. On 1 a StartApp ad is shown through
			// loadStartApp. On 2 Main starts directly. So StartApp runs on a roll of 1, or on 0
			// when no interstitial is ready.
			switch (rand.nextInt(3)) {
			case 0:
				if (Preference.this.mInterstitialAd.isLoaded()) {
					Preference.this.mInterstitialAd.show();
					break;
				}
			case 1:
				loadStartApp();
				break;
			default:
				intent = new Intent();
				intent.setClass(Preference.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				break;
			}
			handled = true;
			break;
		default:
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public void onBackPressed() {

		Intent intent = null;
		Random rand = new Random();

		// Uses the same three-way roll as the home button. super.onBackPressed is never called, so
		// the default finish does not run, and leaving depends on the chosen branch.
		switch (rand.nextInt(3)) {
		case 0:
			if (Preference.this.mInterstitialAd.isLoaded()) {
				Preference.this.mInterstitialAd.show();
				break;
			}
		case 1:
			loadStartApp();
			break;
		default:
			intent = new Intent();
			intent.setClass(Preference.this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			break;
		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// A held key repeats its key-down event; only the first one runs the exit.
			if (event.getRepeatCount() > 0) {
				return false;
			}
			Random rand = new Random();

			switch (rand.nextInt(3)) {
			case 0:
				if (Preference.this.mInterstitialAd.isLoaded()) {
					Preference.this.mInterstitialAd.show();
					break;
				}
			case 1:
				loadStartApp();
				break;
			default:
				Intent intent = new Intent();
				intent.setClass(Preference.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				break;
			}

			// Stays false even though an exit branch ran, so the key is reported as not consumed.
			handled = false;

		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;

	}

	/**
	 * Navigation to Main happens once the ad is hidden, or at once when no ad is displayed.
	 */
	public void loadStartApp() {
		// Navigation happens only inside this listener, so whichever ad callback fires decides
		// when Main starts; a click or a display by itself does nothing.
		this.startAppAd.showAd(new AdDisplayListener() {

			@Override
			public void adHidden(Ad ad) {
				Intent intent = new Intent();
				intent.setClass(Preference.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);

			}

			@Override
			public void adNotDisplayed(Ad arg0) {
				adHidden(arg0);
			}

			@Override
			public void adClicked(Ad arg0) {

			}

			@Override
			public void adDisplayed(Ad arg0) {

			}
		});
		this.startAppAd.loadAd();
	}

}
