// Stand-in for the Baidu map SDK's map controller, written from the app's calls.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/** Keeps what it is given; there is no map renderer to drive. */
public class MapController {
	private int mZoom;
	private boolean mClickEnabled;
	private GeoPoint mCenter;

	public void setZoom(int zoom) {
		mZoom = zoom;
	}

	public void enableClick(boolean enabled) {
		mClickEnabled = enabled;
	}

	public void setCenter(GeoPoint center) {
		mCenter = center;
	}
}
