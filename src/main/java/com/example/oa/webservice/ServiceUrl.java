/*
 * Builds request URLs as strings. With the three-argument constructor, the URL targets HOST_URL
 * with mod and fun, then the client version and device type, then each key joined to its
 * URL-encoded value. The boolean constructor with true instead yields the upgrade-check URL, which
 * carries only version and device type. In the first mode, keys and values must be set before
 * getServiceValue is called, and they are paired by index.
 */
package com.example.oa.webservice;

import android.app.Activity;

import com.example.oa.util.MyApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ServiceUrl {
	private final String TAG = this.getClass().getSimpleName();
	public final String HOST_URL = "http://rest.oa-app.example/?";
	public final String UPGRADE_URL = "http://rest.oa-app.example/check.php?";
	public static final String WEB_APK_URL = "http://www.oa-app.example/mobilesoft/app.apk";
	public final String VERSION = "3.0.5";
	/**设备类型: 3-android*/
	public final int DEV_TYPE = 3;

	/**
	 * 版本检测
	 */
	private boolean isUpgrade = false;

	private Activity activity;
	private MyApp app;
	private String mod;
	private String fun;
	private String[] keys;
	private String[] values;


	public ServiceUrl(Activity activity, String mod, String fun) {
		this.activity = activity;
		this.mod = mod;
		this.fun = fun;
		app = (MyApp) activity.getApplication();
	}

	public ServiceUrl(boolean isUpgrade) {
		this.isUpgrade = isUpgrade;
	}

	public void setServiceKey(String...keys) {
		this.keys = keys;
	}

	public void setServiceValue(String...values) {
		this.values = values;
	}

	public String getServiceValue() {
		StringBuffer stb = new StringBuffer();

		if (isUpgrade) {
			stb.append(UPGRADE_URL).append("versions=").append(VERSION)
			.append("&stype=").append(DEV_TYPE);
		} else {
			stb.append(HOST_URL).append("mod=").append(this.mod)
			.append("&fun=").append(this.fun)
			.append("&versions=").append(VERSION)
			.append("&stype=").append(DEV_TYPE);

			for (int i = 0; i < keys.length; i++) {
				try {
					// Only values are URL-encoded as UTF-8, so a value "a b" becomes "a+b"; keys
					// are appended raw and must already be URL-safe.
					stb.append("&").append(keys[i]).append("=")
					.append(URLEncoder.encode(values[i], "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		System.out.println(TAG + "************ServiceUrl = "+stb.toString());
		return stb.toString();
	}

}
