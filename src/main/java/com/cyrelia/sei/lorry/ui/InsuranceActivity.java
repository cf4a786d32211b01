/*
 * Shows one insurance item's details, fetched by the id passed under "key_order_id", and offers
 * leave-message, call, and buy actions. onCreate wires the views, then starts GetDetailTask; its
 * reply goes through parseJson into the shared bean field, and a handler message 0 copies bean
 * into the three text views. The leave-message and call actions, and the purchase request itself,
 * check bean for null before using it. The leave-message and buy actions first need a stored
 * "key_user_id", or they open LoginActivity. A confirmed purchase runs ContactMeTask, which opens
 * ConnectMeActivity only on a reply of 1.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.AppDialogWrap;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.ItemBean;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceActivity extends Activity implements OnClickListener {
	String TAG = "TAG";
	View back, leaveMsg, call, buy;
	// JSON名称
	TextView nameTV, detailTV, discountTV;
	/**
	 * Stays null until parseJson runs; the click handlers and contactMe test it before reading the
	 * item id.
	 */
	ItemBean bean;
	/**
	 * Null if the launching intent has no "key_order_id" extra; it is passed unchanged to
	 * GetDetailTask.
	 */
	String id;
	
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
		this.setContentView(R.layout.mall_insur_detail);
		
		Intent intent = this.getIntent();
		id = intent.getStringExtra("key_order_id");
		
		// Must run before GetDetailTask is built, because that constructor calls buy.setEnabled
		// and buy is only assigned here.
		initViews();
		// 获取数据
		GetDetailTask detailTask = new GetDetailTask(this, id);
		detailTask.showProgressDialog("正在获取");
		detailTask.execute();
	}

	// 初始化页面控件
	void initViews() {
		leaveMsg = this.findViewById(R.id.leave_msg);
		call = this.findViewById(R.id.call);
		back = this.findViewById(R.id.back);
		leaveMsg.setOnClickListener(this);
		call.setOnClickListener(this);
		back.setOnClickListener(this);
		nameTV = (TextView) this.findViewById(R.id.insure_name);
		detailTV = (TextView) this.findViewById(R.id.insure_detail);
		discountTV = (TextView) this.findViewById(R.id.insure_discount);
		buy = this.findViewById(R.id.buy);
		buy.setOnClickListener(this);
	}

	class GetDetailTask extends AsyncNetworkTask<String> {
		String id;

		public GetDetailTask(Context context, String id) {
			super(context);
			this.id = id;
			// Buy stays disabled during the fetch; an empty or null reply never re-enables it.
			buy.setEnabled(false);
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getMallDetail(id);
		}

		@Override
		protected void handleResult(String result) {
			if (result != null && !result.equals("")) {
				Log.d(TAG, result);
				// This runs before parsing, so buy is enabled even when the JSON later fails to
				// parse.
				buy.setEnabled(true);
				parseJson(result);
			} else {
				Toast.makeText(InsuranceActivity.this, "网络异常", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Message 0 is the only code acted on; it reads bean, which parseJson fills just before
	 * sending that message.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				nameTV.setText(bean.getName());
				discountTV.setText(bean.getDiscount());
				detailTV.setText(bean.getDetail());
				break;
			default:
				break;
			}
		}
	};

	// 解析JSON对象数据
	private void parseJson(final String content) {
		// All four keys must be present as strings, or JSONException shows the "数据异常" toast. bean
		// is replaced before the first getString, so a missing "name" leaves bean non-null with
		// only its id set.
		try {
			JSONObject jsonObj = new JSONObject(content);
			bean = new ItemBean();
			bean.setId(jsonObj.getString("id"));
			bean.setName(jsonObj.getString("name"));
			bean.setDiscount(jsonObj.getString("discount"));
			bean.setDetail(jsonObj.getString("detail"));
			// The text views are filled through the handler, not from this method.
			handler.obtainMessage(0).sendToTarget();
		} catch (JSONException e) {
			showToast("数据异常");
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Sends the stored user id and the item id; the reply is read as a numeric flag.
	 */
	class ContactMeTask extends AsyncNetworkTask<String> {
		String userid, id;

		public ContactMeTask(Context context, String userid, String id) {
			super(context);
			this.userid = userid;
			this.id = id;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.contactMe(userid, id);
		}

		@Override
		protected void handleResult(String result) {
			if (result != null && !result.equals("")) {
				Log.d(TAG, result);
				int flag;
				try {
					// Trimming lets a reply such as " 1\n" count as 1; a reply like "ok" becomes 0
					// and shows "操作失败".
					flag = Integer.parseInt(result.trim());
				} catch (NumberFormatException e) {
					flag = 0;// 非数字的回复算作失败
				}
				if (flag == 1) {
					showToast("操作成功");
					Intent intent = new Intent(InsuranceActivity.this,
							ConnectMeActivity.class);
					startActivity(intent);
				} else {
					showToast("操作失败");
				}
			} else {
				Toast.makeText(InsuranceActivity.this, "网络异常", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	private void contactMe() {
		// An empty default means not logged in; this method does not check it, but the buy click
		// path does before showing the dialog.
		String userid = new SpUtils().getString(this, "key_user_id", "");
		// With no parsed item, nothing is sent and no message is shown.
		if (this.bean != null) {
			ContactMeTask task = new ContactMeTask(this, userid, this.bean.getId());
			task.showProgressDialog("正在提交");
			task.execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.leave_msg:
			String userid = new SpUtils().getString(InsuranceActivity.this,
					"key_user_id", "");
			// The login check comes before the bean check, so a logged-out user goes to login even
			// when no data loaded.
			if (TextUtils.isEmpty(userid)) {
				startActivity(new Intent(this, LoginActivity.class));
				Toast.makeText(this, R.string.login_toast, Toast.LENGTH_LONG)
						.show();
			} else if (bean == null) {
				showToast("数据异常");
			} else {
				Intent intent = new Intent(this, LeaveMsgActivity.class);
				// The item id goes under the same key that LeaveMsgActivity reads as its order id.
				intent.putExtra("key_order_id", this.bean.getId());
				startActivity(intent);
			}
			break;
		case R.id.call:
			if (bean == null) {
				showToast("数据异常");
			} else {
				// The number comes from a string resource, not from the item; bean only gates the
				// action.
				call(this.getResources().getString(R.string.help_tel));
			}
			break;
		case R.id.buy:
			if (TextUtils.isEmpty(new SpUtils().getString(this, "key_user_id", ""))) {
				startActivity(new Intent(this, LoginActivity.class));
				Toast.makeText(this, R.string.login_toast, Toast.LENGTH_LONG).show();
			} else {
				// Only confirm sends the request; cancel does nothing.
				AppDialog.alert(this, new AppDialogWrap("确定购买?") {

					@Override
					public void confirm() {
						contactMe();
					}

					@Override
					public void cancel() {
					}
				});
			}
			break;
		default:
			break;
		}
	}

	// 电话
	private void call(final String num) {
		// An empty number shows no dialog at all.
		if (!"".equals(num)) {
			AppDialogWrap wrap = new AppDialogWrap(num) {
				@Override
				public void confirm() {
					// ACTION_CALL dials at once without the dialer screen, which Android permits
					// only with the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + num));
					startActivity(intent);
				}

				@Override
				public void cancel() {

				}
			};
			wrap.setTitle("拨打电话?");
			AppDialog.alert(this, wrap);
		}
	}

}
