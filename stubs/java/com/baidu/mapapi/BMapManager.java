// Stand-in for the Baidu map SDK's engine manager, written from the app's calls.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Geocoder;

/** Holds the app's one Geocoder, through which MKSearch looks up addresses. */
public class BMapManager {
	private final Geocoder mGeocoder;

	public BMapManager(Context context) {
		mGeocoder = new Geocoder(context.getApplicationContext());
	}

	/** There is no engine to start: the lookups go through Android's Geocoder. */
	public void start() {
	}

	public Geocoder getGeocoder() {
		return mGeocoder;
	}
}
