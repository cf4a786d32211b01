// Stand-in for Baidu's map view (com.baidu.mapapi.map.MapView). The renderer is not rebuilt: this is
// a plain FrameLayout that keeps its overlays, centre, zoom and span. Like the real view it holds a
// map surface (child 0), a logo (child 1) and the built-in zoom controls (child 2, a ZoomControls,
// shown by setBuiltInZoomControls(true)).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 19;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final ZoomControls zoomControls;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;
	int latitudeSpanE6;
	int longitudeSpanE6;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View surface = new View(context);
		surface.setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xDC));
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		TextView logo = new TextView(context);
		logo.setText("地图");
		logo.setTextColor(Color.DKGRAY);
		addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.LEFT | Gravity.BOTTOM));
		zoomControls = new ZoomControls(context);
		zoomControls.setVisibility(View.GONE);
		zoomControls.setOnZoomInClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.setZoom(zoom + 1);
			}
		});
		zoomControls.setOnZoomOutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.setZoom(zoom - 1);
			}
		});
		addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM));
	}

	public void setBuiltInZoomControls(boolean on) {
		zoomControls.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	public MapController getController() {
		return controller;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/** The latitude span last asked for through MapController.zoomToSpan, in microdegrees. */
	public int getLatitudeSpan() {
		return latitudeSpanE6;
	}

	/** The longitude span last asked for through MapController.zoomToSpan, in microdegrees. */
	public int getLongitudeSpan() {
		return longitudeSpanE6;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** Asks for a redraw after overlays changed. */
	public void refresh() {
		invalidate();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		overlays.clear();
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mapview_center_lat", center.getLatitudeE6());
		outState.putInt("mapview_center_lon", center.getLongitudeE6());
		outState.putInt("mapview_zoom", zoom);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey("mapview_zoom")) {
			center = new GeoPoint(savedInstanceState.getInt("mapview_center_lat"),
					savedInstanceState.getInt("mapview_center_lon"));
			zoom = savedInstanceState.getInt("mapview_zoom");
		}
	}
}
