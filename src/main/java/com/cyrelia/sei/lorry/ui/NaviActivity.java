/*
 * Prepares the start and end points from the intent, using the app's last known fix when no start
 * was given, shows both addresses, and launches the navigator only when both exist. The status
 * line tells which of three outcomes happened.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.navisdk.BaiduNaviManager;
import com.cyrelia.sei.lorry.MyApplication;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.PoiAddress;
import com.umeng.analytics.MobclickAgent;

/**
 * Hands the route from "key_start_poiaddr" (the current location when absent) to "key_end_poiaddr"
 * to the navigation engine and shows it. Back returns to the screen named by "key_activity_name",
 * the one the route was asked from.
 */
public class NaviActivity extends Activity {

	PoiAddress start, end;

	String from;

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
		this.setContentView(R.layout.navi);

		Intent intent = getIntent();
		from = intent.getStringExtra("key_activity_name");
		start = (PoiAddress) intent.getSerializableExtra("key_start_poiaddr");
		end = (PoiAddress) intent.getSerializableExtra("key_end_poiaddr");
		BDLocation location = MyApplication.getLastKnownLocation();
		// A start is built from the fix only when none was passed; a fix without address text is
		// labelled 我的位置.
		if (start == null && location != null) {
			start = new PoiAddress();
			start.setLatitude(location.getLatitude());
			start.setLongitude(location.getLongitude());
			start.setAddress(location.getAddrStr() == null ? "我的位置" : location.getAddrStr());
			start.setCity(location.getCity());
			start.setDistrict(location.getDistrict());
		}

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		TextView startTV = (TextView) findViewById(R.id.navi_start_tv);
		TextView endTV = (TextView) findViewById(R.id.navi_end_tv);
		TextView statusTV = (TextView) findViewById(R.id.navi_status_tv);
		startTV.setText("出发地：" + (start == null ? "暂无法定位您的位置" : start.getAddress()));
		endTV.setText("目的地：" + (end == null ? "" : end.getAddress()));
		// With either point missing no launch is tried; launchNavigator returning false shows the
		// key-check message instead.
		if (start == null || end == null) {
			statusTV.setText("无法规划路线");
		} else if (BaiduNaviManager.getInstance().launchNavigator(this, start.getLatitude(),
				start.getLongitude(), start.getAddress(), end.getLatitude(), end.getLongitude(),
				end.getAddress())) {
			statusTV.setText("正在导航");
		} else {
			statusTV.setText("导航引擎未就绪：密钥未通过校验");
		}
	}

	/**
	 * from holds a class name given by the opener; without it back only finishes this screen.
	 */
	void back() {
		if (from != null) {
			Intent intent = new Intent();
			intent.setClassName(this, from);
			// CLEAR_TOP with SINGLE_TOP brings an existing instance of that screen forward and
			// drops those above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}
}
