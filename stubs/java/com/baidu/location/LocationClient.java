// Stand-in for the Baidu location SDK's client, written from the app's calls.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the device's last known fix (GPS when the option allows it, else network) on the main
 * looper after start() returns, and again every scan span while started.
 */
public class LocationClient {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;
	private final Runnable mScan = new Runnable() {
		public void run() {
			BDLocation location = locate();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners))
				listener.onReceiveLocation(location);
			if (mStarted && mOption.mScanSpan > 0)
				mHandler.postDelayed(this, mOption.mScanSpan);
		}
	};

	public LocationClient(Context context) {
		mContext = context.getApplicationContext();
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void start() {
		mStarted = true;
		mHandler.post(mScan);
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mScan);
	}

	public boolean isStarted() {
		return mStarted;
	}

	private BDLocation locate() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location fix = mOption.mOpenGps ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
		if (fix == null)
			fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (fix == null)
			return new BDLocation(62, 0, 0);
		// Every fix, GPS or network, is typed 61 here, whereas Baidu's SDK types network fixes 161
		// and locates afresh rather than reading the last known fix.
		return new BDLocation(61, fix.getLatitude(), fix.getLongitude());
	}
}
