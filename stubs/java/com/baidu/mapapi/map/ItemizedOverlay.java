// Stand-in for Baidu's marker overlay (com.baidu.mapapi.map.ItemizedOverlay). It keeps the items
// added to it; nothing is drawn. A tap on a marker is delivered through performTap(index), which
// is what a test (standing in for the finger on the renderer) calls.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<T extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final MapView mapView;
	private final List<T> items = new ArrayList<T>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
	}

	public void addItem(T item) {
		items.add(item);
	}

	public void removeItem(T item) {
		items.remove(item);
	}

	/** The item is kept by reference, so a changed item needs nothing more here. */
	public void updateItem(T item) {
	}

	protected abstract T createItem(int index);

	public int size() {
		return items.size();
	}

	public T getItem(int index) {
		return createItem(index);
	}

	/** Called when the marker at index is tapped. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Called when the map is tapped at a point. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	/** Taps the marker at index (0 to size() - 1). Returns what onTap(int) returns. */
	public boolean performTap(int index) {
		if (index < 0 || index >= size()) {
			throw new IndexOutOfBoundsException("no marker " + index);
		}
		return onTap(index);
	}
}
