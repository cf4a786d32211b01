/*
 * Shows one goods order fetched by the id passed in the Intent. It lets the order's owner mark it
 * finished, or lets another user call the sender. onCreate reads the extras and wires the views,
 * then GetGoodDetailTask fetches JSON. parseJson fills a GoodInfo and posts message 0 to handler,
 * which copies it into the views. FinishTask reports completion and, on success, returns RESULT_OK
 * with a refresh flag to the caller.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.GoodInfo;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodDetailActivity extends Activity implements View.OnClickListener {
	View back;
	TextView truckTypeTV;
	TextView startET;
	TextView endET;
	TextView goodTypeET;
	TextView goodVolumeET;
	TextView goodWeightET;
	TextView goodCountTE;
	TextView sendNameET;
	TextView sendNumET;
	TextView validTimeTV;
	TextView idNumET;
	TextView realNameET;
	Button finish;
	View contact;
	String userId;
	/**
	 * Set in onCreate before initViews reads it; false when the extra is absent.
	 */
	Boolean isMy;
	/**
	 * Replaced on each parseJson call and read by handler.
	 */
	GoodInfo info;
	/**
	 * Used both to fetch the details and by FinishTask.
	 */
	String id;
	final String TAG = "TAG";

	/**
	 * Paired with onPause to report page activity to the Umeng analytics agent.
	 */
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
		setContentView(R.layout.my_good);

		isMy = getIntent().getBooleanExtra("key_is_my_order", false);
		// Falls back to "1" when no user id is stored.
		userId = new SpUtils().getString(this, "key_user_id", "1");
		id = getIntent().getStringExtra("key_order_id");

		initViews();

		// Without an id nothing is fetched and the views keep their layout defaults.
		if (id != null && !"".equals(id)) {
			GetGoodDetailTask task = new GetGoodDetailTask(this, id);
			task.showProgressDialog("正在获取数据...");
			task.execute();
		}
	}

	private void initViews() {
		back = findViewById(R.id.back);
		truckTypeTV = (TextView) findViewById(R.id.truck_type);
		startET = (TextView) findViewById(R.id.start);
		endET = (TextView) findViewById(R.id.end);
		goodTypeET = (TextView) findViewById(R.id.good_type);
		goodCountTE = (TextView) findViewById(R.id.good_count);
		goodVolumeET = (TextView) findViewById(R.id.good_volume);
		goodWeightET = (TextView) findViewById(R.id.good_weight);
		sendNameET = (TextView) findViewById(R.id.send_name);
		sendNumET = (TextView) findViewById(R.id.send_phone);
		validTimeTV = (TextView) findViewById(R.id.valid_time);
		realNameET = (TextView) findViewById(R.id.real_name);
		idNumET = (TextView) findViewById(R.id.id_num);
		finish = (Button) findViewById(R.id.finish);
		contact = findViewById(R.id.contact);
		// The owner sees the real-name section and the finish button gets a listener; other users
		// get a visible contact button instead. Whether finish is visible is decided later in
		// handler.
		if (isMy) {
			findViewById(R.id.real_test).setVisibility(View.VISIBLE);
			finish.setOnClickListener(this);
		} else {
			findViewById(R.id.real_test).setVisibility(View.GONE);
			contact.setVisibility(View.VISIBLE);
			contact.setOnClickListener(this);
		}
		back.setOnClickListener(this);
	}

	/**
	 * Every key except "yxsj" is required. A missing or mistyped key throws, shows a toast and
	 * skips the view update, leaving info partly filled.
	 */
	private void parseJson(String json) {
		info = new GoodInfo();
		try {
			JSONObject object = new JSONObject(json);
			info.setStart(object.getString("chufa"));
			info.setEnd(object.getString("mudi"));
			info.setTruckTypeId(object.getInt("chexing"));
			info.setGoodType(object.getString("hwlx"));
			info.setVolume(object.getString("ztj"));
			info.setWeight(object.getString("zzl"));
			info.setCount(object.getString("zjs"));
			if (object.has("yxsj"))
				info.setValidTime(object.getString("yxsj"));
			info.setContactName(object.getString("name"));
			info.setContactNum(object.getString("phone"));
			info.setRealName(object.getString("true_name"));
			info.setIdNum(object.getString("pid"));
			info.setStatus(object.getInt("zhuangtai"));

			// Reached only after every required key has parsed.
			handler.obtainMessage(0).sendToTarget();
		} catch (JSONException e) {
			Log.d(TAG, "error:" + e.getMessage());
			Toast.makeText(GoodDetailActivity.this, "数据异常", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Message 0 is the only case; it copies the parsed order into the views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				startET.setText(info.getStart());
				endET.setText(info.getEnd());
				goodTypeET.setText(info.getGoodType());
				goodVolumeET.setText(info.getVolume());
				goodWeightET.setText(info.getWeight());
				goodCountTE.setText(info.getCount());
				sendNameET.setText(info.getContactName());
				sendNumET.setText(info.getContactNum());
				realNameET.setText(info.getRealName());
				idNumET.setText(info.getIdNum());
				validTimeTV.setText(info.getValidTime());
				// chexing indexes the truck_type string array, e.g. 2 selects its third entry.
				truckTypeTV.setText(getResources().getStringArray(
						R.array.truck_type)[info.getTruckTypeId()]);
				// The finish action is offered only on the owner's order and only while its status
				// is 0.
				if (info.getStatus() == 0 && isMy) {
					finish.setVisibility(View.VISIBLE);
				} else {
					finish.setVisibility(View.GONE);
				}
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.finish:
			finishOrder();
			break;
		case R.id.contact:
			// Dials the sender number as currently displayed.
			call(sendNumET.getText().toString().trim());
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

	/**
	 * Empty numbers are ignored. ACTION_CALL places the call directly rather than opening the
	 * dialer, and it needs the CALL_PHONE permission.
	 */
	private void call(String num) {
		if (!"".equals(num)) {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ num));
			startActivity(intent);
		}

	}

	class GetGoodDetailTask extends AsyncNetworkTask<String> {
		String goodId;

		public GetGoodDetailTask(Activity context, String goodId) {
			super(context);
			this.goodId = goodId;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getDetailGood(goodId);
		}

		@Override
		protected void handleResult(String result) {
			// A null or empty reply is reported as a network failure.
			if (result != null && !"".equals(result)) {
				Log.d(TAG, result);
				parseJson(result);
			} else {
				Toast.makeText(GoodDetailActivity.this, "网络异常", Toast.LENGTH_LONG)
						.show();
			}

		}

	}

	/**
	 * Its fields shadow the activity's userId and id with the values passed in at construction.
	 */
	class FinishTask extends AsyncNetworkTask<String> {

		String userId;
		String id;

		public FinishTask(Activity context, String userId, String id) {
			super(context);
			this.userId = userId;
			this.id = id;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.finishGood(userId, id);
		}

		@Override
		protected void handleResult(String result) {
			if (result != null && !"".equals(result)) {
				Log.d(TAG, result);
				try {
					// The reply must be a number after trimming, e.g. " 1\n" means success. Any
					// other number means failure, and non-numeric text is reported as bad data.
					int flag = Integer.parseInt(result.trim());
					if (flag == 1) {
						Toast.makeText(GoodDetailActivity.this, "操作成功",
								Toast.LENGTH_LONG).show();
						finish.setVisibility(View.GONE);
						// Returns RESULT_OK with key_is_refresh set for the caller, then closes
						// the screen.
						Intent data = new Intent();
						data.putExtra("key_is_refresh", true);
						setResult(RESULT_OK, data);
						finish();
					} else {
						Toast.makeText(GoodDetailActivity.this, "操作失败",
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log.d(TAG, "error:" + e.getMessage());
					Toast.makeText(GoodDetailActivity.this, "数据异常",
							Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(GoodDetailActivity.this, "网络异常",
						Toast.LENGTH_LONG).show();
			}

		}

	}

}
