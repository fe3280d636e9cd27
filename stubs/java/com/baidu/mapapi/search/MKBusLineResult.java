// Stand-in for the Baidu map SDK's MKBusLineResult: only named by MKSearchListener, never produced.
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
