/* Stand-in for Google Maps' GoogleMapOptions: the map stand-in has no drawing order to set. */
package com.google.android.gms.maps;

public final class GoogleMapOptions {
	public GoogleMapOptions zOrderOnTop(boolean onTop) {
		return this;
	}
}
