/*
 * Fetches text from a URL with an HTTP GET, after first asking the Android ConnectivityManager
 * whether a network is active. getJson returns the whole response body as one string. It returns
 * null instead when no network is available, the status is not 200, or any exception occurs, so
 * callers must treat null as failure.
 */
package com.example.oa.webservice;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClientRequest {
	public Context	context;
	public final static String TAG = ClientRequest.class.getSimpleName();

	public ClientRequest(Context context) {
		this.context = context;
	}

	public String getJson(String strUrl) {
		if (isNetStop() == true) {
			return null;
		}

		try {
			URL url = new URL(strUrl);
			HttpURLConnection httpConn = (HttpURLConnection) url
					.openConnection();
			httpConn.setDoInput(true);
			// Connecting and reading each wait at most 10 seconds; a timeout throws, is caught
			// below, and makes the method return null.
			httpConn.setConnectTimeout(10 * 1000);
			httpConn.setReadTimeout(10 * 1000);
			InputStream inStream = httpConn.getInputStream();
			if (null != inStream) {
				BufferedReader	inBuffReader = new BufferedReader(
						new InputStreamReader(inStream, "UTF-8"));

				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					StringBuilder jsonStr = new StringBuilder();

					String line = null;
					// readLine strips line breaks, so a multi-line body comes back joined without
					// separators; for example, "{\n}" becomes "{}".
					while ((line = inBuffReader.readLine()) != null) {
						jsonStr.append(line);
					}
					inBuffReader.close();

					System.out.println(TAG + "************json = "+jsonStr.toString());
					return jsonStr.toString();
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	public boolean isNetStop() {
		boolean isStop = false;

		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		System.out.println(manager.getActiveNetworkInfo());
		if (manager.getActiveNetworkInfo() == null
				|| !manager.getActiveNetworkInfo().isAvailable()) {
			isStop = true;
		}

		return isStop;
	}

	public interface NetStopIntf {
		public void netStop();
	}

}
