// Stand-in for Baidu's "my location" overlay (com.baidu.mapapi.map.MyLocationOverlay). It keeps the
// location data it is given; nothing is drawn.
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {
	private final MapView mapView;
	private LocationData data;
	private boolean compassEnabled;

	public MyLocationOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public void enableCompass() {
		compassEnabled = true;
	}

	/** The data last set, the same object, or null before the first setData. */
	public LocationData getMyLocation() {
		return data;
	}

	public void setData(LocationData data) {
		this.data = data;
	}
}
