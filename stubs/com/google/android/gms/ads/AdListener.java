/* Stand-in for AdMob's AdListener: with no ad, the stand-in never calls it. */
package com.google.android.gms.ads;

/**
 * Only onAdClosed exists here, while AdMob's class also has onAdLoaded and onAdFailedToLoad.
 */
public abstract class AdListener {
	public void onAdClosed() {
	}
}
