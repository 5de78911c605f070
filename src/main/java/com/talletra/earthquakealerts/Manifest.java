/*
 * Holds two permission names as string constants, one under this app's package and one platform
 * permission.
 */
package com.talletra.earthquakealerts;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.talletra.earthquakealerts.permission.MAPS_RECEIVE";
		public static final String STATUS_BAR_SERVICE = "android.permission.STATUS_BAR_SERVICE";
	}
}
