/* Stand-in for StartApp's StartAppAd: there is no ad, so each show reports the ad as not displayed. */
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public final class StartAppAd implements Ad {
	public StartAppAd(Context context) {
	}

	public void showAd(AdDisplayListener listener) {
		Log.i("StartAppAd", "no ad to show");
		listener.adNotDisplayed(this);
	}

	public void loadAd() {
	}
}
