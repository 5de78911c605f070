/*
 * Stand-in for Google Maps' GoogleMap (Google Play services, not served): no tiles are drawn. It keeps
 * what the app asks of it (map type, markers, camera) and logs each request.
 */
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;
	private static final String TAG = "GoogleMap";

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	private int mapType = MAP_TYPE_NORMAL;
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnMapClickListener clickListener;
	private final UiSettings uiSettings = new UiSettings();

	public void setMapType(int type) {
		Log.i(TAG, "map type " + type);
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	/**
	 * Only logged, since no my-location layer is drawn, unlike Google Maps.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		Log.i(TAG, "my location " + enabled);
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	/**
	 * Drops the listener, so a long press never reaches the app, unlike Google Maps.
	 */
	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		Log.i(TAG, "marker " + options.getTitle() + " at " + options.getPosition() + ": " + options.getSnippet());
		return marker;
	}

	public void clear() {
		Log.i(TAG, "clear");
		markers.clear();
	}

	/** The markers that a real map would draw. */
	public List<Marker> getMarkers() {
		return markers;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
		Log.i(TAG, "camera at " + camera.target + ", zoom " + camera.zoom);
	}

	/**
	 * Jumps at once, while Google Maps animates the move over time.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** A tap on the map's view at the given point. */
	void tap(LatLng point) {
		Log.i(TAG, "tap at " + point);
		if (clickListener != null) {
			clickListener.onMapClick(point);
		}
	}
}
