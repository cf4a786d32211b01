/*
 * Loads and shows one mall item's details. onCreate takes the item id and category from the Intent
 * and starts GetMallDetailTask with buy disabled. parseJson fills the shared bean field, starts
 * the logo load and posts message 0. handler writes name, discount and prices into the views on
 * the main thread and re-enables buy. On buy, a logged-in user is sent to ConnectMeActivity with
 * the whole bean attached, and an empty stored user id opens LoginActivity instead.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.HttpWebService;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.ItemBean;
import com.cyrelia.sei.lorry.loadimage.ImageLoader;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MallDetailActivity_ extends Activity implements View.OnClickListener {

	String TAG = "TAG";
	View back;
	TextView nameTV;
	TextView priceTV;
	TextView discountTV;
	ImageView logoIV;
	LinearLayout imagesLayout;
	ItemBean bean;
	View buy;
	TextView marketPriceTV;
	TextView baoyouTV;
	String userId;
	int category;
	ImageLoader mImageLoader;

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
		setContentView(R.layout.mall_detail);
		userId = new SpUtils().getString(this,
				"key_user_id", "");
		initViews();
		String id = getIntent().getStringExtra("key_order_id");
		// The category defaults to 0 when absent. Only category 3 changes the price text.
		category = getIntent().getIntExtra("key_mall_category", 0);
		GetMallDetailTask task = new GetMallDetailTask(this, id);
		task.showProgressDialog("正在加载");
		task.execute();
	}

	class GetMallDetailTask extends AsyncNetworkTask<String> {
		String id;

		public GetMallDetailTask(Context cxt, String id) {
			super(cxt);
			this.id = id;
			// initViews must already have run, or buy is null here. Buy is re-enabled only in
			// handler case 0.
			buy.setEnabled(false);
		}

		// 访问网络花时间，新开线程干的活，不能操作UI
		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getMallDetail(id);
		}

		@Override
		protected void handleResult(String result) {

			// 在这切记要进行是否为空的判断，否则会报出空指针异常或者空的异常，具体可以参照源码进行更好的理解。
			if (result != null && !result.equals("")) {
				Log.d(TAG, result);
				parseJson(result);
			} else {
				// 没有取到消息
				Toast.makeText(MallDetailActivity_.this, "网络异常",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void getImages(String url) {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(this);
		}
		mImageLoader.DisplayImage(HttpWebService.SERVER + "images/" + url, logoIV, false, 80);
	}

	/**
	 * A missing required key (id, image, name, discount or detail) ends in the "数据异常" toast, and
	 * no message is posted. Detail is parsed into bean but never shown here; it travels with bean
	 * to ConnectMeActivity.
	 */
	private void parseJson(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			bean = new ItemBean();
			bean.setId(obj.getString("id"));
			bean.setLogoUrl(obj.getString("image"));
			bean.setCategory(category);

			String url = bean.getLogoUrl();
			if (!url.equals("")) {
				getImages(url);
			}

			bean.setName(obj.getString("name"));
			bean.setDiscount(obj.getString("discount"));
			bean.setDetail(obj.getString("detail"));

			if (obj.has("marketPrice")) {
				bean.setMarketPrice(obj.getInt("marketPrice"));
			}
			if (obj.has("price")) {
				bean.setPrice(obj.getInt("price"));
			}

			// The message makes handler perform the view writes on the main thread.
			handler.obtainMessage(0).sendToTarget();
		} catch (JSONException e) {
			showToast("数据异常");
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	private void initViews() {
		back = findViewById(R.id.back);
		nameTV = (TextView) findViewById(R.id.name_tv);
		priceTV = (TextView) findViewById(R.id.price_tv);
		discountTV = (TextView) findViewById(R.id.discount_tv);
		logoIV = (ImageView) findViewById(R.id.image);
		marketPriceTV = (TextView) findViewById(R.id.market_price_tv);
		baoyouTV = (TextView) findViewById(R.id.baoyou_tv);
		imagesLayout = (LinearLayout) findViewById(R.id.images_layout);
		// 立即购买
		buy = findViewById(R.id.buy);
		buy.setOnClickListener(this);

		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.buy:
			// The id is read at click time, so a login finished after this screen opened counts.
			userId = new SpUtils().getString(this,
					"key_user_id", "");
			if (TextUtils.isEmpty(userId)) {
				startActivity(new Intent(this, LoginActivity.class));
				Toast.makeText(this, R.string.login_toast, Toast.LENGTH_LONG)
						.show();
			} else {
				contactMe();
			}
			break;
		default:
			break;
		}
	}

	private void contactMe() {
		// Before the detail has been parsed, bean is null and tapping buy does nothing.
		if (bean != null) {
			final Intent i = new Intent(this, ConnectMeActivity.class);
			// putExtra accepts bean only because ItemBean is Serializable or Parcelable.
			i.putExtra("key_message", bean);
			startActivity(i);
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				nameTV.setText(bean.getName());
				discountTV.setText(bean.getDiscount());
				int price = bean.getPrice();
				// Only a positive price is shown. For example, 0 hides the field, 50 in category 3
				// gives "50元/年", and 50 in any other category gives "￥50".
				if (price > 0) {
					priceTV.setVisibility(View.VISIBLE);
					// 类别3的单位是/年
					if (bean.getCategory() == 3) {
						priceTV.setText(price + "元/年");
					} else {
						priceTV.setText("￥" + price);
					}
				} else {
					priceTV.setVisibility(View.GONE);
				}
				int marketPrice = bean.getMarketPrice();

				// 类别3的原价，带删除线
				if (marketPrice > 0
						&& bean.getCategory() == 3) {
					marketPriceTV.setVisibility(View.VISIBLE);
					marketPriceTV.setText(marketPrice + "元/年");
					// setFlags overwrites all paint flags, which is why anti-aliasing is set again
					// right after.
					marketPriceTV.getPaint().setFlags(
							Paint.STRIKE_THRU_TEXT_FLAG);
					marketPriceTV.getPaint()
							.setAntiAlias(true);// 抗锯齿
				} else {
					marketPriceTV.setVisibility(View.GONE);
				}
				buy.setEnabled(true);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// The loader exists only if a logo URL was non-empty, hence the null check before
		// clearing.
		if (mImageLoader != null) {
			mImageLoader.clearCache();
		}
		super.onDestroy();
	}
}
