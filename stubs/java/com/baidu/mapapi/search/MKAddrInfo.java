// Stand-in for Baidu's address lookup (reverse geocoding) search result (com.baidu.mapapi.search.MKAddrInfo). The code only names it as a
// parameter of MKSearchListener; this stand-in never makes one.
package com.baidu.mapapi.search;

public class MKAddrInfo {
}
