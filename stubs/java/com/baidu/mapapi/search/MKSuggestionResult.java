// Stand-in for Baidu's suggestion search result (com.baidu.mapapi.search.MKSuggestionResult). The code only names it as a
// parameter of MKSearchListener; this stand-in never makes one.
package com.baidu.mapapi.search;

public class MKSuggestionResult {
}
