/*
 * Shows a list of goods postings in one of two modes: the public list for the device's current
 * position, or the logged-in user's own postings. The mode is picked from a drop-down under the
 * title. A Handler carries three actions (load, start locating, stop locating), so lifecycle
 * callbacks post messages instead of acting directly. Both fetch tasks end in parseJson, which
 * fills the shared list field that GoodListAdapter reads by reference. refreshList chooses the
 * request from isMy, myLocation and the user id stored under key_user_id, and actions that need an
 * account open LoginActivity when that id is empty.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.cyrelia.sei.lorry.MyApplication;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.GoodInfo;
import com.cyrelia.sei.lorry.loadimage.ImageLoader;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodTruckActivity extends Activity implements View.OnClickListener{
	ListView goodsLV;
	/**
	 * False selects the public list (title index 0) and true selects the user's own postings
	 * (index 1). Only the drop-down sets it to true, and refreshList resets it to false when no
	 * user id is stored.
	 */
	Boolean isMy=false;//标志是我的发布还是请求车源
	String TAG = "TAG";
	GoodListAdapter adapter;
	/**
	 * Null until the first successful parse. After that the same instance is cleared and refilled,
	 * because GoodListAdapter reads this field directly.
	 */
	List<GoodInfo> list;
	
	/**
	 * Its rows are the titles array, so a clicked position maps straight to a mode; switchTitle
	 * toggles its visibility.
	 */
	ListView downLV;//显示标题栏时的列表选择
	View back,publish;
	String[] titles = {"货找车","我的发布"};
	
	/**
	 * A fix counts as usable only when both latitude and longitude are at least 1. It is checked
	 * before a public fetch and before opening the publish screen.
	 */
	BDLocation myLocation;
	ProgressDialog locatingDialog;
	private BDLocationListener locationListener = null;
	
	String userId;
	
	/**
	 * Message codes dispatched by handler's switch, so the three values must stay distinct.
	 */
	final int GETDATA=0;
	final int STATLOCATION=1;
	final int STOPLOCATION=2;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so the dialog and list updates in these cases run on the UI thread.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GETDATA:
				refreshList();
				break;
			case STATLOCATION:
				startLocation();
				break;
			case STOPLOCATION:
				stopLocation();
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Only fetches when nothing is loaded yet, or while the public list still waits for a fix,
		// so returning to this screen keeps the current list. A cached location with both
		// coordinates at least 1 is used directly; otherwise a fresh fix is requested.
		if(list==null||list.size()<=0||(!isMy&&(myLocation==null||myLocation.getLatitude()<1||myLocation.getLongitude()<1))){
			myLocation = MyApplication.getLastKnownLocation();
			if(myLocation!=null&&myLocation.getLatitude()>=1&&myLocation.getLongitude()>=1){
				handler.obtainMessage(GETDATA).sendToTarget();
			}else {
				handler.obtainMessage(STATLOCATION).sendToTarget();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Posted rather than called directly, so it runs after any message already queued, for
		// example a pending STATLOCATION. No location callback then stays registered while the
		// screen is paused.
		handler.obtainMessage(STOPLOCATION).sendToTarget();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_truck);
		// Must follow setContentView, because initViews looks up views from that layout.
		initViews();
		
	}

	/**
	 * The dialog is built once and reused. A new listener is stored so stopLocation can unregister
	 * it. Because the dialog is cancelable, the user can dismiss it without any fix being
	 * recorded.
	 */
	private void startLocation() {
		if(null==locatingDialog){
			locatingDialog = new ProgressDialog(this);
			locatingDialog.setMessage("正在定位您的位置");
			locatingDialog.setCancelable(true);
	   }
		locatingDialog.show();
		MyApplication.startLocation();
		locationListener = new LocationListener();
		MyApplication.getInstance().registerLocationListener(locationListener);
	 }
	 
	 /**
	  * Repeat calls are harmless: the null check stops the location service only once per start,
	  * and later calls only dismiss a dialog that is still showing.
	  */
	 private void stopLocation() {
		if((null!=locatingDialog)&&locatingDialog.isShowing()){
			locatingDialog.dismiss();
		}
		if (locationListener != null) {
			MyApplication.stopLocation();
			MyApplication.getInstance().unregisterLocationListener(locationListener);
			locationListener = null;
		}
	 }
	
	/**
	 * 初始化相关View
	 */
	void initViews(){
		// Final because the anonymous drop-down listener below captures it to show the chosen
		// title.
		final TextView title = (TextView) findViewById(R.id.title);
		title.setText(titles[0]);
		title.setOnClickListener(this);
		this.goodsLV = (ListView) findViewById(R.id.truck_list);
		goodsLV.setOnItemClickListener(new OnItemClick());
		back = findViewById(R.id.back);
		publish = findViewById(R.id.my_publish);
		downLV = (ListView) findViewById(R.id.down_list);
		// This local ArrayAdapter shadows the adapter field, which stays null here; the goods list
		// adapter is only created in parseJson.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.textview_item,R.id.text_item_tv,titles);
		downLV.setAdapter(adapter);
		downLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				title.setText(titles[position]);
				// Position 0 gives false and 1 gives true. The list reloads only when the mode
				// really changes, so picking the current entry again just closes the drop-down.
				Boolean newIsMy = position!=0;
				if(newIsMy!=isMy){
					isMy = newIsMy;
					refreshList();
				}
				switchTitle();
			}
		});

		back.setOnClickListener(this);
		publish.setOnClickListener(this);
	}

	/**
	 * 初始化相关数据
	 */
	void refreshList(){
		// Read fresh on every refresh, since the user may have logged in through LoginActivity
		// since the last call.
		userId = new SpUtils().getString(getApplicationContext(), "key_user_id", "");
		if(isMy){
			if(TextUtils.isEmpty(userId)){
				//未登陆
				startActivity(new Intent(this,LoginActivity.class));
				// Reverting to the public mode means a later refresh takes the public branch
				// instead of opening the login screen again.
				isMy = false;
				Toast.makeText(this, R.string.login_toast, Toast.LENGTH_LONG).show();
			}else{
				GetMyPublishTask task = new GetMyPublishTask(this, userId, 1);
				task.showProgressDialog("正在处理...");
				task.execute();
			}
		}else if(myLocation==null||myLocation.getLatitude()<1||myLocation.getLongitude()<1){
			// No fix yet (locating was cancelled): locate again; LocationListener then loads the list.
			stopLocation();
			startLocation();
		}else{
			// The coordinates are copied into the task at construction, so a later fix does not
			// change a request already running.
			GetPublishGoods task = new GetPublishGoods(this,myLocation.getLatitude(),myLocation.getLongitude());
			task.showProgressDialog("正在处理...");
			task.execute();
		}
	}

	/**
	 * 处理点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.title:
			switchTitle();
			break;
		case R.id.my_publish:
			// Publishing needs both a stored user id and a usable fix. Without the id the login
			// screen opens; without the fix only a toast is shown.
			userId = new SpUtils().getString(getApplicationContext(), "key_user_id", "");
			if(TextUtils.isEmpty(userId)){
				startActivity(new Intent(GoodTruckActivity.this,LoginActivity.class));
				Toast.makeText(this, R.string.login_toast, Toast.LENGTH_LONG).show();
			}else{
				if(myLocation!=null&&(myLocation.getLatitude()>=1&&myLocation.getLongitude()>=1)){
					Intent intent = new Intent(this,PublishGoodActivity.class);
					// Request code 2 is also used by the item click. onActivityResult ignores
					// requestCode, so either the publish or the detail screen can trigger a
					// reload.
					startActivityForResult(intent, 2);
				}else{
					Toast.makeText(this, "暂无法定位您的位置", Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads the current mode's list only on RESULT_OK with key_is_refresh set to true; any
		// other result keeps the list as it is.
		if(resultCode==RESULT_OK){
			Boolean isRefresh = data.getBooleanExtra("key_is_refresh", false);
			Log.d(TAG, "isRefresh:"+isRefresh);
			if(isRefresh){
				//需要刷新
				refreshList();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// adapter is null if no parse ever succeeded, so the image cache is cleared only when a
		// loader was created.
		if(adapter!=null){
			ImageLoader imageLoader = adapter.getImageLoader();
			if(imageLoader!=null){
				imageLoader.clearCache();
			}
		}
	    super.onDestroy();
	}
	
	/**
	 * 动态显示或隐藏标题的listview
	 */
	private void switchTitle() {
		ScaleAnimation animation;
		// Opening scales Y from 0 to 1 with the pivot at the top edge (pivotY 0), so the list
		// unrolls downward. Scale X stays 1, so pivotX has no effect.
		if(downLV.getVisibility()==View.GONE){
			//需要显示
			downLV.setVisibility(View.VISIBLE);
			animation = new ScaleAnimation(1.0F, 1.0F, 0F, 1.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		}else{
			//需要消失
			downLV.setVisibility(View.GONE);
			animation = new ScaleAnimation(1.0F, 1.0F,1.0F, 0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		}
		animation.setDuration(100);
		// With fillAfter false, the view returns to its normal scale once the 100 ms animation
		// ends.
		animation.setFillAfter(false);
		downLV.startAnimation(animation);
	}
	
	/**
	 * Rebuilds the shared list in place, because the adapter reads the outer list field and must
	 * keep seeing the same instance. Any missing required key throws before the list is touched,
	 * which leaves the list and the adapter as they were and shows a toast. "zhuangtai" and
	 * "distance" are set only when present.
	 */
	private void parseJson(String json){
		try {
			JSONArray array = new JSONArray(json);
			
			// Example: a response of "[]" gives zero items, so the list is cleared and the screen
			// shows an empty list.
			List<GoodInfo> items = new ArrayList<GoodInfo>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				GoodInfo info = new GoodInfo();
				info.setStart(obj.getString("chufa"));
				info.setEnd(obj.getString("mudi"));
				info.setTruckTypeId(obj.getInt("chexing"));
				info.setWeight(obj.getString("zzl"));
				info.setGoodType(obj.getString("hwlx"));
				info.setVolume(obj.getString("ztj"));
				info.setLogoUrl(obj.getString("images"));
				info.setIsValid(obj.getInt("flag"));
				info.setId(obj.getString("id"));
				info.setCreateDate(obj.getString("createDate"));
				if(obj.has("zhuangtai"))
					info.setStatus(obj.getInt("zhuangtai"));
				if(obj.has("distance"))
					info.setDistance(obj.getDouble("distance"));
				items.add(info);
			}
			if(list==null){
				list = new ArrayList<GoodInfo>();
			}else{
				list.clear();
			}
			list.addAll(items);
			// The scroll listener is attached only here, together with the adapter, because
			// mScrollListener dereferences adapter, which is null before the first successful
			// parse.
			if(adapter==null){
				goodsLV.setOnScrollListener(mScrollListener);
				adapter = new GoodListAdapter(this);
				goodsLV.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			Log.d(TAG, "error:"+e.getMessage());
			Toast.makeText(this, "数据异常", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * 异步获取获取发布信息
	 */
	class GetMyPublishTask extends AsyncNetworkTask<String>{
		/**
		 * Sent with a fixed kind of 1 from refreshList.
		 */
		String userId;
		int kind;

		public GetMyPublishTask(Context context, String userId, int kind) {
			super(context);
			this.userId = userId;
			this.kind = kind;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getMyPublish(userId, kind);
		}

		@Override
		protected void handleResult(String result) {
			// A null or empty response shows a network-error toast and leaves the current list
			// unchanged. Any other text goes to parseJson.
			if(result!=null&&!"".equals(result)){
				Log.d(TAG, result);
				parseJson(result);
			}else{
				Toast.makeText(GoodTruckActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	/**
	 * 异步获取点操作
	 */
	class GetPublishGoods extends AsyncNetworkTask<String>{
		double lat;
		double lon;

		public GetPublishGoods(Context context, double lat, double lon) {
			super(context);
			this.lat = lat;
			this.lon = lon;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getPublishGoods(lat, lon);
		}

		@Override
		protected void handleResult(String result) {
			// Same rule as GetMyPublishTask: only a non-empty response reaches parseJson.
			if(result!=null&&!"".equals(result)){
				Log.d(TAG, result);
				parseJson(result);
			}else{
				Toast.makeText(GoodTruckActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			}
		}
		
	}

	/**
	 * 列表Adapter
	 */
	class GoodListAdapter extends BaseAdapter{
		ImageLoader mImageLoader;
		Context context;
		String[] truckTypes;
		/**
		 * mScrollListener sets this to true while the list is flinging and to false when it is
		 * idle or being touch-scrolled.
		 */
		private boolean mBusy = false;

		public GoodListAdapter(Context context) {
			super();
			this.context = context;
			truckTypes = context.getResources().getStringArray(R.array.truck_type);
			mImageLoader = new ImageLoader(context);
		}

		public void setFlagBusy(boolean busy)
		{
			this.mBusy = busy;
		}
		public ImageLoader getImageLoader(){
			return mImageLoader;
		}
		
		@Override
		public int getCount() {
			// Reads the outer list field. list is always non-null here, because the adapter is
			// only created after parseJson has filled it.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final GoodInfo info = list.get(position);
			ViewHolder holder=null;
			// A new row inflates the layout once and caches its views in a ViewHolder stored as
			// the view's tag. A recycled row gets the holder back from that tag.
			if(null==view){
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.truck_list_item, null);
				holder.start=(TextView) view.findViewById(R.id.start);
				holder.truckType=(TextView) view.findViewById(R.id.sub_tv1);
				holder.truckType.setVisibility(View.VISIBLE);
				holder.goodType=(TextView) view.findViewById(R.id.tv1);
				holder.goodType.setVisibility(View.VISIBLE);
				holder.volume=(TextView) view.findViewById(R.id.tv2);
				holder.volume.setVisibility(View.VISIBLE);
				holder.weight=(TextView) view.findViewById(R.id.tv3);
				holder.weight.setVisibility(View.VISIBLE);
				holder.index = (TextView) view.findViewById(R.id.tv2_);
				holder.logo=(ImageView) view.findViewById(R.id.image);
				holder.isValid=(TextView) view.findViewById(R.id.is_valid);
				holder.createDate=(TextView) view.findViewById(R.id.sub_tv4);
				holder.distance = (TextView) view.findViewById(R.id.distance);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			//给imageview实例绑定tag,以便listview滑动时能够加载正确的图片
			holder.logo.setTag(Integer.valueOf(position));
			// The placeholder is set first so a recycled row never keeps the previous row's image
			// while loading, or when this row has no URL.
			holder.logo.setImageResource(R.drawable.ic_launcher);
			if(!TextUtils.isEmpty(info.getLogoUrl())){
				if(!mBusy)
				{
					mImageLoader.DisplayImage(info.getLogoUrl(), holder.logo, false,80);
					Log.d(TAG, "huoqu");
				} else {
					mImageLoader.DisplayImage(info.getLogoUrl(), holder.logo, false,80);
					Log.d(TAG, "huoqu11");
				}
			}
			holder.start.setText(info.getStart()+"—"+info.getEnd());
			// truckTypeId is used directly as an index into R.array.truck_type, so it must be
			// within the array's range. For example, id 2 shows the prefix followed by the third
			// entry.
			holder.truckType.setText("求"+truckTypes[info.getTruckTypeId()]);
			holder.goodType.setText(info.getGoodType());
			String weight = info.getWeight();
			// Each optional field sets its visibility in both branches, because rows are recycled;
			// a field hidden for one row would otherwise stay hidden on a reused row that has
			// data.
			if(!TextUtils.isEmpty(weight)){
				holder.weight.setVisibility(View.VISIBLE);
				holder.weight.setText(info.getWeight()+"吨");
			}else{
				holder.weight.setVisibility(View.GONE);
			}
			String volume = info.getVolume();
			if(!TextUtils.isEmpty(volume)){
				holder.volume.setVisibility(View.VISIBLE);
				holder.index.setVisibility(View.VISIBLE);
				// The volume gets "m" and the separate index view gets "3", which together form
				// the cubic-metre unit. The two views are hidden together when the volume is
				// empty.
				holder.volume.setText(info.getVolume()+"m");
				holder.index.setText("3");
			}else{
				holder.volume.setVisibility(View.GONE);
				holder.index.setVisibility(View.GONE);
			}
			String createDate = info.getCreateDate();
			if(!TextUtils.isEmpty(createDate)){
				holder.createDate.setVisibility(View.VISIBLE);
				holder.createDate.setText(createDate);
			}else{
				holder.createDate.setVisibility(View.GONE);
			}
			// A distance of zero or less hides the distance view.
			if(info.getDistance()>0){
				holder.distance.setVisibility(View.VISIBLE);
				holder.distance.setText(info.getDistanceString());
			}else{
				holder.distance.setVisibility(View.GONE);
			}
			//是否测点显示
			if(info.getIsValid()){
				holder.isValid.setVisibility(View.VISIBLE);
			}else{
				holder.isValid.setVisibility(View.GONE);
			}
			return view;
		}
		
		/**
		 * 避免多次findViewById,提高效率
		 *
		 */
		class ViewHolder{
			TextView start,truckType,goodType,weight,volume,index,createDate,distance;
			TextView isValid;
			ImageView logo;
		}

	}
	
	/**
	 * Every state change calls notifyDataSetChanged, so the visible rows are bound again with the
	 * new busy flag.
	 */
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener()
	{
	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState)
	    {
	        switch (scrollState)
	        {
	        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE://滑动停止
	            adapter.setFlagBusy(false);
	            break;
	        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://正在被触摸时滚动
	            adapter.setFlagBusy(false);
	            break;
	        case AbsListView.OnScrollListener.SCROLL_STATE_FLING://手指抛动时，即手指离开屏幕之前，由于惯性，继续滑动
	            adapter.setFlagBusy(true);
	            break;
	        }
	        adapter.notifyDataSetChanged();
	    }

	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	    {

	    }
	};
	
	/**
	 * position indexes list directly, and the row's id and the current isMy go to
	 * GoodDetailActivity. Request code 2 lets that screen ask for a reload through
	 * onActivityResult.
	 */
	class OnItemClick implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			userId = new SpUtils().getString(getApplicationContext(),
					"key_user_id", "");
			if (TextUtils.isEmpty(userId)) {
				// 未登陆
				startActivity(new Intent(GoodTruckActivity.this,
						LoginActivity.class));
				Toast.makeText(GoodTruckActivity.this, R.string.login_toast,
						Toast.LENGTH_LONG).show();
			} else {
				Intent intent =new Intent(GoodTruckActivity.this,GoodDetailActivity.class);
				intent.putExtra("key_is_my_order", isMy);
				intent.putExtra("key_order_id", list.get(position).getId());
				startActivityForResult(intent, 2);
			}
		}
	}
	
	
	/**
	 * 定位监听，获得有效位置后刷新列表并停止定位
	 */
	public class LocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Only a fix with both coordinates above 1 is accepted. Other callbacks are ignored,
			// and the dialog keeps showing while locating continues.
			if (location != null && location.getLatitude() > 1 && location.getLongitude() > 1) {
				myLocation = location;
				handler.sendEmptyMessage(GETDATA);
				// Locating stops right away inside the callback, while the reload happens later
				// when the handler processes GETDATA using the myLocation just stored.
				stopLocation();
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {}
	}


}
