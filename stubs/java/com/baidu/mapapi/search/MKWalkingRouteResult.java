// Stand-in for the Baidu map SDK's MKWalkingRouteResult: only named by MKSearchListener, never produced.
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
