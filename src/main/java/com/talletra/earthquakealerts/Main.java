/*
 * Hosts the alerts screen: the main layout with the map and list fragments in front, menu_frame
 * behind as the sliding menu, and a start request for EarthquakeUpdateService.
 */
package com.talletra.earthquakealerts;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * Launcher: the day map above the quake list, the sliding menu behind them, and the background
 * update service started.
 */
public class Main extends SlidingFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setBehindContentView(R.layout.menu_frame);
		// Runs on every onCreate, recreation included, so the service gets a start request each
		// time.
		startService(new Intent(this, EarthquakeUpdateService.class));
	}

	// The action bar hands an item to the first fragment that takes it; the map takes the refresh,
	// so the list gets it here too.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			((Alerts) getSupportFragmentManager().findFragmentById(R.id.alerts)).onOptionsItemSelected(item);
		}
		// Returns false even after forwarding, so the fragments, the map among them, still receive
		// the item.
		return false;
	}
}
