// Stand-in for Baidu's POI search result page (com.baidu.mapapi.search.MKPoiResult).
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKPoiResult {
	private final ArrayList<MKPoiInfo> pois;
	private final int numPages;
	private final int pageIndex;

	MKPoiResult(ArrayList<MKPoiInfo> pois, int numPages, int pageIndex) {
		this.pois = pois;
		this.numPages = numPages;
		this.pageIndex = pageIndex;
	}

	/** The places on this page. */
	public ArrayList<MKPoiInfo> getAllPoi() {
		return pois;
	}

	public int getNumPages() {
		return numPages;
	}

	/** Index of this page, from 0. */
	public int getPageIndex() {
		return pageIndex;
	}
}
