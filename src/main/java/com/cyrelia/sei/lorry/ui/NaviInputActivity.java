/*
 * Collects a start and a destination for navigation and launches NaviActivity with both. The start
 * defaults to the last known location, the destination may arrive in the Intent, and either can be
 * replaced by a place picked in its AutoSearchView. onCreate also starts the navigation engine if
 * it is not running, and the key-verify callback sets isKeyValid, which gates the navigate button.
 * startNavi checks the start before the destination and stops with an alert at the first problem.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.util.verify.BNKeyVerifyListener;
import com.cyrelia.sei.lorry.MyApplication;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.AppDialogWrap;
import com.cyrelia.sei.lorry.bean.PoiAddress;
import com.cyrelia.sei.lorry.tool.AutoSearchView;
import com.cyrelia.sei.lorry.util.SdCardUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class NaviInputActivity extends Activity implements View.OnClickListener {

	AutoSearchView startET, endET;

	/**
	 * The addresses actually sent to navigation. Field text and each field's own PoiAddress are
	 * kept apart and merged into these in startNavi.
	 */
	PoiAddress startAddress, endAddress;

	View back;

	String TAG = "TAG";

	/**
	 * Becomes true when the engine is already running in onCreate or when key verification
	 * succeeds. Until then, navigate only shows a wait dialog.
	 */
	boolean isKeyValid = false;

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
		this.setContentView(R.layout.navi_input);

		startET = (AutoSearchView) findViewById(R.id.input_start_et);
		endET = (AutoSearchView) findViewById(R.id.input_end_et);

		back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NaviInputActivity.this.finish();
			}
		});

		// The start field shows a label, while startAddress carries the location. With no last
		// location, startAddress stays empty, and startNavi rejects it unless the user picks a
		// place.
		startET.setText("我的位置");
		startAddress = new PoiAddress();
		BDLocation location = MyApplication.getLastKnownLocation();
		if (location != null) {

			setAddr(startAddress, location.getLatitude(),
					location.getLongitude(), location.getAddrStr(),
					location.getCity(), location.getDistrict());
		}

		findViewById(R.id.navigate).setOnClickListener(this);

		Intent intent = getIntent();
		endAddress = (PoiAddress) intent.getSerializableExtra("key_end_poiaddr");
		
		// Passed on unchanged to NaviActivity.
		from = intent.getStringExtra("key_activity_name");
		Log.d(TAG, from);
		// Destination text is filled in only when the passed address has coordinates and address
		// text.
		if (endAddress != null && isValidAddr(endAddress)) {
			endET.setText(endAddress.getAddress());
		}

		// Engine start-up reports progress through mNaviEngineInitListener and key checks through
		// mKeyVerifyListener.
		if (!BaiduNaviManager.getInstance().checkEngineStatus(this)) {
			Log.d(TAG, "root=" + SdCardUtils.getRootPath().toString());
			BaiduNaviManager.getInstance().initEngine(this,
					SdCardUtils.getRootPath().toString(),
					mNaviEngineInitListener, "YOUR_BAIDU_NAVI_KEY",
					mKeyVerifyListener);

		} else {
			isKeyValid = true;
		}

		findViewById(R.id.switch_addr).setOnClickListener(this);

	}

	String from;
	/**
	 * Copies only the parts that look set: coordinates when both exceed 1, and text fields when
	 * non-empty. Everything else in poi keeps its previous value, and a null poi is ignored.
	 */
	private void setAddr(PoiAddress poi, double lat, double lon, String addr,
			String city, String district) {
		if (poi != null) {
			if (lat > 1 && lon > 1) {
				poi.setLatitude(lat);
				poi.setLongitude(lon);
			}
			if (!TextUtils.isEmpty(addr)) {
				poi.setAddress(addr);
			}

			if (!TextUtils.isEmpty(city)) {
				poi.setCity(city);
			}

			if (!TextUtils.isEmpty(district)) {
				poi.setDistrict(district);
			}
		}

	}

	/**
	 * An address counts as usable when both coordinates exceed 1 and it has address text. For
	 * example, (0, 0) fails. A null argument returns false.
	 */
	boolean isValidAddr(PoiAddress addr) {
		boolean isValid = false;
		if (addr != null && addr.getLatitude() > 1 && addr.getLongitude() > 1
				&& !TextUtils.isEmpty(addr.getAddress())) {
			isValid = true;
		}
		return isValid;
	}

	private void startNavi() {
		String text = startET.getEditableText().toString();
		// The visible text must have at least 2 non-blank characters. This is checked before any
		// coordinates.
		if (text == null || text.trim().length() < 2) {
			AppDialog.alert(this, "出发地长度至少2个字！");
			return;
		}
		PoiAddress start = startET.getPoiAddress();
		if (startAddress == null) {
			startAddress = new PoiAddress();
		}
		// A place picked in the field overrides the stored start. Otherwise the earlier
		// startAddress, such as the last location, is kept even if the field text was edited.
		if (isValidAddr(start)) {
			setAddr(startAddress, start.getLatitude(), start.getLongitude(),
					start.getAddress(), start.getCity(), start.getDistrict());
		}

		if (!isValidAddr(startAddress)) {
			AppDialog.alert(this, "无法解析出发地");
			return;
		}

		if (endAddress == null) {
			endAddress = new PoiAddress();
		}
		String endtext = endET.getEditableText().toString();

		if (endtext == null || endtext.trim().length() < 2) {
			AppDialog.alert(this, "目的地长度至少2个字！");
			return;
		}

		PoiAddress end = endET.getPoiAddress();
		// Same merge as for the start: a picked place wins, otherwise the address passed in the
		// Intent is used.
		if (isValidAddr(end)) {
			setAddr(endAddress, end.getLatitude(), end.getLongitude(),
					end.getAddress(), end.getCity(), end.getDistrict());
		}

		if (!isValidAddr(endAddress)) {
			AppDialog.alert(this, "无法解析目的地");
			return;
		}

		Intent intent = new Intent(this, NaviActivity.class);
		intent.putExtra("key_activity_name", from);
		intent.putExtra("key_start_poiaddr", startAddress);
		intent.putExtra("key_end_poiaddr", endAddress);
		startActivity(intent);
		// Closing here means leaving navigation does not return to this form.
		this.finish();
		
		

	}

	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
		public void engineInitSuccess() {
		}

		public void engineInitStart() {
			Log.d(TAG, "start init engine....");
		}

		public void engineInitFail() {
			Log.d(TAG, "failed to init engine....");
		}
	};

	/**
	 * Only success changes state. A failed verification leaves isKeyValid false, so navigate keeps
	 * showing the wait dialog.
	 */
	private BNKeyVerifyListener mKeyVerifyListener = new BNKeyVerifyListener() {

		@Override
		public void onVerifyFailed(int arg0, String arg1) {
		}

		@Override
		public void onVerifySucc() {
			isKeyValid = true;
		}

	};

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// An OK result for request code 1 is handed on to this activity's caller, and this screen
		// closes.
		if(resultCode == RESULT_OK && requestCode ==1){
			setResult(RESULT_OK,data);
			finish();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.navigate:
			if (!isKeyValid) {
				AppDialog.confirm(this, new AppDialogWrap("正在校验密钥，请稍后") {

					@Override
					public void confirm() {

					}

					@Override
					public void cancel() {

					}

				});
				break;
			}
			startNavi();
			break;
		case R.id.switch_addr:
			startET.setFocusable(false);
			startET.setFocusableInTouchMode(true);
			endET.setFocusable(false);
			endET.setFocusableInTouchMode(true);
			// The stored addresses, the field texts and the fields' picked places are swapped
			// together, so startNavi still pairs each text with its own place.
			PoiAddress oldStartAddress = startAddress;
			startAddress = endAddress;
			endAddress = oldStartAddress;
			
			String text = startET.getText().toString();
			startET.setText(endET.getText().toString());
			endET.setText(text);
			
			PoiAddress oldStartPoi = startET.getPoiAddress();
			startET.setPoiAddress(endET.getPoiAddress());
			endET.setPoiAddress(oldStartPoi);
			break;
		}

	}

	/**
	 * Builds rows showing city plus district, set only when both are non-null, and the address
	 * text when present.
	 */
	class AddrAdapter extends BaseAdapter {

		List<PoiAddress> list;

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
				convertView = LayoutInflater.from(NaviInputActivity.this)
						.inflate(R.layout.addr_list_item, null);
			}

			TextView cityTV = (TextView) convertView.findViewById(R.id.city);
			TextView keyTV = (TextView) convertView.findViewById(R.id.key);

			if (item.getCity() != null && item.getDistrict() != null) {
				cityTV.setText(item.getCity() + item.getDistrict());
			}
			if (item.getAddress() != null) {
				keyTV.setText(item.getAddress());
			}
			return convertView;
		}

	}

}
