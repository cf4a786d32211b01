// Stand-in for Baidu's transit route search result (com.baidu.mapapi.search.MKTransitRouteResult). The code only names it as a
// parameter of MKSearchListener; this stand-in never makes one.
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
}
