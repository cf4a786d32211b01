// Stand-in for Baidu's driving route search result (com.baidu.mapapi.search.MKDrivingRouteResult). The code only names it as a
// parameter of MKSearchListener; this stand-in never makes one.
package com.baidu.mapapi.search;

public class MKDrivingRouteResult {
}
