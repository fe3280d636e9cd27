/*
 * Answers two connectivity questions. Whether the network is usable comes from ClientRequest's
 * isNetStop, negated. Whether the active network is Wi-Fi comes from the system
 * ConnectivityManager.
 */
package com.example.oa.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.oa.webservice.ClientRequest;

public class NetworkUtil {

	/**
	 * @return 网络可用时返回true
	 */
	public static boolean isNetworkConnected(Context context) {
		return !new ClientRequest(context).isNetStop();
	}

	/**
	 * @return 是WiFi环境时返回true
	 */
	public static boolean isWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, and the null check turns that
		// into false rather than a crash.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
