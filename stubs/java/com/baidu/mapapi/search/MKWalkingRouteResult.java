// Stand-in for Baidu's walking route search result (com.baidu.mapapi.search.MKWalkingRouteResult). The code only names it as a
// parameter of MKSearchListener; this stand-in never makes one.
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
