// Stand-in for Baidu's map controller (com.baidu.mapapi.map.MapController). It sets the centre, zoom
// and span that its MapView keeps; nothing is drawn or animated.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mapView;
	private boolean clickEnabled;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Sets the zoom level, kept within the map's minimum and maximum. */
	public void setZoom(int zoom) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoom));
	}

	public void enableClick(boolean enabled) {
		clickEnabled = enabled;
	}

	public void setCenter(GeoPoint center) {
		mapView.center = new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6());
	}

	/** Moves the centre to the point; no animation is played. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Keeps the span (microdegrees) that the view is asked to show. */
	public void zoomToSpan(int latitudeSpanE6, int longitudeSpanE6) {
		mapView.latitudeSpanE6 = latitudeSpanE6;
		mapView.longitudeSpanE6 = longitudeSpanE6;
	}
}
