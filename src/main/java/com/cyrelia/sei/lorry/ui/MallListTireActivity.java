/*
 * Shows a list of mall items for the category ordinal passed in the "key_message" extra.
 * GetMallInfoTask fetches the JSON, and parseJson turns it into ItemBean rows in a shared list
 * that a ListAdapter displays. For the TIRE category, three tabs with a sliding cursor appear, and
 * each tab change animates the cursor and fetches the list again, with oldIndex tracking the
 * selected tab. The first successful parse attaches the adapter, scroll listener and row-click
 * listener, and tapping a row opens a detail screen chosen by category.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.HttpWebService;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.ItemBean;
import com.cyrelia.sei.lorry.tool.ListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallListTireActivity extends Activity {

	ImageView cursor;// 动画图片
	ListView mallList;
	int bmpW;// 动画图片宽度
	/**
	 * Cursor x positions for tabs 1 and 2; tab 0 sits at OFFSET.
	 */
	int one, two;
	int OFFSET = 16;
	/**
	 * Selected tab, 0 to 2, updated by MyOnClickListener and written to saved state.
	 */
	int oldIndex = 0;
	/**
	 * Compared against Category ordinals, so the enum order must match the values senders put in
	 * the extra.
	 */
	int selectedIndex;
	String TAG = "TAG";
	/**
	 * Created on the first parse and cleared in place after that; row clicks index into it by list
	 * position.
	 */
	List<ItemBean> list;

	enum Category {
		COMMINICATE, INSUR, TIRE, LOW
	}

	ListAdapter adapter = null;
	// 快速滑动时标记列表忙碌，滑动状态变化后刷新列表
	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Only a fling marks the adapter busy, while touch scrolling and idle clear the flag,
			// and every state change then notifies so rows redraw. The adapter is never null here
			// because this listener is attached only after the adapter is created.
			switch (scrollState) {

			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

				adapter.setFlagBusy(false);

				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

				adapter.setFlagBusy(false);

				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

				adapter.setFlagBusy(true);

				break;

			}

			adapter.notifyDataSetChanged();

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// 统计时长
		MobclickAgent.onResume(this);
		// Logs one "MallActivity" event on every resume, including a return from a detail screen,
		// while the onResume/onPause pair times the visit.
		MobclickAgent.onEvent(this, "MallActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_list_tire);
		selectedIndex = getIntent().getIntExtra("key_message", 0);// 获取当前选择的种类
		// Without TIRE the cursor is never set up and the tabs are hidden, so no tab listener or
		// cursor animation ever runs.
		if (selectedIndex == Category.TIRE.ordinal()) {
			InitImageView();
			InitTabWidget();
		} else
			findViewById(R.id.tire_tab_layout).setVisibility(View.GONE);
		mallList = (ListView) findViewById(R.id.mall_list);
		// The first load always uses tab 0 because oldIndex starts at 0.
		getDataTask(selectedIndex, oldIndex);
	}

	/**
	 * 建立tab监听
	 */
	private void InitTabWidget() {

		// Each tab gets its own listener instance, so each keeps a separate animation field.
		findViewById(R.id.tire_tab3).setOnClickListener(
				new MallListTireActivity.MyOnClickListener());
		findViewById(R.id.tire_tab2).setOnClickListener(
				new MallListTireActivity.MyOnClickListener());
		findViewById(R.id.tire_tab1).setOnClickListener(
				new MallListTireActivity.MyOnClickListener());
	}

	/**
	 * 初始化tab下方的动画游标
	 */
	private void InitImageView() {
		cursor = (ImageView) findViewById(R.id.cursor);
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);// 获取设备信息

		// Each tab slot is about (screenW - 2) / 3 wide, and the cursor is that slot minus an
		// OFFSET margin on both sides. On a 1080 px screen, bmpW = 1078 / 3 - 32 = 359 - 32 = 327.
		int screenW = dm.widthPixels;
		// 根据屏幕手动设置tab宽度

		bmpW = (screenW - 2) / 3 - OFFSET * 2;
		Log.d(TAG, "bmpW=" + bmpW);
		cursor.getLayoutParams().width = bmpW;
		// Slides the cursor from x=0 to OFFSET, the tab 0 spot, and fillAfter holds it there
		// because the view's own layout position stays at 0.
		Animation animation = new TranslateAnimation(0,
				OFFSET, 0, 0);
		animation.setDuration(300);
		animation.setFillAfter(true);
		cursor.startAnimation(animation);
		// Positions advance by one slot of bmpW + 2*OFFSET. With bmpW = 327, one = 48 + 327 = 375
		// and two = 80 + 654 = 734, giving stops at 16, 375 and 734, each 359 apart.
		one = OFFSET * 3 + bmpW;
		two = OFFSET * 5 + bmpW * 2;
	}

	private void parseJson(String jsonSrc) {
		JSONArray array;
		JSONObject jObject;
		try {
			// The list object is reused across fetches rather than replaced, so every result
			// overwrites the previous rows.
			if (list == null)
				list = new ArrayList<ItemBean>();
			list.clear();
			array = new JSONArray(jsonSrc);

			for (int i = 0; i < array.length(); i++) {
				jObject = array.getJSONObject(i);
				ItemBean info = new ItemBean();
				// getString throws when id, name or discount is missing. The catch then empties the
				// list and notifies the adapter.
				info.setId(jObject.getString("id"));
				if (jObject.has("images")) {
					info.setLogoUrl(HttpWebService.SERVER + "images/" + jObject.getString("images"));
				}
				info.setName(jObject.getString("name"));
				info.setCategory(selectedIndex);
				info.setDiscount(jObject.getString("discount"));
				if (jObject.has("price"))
					info.setPrice(jObject.getInt("price"));
				
				if (jObject.has("marketPrice"))
					info.setMarketPrice(jObject.getInt("marketPrice"));
				
				if(jObject.has("detail"))
					info.setDetail(jObject.getString("detail"));
				list.add(info);
			}
			// The adapter was built from this same list object, so later parses only need to
			// notify it.
			if (adapter == null) {
				adapter = new ListAdapter(MallListTireActivity.this, list);
				mallList.setAdapter(adapter);
				mallList.setOnScrollListener(mScrollListener);
				mallList.setOnItemClickListener(new OnMallItemClick());
			} else {
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			// list cannot be null here, since it is created before anything in the try block can
			// throw.
			list.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			showToast("数据异常");
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	private void showToast(String str) {
		Toast.makeText(MallListTireActivity.this, str, Toast.LENGTH_LONG)
				.show();
	}

	public class MyOnClickListener implements View.OnClickListener {
		Animation animation = null;

		@Override
		public void onClick(View v) {
			// The cursor slides from the old tab's x to the new one's, and data is fetched again
			// only when the tab actually changes. oldIndex is set on every click.
			switch (v.getId()) {
			case R.id.tire_tab1:
				if (oldIndex != 0) {
					if (oldIndex == 1) {
						animation = new TranslateAnimation(one, OFFSET, 0, 0);
						getDataTask(selectedIndex, 0);
					} else if (oldIndex == 2) {
						animation = new TranslateAnimation(two, OFFSET, 0, 0);
						getDataTask(selectedIndex, 0);
					}
				}
				oldIndex = 0;
				break;
			case R.id.tire_tab2:
				if (oldIndex == 0) {
					animation = new TranslateAnimation(OFFSET, one, 0, 0);
					getDataTask(selectedIndex, 1);
				} else if (oldIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
					getDataTask(selectedIndex, 1);
				}
				oldIndex = 1;
				break;
			case R.id.tire_tab3:
				if (oldIndex == 0) {
					animation = new TranslateAnimation(OFFSET, two, 0, 0);
					getDataTask(selectedIndex, 2);
				} else if (oldIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
					getDataTask(selectedIndex, 2);
				}
				oldIndex = 2;
				break;
			}
			// Stays null until this listener has handled its first tab change.
			if (animation != null) {
				animation.setFillAfter(true);
				animation.setDuration(300);
				cursor.startAnimation(animation);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onCreate has already computed one, two and bmpW for the current width, put the cursor on
		// tab 0 and fetched its list, so only the saved tab is restored: it is selected again,
		// which moves the cursor and fetches that tab.
		int index = savedInstanceState.getInt("oldIndex");
		if (index == 1)
			findViewById(R.id.tire_tab2).performClick();
		else if (index == 2)
			findViewById(R.id.tire_tab3).performClick();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Of these values, only oldIndex is read back on restore.
		outState.putInt("one", one);
		outState.putInt("two", two);
		outState.putInt("OFFSET", OFFSET);
		outState.putInt("bmpW", bmpW);
		outState.putInt("oldIndex", oldIndex);
	}

	/**
	 * 异步获取，返回商城列表信息
	 * 
	 * */
	class GetMallInfoTask extends AsyncNetworkTask<String> {
		/**
		 * id is the category passed to getMallInfo, and sort holds the tab index.
		 */
		int id;
		int sort;

		public GetMallInfoTask(Context context, int id, int sort) {
			super(context);
			this.id = id;
			this.sort = sort;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getMallInfo(id);
		}

		@Override
		protected void handleResult(String json) {
			// A null or empty response counts as a network failure. Any other text goes to
			// parseJson, which shows its own data-error toast on malformed JSON.
			if (json != null && !json.equals("")) {
				Log.d(TAG, json);
				parseJson(json);
			} else {
				Toast.makeText(MallListTireActivity.this, "网络异常",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void getDataTask(int id, int sort) {
		// The request always uses the selectedIndex field as its category.
		GetMallInfoTask task = new GetMallInfoTask(this, selectedIndex, sort);
		// The progress dialog is shown before execute starts the task.
		task.showProgressDialog("正在获取");
		task.execute();
	}

	/**
	 * 当商城列表项被点击
	 */
	class OnMallItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			// TIRE opens MallDetailActivity and COMMINICATE opens MallTireDetailActivity. Either
			// way, the tapped row's id is sent under "key_order_id".
			if(selectedIndex == Category.TIRE.ordinal())
				intent.setClass(MallListTireActivity.this, MallDetailActivity.class);
			else if(selectedIndex == Category.COMMINICATE.ordinal())
				intent.setClass(MallListTireActivity.this, MallTireDetailActivity.class);
			intent.putExtra("key_order_id", list.get(position).getId());
			startActivity(intent);
		}
	}

}
