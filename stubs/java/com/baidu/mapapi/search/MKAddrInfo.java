// Stand-in for the Baidu map SDK's address result, written from the app's calls.
package com.baidu.mapapi.search;

public class MKAddrInfo {
	/** 1: the answer to a reverse geocode. */
	public int type;
	public String strAddr;
}
