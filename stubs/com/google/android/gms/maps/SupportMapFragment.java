/*
 * Stand-in for Google Maps' SupportMapFragment: its view is a plain sea-coloured area in place of the
 * map, and a tap on it is a map click at the point under the finger (the whole world, spread evenly).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	/**
	 * The options are ignored, so zOrderOnTop has no effect here.
	 */
	public static SupportMapFragment newInstance(GoogleMapOptions options) {
		return new SupportMapFragment();
	}

	/**
	 * Never null here, whereas Google Maps returns null before the map view exists.
	 */
	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View area = new View(getActivity());
		area.setBackgroundColor(0xFFAAD3DF);
		area.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && v.getWidth() > 0 && v.getHeight() > 0) {
					getMap().tap(new LatLng(90 - 180.0 * event.getY() / v.getHeight(),
							360.0 * event.getX() / v.getWidth() - 180));
				}
				return true;
			}
		});
		return area;
	}
}
