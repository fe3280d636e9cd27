// Stand-in for the Baidu location SDK's fix, written from the app's calls.
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A fix as LocationClient reports it: 61 = coordinates without address, 62 = no fix. */
public class BDLocation {
	private final int mLocType;
	private final double mLatitude;
	private final double mLongitude;
	private final String mTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

	BDLocation(int locType, double latitude, double longitude) {
		mLocType = locType;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/** The time of the report, "yyyy-MM-dd HH:mm:ss". */
	public String getTime() {
		return mTime;
	}

	/** Fixes here carry no address (type 61); the app looks it up through MKSearch. */
	public String getAddrStr() {
		// Always null in this stub; Baidu's SDK fills it when setAddrType asks for addresses.
		return null;
	}
}
