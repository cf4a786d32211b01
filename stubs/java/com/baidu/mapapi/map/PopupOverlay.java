// Stand-in for Baidu's pop-up bubble (com.baidu.mapapi.map.PopupOverlay). showPopup adds the given
// view to the MapView (centred, where the map was just moved to the point) and shows it; hidePop
// hides it.
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {
	/** Told when the shown bubble is tapped. */
	public interface PopupClickListener {
		void onClickedPopup(int index);
	}

	private final MapView mapView;
	private final PopupClickListener listener;
	private View shown;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.mapView = mapView;
		this.listener = listener;
	}

	/** Shows view above the point, raised by yOffset pixels. */
	public void showPopup(View view, GeoPoint point, int yOffset) {
		if (shown != null && shown != view) {
			hidePop();
		}
		if (view.getParent() != mapView) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			lp.bottomMargin = 2 * yOffset;
			mapView.addView(view, lp);
		}
		if (listener != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClickedPopup(0);
				}
			});
		}
		view.setVisibility(View.VISIBLE);
		shown = view;
	}

	public void hidePop() {
		if (shown != null) {
			shown.setVisibility(View.GONE);
		}
	}
}
