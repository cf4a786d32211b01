/*
 * An Android screen that lists truck offers in one of two modes: trucks near the device's latitude
 * and longitude, or the trucks the logged-in user has published. onResume decides whether to
 * locate first or load straight away. A fix reaches LocationListener, which stores it in
 * myLocation and posts GETDATA to handler, whose main-thread handleMessage calls refreshList.
 * refreshList runs one of two network tasks, and both pass their JSON to parseJson, which refills
 * the shared list and creates or notifies TruckListAdapter. The fields list, isMy, myLocation and
 * adapter are shared by all these paths.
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
import com.cyrelia.sei.lorry.bean.TruckInfo;
import com.cyrelia.sei.lorry.loadimage.ImageLoader;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车货源
 */
public class TruckGoodActivity extends Activity implements View.OnClickListener{
	String TAG="TAG";
	ListView trucksLV;//车源列表
	View back,publish;
	TextView title;
	TruckListAdapter adapter;
	/**
	 * Single backing list read directly by TruckListAdapter; parseJson clears and refills this
	 * same instance so the adapter never needs a new reference.
	 */
	List<TruckInfo> list;
	String userId;
	Boolean isMy = false;
	ListView downLV;
	/**
	 * Index 0 is the nearby mode and index 1 the user's own list; the same array fills the
	 * dropdown, so a dropdown position maps straight to isMy.
	 */
	final String[] titles = new String[]{"车找货","我的发布"};
	
    /**
     * Non-null only while a listener is registered; stopLocation uses this as its sign that
     * location updates must be stopped.
     */
    private BDLocationListener locationListener = null;
    BDLocation myLocation;
    ProgressDialog locatingDialog;
    
