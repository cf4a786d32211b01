// Stand-in for Baidu's bus line search result (com.baidu.mapapi.search.MKBusLineResult). The code only names it as a
// parameter of MKSearchListener; this stand-in never makes one.
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
