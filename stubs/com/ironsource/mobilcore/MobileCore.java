/* Stand-in for MobileCore's MobileCore: the app only names its trigger type. */
package com.ironsource.mobilcore;

public final class MobileCore {
	public enum AD_UNIT_TRIGGER {
	}
}
