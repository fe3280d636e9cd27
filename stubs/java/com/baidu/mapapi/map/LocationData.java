// Stand-in for the Baidu map SDK's location data, written from the app's calls.
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
}
