// Stand-in for the Baidu map SDK's MKShareUrlResult: only named by MKSearchListener, never produced.
package com.baidu.mapapi.search;

public class MKShareUrlResult {
}
