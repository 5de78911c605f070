/* Stand-in for AdMob's InterstitialAd: no ad ever loads, so isLoaded() is false. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	/**
	 * Ignored, like setAdListener: AdMob keeps the unit id and the listener, and this stub keeps
	 * neither.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
		Log.i("InterstitialAd", "interstitial requested: no ad");
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
