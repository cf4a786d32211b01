// Stand-in for Baidu's place of interest (com.baidu.mapapi.search.MKPoiInfo): one entry of a POI
// search result.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKPoiInfo {
	public String name;
	public String address;
	public String city;
	public GeoPoint pt;
}
