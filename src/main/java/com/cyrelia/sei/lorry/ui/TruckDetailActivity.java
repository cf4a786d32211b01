/*
 * Shows one truck's details, fetched by an order id taken from the launching intent, and lets the
 * owner mark the truck busy or lets others call the driver. onCreate reads the intent flags, binds
 * the views, then starts TruckDetailTask. That task's reply is parsed by parseJson into the shared
 * info field, and handler message 0 copies info into the views. The isMy flag must be set before
 * initViews, because it decides whether the status button or the contact view gets wired. Tapping
 * the status button runs FinishTask, which on a server reply of 1 returns a refresh flag to the
 * caller and closes.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.TruckInfo;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class TruckDetailActivity extends Activity implements OnClickListener {

	View back;

	View contact;

	Boolean isMy;

	TextView truckTypeTV, startET, endET, driverNumET, driverNameET, truckLicenseET, truckLengthET, truckWidthET,
			truckHeightET, truckWeightET;

	Button switchStatus;

	String id, userId;

	final String TAG = "TAG";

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
		setContentView(R.layout.my_truck);
		// Must be read before initViews runs, since that method branches on it; it is false when
		// the intent lacks the extra.
		isMy = getIntent().getBooleanExtra("key_is_my_order", false);
		initViews();
		id = getIntent().getStringExtra("key_order_id");
		// Falls back to "1" when no user id is stored; only FinishTask uses it.
		userId = new SpUtils().getString(this, "key_user_id", "1");
		// With a null or empty id no request is made and the views stay blank.
		if (id != null && !"".equals(id)) {
			TruckDetailTask task = new TruckDetailTask(this, id);
			task.showProgressDialog("正在获取数据...");
			task.execute();
		}
	}

	// Message 0: the truck details have been parsed, fill in the views
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				startET.setText(info.getStart());
				endET.setText(info.getEnd());
				// The parsed type id is used directly as an index into the truck_type string
				// array, so it must lie within that array's bounds.
				truckTypeTV.setText(getResources().getStringArray(R.array.truck_type)[info.getTruckTypeId()]);
				truckLicenseET.setText(info.getTurckNum());
				truckHeightET.setText(info.getHeight());
				truckLengthET.setText(info.getLength());
				truckWeightET.setText(info.getWeight());
				truckWidthET.setText(info.getWidth());
				driverNameET.setText(info.getDriverName());
				driverNumET.setText(info.getDriverPhone());
				// For others' trucks isMy is false, so switchStatus, which was never looked up, is
				// not touched; the button shows only for an owned truck whose status is 0.
				if (info.getStatus() == 0 && isMy) {
					switchStatus.setVisibility(View.VISIBLE);
					switchStatus.setText("置为忙碌");
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Written by parseJson and read by the handler, which runs only after the message parseJson
	 * posts.
	 */
	TruckInfo info;

	private void parseJson(String json) {
		// A fresh object per call, so a failed parse leaves a partly filled info that is never
		// shown.
		info = new TruckInfo();
		try {
			JSONObject object = new JSONObject(json);
			info.setStart(object.getString("chufa"));
			info.setEnd(object.getString("daoda"));
			info.setTurckNum(object.getString("chepai"));
			info.setTruckTypeId(object.getInt("chexing"));
			info.setWeight(object.getString("edzz"));
			info.setLength(object.getString("kycd"));
			info.setWidth(object.getString("kykd"));
			info.setHeight(object.getString("kygd"));
			info.setDriverName(object.getString("driver_name"));
			info.setDriverPhone(object.getString("phone"));
			info.setStatus(object.getInt("zhuangtai"));
			// Sent only after every field parsed; on any missing or mistyped key no message goes
			// out, the views stay blank and a toast says so.
			handler.obtainMessage(0).sendToTarget();
		} catch (JSONException e) {
			Log.d(TAG, "error:" + e.getMessage());
			Toast.makeText(TruckDetailActivity.this, "数据异常", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	private void initViews() {
		back = findViewById(R.id.back);
		truckTypeTV = (TextView) findViewById(R.id.truck_type);
		startET = (TextView) findViewById(R.id.start);
		endET = (TextView) findViewById(R.id.end);
		truckHeightET = (TextView) findViewById(R.id.truck_height);
		truckLengthET = (TextView) findViewById(R.id.truck_length);
		truckLicenseET = (TextView) findViewById(R.id.truck_license);
		truckWeightET = (TextView) findViewById(R.id.truck_weight);
		truckWidthET = (TextView) findViewById(R.id.truck_width);
		driverNameET = (TextView) findViewById(R.id.driver_name);
		driverNumET = (TextView) findViewById(R.id.driver_phone);
		contact = findViewById(R.id.contact);
		// Only one of the two controls is wired: owners get the status button, and others get the
		// contact view made visible. switchStatus stays null for others.
		if (isMy) {
			switchStatus = (Button) findViewById(R.id.switch_status);
			switchStatus.setOnClickListener(this);
		} else {
			contact.setVisibility(View.VISIBLE);
			contact.setOnClickListener(this);
		}
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.contact:
			// Dials whatever text the driver phone view holds, so before the details load the
			// number is empty and call does nothing.
			call(driverNumET.getText().toString().trim());
			break;
		case R.id.switch_status:
			finishOrder();
			break;
		default:
			break;
		}
	}

	private void finishOrder() {
		FinishTask task = new FinishTask(this, userId, id);
		task.showProgressDialog("正在处理...");
		task.execute();
	}

	private void call(String num) {
		if (!"".equals(num)) {
			// ACTION_CALL places the call directly rather than opening the dialer.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));
			startActivity(intent);
		}
	}

	class FinishTask extends AsyncNetworkTask<String> {

		String userId, id;

		public FinishTask(Context context, String userId, String id) {
			super(context);
			this.userId = userId;
			this.id = id;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.finishTruck(userId, id);
		}

		@Override
		protected void handleResult(String result) {
			// A null or empty reply gives a network toast, and a trimmed integer 1 means success.
			// Any other integer gives a failure toast, while non-numeric text throws
			// NumberFormatException, caught below as a data error. For example, " 1\n" trims to 1
			// and succeeds.
			if (result != null && !"".equals(result)) {
				Log.d(TAG, result);
				try {
					int flag = Integer.parseInt(result.trim());
					if (flag == 1) {
						Toast.makeText(TruckDetailActivity.this, "操作成功", Toast.LENGTH_LONG).show();
						switchStatus.setVisibility(View.GONE);
						Intent data = new Intent();
						// Lets the calling activity read key_is_refresh from the result and
						// reload.
						data.putExtra("key_is_refresh", true);
						setResult(RESULT_OK, data);
						finish();
					} else {
						Toast.makeText(TruckDetailActivity.this, "操作失败", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log.d(TAG, "error:" + e.getMessage());
					Toast.makeText(TruckDetailActivity.this, "数据异常", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(TruckDetailActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			}
		}
	}

	class TruckDetailTask extends AsyncNetworkTask<String> {

		String id;

		public TruckDetailTask(Context context, String id) {
			super(context);
			this.id = id;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getDetailTruck(id);
		}

		@Override
		protected void handleResult(String result) {
			// Only a non-empty reply is parsed; parseJson reports its own JSON errors with a
			// toast.
			if (result != null && !"".equals(result)) {
				Log.d(TAG, result);
				parseJson(result);
			} else {
				Toast.makeText(TruckDetailActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			}
		}
	}
}
