/*
 * Lists repair shops near the user and lets each one be opened in navigation. Each resume starts
 * location updates and registers a listener, and the first non-null fix starts a Baidu POI search
 * around the application's last known location. Once it has that fix, the activity unregisters the
 * listener and drops it. The search listener fills the shared `list` with each shop's name,
 * address and a distance string, then binds the list to the ListView through `RepairsAdapter`. A
 * row's navigate view opens `NaviInputActivity` with that shop as the destination.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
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
import com.cyrelia.sei.lorry.bean.PoiAddress;
import com.cyrelia.sei.lorry.util.MapUtils;
import com.cyrelia.sei.lorry.util.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class RepairsListActivity extends Activity{

	String TAG = "TAG";
	
	TextView searchResultTV;
	
	TextView addrTV;
	TextView nameTV;
	TextView disTV;
	
	MKSearch search;//百度地图搜索引擎
	/**
	 * Created when the activity is constructed, so it already exists when `searchRound` passes it
	 * to `MKSearch.init`.
	 */
	SearchListener searchListener = new SearchListener();
	
	/**
	 * Holds a listener only until the first location fix; after that it is null, which is why
	 * `onPause` checks it before unregistering.
	 */
	private BDLocationListener locationListener = null;
	
	GeoPoint geoPoint = null;
	double dis = 0.0;
	String dissum;
	ListView datalist = null;
	ProgressDialog	locatingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.repaire);
		
		// Shown while the nearby search runs; it is dismissed by `onGetPoiResult` or by `onStop`,
		// whichever comes first, and the user can also cancel it.
		locatingDialog =  new ProgressDialog(this);
		locatingDialog.setCancelable(true);
		
		locationListener = new LocationListener();
		
		this.datalist = (ListView) this.findViewById(R.id.ListView01);
		
		this.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RepairsListActivity.this.finish();
			}
		});
		
	}
	
	/**
	 * A null location is ignored, so the search waits for a real fix; after that the listener is
	 * unregistered and nulled, so this fix triggers one search.
	 */
	private void updateLocation(BDLocation location){
		if (location != null ){
			searchRound("修理厂");
			MyApplication.getInstance().unregisterLocationListener(locationListener);
			locationListener = null;
		}
	}
	
	
	/**
	 * With no network it only shows a toast. The search engine is created once and reused, but
	 * `init` runs on every call to bind the map manager and `searchListener`. The search is
	 * centred on `MyApplication.getLastKnownLocation()`, not on the fix that triggered it.
	 */
	private void searchRound(String key){
		if(NetworkUtils.isConnected(this)){//检查网络连接
			if(search == null){
				search = new MKSearch();//百度地图搜索
			}
			//注册检索监听并初始化
			search.init(MyApplication.getInstance().getMapManager(), searchListener);
			Log.d(TAG, MyApplication.getLastKnownLocation().getLatitude()+","+MyApplication.getLastKnownLocation().getLongitude()+key);
			locatingDialog.setMessage("正在搜索周围"+key);
			locatingDialog.show();
			
			//搜索方法
			search.poiSearchNearBy(key, MapUtils.newGeoPoint(MyApplication.getLastKnownLocation().getLatitude(),
					MyApplication.getLastKnownLocation().getLongitude()), 5000);
		}
		else{
			showToast("网络异常");
		}
	}
	
	
	@Override
	protected void onResume() {
		
		super.onResume();
		MobclickAgent.onResume(this);
		
		// Location is restarted on every resume and stopped again in `onPause`.
		MyApplication.startLocation();
		MyApplication.getInstance().registerLocationListener(locationListener);
	}
	
	@Override
	protected void onPause() {
		
		// The null check matters because the listener is set to null once the first fix has
		// started a search.
		MyApplication.stopLocation();//停止接收位置更新
		if(locationListener != null)
			MyApplication.getInstance().unregisterLocationListener(locationListener);
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		// Dismisses the search dialog if no result came back before the activity stopped.
		if(locatingDialog != null && locatingDialog.isShowing())
			locatingDialog.dismiss();
		super.onStop();
	}
	
	class SearchListener implements MKSearchListener{
		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int error) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int error) {
		}

		/**
		 * The progress dialog is dismissed first on every outcome. Error code 100 is reported as
		 * "no result" and 0 with a non-null result as success; any other combination shows a
		 * generic failure toast.
		 */
		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
			
			if(locatingDialog != null && locatingDialog.isShowing())
				locatingDialog.dismiss();
			if (error == 100) {
				Toast.makeText(RepairsListActivity.this, "抱歉，未找到结果", Toast.LENGTH_LONG).show();
				
			}else if(error == 0 && res != null){
				// The same list is cleared before filling, so a repeated search replaces the rows
				// instead of appending to them.
				if(list == null)
					list = new ArrayList<PointItem>();
				list.clear();
				
				List<MKPoiInfo> listSearchPois = res.getAllPoi();
				for(MKPoiInfo poi: listSearchPois){
					PointItem pointItem = new PointItem();
					pointItem.name = poi.name;
					pointItem.addr = poi.address;
					pointItem.geoPoint = poi.pt;

					BDLocation myLoation = MyApplication.getLastKnownLocation();
					// `GeoPoint` stores coordinates as degrees × 1E6, so 39915000 becomes 39.915.
					// The km label divides by 1000, which assumes `getDistance` returns metres:
					// 2500 is shown as 2.5.
					dis = MapUtils.getDistance(poi.pt.getLatitudeE6()/1E6,poi.pt.getLongitudeE6()/1E6,myLoation.getLatitude(),myLoation.getLongitude());
					pointItem.dis = "距离此处约" + dis/1000.0 + "公里";
					list.add(pointItem);
					
					// The first row creates the adapter and attaches it to the ListView, and later
					// rows only notify it of the change.
					if(adapter == null){
						adapter = new RepairsAdapter(RepairsListActivity.this);
						datalist.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
				}
			}else{
				Toast.makeText(RepairsListActivity.this, "搜索出错啦..", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetAddrResult(MKAddrInfo result, int error) {
			
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult result, int error) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {
		}
	}
	
	
	public class LocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {//接受到更新位置信息时执行方法
			RepairsListActivity.this.updateLocation(location);//定位成功后搜索周边修理厂
		}

		public void onReceivePoi(BDLocation poiLocation) {//接受到更新发现信息时执行

		}

	}
	
	List<PointItem> list = new ArrayList<PointItem>();
	RepairsAdapter adapter = null;
	int pageNo = 1;
	/**
	 * Reads the activity's `list` directly and uses the row position as the item id.
	 */
	class RepairsAdapter extends BaseAdapter{

		Context context;
		
		public RepairsAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Uses the view-holder pattern, so recycled rows skip inflating and looking up views. The
		 * navigate listener is set again on every bind so it captures the current row's item, not
		 * a recycled one.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final PointItem item = list.get(position);
			ViewHolder holder = null;
			if(view == null){
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.repaires_list, null);
				holder.addrTV = (TextView) view.findViewById(R.id.addr);
				holder.nameTV = (TextView) view.findViewById(R.id.name);
				holder.disTV = (TextView) view.findViewById(R.id.distance);
				holder.navigate = view.findViewById(R.id.navigate);

				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			holder.addrTV.setText(item.addr);
			holder.nameTV.setText(item.name);
			holder.disTV.setText(item.dis);
			holder.navigate.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PoiAddress end = new PoiAddress();
					end.setPoint(item.geoPoint);
					end.setAddress(item.addr);
					// Passes the shop's point and address as a `PoiAddress`, along with this
					// activity's class name, to the navigation input screen.
					Intent intent = new Intent(context,NaviInputActivity.class);
					intent.putExtra("key_end_poiaddr", end);
					intent.putExtra("key_activity_name", RepairsListActivity.class.getName());
					RepairsListActivity.this.startActivity(intent);
				}
			});
			return view;
		}

		class ViewHolder{
			TextView addrTV;
			TextView nameTV;
			TextView disTV;
			View navigate;
		}
		
	}
	
	/**
	 * One search result; `dis` holds the finished display text rather than a number.
	 */
	class PointItem{
		String addr;
		String name;
		String dis;
		GeoPoint geoPoint;
	}
	
	
	private void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
