/* Stand-in for Google Maps' CameraUpdate: a move to a point, a point and zoom, or the box around some points. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}

	CameraPosition apply(CameraPosition from) {
		if (bounds != null) {
			LatLng sw = bounds.southwest, ne = bounds.northeast;
			double span = Math.max(ne.longitude - sw.longitude, 2 * (ne.latitude - sw.latitude));
			// Fits the span into 360 degrees without the view size that Google Maps uses: a span
			// of 45 gives log2(8) = 3, so zoom 3.
			float fit = (float) Math.floor(Math.log(360 / Math.max(span, 0.01)) / Math.log(2));
			return new CameraPosition(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2), fit);
		}
		return new CameraPosition(target, Float.isNaN(zoom) ? from.zoom : zoom);
	}
}
