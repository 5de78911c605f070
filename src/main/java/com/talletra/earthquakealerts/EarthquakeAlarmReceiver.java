/*
 * Starts EarthquakeUpdateService for any broadcast it receives; the intent's action and extras are
 * never read.
 */
package com.talletra.earthquakealerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts EarthquakeUpdateService when its repeating alarm (ACTION_REFRESH_EARTHQUAKE_ALARM) fires.
 */
public class EarthquakeAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, EarthquakeUpdateService.class));
	}
}
