/*
 * Shows the mall oil screen for an order id received under "key_order_id". It defines two
 * AsyncNetworkTask subclasses: one asks the web service to contact the user, and one fetches mall
 * detail. Each task runs its request in doNetworkTask and acts on the returned string in
 * handleResult.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.ItemBean;
import com.umeng.analytics.MobclickAgent;

public class OilActivity extends Activity implements View.OnClickListener {

	
	ItemBean bean;
	String TAG = "TAG";
	
	/**
	 * Order id from the Intent. It is null if the extra was not supplied.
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
		this.setContentView(R.layout.mall_oil);
		
		id = this.getIntent().getStringExtra("key_order_id");
	}


	
	void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
	}


	/**
	 * Sends a user id and an item id to contactMe. A reply of 1 shows success and opens
	 * ConnectMeActivity, any other reply shows failure, and a null or empty reply is reported as a
	 * network error.
	 */
	class ContactMeTask extends AsyncNetworkTask<String> {

		/**
		 * This id shadows the activity's id field. The task uses the value given to its
		 * constructor.
		 */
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
			// Null or empty replies are sorted out before parsing.
			if (result != null && !result.equals("")) {
				Log.d(TAG, result);
				// The reply must be integer text. Surrounding whitespace is trimmed, and
				// non-numeric text counts as a failure. Only "1" counts as success.
				int flag;
				try {
					flag = Integer.parseInt(result.trim());
				} catch (NumberFormatException e) {
					flag = 0;
				}
				if (flag == 1) {
					
					showToast("操作成功");
					Intent intent = new Intent(OilActivity.this,
							ConnectMeActivity.class);
					OilActivity.this.startActivity(intent);
				} else {
					showToast("操作失败");
				}
			} else { // 服务器错误

				Toast.makeText(OilActivity.this, "网络异常", Toast.LENGTH_LONG)
						.show();

			}
		}

	}

	/**
	 * Requests mall detail for the id given to its constructor through getMallDetail.
	 */
	class GetDetailTask extends AsyncNetworkTask<String> {

		String id;

		public GetDetailTask(Context context, String id) {
			super(context);
			this.id = id;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getMallDetail(id);
		}

		@Override
		protected void handleResult(String result) {
		}

	}



}
