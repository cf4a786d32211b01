// Stand-in for Baidu's search callback (com.baidu.mapapi.search.MKSearchListener). Results come on
// the main thread; err 0 means a result, 100 means nothing was found.
package com.baidu.mapapi.search;

public interface MKSearchListener {
	void onGetPoiResult(MKPoiResult result, int type, int err);

	void onGetPoiDetailSearchResult(int type, int err);

	void onGetDrivingRouteResult(MKDrivingRouteResult result, int err);

	void onGetTransitRouteResult(MKTransitRouteResult result, int err);

	void onGetWalkingRouteResult(MKWalkingRouteResult result, int err);

	void onGetAddrResult(MKAddrInfo result, int err);

	void onGetBusDetailResult(MKBusLineResult result, int err);

	void onGetSuggestionResult(MKSuggestionResult result, int err);

	void onGetShareUrlResult(MKShareUrlResult result, int type, int err);
}
