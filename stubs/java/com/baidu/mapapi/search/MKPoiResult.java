// Stand-in for the Baidu map SDK's MKPoiResult: only named by MKSearchListener, never produced.
package com.baidu.mapapi.search;

public class MKPoiResult {
}
