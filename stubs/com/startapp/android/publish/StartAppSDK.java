/* Stand-in for StartApp's StartAppSDK: there is no ad network to join. */
package com.startapp.android.publish;

import android.content.Context;

public final class StartAppSDK {
	public static void init(Context context, String appId, boolean returnAds) {
	}
}
