/* Stand-in for Play services' GooglePlayServicesUtil: the stand-ins are always there, and they bundle no third-party code. */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Play services stand-in: the map, ad and analytics stand-ins of this build carry no third-party code, so no licence applies.";
	}

	/**
	 * Always SUCCESS, whatever the device has installed, whereas the real check can report a
	 * missing or outdated Play services.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}
}
