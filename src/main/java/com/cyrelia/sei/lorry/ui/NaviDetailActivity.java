/*
 * Shows a paged list of places found by a city POI search for a chosen destination, and starts
 * navigation to the place the user taps. onCreate reads the destination from the launching Intent,
 * onStart runs the search, and SearchListener.onGetPoiResult rebuilds the list, page label and
 * paging buttons from each page that comes back. The pre and next buttons shift load_Index and ask
 * the same MKSearch for another page, so they rely on searchAddr having run first. Tapping a row
 * hands that place to NaviActivity and closes this screen.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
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
import com.baidu.navisdk.BaiduNaviManager;
import com.cyrelia.sei.lorry.MyApplication;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.PoiAddress;
import com.cyrelia.sei.lorry.util.MapUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class NaviDetailActivity extends Activity implements View.OnClickListener {

	View back;

	ListView listView;

	/**
	 * Destination passed in under "key_end_poiaddr". Its city and address are the search terms, so
	 * the extra must be present before onStart runs searchAddr.
	 */
	PoiAddress selected;

	/**
	 * Replaced with a new adapter on every result page. ItemClick reads rows from whichever
	 * adapter is current.
	 */
	AddrAdapter adapter;

	private MKSearchListener searchListener;

	/**
	 * Created once and kept, so page requests go to the same search that produced the current
	 * results.
	 */
	MKSearch search = null;

	String TAG = "TAG";

	/**
	 * Zero-based index of the page on screen. The page label shows it plus one.
	 */
	int load_Index = 0;

	/**
	 * Total number of result pages, taken from the first page's result.
	 */
	int pageCount;

	View pre, next;
	TextView pageTV;
	

	@Override
	protected void onResume() {
		super.onResume();
		 MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		 MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.navi_detail);

		pre = findViewById(R.id.pre_btn);
		next = findViewById(R.id.next_btn);
		
		// Both paging buttons stay disabled until a result reports how many pages exist.
		pre.setEnabled(false);
		next.setEnabled(false);
		
		back = findViewById(R.id.back);
		pageTV = (TextView) findViewById(R.id.page_tv);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NaviDetailActivity.this.finish();
			}
		});
		
		
		listView = (ListView) findViewById(R.id.addr_detail_lv);
		searchListener = new SearchListener();
		selected = (PoiAddress) this.getIntent().getSerializableExtra(
				"key_end_poiaddr");
		
		listView.setOnItemClickListener(new ItemClick());
		
		pre.setOnClickListener(this);
		next.setOnClickListener(this);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// Running the search here repeats it each time the activity comes back to the foreground,
		// not just on first creation.
		searchAddr();
	}
	
	/**
	 * Binds the listener to the application's map manager, caps pages at 10 results and starts the
	 * city search. The result arrives later in onGetPoiResult, not as a return value.
	 */
	void searchAddr() {
		if (search == null) {
			search = new MKSearch();
		}
		search.init(MyApplication.getInstance().getMapManager(),
				searchListener);
		// Ten per page matches the ten marker icons in AddrAdapter, so each row on a full page
		// gets a different icon.
		MKSearch.setPoiPageCapacity(10);
		search.poiSearchInCity(selected.getCity(), selected.getAddress());
	}

	public void goToNextPage() {

		// load_Index moves before the request and back when the request is refused. Once a result
		// arrives, onGetPoiResult overwrites it with the page index the result reports.
		load_Index++;
		int flag = search.goToPoiPage(load_Index);
		if ( flag != 0) {
			load_Index--;
			Toast.makeText(this, "先搜索开始，然后再搜索下一组数据", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Mirrors goToNextPage: the index is lowered first and restored if the search refuses the
	 * request.
	 */
	public void goToPrePage() {
		load_Index--;
		int flag = search.goToPoiPage(load_Index);
		if ( flag != 0) {
			load_Index++;
			Toast.makeText(this, "先搜索开始，然后再搜索下一组数据", Toast.LENGTH_SHORT).show();
		}
	}

	class SearchListener implements MKSearchListener {

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {

		}

		/**
		 * 返回地址信息搜索结果
		 * 
		 * @param res
		 *            搜索结果
		 * @param iError
		 *            错误号（0表示正确返回）
		 */
		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int iError) {
			// Code 100 is reported as "no results". Any other nonzero code, or a null result, is a
			// general error. In both cases the list and buttons keep their previous state.
			if (iError == 100) {
				Toast.makeText(NaviDetailActivity.this, "抱歉，未找到结果",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (iError != 0 || res == null) {
				Toast.makeText(NaviDetailActivity.this, "搜索出错啦..",
						Toast.LENGTH_LONG).show();
				return;
			}
			load_Index = res.getPageIndex();
			// Shows the one-based page number: index 0 is shown as "1".
			pageTV.setText(load_Index+1+"");
			
			// The page count is read only from the first page, and later pages reuse pageCount. With 3
			// pages, page 0 enables only next and page 2 enables only pre.
			if(load_Index == 0){
				pageCount = res.getNumPages();
			} 
				
			if (pageCount > 1 && load_Index < pageCount - 1) {
				next.setEnabled(true);
			}else{
				next.setEnabled(false);
			}
			
			if(pageCount>1 && load_Index >0){
				pre.setEnabled(true);
			}else{
				pre.setEnabled(false);
			}
			
			Log.d(TAG, "size=" + pageCount);
			Log.d(TAG, "load_Index=" + load_Index);

			// Each POI becomes a PoiAddress that keeps only its address, city and point.
			List<PoiAddress> items = new ArrayList<PoiAddress>();
			for (MKPoiInfo result : res.getAllPoi()) {
				PoiAddress item = new PoiAddress();
				item.setAddress(result.address);
				item.setCity(result.city);
				item.setPoint(result.pt);
				items.add(item);
			}
			adapter = new AddrAdapter(items);
			listView.setAdapter(adapter);

		}

		/**
		 * 返回驾乘搜索结果
		 * 
		 * @param res
		 *            搜索结果
		 * @param iError
		 *            错误号（0表示正确返回）
		 */
		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res,
				int iError) {

		}

		/**
		 * 返回公交搜索结果
		 * 
		 * @param res
		 *            搜索结果
		 * @param iError
		 *            错误号（0表示正确返回）
		 */
		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res,
				int iError) {
		}

		/**
		 * 返回步行搜索结果
		 * 
		 * @param res
		 *            搜索结果
		 * @param iError
		 *            错误号（0表示正确返回）
		 */
		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res,
				int iError) {
		}

		/**
		 * 地址逆向解析，获取指定位置的地址
		 * 
		 * @param res
		 *            地址结果信息
		 * @param error
		 *            错误号。0表示正确返回
		 */
		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {

		}

		/**
		 * 返回公交车详情信息
		 */
		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
			
			
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
				int arg2) {
			
			
		}

	}

	class ItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// arg2 is the row position in the current adapter's list.
			PoiAddress destination = (PoiAddress) adapter.getItem(arg2);
			// If the navigation engine is not ready, the user gets a toast and stays on this list.
			boolean isInitSuccess = BaiduNaviManager.getInstance()
					.checkEngineStatus(getApplicationContext());
			if (!isInitSuccess) {

				Toast.makeText(NaviDetailActivity.this, "init failed", Toast.LENGTH_LONG)
						.show();
			} else {
				Intent intent = new Intent(NaviDetailActivity.this,
						NaviActivity.class);
				intent.putExtra("key_end_poiaddr", destination);
				startActivity(intent);
				// Finishing here means leaving the navigation screen does not return to this list.
				NaviDetailActivity.this.finish();
			}

		}

	}
	

	/**
	 * Builds list rows that show city, address, a lettered marker icon and the distance from the
	 * last known location.
	 */
	class AddrAdapter extends BaseAdapter {

		List<PoiAddress> list;

		int []ids = new int[]{R.drawable.icon_marka,
				R.drawable.icon_markb,
				R.drawable.icon_markc,
				R.drawable.icon_markd,
				R.drawable.icon_marke,
				R.drawable.icon_markf,
				R.drawable.icon_markg,
				R.drawable.icon_markh,
				R.drawable.icon_marki,
				R.drawable.icon_markj};
		public AddrAdapter(List<PoiAddress> list) {
			super();
			this.list = list;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PoiAddress item = list.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(NaviDetailActivity.this)
						.inflate(R.layout.addr_detail_list_item, null);
			}

			TextView cityTV = (TextView) convertView.findViewById(R.id.city);
			TextView keyTV = (TextView) convertView.findViewById(R.id.key);
			TextView disTV = (TextView) convertView.findViewById(R.id.dis);
			
			cityTV.setText(item.getCity());
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
			// The icon index wraps every ten rows: position 3 gets icon_markd, and position 13
			// would get it too.
			iv.setImageResource(ids[position%10]);
			if (item.getAddress() != null) {
				keyTV.setText(item.getAddress());
			} else {
				keyTV.setText("");
			}
			BDLocation location = MyApplication.getLastKnownLocation();
			// The distance is shown only when a last known location exists; else the row shows none.
			if (location != null) {
				long dis = MapUtils.getDistance(item.getLatitude(),
						item.getLongitude(), location.getLatitude(), location.getLongitude());
				// At 1000 or more the value is divided by 1000 with integer division and labelled
				// in kilometres, so 1999 shows as "1公里". Below 1000 it shows as metres, e.g.
				// "850米".
				if (dis >= 1000) {
					disTV.setText(dis / 1000 + "公里");
				} else {
					disTV.setText(dis + "米");
				}
			} else {
				disTV.setText("");
			}

			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		// Routes the two paging buttons. The back button has its own listener set in onCreate.
		switch (v.getId()) {
		case R.id.pre_btn:
			goToPrePage();
			break;
		case R.id.next_btn:
			goToNextPage();
			break;
		}
	}
}
