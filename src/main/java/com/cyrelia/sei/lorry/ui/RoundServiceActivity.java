/*
 * Shows places of a chosen category (food, lodging, fuel, KTV) near the user on a Baidu map and
 * lets the user pick one and start navigation to it. A location fix arrives through
 * LocationListener into updateLocation, which places the user marker and starts a nearby search
 * with searchRound. The search result comes back in SearchListener, is turned into PointItem
 * objects in the shared list, and update() redraws the map. Tapping a marker stores it in
 * selectedPoint, moves the map there, and posts a message to mHandler, which fills and shows the
 * popup. The popup's navigate button passes the point on to NaviInputActivity.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.cyrelia.sei.lorry.MyApplication;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.AutoZoomAndLocation;
import com.cyrelia.sei.lorry.bean.PoiAddress;
import com.cyrelia.sei.lorry.util.MapUtils;
import com.cyrelia.sei.lorry.util.NetworkUtils;
import com.cyrelia.sei.pathbutton.composerLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class RoundServiceActivity extends Activity {

	// 百度地图相关
	String TAG = "TAG";
	private MapController mapController = null;
	MapView mapView = null;
	/**
	 * Given to MKSearch on every search, so all POI results land in onGetPoiResult below.
	 */
	SearchListener searchListener = new SearchListener();
	MKSearch search;
	private MyLocationOverlay myLocationOverlay = null;
	private BDLocationListener locationListener = null;
	ProgressDialog locatingDialog;
	BikeOverlay mo;

	/**
	 * Index into titles for the active category, and also the id that a guidance button must have
	 * to select it.
	 */
	int selectedIndex = 0;// 默认为0

	ImageView pathBtn;

	TextView searchResultTV, title;
	String[] titles = { "美食", "住宿", "加油站", "KTV" };

	PopupOverlay pop = null;// 弹出泡泡图层，浏览节点时使用
	View popView;// 泡泡view
	TextView addrTV;
	TextView disTV;
	TextView nameTV;

	/**
	 * Set in onDestroy so that a search result arriving late does not redraw a map that has
	 * already been destroyed.
	 */
	boolean mapDestory = false;
	/**
	 * Becomes true only once updateLocation accepts a fix; until then, category buttons just show
	 * a toast.
	 */
	boolean located = false;

	/**
	 * The place whose marker was tapped last; read by the popup handler and by the navigate
	 * button.
	 */
	PointItem selectedPoint;

	/**
	 * Replaced as a new list on each successful search and read by update(); it stays null until
	 * the first search succeeds.
	 */
	List<PointItem> list;

	class SearchListener implements MKSearchListener {

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
			// 关闭正在定位的弹出框
			if (locatingDialog != null && locatingDialog.isShowing())
				locatingDialog.dismiss();
			// 错误号可参考MKEvent中的定义
			if (error == 100) {
				// Error code 100 is handled as "no results" rather than as a general failure.
				Toast.makeText(RoundServiceActivity.this, "抱歉，未找到结果",
						Toast.LENGTH_LONG).show();
			} else if (error == 0 && res != null) {
				list = new ArrayList<RoundServiceActivity.PointItem>();
				// 提取检索结果
				for (MKPoiInfo info : res.getAllPoi()) {
					// POIs without a coordinate are skipped, because they could not be drawn or
					// measured.
					if (info.pt != null) {
						PointItem pi = new PointItem();
						pi.addr = info.address;
						pi.name = info.name;
						pi.geoPoint = info.pt;
						// Coordinates are stored as degrees times one million, so a latitudeE6 of
						// 39915000 becomes 39.915 before the distance is taken. The distance is
						// measured from the last known location at the time of the search, and the
						// popup shows it in meters.
						pi.dis = MapUtils.getDistance(pi.geoPoint
								.getLatitudeE6() / 1e6, pi.geoPoint
								.getLongitudeE6() / 1e6, MyApplication
								.getLastKnownLocation().getLatitude(),
								MyApplication.getLastKnownLocation()
										.getLongitude());
						list.add(pi);
					}
				}
				searchResultTV.setVisibility(View.VISIBLE);
				// The count uses every returned POI, including any that were skipped above for
				// having no point.
				searchResultTV.setText("共搜索到" + res.getAllPoi().size() + "个结果");
				update();
			} else {
				Toast.makeText(RoundServiceActivity.this, "搜索出错啦..",
						Toast.LENGTH_LONG).show();
			}

		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
		}

		@Override
		public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int arg1) {

		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
				int arg2) {
		}

	}

	/** 覆盖物图层 */
	class BikeOverlay extends ItemizedOverlay<BikeOverlayItem> {
		private List<BikeOverlayItem> items = new ArrayList<BikeOverlayItem>();

		public BikeOverlay(Drawable marker, MapView mapView) {
			super(marker, mapView);
		}

		@Override
		protected boolean onTap(int i) {
			// Stores the tap before animTo so that the handler message it posts reads this point.
			selectedPoint = items.get(i).getPointItem();
			animTo(selectedPoint);
			super.onTap(i);
			return false;
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			super.onTap(p, mapView);
			return false;
		}

		@Override
		protected BikeOverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}

		/**
		 * Adds to both the local list and the SDK overlay, which keeps tap indices in step with
		 * items.
		 */
		public void addItem(BikeOverlayItem item) {
			items.add(item);
			super.addItem(item);
		}
	}

	class BikeOverlayItem extends OverlayItem {

		private PointItem point = null;

		public BikeOverlayItem(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);
		}

		public PointItem getPointItem() {
			return point;
		}

		public void setPointItem(PointItem pointItem) {
			this.point = pointItem;
		}
	}

	/**
	 * One search hit: address, name, position, and distance from the user at search time.
	 */
	class PointItem {
		String addr, name;
		GeoPoint geoPoint;
		long dis;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.round_service);
		// The same dialog is used for the "searching" progress message; SearchListener and onStop
		// dismiss it.
		locatingDialog = new ProgressDialog(this);
		locatingDialog.setCancelable(true);
		// Created here so that onResume can register it; updateLocation later unregisters it and
		// sets it to null.
		locationListener = new LocationListener();
		initViews();
		initMapView();
		// Must run after initMapView, because the PopupOverlay is attached to mapView.
		initPop();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initPathButtons() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// Places the button menu near the horizontal center; for example, a screen 720 pixels wide
		// gives rx = 360 - 40 = 320.
		int rx = display.getWidth() / 2 - 40;
		int ry = 70;
		final composerLayout guidance = (composerLayout) findViewById(R.id.round_service_guidance);
		guidance.init(new int[] { R.drawable.taxi_status_0,
				R.drawable.taxi_status_0, R.drawable.taxi_status_0,
				R.drawable.taxi_status_0 }, R.drawable.bg_path_btn, titles,
				composerLayout.RIGHTTOP, rx, ry, 300);

		guidance.setVisibility(View.GONE);
		pathBtn = (ImageView) findViewById(R.id.path_btn);
		pathBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (guidance.getVisibility() == View.GONE) {
					guidance.setVisibility(View.VISIBLE);
					pathBtn.setImageResource(R.drawable.fork_icon);
				} else {
					pathBtn.setImageResource(R.drawable.plus_icon);
				}
				guidance.switchAnim();
			}
		});
		guidance.setButtonsOnClickListener(guidance
				.new OnItemClickListener() {
			@Override
			public void OnItemClick(View view) {
				pathBtn.setImageResource(R.drawable.plus_icon);
				if (!located)
					showToast("暂无法定位您的位置");
				else {
					if (pop != null)
						pop.hidePop();
					// The button's view id is used directly as an index into titles, so the four
					// buttons must have ids 0 to 3. Tapping the category that is already active
					// starts no new search. For example, id 2 searches "加油站" and the title becomes
					// "周边加油站".
					if (selectedIndex != view
							.getId()) {
						selectedIndex = view.getId();
						searchRound(titles[selectedIndex]);
						title.setText("周边"
								+ titles[selectedIndex]);
					}
				}
			}
		});

	}

	/** 初始化泡泡view */
	private void initPop() {
		pop = new PopupOverlay(mapView, null);
		popView = LayoutInflater.from(this).inflate(R.layout.bike_pop, null);
		addrTV = (TextView) popView.findViewById(R.id.addr_TV);
		disTV = (TextView) popView.findViewById(R.id.dis_TV);
		nameTV = (TextView) popView.findViewById(R.id.name_TV);
		popView.findViewById(R.id.navigate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// This does nothing until a marker has been tapped.
						if (selectedPoint != null) {
							PoiAddress end = new PoiAddress();
							end.setPoint(selectedPoint.geoPoint);
							end.setAddress(selectedPoint.addr);
							Intent intent = new Intent(RoundServiceActivity.this,
									NaviInputActivity.class);
							intent.putExtra("key_end_poiaddr", end);

							intent.putExtra("key_activity_name",
									RoundServiceActivity.class.getName());
							startActivity(intent);
						}
					}
				});
	}

	private void initViews() {
		searchResultTV = (TextView) findViewById(R.id.search_result_tv);

		title = (TextView) findViewById(R.id.title);
		// Shows the default category (index 0) before any search has run.
		title.setText("周边" + titles[selectedIndex]);
		initPathButtons();

	}

	/** 初始化地图 */
	private void initMapView() {
		mapView = (MapView) findViewById(R.id.map_view);
		mapView.setLongClickable(true);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();// 得到mMapView的控制权,可以用它控制和驱动平移和缩放
		mapController.setZoom(mapView.getMaxZoomLevel());
		mapController.enableClick(true);
		// 显示用户当前位置的Overlay
		myLocationOverlay = new MyLocationOverlay(mapView);
		myLocationOverlay.enableCompass();
		mapView.getOverlays().add(myLocationOverlay);
		BDLocation currBDLocation = MyApplication.getLastKnownLocation();
		// Without a cached fix, the map is left at its default center, and updateLocation will
		// center it later.
		if (currBDLocation == null) {
			showToast("暂无法定位您的位置！");
		} else {
			LocationData ld = new LocationData();
			ld.latitude = currBDLocation.getLatitude();
			ld.longitude = currBDLocation.getLongitude();
			ld.accuracy = currBDLocation.getRadius();
			ld.direction = currBDLocation.getDerect();
			myLocationOverlay.setData(ld);
			GeoPoint gp = MapUtils.newGeoPoint(currBDLocation.getLatitude(),
					currBDLocation.getLongitude());
			mapController.setCenter(gp);
		}
		mapView.refresh();

	}

	private void updateLocation(BDLocation bdLocation) {
		// Rejects a null fix and any fix whose latitude or longitude is below 1, such as 0,0.
		if (bdLocation != null && !(bdLocation.getLatitude() < 1)
				&& !(bdLocation.getLongitude() < 1)) {
			located = true;
			LocationData locData = myLocationOverlay.getMyLocation();
			// Centering happens only when the overlay had no data yet, so later fixes do not pan
			// the map away from the user.
			if (locData == null) {
				locData = new LocationData();
				GeoPoint gp = MapUtils.newGeoPoint(bdLocation.getLatitude(),
						bdLocation.getLongitude());
				mapController.setCenter(gp);
			}
			locData.latitude = bdLocation.getLatitude();
			locData.longitude = bdLocation.getLongitude();
			locData.accuracy = bdLocation.getRadius();
			locData.direction = bdLocation.getDerect();
			myLocationOverlay.setData(locData);
			mapView.refresh();
			// Data is set on the overlay before this call, because searchRound reads its position
			// from myLocationOverlay.
			searchRound(this.titles[selectedIndex]);
			// After the first accepted fix, the activity stops listening; setting the field to
			// null makes onPause skip unregistering it.
			MyApplication.getInstance().unregisterLocationListener(locationListener);

			locationListener = null;
		}
	}

	/** 定位结果监听器 */
	public class LocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			updateLocation(location);

		}

		@Override
		public void onReceivePoi(BDLocation arg0) {

		}
	}

	/** 根据周边类型搜索 */
	private void searchRound(String key) {
		if (NetworkUtils.isConnected(RoundServiceActivity.this)) {
			if (search == null) {
				search = new MKSearch();
			}
			// Binds the search to the app's map manager and this activity's listener before each
			// query.
			search.init(MyApplication.getInstance().getMapManager(),
					searchListener);

			LocationData locData = myLocationOverlay.getMyLocation();
			Log.d(TAG, locData.latitude + "," + locData.longitude + key);
			locatingDialog.setMessage("正在搜索周围" + key);
			locatingDialog.show();
			search.poiSearchNearBy(key, MapUtils.newGeoPoint(locData.latitude,
					locData.longitude), 5000);
		} else {
			Toast.makeText(RoundServiceActivity.this, "网络出错了",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Rebuilds all map overlays from list. It keeps the user marker only if location data exists,
	 * adds one marker per result, and then fits the view to all these points. It must run after
	 * list has been set.
	 */
	private void update() {
		// 搜索线程退出后更新页面
		if (!mapDestory) {
			mo = new BikeOverlay(null, mapView);
			// Clearing removes the old result overlay and the user overlay; the user overlay is
			// added back only if it has data.
			mapView.getOverlays().clear();

			LocationData locData = myLocationOverlay.getMyLocation();
			if (locData != null) {
				mapView.getOverlays().add(myLocationOverlay);
			}
			mapView.refresh();

			AutoZoomAndLocation.In info = new AutoZoomAndLocation.In();
			if (locData != null)
				info.points.add(MapUtils.newGeoPoint(locData.latitude,
						locData.longitude));
			if (list.size() > 0) {
				for (PointItem pointItem : list) {
					Drawable marker = getResources().getDrawable(
							R.drawable.taxi_status_1);
					BikeOverlayItem item = new BikeOverlayItem(
							pointItem.geoPoint, "item", "item");
					item.setPointItem(pointItem);
					item.setMarker(marker);
					mo.addItem(item);
					info.points.add(pointItem.geoPoint);
				}
				mapView.getOverlays().add(mo);
			}
			// Skipped when there is neither a user position nor any result, so the zoom is never
			// computed from an empty set.
			if (info.points.size() > 0) {
				AutoZoomAndLocation.Out out = MapUtils.autoZoomAndLocation(info);
				mapController.setCenter(out.center);
				mapController.zoomToSpan(out.latitudeSpanE6,
						out.longitudeSpanE6);
				mapView.refresh();
			}
		}
	}

	/**
	 * The popup is shown through a handler message instead of directly, so that it appears after
	 * the animation call, on the UI thread.
	 */
	private void animTo(PointItem p) {
		if (p != null) {
			mapController.animateTo(p.geoPoint);
			mHandler.obtainMessage(0).sendToTarget();
			
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// This relies on selectedPoint being non-null; animTo posts only for a non-null
				// point that onTap has just stored.
				nameTV.setText(selectedPoint.name);
				addrTV.setText(selectedPoint.addr);
				disTV.setText("" + selectedPoint.dis + "米");
				pop.showPopup(popView, selectedPoint.geoPoint, 40);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Closes the progress dialog and the popup so that neither stays on screen after the
		// activity is no longer visible.
		if (locatingDialog != null && locatingDialog.isShowing())
			locatingDialog.dismiss();
		if (pop != null)
			pop.hidePop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Location is started here and stopped in onPause, so fixes are requested only while the
		// activity is in the foreground.
		MyApplication.startLocation();
		mapView.onResume();
		// 注册定位监听器，可在任意页面注册
		MyApplication.getInstance().registerLocationListener(locationListener);
	}

	@Override
	protected void onPause() {

		MyApplication.stopLocation();
		if (locationListener != null)
			MyApplication.getInstance().unregisterLocationListener(
					locationListener);
		mapView.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 页面要退出了
		mapDestory = true;
		if (search != null) {
			search.destory();
		}
		if (mapView != null)
			mapView.destroy();
	}

	private void showToast(String info) {
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}

	class SearchTask extends AsyncNetworkTask<Void> {

		String key;

		public SearchTask(Context context, String key) {
			super(context);
			this.key = key;
			if (search == null) {
				search = new MKSearch();
			}
		}

		@Override
		protected Void doNetworkTask() {
			search.init(MyApplication.getInstance().getMapManager(),
					searchListener);
			Log.d(TAG, MyApplication.getLastKnownLocation().getLatitude() + ","
					+ MyApplication.getLastKnownLocation().getLongitude() + key);
			search.poiSearchNearBy(key, MapUtils.newGeoPoint(
					MyApplication.getLastKnownLocation().getLatitude(),
					MyApplication.getLastKnownLocation().getLongitude()), 5000);
			return null;
		}

		@Override
		protected void handleResult(Void result) {

		}

	}
}
