/*
 * Plain holders for one zoom-and-centre step: In carries the points and centre to fit, and Out
 * receives the resulting centre and the spans in microdegrees, with the centre starting at (0, 0).
 */
package com.cyrelia.sei.lorry.bean;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图自动缩放与定位的输入（点集、中心）和输出（中心、经纬度跨度），见 MapUtils
 */
public class AutoZoomAndLocation {

	public static class In {
		public List<GeoPoint> points = new ArrayList<GeoPoint>();
		public GeoPoint center;
	}

	public static class Out {
		public GeoPoint center = new GeoPoint(0, 0);
		public int latitudeSpanE6;
		public int longitudeSpanE6;
	}
}
