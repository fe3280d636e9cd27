// Stand-in for the Baidu location SDK's options, written from the app's calls.
package com.baidu.location;

/** Only the GPS switch and the scan span change what LocationClient does. */
public class LocationClientOption {
	boolean mOpenGps;
	int mScanSpan;

	public void setOpenGps(boolean open) {
		mOpenGps = open;
	}

	public void setScanSpan(int millis) {
		mScanSpan = millis;
	}

	public void setAddrType(String type) {
	}

	/**
	 * Ignored here, so fixes keep Android's raw coordinates; Baidu's client converts to the
	 * requested system.
	 */
	public void setCoorType(String type) {
	}

	public void setServiceName(String name) {
	}

	public void setPriority(int priority) {
	}

	public void setProdName(String name) {
	}

	public void disableCache(boolean disable) {
	}
}
