// Stand-in for the Baidu map SDK's MKTransitRouteResult: only named by MKSearchListener, never produced.
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
}
