// Stand-in for the Baidu map SDK's location overlay, written from the app's calls.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

/** Keeps what it is given; there is no map renderer to draw it. */
public class MyLocationOverlay {
	public enum LocationMode {
		NORMAL
	}

	private Drawable mMarker;
	private LocationMode mMode;
	private boolean mCompass;
	private LocationData mData;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	public void setLocationMode(LocationMode mode) {
		mMode = mode;
	}

	public void enableCompass() {
		mCompass = true;
	}

	public void setData(LocationData data) {
		mData = data;
	}
}
