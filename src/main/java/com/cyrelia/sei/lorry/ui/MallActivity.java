/*
 * Shows the mall items of one category, chosen by the integer extra "key_message", which are
 * fetched from the web service and parsed from a JSON array. onCreate wires the views and the
 * category drop-down, then starts GetMallInfoTask. Its reply goes to parseJson, which either fills
 * the shared list for list categories or sets insurBean for the insurance category, then switches
 * which of the list, insurance panel and oil panel is visible. selectedIndex ties these together:
 * it picks the request, the layout and the detail screen an item tap opens. The insurance panel's
 * buy button, after a login check and a confirm dialog, sends a contact request through
 * ContactMeTask.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.HttpWebService;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.AppDialogWrap;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.ItemBean;
import com.cyrelia.sei.lorry.loadimage.ImageLoader;
import com.cyrelia.sei.lorry.tool.ListAdapter;
import com.cyrelia.sei.lorry.util.NetworkUtils;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallActivity extends Activity implements View.OnClickListener{

	TextView title ;
	ImageView insurImage;
	View insurView,leaveMsg,call,oilView;
	TextView nameTV,detailTV,discountTV;
	ListView mallList;
	View buy;
	ListAdapter adapter = null;
	PopupWindow pop;
	/**
	 * Overwritten in onCreate by the "key_message" extra (default 0) before any use; it indexes
	 * titles and is the category id sent to getMallInfo.
	 */
	int selectedIndex=1;
	View dropDownView;
	String TAG="TAG";
		/**
		 * Positions match the constants below: OIL 0, INSUR 2, TIRE 3. Index 1 has no constant, so
		 * its items open MallDetailActivity with the category passed along.
		 */
		String[] titles={"油品","通信","保险","轮胎"};
		final int OIL=0;
		final int INSUR=2;
		final int TIRE=3;
	View category_title;
	/**
	 * Set by parseJson only for the insurance category, to the last array entry. It is not cleared
	 * when another category loads, and the leave-message, buy and oil paths read it.
	 */
	ItemBean insurBean=null;
	List<ItemBean> list;
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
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
		setContentView(R.layout.mall);
		selectedIndex=getIntent().getIntExtra("key_message", 0);
		initInsurView();
		initOilView();
		title=(TextView)findViewById(R.id.title);
		// An index of 4 or more keeps the title text from the layout.
		if(selectedIndex<titles.length)
			title.setText(titles[selectedIndex]);
		mallList=(ListView)findViewById(R.id.mall_list);
		category_title=findViewById(R.id.mall_title);
		category_title.setOnClickListener(this);
		// Must run before any tap on the title, because switchSlide builds the popup from the
		// dropDownView inflated here.
		initTitleList();
		findViewById(R.id.back).setOnClickListener(this);
		GetMallInfoTask task=new GetMallInfoTask(this, selectedIndex);
		task.showProgressDialog("正在获取");
		task.execute();
	}

	/**
	 * Toggles the category drop-down under the title bar. It builds the PopupWindow once,
	 * reapplies size, focus and animation on each call, then shows the popup if hidden or
	 * dismisses it if shown.
	 */
	private void switchSlide(){
		if(pop==null){
			pop = new PopupWindow(dropDownView);
		}
		pop.setWidth(LayoutParams.WRAP_CONTENT);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		pop.setFocusable(true);
		// A background drawable together with outside-touchable lets a tap outside the popup close
		// it.
		pop.setBackgroundDrawable(new PaintDrawable(android.R.color.transparent));
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.PopupAnimation);
		
		if(!pop.isShowing()){
			pop.showAsDropDown(category_title);
		}else{
			pop.dismiss();
		}
	}
	private void initTitleList(){
		dropDownView=LayoutInflater.from(this).inflate(R.layout.pop_title_listview, null);
		ListView titleList=(ListView)dropDownView.findViewById(R.id.mall_title_list);
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, R.layout.title_list_item, R.id.title_list_item_tv, titles);
		titleList.setAdapter(adapter);
		titleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The popup is showing when an entry is tapped, so this toggle dismisses it.
				// Picking the current category only closes it, without reloading.
				MallActivity.this.switchSlide();
				if(selectedIndex!=position){
					selectedIndex=position;
					title.setText(titles[selectedIndex]);
					GetMallInfoTask task=new GetMallInfoTask(MallActivity.this, selectedIndex);
					task.showProgressDialog("正在获取");
					task.execute();
				}
			}
		});
	}
	
	/**
	 * An empty number skips the dialog; otherwise dialing starts only from the dialog's confirm.
	 */
	private void call(final String num){
		if (!"".equals(num)) {
			 AppDialogWrap wrap=new AppDialogWrap(num) {
					@Override
					public void confirm() {
						Intent intent = new Intent(
								Intent.ACTION_CALL,
								Uri.parse("tel:" + num));
						startActivity(intent);
					}

					@Override
					public void cancel() {
						
					}
				};
				wrap.setTitle("拨打电话?");
		  AppDialog.alert(MallActivity.this, wrap);

		}
	}
	/**
	 * Looks up the insurance panel's views and routes its leave-message, call and buy buttons to
	 * onClick.
	 */
	void initInsurView(){
		insurView=findViewById(R.id.mall_view);
		leaveMsg=findViewById(R.id.leave_msg);
		call =findViewById(R.id.call);
		leaveMsg.setOnClickListener(this);
		call.setOnClickListener(this);
		insurImage=(ImageView)findViewById(R.id.image);
		nameTV=(TextView)findViewById(R.id.insure_name);
		detailTV=(TextView)findViewById(R.id.insure_detail);
		discountTV=(TextView)findViewById(R.id.insure_discount);
		buy=findViewById(R.id.buy);
		buy.setOnClickListener(this);
	}
	
	void initOilView(){
		oilView=findViewById(R.id.oil_view);
	}
	
	/**
	 * Fills the insurance panel from insurBean, which must be non-null. Empty fields leave the
	 * previous text in place, and a logo URL starts a GetInsurImage download.
	 */
	void parseInsur(){
		if(!TextUtils.isEmpty(insurBean.getName())){
			nameTV.setText(insurBean.getName());
		}
		if(!TextUtils.isEmpty(insurBean.getDiscount())){
			discountTV.setText(insurBean.getDiscount());
		}
		if(!TextUtils.isEmpty(insurBean.getDetail())){
			detailTV.setText(insurBean.getDetail());
		}
		if(!TextUtils.isEmpty(insurBean.getLogoUrl())){//加载图片
			new GetInsurImage(this, insurBean.getLogoUrl()).execute();
		}
	}
	
	/**
	 * The user id falls back to an empty string when none is stored; nothing is sent while
	 * insurBean is null.
	 */
	private void contactMe(){
		String userid=new SpUtils().getString(getApplicationContext(), "key_user_id", "");
		if(insurBean!=null){
			ContactMeTask task=new ContactMeTask(this, userid, insurBean.getId());
			task.showProgressDialog("正在提交");
			task.execute();
		}
	}
	/**
	 * Posts the user id and the insurance item id to the contact service; a reply of 1 opens
	 * ConnectMeActivity.
	 */
	class ContactMeTask extends AsyncNetworkTask<String>{
		String userid,id;

		public ContactMeTask(Context context,String userid,String id) {
			super(context);
			this.userid=userid;
			this.id=id;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws=WebServiceFactory.getWebService();
			return ws.contactMe(userid, id);
		}

		@Override
		protected void handleResult(String result) {
			// The reply must be an integer after trimming, and only 1 counts as success. Any
			// other text counts as a failure.
			if (result != null && !result.equals("")) {
				Log.d(TAG, result);
				int flag;
				try {
					flag=Integer.parseInt(result.trim());
				} catch (NumberFormatException e) {
					flag=0;
				}
				if (flag == 1) {
					showToast("操作成功");
					Intent intent=new Intent(MallActivity.this,ConnectMeActivity.class);
					startActivity(intent);
				}else{
					showToast("操作失败");
				}
			} else {
				Toast.makeText(MallActivity.this, R.string.network_error,
						Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	/**
	 * Downloads the insurance logo from url and shows it in insurImage, or shows a network toast
	 * when the bitmap is null.
	 */
	class GetInsurImage extends AsyncNetworkTask<Bitmap>{
		String url;

		public GetInsurImage(Context context,String url) {
			super(context);
			this.url=url;
		}

		@Override
		protected Bitmap doNetworkTask() {
			return NetworkUtils.getBitmap(url);
		}

		@Override
		protected void handleResult(Bitmap result) {
			Log.d(TAG, url);
			if(result!=null){
				insurImage.setImageBitmap(result);
			}else{
				Toast.makeText(MallActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			}
		}
		
	}
	/**
	 * Requests the items of one category, where id is the category index; a non-empty reply goes
	 * to parseJson.
	 */
	class GetMallInfoTask extends AsyncNetworkTask<String> {
		int id;
		
		public GetMallInfoTask(Context context,int id) {
			super(context);
			this.id=id;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getMallInfo(id);
		}
		@Override
		protected void handleResult(String result) {
			if (result != null && !result.equals("")) {
				Log.d(TAG, result);
				parseJson(result);
			} else {
				Toast.makeText(MallActivity.this, "网络异常",
						Toast.LENGTH_LONG).show();
			}
		}
		
	}
	/**
	 * The list instance is cleared and refilled rather than replaced, so an existing adapter sees
	 * the new rows after notifyDataSetChanged. "id", "name" and "discount" are required. One entry
	 * without them aborts the whole parse with "数据异常" and leaves the list empty.
	 */
	private void parseJson(String json) {

		try {
			if(list==null){
				list=new ArrayList<ItemBean>();
			}
			list.clear();
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				ItemBean bean=new ItemBean();
				bean.setId(object.getString("id"));
				if(object.has("images")){
					// Logo URLs are built from the server base, then "images/", then the entry's
					// image value.
					bean.setLogoUrl(HttpWebService.SERVER + "images/"+object.getString("images"));
				}
				bean.setName(object.getString("name"));
				// The category stored on each bean is the current selectedIndex, not a field from
				// the reply.
				bean.setCategory(selectedIndex);
				bean.setDiscount(object.getString("discount"));

				// price and marketPrice are optional, but when present a value getInt cannot
				// convert throws and fails the whole parse.
				if(object.has("price"))
					bean.setPrice(object.getInt("price"));
				if(object.has("marketPrice"))
					bean.setMarketPrice(object.getInt("marketPrice"));
				if(object.has("detail")){
					bean.setDetail(object.getString("detail"));
				}
				// For insurance, each entry overwrites insurBean, so with three entries the third
				// is shown and the list stays empty; other categories append to the list.
				if(selectedIndex==INSUR){
					insurBean=bean;
				}else{
					list.add(bean);
				}
			}
			// Two visibility passes follow. The first chooses the insurance panel or the list; the
			// second chooses the oil panel or the list and runs last, so for OIL the list ends
			// hidden even though the first pass showed it.
			if(selectedIndex==INSUR){
				insurView.setVisibility(View.VISIBLE);
				mallList.setVisibility(View.GONE);
				if(insurBean!=null){
					parseInsur();
				}
			}else{
				insurView.setVisibility(View.GONE);
				mallList.setVisibility(View.VISIBLE);
				// The adapter is created once with the shared list and only notified afterwards;
				// the scroll and item listeners are attached alongside it.
				if(adapter==null){
					adapter = new ListAdapter(MallActivity.this, list);
					mallList.setAdapter(adapter);
					mallList.setOnScrollListener(mScrollListener);
					mallList.setOnItemClickListener(new OnMallItemClick());
				}else{
					adapter.notifyDataSetChanged();
				}
			}
			if(selectedIndex==OIL){
				oilView.setVisibility(View.VISIBLE);
				mallList.setVisibility(View.GONE);
				// insurBean here holds whatever an earlier insurance load left, since the oil
				// category never sets it.
				if(insurBean!=null){
					parseInsur();
				}
			}else{
				oilView.setVisibility(View.GONE);
				// The insurance category keeps the list hidden, as the block above left it.
				mallList.setVisibility(selectedIndex==INSUR?View.GONE:View.VISIBLE);
				// For INSUR this is where the adapter is first created, with the still-empty list.
				if(adapter==null){
					adapter = new ListAdapter(MallActivity.this, list);
					mallList.setAdapter(adapter);
					mallList.setOnScrollListener(mScrollListener);
					mallList.setOnItemClickListener(new OnMallItemClick());
				}else{
					adapter.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			// list is non-null here, because it is created before the first JSON call that can
			// throw.
			list.clear();
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
			showToast("数据异常");
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
	}
	

	
	private void showToast(String str) {
		Toast.makeText(MallActivity.this, str,
				Toast.LENGTH_LONG).show();
	}
	
	
	
	/**
	 * Chooses the detail screen from selectedIndex and passes the tapped row's id as
	 * "key_order_id"; position indexes the same list the adapter shows.
	 */
	class OnMallItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			
			if(selectedIndex==INSUR){
				intent.setClass(MallActivity.this, InsuranceActivity.class);
			}else if(selectedIndex==TIRE){
				intent.setClass(MallActivity.this, MallTireDetailActivity.class);
			}else if(selectedIndex==OIL){
				intent.setClass(MallActivity.this, OilActivity.class);
			}else{
				intent.setClass(MallActivity.this, MallDetailActivity.class);
				intent.putExtra("key_mall_category", selectedIndex);
			}
			intent.putExtra("key_order_id", list.get(position).getId());
			startActivity(intent);
		}
	}
	
	/**
	 * Handles the back button, the insurance panel's leave-message, call and buy buttons, and the
	 * title that toggles the category drop-down.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.leave_msg:
			// An empty stored user id means no login, so LoginActivity opens with a toast instead
			// of the message screen.
			String userId=new SpUtils().getString(this, "key_user_id", "");
			if(TextUtils.isEmpty(userId)){
				startActivity(new Intent(this, LoginActivity.class));
				 Toast.makeText(MallActivity.this, R.string.login_toast, Toast.LENGTH_LONG).show();
			}else{
				if(insurBean==null){
					Toast.makeText(this, R.string.data_error, Toast.LENGTH_LONG).show();
				}else{
					Intent intent=new Intent(this, LeaveMsgActivity.class);
					intent.putExtra("key_order_id", insurBean.getId());
					startActivity(intent);
				}
			
			}
			break;
		case R.id.call:
			// The help line number comes from string resources and goes through the confirm dialog
			// in call.
			call(getResources().getString(R.string.help_tel));
			break;	
		case R.id.mall_title:
			switchSlide();
			break;
		case R.id.buy:
			// Same login check as leave-message; buying then needs a confirm before contactMe
			// runs.
			if(TextUtils.isEmpty(new SpUtils().getString(this, "key_user_id", ""))){
				startActivity(new Intent(this, LoginActivity.class));
				 Toast.makeText(MallActivity.this, R.string.login_toast, Toast.LENGTH_LONG).show();
			}else{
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
		}
		
	}
	
	/**
	 * Attached only right after the adapter is created, so adapter is non-null whenever this
	 * fires. The busy flag is set during a fling and cleared on idle or touch scroll, then the
	 * list redraws.
	 */
	AbsListView.OnScrollListener mScrollListener =new AbsListView.OnScrollListener() {
		/** 负责处理加载 **/

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				adapter.setFlagBusy(true);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				adapter.setFlagBusy(false);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				adapter.setFlagBusy(false);
				break;
			default:
				break;
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	/**
	 * Clears the list adapter's image cache, if an adapter and its loader exist.
	 */
	@Override
	protected void onDestroy() {
		if(adapter!=null){
			ImageLoader imageLoader=adapter.getImageLoader();
			if(imageLoader!=null){
				imageLoader.clearCache();
			}
		}
		super.onDestroy();
	}
}