    final int GETDATA = 0;
    final int STATLOCATION = 1;
    final int STOPLOCATION = 2;
    /**
     * Created with the no-argument constructor during field initialisation, so it runs on the
     * activity's main thread; location callbacks post through it so refreshList touches views on
     * that thread.
     */
    Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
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
    	}
    };
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Data is fetched only while the list is empty, or while the truck list still waits for a
		// fix, so returning from the detail or publish screens keeps the current list. Those
		// screens refresh through onActivityResult instead.
		if(list==null || list.size()<=0 || (!isMy && (myLocation==null||myLocation.getLatitude()<1||myLocation.getLongitude()<1))){
			myLocation = MyApplication.getLastKnownLocation();
			if(myLocation==null||myLocation.getLatitude()<1||myLocation.getLongitude()<1){
				handler.obtainMessage(STATLOCATION).sendToTarget();
			}else{
				handler.obtainMessage(GETDATA).sendToTarget();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The locating dialog is dismissed and location updates stop while the screen is hidden.
		// onResume starts them again if the list is still empty or still waits for a fix.
		handler.obtainMessage(STOPLOCATION).sendToTarget();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_truck);
		initViews();
	}
	
    /**
     * Reuses one dialog across calls. A fresh listener is registered each time, which is why
     * refreshList calls stopLocation before calling this again.
     */
    private void startLocation() {
        if(locatingDialog==null){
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
     * Can be called repeatedly: the dialog is dismissed only if showing, and location is stopped
     * only while a listener is still held.
     */
    private void stopLocation(){
    	if(locatingDialog!=null&&locatingDialog.isShowing()){
    		locatingDialog.dismiss();
    	}
    	if(locationListener!=null){
    		MyApplication.stopLocation();
    		MyApplication.getInstance().unregisterLocationListener(locationListener);
    		locationListener = null;
    	}
    }
	
	void initViews(){
		trucksLV = (ListView) findViewById(R.id.truck_list);
		trucksLV.setOnItemClickListener(new OnItemClick());
		back = findViewById(R.id.back);
		publish = findViewById(R.id.my_publish);
		title = (TextView) findViewById(R.id.title);
		title.setText(titles[0]);
		title.setOnClickListener(this);
		
		downLV = (ListView)findViewById(R.id.down_list);
		// This local ArrayAdapter shadows the adapter field, which stays null until parseJson
		// builds the truck adapter.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.textview_item, R.id.text_item_tv, titles);
		downLV.setAdapter(adapter);
		downLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 gives false (nearby trucks) and position 1 gives true (own list); the
				// list reloads only when the mode actually changes.
				Boolean newIsMy = position!=0;
				if(newIsMy!=isMy){
					isMy = newIsMy;
					refreshList();
				}
				// The dropdown is visible when an item is picked, so this call hides it again.
				switchTitle();
			}
		});
		
		back.setOnClickListener(this);
		publish.setOnClickListener(this);
	}
	
	void refreshList(){
		// Without a stored id, "my publish" sends the user to login.
		userId  = new SpUtils().getString(getApplicationContext(), "key_user_id", "");
		if(isMy){
			if(TextUtils.isEmpty(userId)){
				startActivity(new Intent(this, LoginActivity.class));
				Toast.makeText(this, R.string.login_toast, Toast.LENGTH_LONG).show();
				// isMy goes back to the nearby mode without reloading, so the shown list and the
				// title stay in the nearby mode.
				isMy = false;
			}else{
				// The value 2 is passed unchanged to getMyPublish as its kind argument.
				GetMyPublishTask task = new GetMyPublishTask(this, userId, 2);
				task.showProgressDialog("正在处理...");
				task.execute();
			}
		}else if(myLocation==null||myLocation.getLatitude()<1||myLocation.getLongitude()<1){
			// No fix yet (locating was cancelled): locate again; LocationListener then loads the list.
			stopLocation();
			startLocation();
		}else{
			GetPublishTrucks task = new GetPublishTrucks(this, myLocation.getLatitude(), myLocation.getLongitude());
			task.showProgressDialog("正在处理...");
			task.execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the detail and publish screens use request code 2 and requestCode is not checked,
		// so any OK result carrying key_is_refresh true reloads whichever mode is current.
		if(resultCode==RESULT_OK){//请求刷新
			Boolean isRefresh = data.getBooleanExtra("key_is_refresh", false);
			if(isRefresh){
				refreshList();
			}
		}
	}
	
	/**
	 * Toggles the dropdown. Showing scales its height from 0 to 1 around its top edge (pivotY 0,
	 * relative to self) over 100 ms; hiding hides the view first and then runs the reverse scale.
	 */
	private void switchTitle(){
		ScaleAnimation animation;
		if(downLV.getVisibility()==View.GONE){
			downLV.setVisibility(View.VISIBLE);
			animation= new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f , Animation.RELATIVE_TO_SELF,1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		}else{
			downLV.setVisibility(View.GONE);
			animation= new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f , Animation.RELATIVE_TO_SELF,1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		}
		animation.setDuration(100);
		animation.setFillAfter(false);
		downLV.startAnimation(animation);
	}
	
	/**
	 * Loads nearby trucks. The constructor takes latitude before longitude, but it hands them to
	 * getPublishTrucks in that same lat, lon order.
	 */
	class GetPublishTrucks extends AsyncNetworkTask<String>{
		double lon;
		double lat;
		public GetPublishTrucks(Context context,double lat,double lon) {
			super(context);
			this.lat = lat;
			this.lon = lon;
		}
		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getPublishTrucks(lat, lon);
		}
		@Override
		protected void handleResult(String result) {
			// A null or empty reply is reported as a network error, and the current list is left
			// as it is.
			if(result==null||"".equals(result)){
				Toast.makeText(TruckGoodActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			}else{
				Log.d(TAG, result);
				parseJson(result);
			}
		}
	}
	
	/**
	 * Loads the user's own published trucks for the given id and kind. It handles an empty reply
	 * in the same way as GetPublishTrucks.
	 */
	class GetMyPublishTask extends AsyncNetworkTask<String>{
		String userId;
		int kind;
		public GetMyPublishTask(Context context,String userId,int kind) {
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
			if(result==null||"".equals(result)){
				Toast.makeText(TruckGoodActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			}else{
				Log.d(TAG, result);
				parseJson(result);
			}
		}
		
	}
	
	/**
	 * Turns a JSON array into TruckInfo items. "chexing" becomes the index into the truck_type
	 * array, and "zhuangtai" and "distance" are read only when present.
	 */
	private void parseJson(String json){
		try {
			// Every item is parsed before list is touched, so JSON that is not an array, or an item
			// that lacks a field, leaves the current items on screen.
			JSONArray array = new JSONArray(json);
			List<TruckInfo> items = new ArrayList<TruckInfo>();
			for(int i=0; i<array.length(); i++){
				JSONObject obj = array.getJSONObject(i);
				TruckInfo info = new TruckInfo();
				info.setStart(obj.getString("chufa"));//出发地
				info.setEnd(obj.getString("daoda"));//到达地
				info.setTruckTypeId(obj.getInt("chexing"));//车型
				info.setWeight(obj.getString("edzz"));//额定载重
				info.setLength(obj.getString("kycd"));//可用长度
				info.setWidth(obj.getString("kykd"));//可用宽度
				info.setHeight(obj.getString("kygd"));//可用高度
				info.setCreateDate(obj.getString("createDate"));//发布时间
				info.setLogoUrl(obj.getString("images"));//图片
				info.setId(obj.getString("id"));
				if(obj.has("zhuangtai")){//我的发布，显示状态
					info.setStatus(obj.getInt("zhuangtai"));
				}
				if(obj.has("distance")){
					info.setDistance(obj.getDouble("distance"));//距离
				}
				items.add(info);
			}
			if(list==null){
				list = new ArrayList<TruckInfo>();
			}else{
				list.clear();
			}
			list.addAll(items);
			// The scroll listener is attached only when the adapter is first created, because
			// mScrollListener dereferences adapter without a null check.
			if(adapter==null){
				adapter = new TruckListAdapter(TruckGoodActivity.this);
				trucksLV.setOnScrollListener(mScrollListener);
				trucksLV.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
			// The title is set only after a successful load, so it names the mode whose data is
			// actually on screen.
			if(isMy){
				title.setText(titles[1]);
			}else{
				title.setText(titles[0]);
			}
		} catch (JSONException e) {
			Log.d(TAG, "error:"+e.getMessage());
			Toast.makeText(TruckGoodActivity.this, "数据异常", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the adapter's image cache before the activity is destroyed; nothing is cleared if no
	 * list was ever loaded.
	 */
	@Override
	protected void onDestroy() {
		if(adapter!=null){
			ImageLoader imageLoader = adapter.getImageLoader();
			if(imageLoader!=null){
				imageLoader.clearCache();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Reads the activity's list field directly. It is created only after parseJson has set list,
	 * so getCount never sees null.
	 */
	class TruckListAdapter extends BaseAdapter{
		String[] truckTypes;
		ImageLoader mImageLoader;
		Context context;
		public TruckListAdapter(Context context) {
			this.context = context;
			truckTypes = context.getResources().getStringArray(R.array.truck_type);
			mImageLoader = new ImageLoader(context);
		}

		/**
		 * Set by mScrollListener: true during a fling, false when idle or touch-scrolling.
		 */
		private boolean mBusy = false;
		public void setFlagBusy(boolean busy) {
			this.mBusy = busy;
		}
		
		public ImageLoader getImageLoader(){
			return mImageLoader;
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
			// Ids are positions, so they change whenever the list is refilled.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			TruckInfo info = list.get(position);
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.truck_list_item, null);
				holder.start = (TextView) convertView.findViewById(R.id.start);
				// These rows are made visible once, when a row view is first inflated. Later binds
				// change only the views toggled below.
				holder.truckType = (TextView) convertView.findViewById(R.id.tv1);holder.truckType.setVisibility(View.VISIBLE);
				holder.status = (TextView) convertView.findViewById(R.id.sub_tv1);holder.status.setVisibility(View.VISIBLE);
				holder.volume = (TextView) convertView.findViewById(R.id.sub_tv2);holder.volume.setVisibility(View.VISIBLE);
				holder.weight = (TextView) convertView.findViewById(R.id.sub_tv3);holder.weight.setVisibility(View.VISIBLE);
				holder.index = (TextView) convertView.findViewById(R.id.sub_tv2_);
				holder.logo = (ImageView) convertView.findViewById(R.id.image);
				holder.createDate = (TextView) convertView.findViewById(R.id.tv4);
				holder.distance = (TextView)convertView.findViewById(R.id.distance);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.logo.setTag(position);
			// Status 0 shows as free and any other value shows as busy.
			holder.status.setText(info.getStatus()==0?"空闲":"忙碌");
			// The placeholder is set before any load so a recycled row does not keep the previous
			// row's image.
			holder.logo.setImageResource(R.drawable.ic_launcher);
			if(!TextUtils.isEmpty(info.getLogoUrl())){//加载图片
				if (!mBusy) { 
					mImageLoader.DisplayImage(info.getLogoUrl(), holder.logo, false, 80); 
					} else { 
						mImageLoader.DisplayImage(info.getLogoUrl(), holder.logo, false, 80);
					}
			}
			String createDate = info.getCreateDate();
			if(!TextUtils.isEmpty(createDate)){
				holder.createDate.setVisibility(View.VISIBLE);
				holder.createDate.setText(createDate);
			}else{
				holder.createDate.setVisibility(View.GONE);
			}
			holder.start.setText(info.getStart()+"—"+info.getEnd());
			// truckTypeId indexes the truck_type resource array; a value outside that array
			// throws.
			holder.truckType.setText(truckTypes[info.getTruckTypeId()]);
			// The distance row shows only for a positive value, so items without a "distance"
			// field hide it unless TruckInfo defaults it above 0.
			if(info.getDistance()>0){
				holder.distance.setVisibility(View.VISIBLE);
				holder.distance.setText(info.getDistanceString());
			}else{
				holder.distance.setVisibility(View.GONE);
			}
			if(TextUtils.isEmpty(info.getWeight())){
				holder.weight.setVisibility(View.GONE);
			}else{
				holder.weight.setVisibility(View.VISIBLE);
				holder.weight.setText(info.getWeight()+"吨");
			}
			try {
				// The volume is length × width × height, truncated to an int; for example 9.6 ×
				// 2.3 × 2.5 = 55.2 shows as "55m" with "3" in the index view. A null or
				// non-numeric dimension throws, and the catch hides both views.
				int vol = (int)(Float.parseFloat(info.getLength())*Float.parseFloat(info.getWidth())*Float.parseFloat(info.getHeight()));
				holder.volume.setVisibility(View.VISIBLE);
				holder.index.setVisibility(View.VISIBLE);
				holder.volume.setText(vol+"m");
				holder.index.setText("3");
			} catch (Exception e) {
				holder.volume.setVisibility(View.GONE);
				holder.index.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		class ViewHolder{
			TextView start;
			TextView truckType;
			TextView weight;
			TextView volume;
			TextView status;
			TextView createDate;
			TextView index;
			ImageView logo;
			TextView distance;
		}
	}
	
	/**
	 * Opening a row requires a stored user id. The detail screen gets the mode and the item id and
	 * is started for result so it can request a refresh.
	 */
	class OnItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			userId  = new SpUtils().getString(getApplicationContext(), "key_user_id", "");
			if(TextUtils.isEmpty(userId)){
				startActivity(new Intent(TruckGoodActivity.this, LoginActivity.class));
				Toast.makeText(TruckGoodActivity.this, R.string.login_toast, Toast.LENGTH_LONG).show();
			}else{
				Intent intent = new Intent(TruckGoodActivity.this, TruckDetailActivity.class);
				intent.putExtra("key_is_my_order", isMy);
				intent.putExtra("key_order_id", list.get(position).getId());
				startActivityForResult(intent, 2);
			}
		}
	}
	
	/**
	 * Accepts a fix only when both coordinates exceed 1. myLocation is set before GETDATA is
	 * posted, so refreshList, which runs later on the handler, sees the new fix. By then
	 * stopLocation has already dismissed the dialog and unregistered this listener.
	 */
	public class LocationListener implements BDLocationListener {

	    @Override
	    public void onReceiveLocation(BDLocation location) {
	        if (location != null) {
	        	if(location.getLatitude()>1&&location.getLongitude()>1){
	        		myLocation = location;
	        		handler.sendEmptyMessage(GETDATA);
	        		stopLocation();
	        	}
	        }
	    }

		/**
		 * Nothing is done with this callback.
		 */
		@Override
		public void onReceivePoi(BDLocation location) {
		}
	}
	
	/**
	 * Handles back, the title (which toggles the dropdown) and the publish button.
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
			userId  = new SpUtils().getString(getApplicationContext(), "key_user_id", "");
			if(TextUtils.isEmpty(userId)){
				startActivity(new Intent(TruckGoodActivity.this, LoginActivity.class));
				Toast.makeText(TruckGoodActivity.this, R.string.login_toast, Toast.LENGTH_LONG).show();
			}else{
				// Publishing needs both a stored user id and a valid fix, although the fix is not
				// passed to PublishTruckActivity.
				if(myLocation==null||myLocation.getLatitude()<1||myLocation.getLongitude()<1){
					Toast.makeText(TruckGoodActivity.this, "暂无法定位您的位置", Toast.LENGTH_LONG).show();
				}else{
					Intent intent = new Intent(TruckGoodActivity.this, PublishTruckActivity.class);
					startActivityForResult(intent, 2);
				}
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Each scroll-state change updates the adapter's busy flag and then rebinds the visible rows
	 * with notifyDataSetChanged.
	 */
	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() { 

		public void onScrollStateChanged(AbsListView view, int scrollState) { 
			switch (scrollState) { 
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: 
				adapter.setFlagBusy(false); 
				break; 
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: 
				adapter.setFlagBusy(false); 
				break; 
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING: 
				adapter.setFlagBusy(true); 
				break; 
			default: 
				break; 
			} 
			adapter.notifyDataSetChanged(); 
		} 

		public void onScroll(AbsListView absListView, int firstVisibleItem, 
				int visibleItemCount, int totalItemCount) { 
		} 
	};
}
