// Stand-in for the Baidu map SDK's search, written from the app's calls.
package com.baidu.mapapi.search;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.IOException;
import java.util.List;

/**
 * Reverse geocodes through the manager's Geocoder on a background thread and answers on the main
 * looper; error is 0 with an address, else 1 and strAddr null.
 */
public class MKSearch {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Geocoder mGeocoder;
	private MKSearchListener mListener;

	public void init(BMapManager manager, MKSearchListener listener) {
		mGeocoder = manager.getGeocoder();
		mListener = listener;
	}

	public void reverseGeocode(final GeoPoint point) {
		final Geocoder geocoder = mGeocoder;
		new Thread() {
			public void run() {
				final MKAddrInfo info = new MKAddrInfo();
				info.type = 1;
				try {
					List<Address> found = geocoder.getFromLocation(point.getLatitudeE6() / 1E6,
							point.getLongitudeE6() / 1E6, 1);
					if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0)
						info.strAddr = found.get(0).getAddressLine(0);
				} catch (IOException e) {
				}
				mHandler.post(new Runnable() {
					public void run() {
						if (mListener != null)
							mListener.onGetAddrResult(info, info.strAddr == null ? 1 : 0);
					}
				});
			}
		}.start();
	}

	/** (sic) Drops any answer still on its way. */
	public void destory() {
		mListener = null;
	}
}
