// Stand-in for Baidu's share link search result (com.baidu.mapapi.search.MKShareUrlResult). The code only names it as a
// parameter of MKSearchListener; this stand-in never makes one.
package com.baidu.mapapi.search;

public class MKShareUrlResult {
}
