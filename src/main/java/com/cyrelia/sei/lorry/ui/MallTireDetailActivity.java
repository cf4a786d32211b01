/*
 * Loads one mall tire's details from the web service and shows them in a three-tab swipe pager,
 * with a buy button that leads to login or to the contact screen. onCreate starts
 * GetMallDetailTask for the id in the intent, then sets up the views; the task's result goes to
 * parseJson, which fills a TireName header and one Tire per array entry and installs a new
 * MyPagerAdapter. The adapter draws the header (images, name, prices, discount) only on page 0 and
 * up to three key/value rows on every page. A cursor one third of the screen wide slides under the
 * tab titles as pages change, using the shared offset, bmpW and currIndex fields.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.HttpWebService;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.loadimage.ImageLoader;
import com.cyrelia.sei.lorry.util.SpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallTireDetailActivity extends Activity implements View.OnClickListener{
	ImageLoader mImageLoader;
	private ImageView cursor;
	private TextView tab1,tab2,tab3;
	/**
	 * Left x of the cursor at tab 0; set to 0 by InitImageView and used as the start of the tab
	 * distances.
	 */
	private int offset = 0;
	/**
	 * Page the cursor sits under now; onPageSelected reads it to pick the animation's start x,
	 * then updates it.
	 */
	private int currIndex = 0;
	/**
	 * Width of one tab and of the cursor, one third of the screen width in pixels.
	 */
	private int bmpW;
	private ViewPager mPager;
	/**
	 * Starts empty in InitViewPager and is replaced by parseJson; each entry becomes one pager
	 * page.
	 */
	private List<Tire> listTires;

	View back;
	View buy;
	
	TireName tireName;
	String tireId;
	String userId;
	String TAG="TAG";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mall_tire_detail);
		
		// Read here and read again in onClick, so a login done after this screen opened is seen
		// when buy is pressed.
		userId=new SpUtils().getString(getApplicationContext(), "key_user_id", "");
		tireId=getIntent().getStringExtra("key_order_id");
		GetMallDetailTask task=new GetMallDetailTask(this,tireId);
		task.showProgressDialog("正在加载");
		task.execute();
		// The init order matters: InitImageView must set bmpW before InitViewPager builds
		// MyOnPageChangeListener, whose distances are fixed when it is created.
		InitView();
		InitTextView();
		InitImageView();
		InitViewPager();
	}
	
	void InitView(){
		back=findViewById(R.id.back);
		buy=findViewById(R.id.buy);
		buy.setOnClickListener(this);
		back.setOnClickListener(this);
	}
	
	
	
	/**
	 * Needs mPager set by InitViewPager, since it installs a new adapter there. Any JSONException
	 * stops parsing and shows a data error toast; a pager filled earlier stays in place.
	 */
	private void parseJson(String json){
		 JSONObject obj;
		 JSONArray array;
		try {
			obj = new JSONObject(json);
			tireName=new TireName();
			if (obj.has("name")) {
				tireName.name = obj.getString("name");			
			}
			if (obj.has("price")) {
				tireName.price = obj.getInt("price");			
			}
			
			if (obj.has("marketPrice")) {
				tireName.marketPrice=obj.getInt("marketPrice");			
			}
			if (obj.has("image")) {
			    tireName.images=obj.getString("image");			
			}
			if (obj.has("discount")) {
				tireName.discount=obj.getString("discount");			
			}
			// "array" is required: if it is missing, getString throws and the whole parse ends in
			// the catch.
			array=new JSONArray(obj.getString("array"));
			listTires=new ArrayList<Tire>();
			// The pager gets one page per array entry, so an empty array gives a pager with no
			// pages.
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Tire tire = new Tire();
				if (object.has("key0")&&object.has("val0")) {
					tire.key0 = object.getString("key0");
					tire.val0=object.getString("val0");
					Log.d(TAG, "key0"+tire.key0);
				}
				
				// key1 and key2 need only the key to be present; if the matching val is missing,
				// getString throws and ends the parse.
				if (object.has("key1")) {
					tire.key1 = object.getString("key1");			
					tire.val1=object.getString("val1");
					Log.d(TAG, "key1"+tire.key1);
				}
				
				if (object.has("key2")) {
				    tire.key2=object.getString("key2");			
					tire.val2=object.getString("val2");
					Log.d(TAG, "key2"+tire.key2);
				}
				listTires.add(tire);
			}
			// A fresh adapter is built with the new list and header rather than refreshing the old
			// one.
			mPager.setAdapter(new MyPagerAdapter(listTires,tireName));
		} catch (JSONException e) {
			showToast("数据异常");
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
	
	}
	
	private void showToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Page this tab title switches to; the pager's page-change callback then moves the cursor.
		 */
		private int index = 0;
		public MyOnClickListener(int position) {
			index = position;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	}

	private void InitTextView() {
		tab1 = (TextView) findViewById(R.id.tire_tab1);
		tab2 = (TextView) findViewById(R.id.tire_tab2);
		tab3 = (TextView) findViewById(R.id.tire_tab3);

		tab1.setOnClickListener(new MyOnClickListener(0));
		tab2.setOnClickListener(new MyOnClickListener(1));
		tab3.setOnClickListener(new MyOnClickListener(2));

	}

	

	
    
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		// Starts with an empty adapter so the pager has zero pages until parseJson supplies data.
		listTires=new ArrayList<MallTireDetailActivity.Tire>();
		mPager.setAdapter(new MyPagerAdapter(listTires,tireName));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 为选项卡绑定监听器
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Distance from tab 0 to tab 1. Example: screen 1080 px wide gives bmpW 360, offset 0, so
		 * one is 360 and two is 720.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			switch (position) {
			case 0:
				tab1.setTextColor(Color.RED);
				tab2.setTextColor(Color.BLACK);
				tab3.setTextColor(Color.BLACK);
				if (currIndex == 1) {
					// Each case slides the cursor from the old tab's x to the new one. Example:
					// going from page 0 to page 2 animates x from offset 0 to two, 720 px.
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				break;
			case 1:
				tab2.setTextColor(Color.RED);
				tab1.setTextColor(Color.BLACK);
				tab3.setTextColor(Color.BLACK);
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				break;
			case 2:
				tab3.setTextColor(Color.RED);
				tab1.setTextColor(Color.BLACK);
				tab2.setTextColor(Color.BLACK);
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				break;
			}
			// Updated before the animation starts so the next selection animates from this page.
			currIndex = position;
			// pages beyond the three tabs have no cursor animation
			if (animation != null) {
				// setFillAfter keeps the cursor at the end position, since the view itself is
				// never moved.
				animation.setFillAfter(true);
				animation.setDuration(300);
				cursor.startAnimation(animation);
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

	}

	/**
	 * PagerAdapter
	 * 
	 * 初始化数据源
	 * 
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<Tire> list;
		TireName tireName;
		public MyPagerAdapter(List<Tire> list,TireName tireName) {
			this.list = list;
			this.tireName=tireName;
		}

		/**
		 * Only logs and does not remove the view, so inflated pages stay children of the pager.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			Log.d(TAG, "removed"+position);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ViewHolder holder;
			// Looks for a page view at child index position; one is inflated and added only when
			// none is found, otherwise its ViewHolder is reused from the tag.
			View view=((ViewPager) container).getChildAt(position);
			if (view == null) {
				holder=new ViewHolder();
				view = LayoutInflater.from(MallTireDetailActivity.this)
						.inflate(R.layout.mall_tire_content, null);
				holder.nameTV=(TextView) view.findViewById(R.id.name_tv);
				holder.discountTV=(TextView) view.findViewById(R.id.discount_tv);
				holder.marketPriceTV=(TextView) view.findViewById(R.id.market_price_tv);
				holder.priceTV=(TextView) view.findViewById(R.id.price_tv);
				holder.logo=(ImageView) view.findViewById(R.id.image);
				holder.key0=(TextView) view.findViewById(R.id.key_tv0);
				holder.key1=(TextView) view.findViewById(R.id.key_tv1);
				holder.key2=(TextView) view.findViewById(R.id.key_tv2);
				holder.val0=(TextView) view.findViewById(R.id.val_tv0);
				holder.val1=(TextView) view.findViewById(R.id.val_tv1);
				holder.val2=(TextView) view.findViewById(R.id.val_tv2);
				holder.baoyou=(TextView) view.findViewById(R.id.baoyou_tv);
				holder.imagesLayout=(LinearLayout) view.findViewById(R.id.images_layout);
				view.setTag(holder);
				((ViewPager) container).addView(view);
			}else {
				holder = (ViewHolder) view.getTag();
			}
			if (list != null) {
				// Header data shows on page 0 only, and only once tireName exists; every other
				// page hides the header views.
				if (position==0&&tireName!=null) {
					if (!TextUtils.isEmpty(tireName.images)) {
						// Images arrive as one comma-separated string. The first goes into the
						// logo at width 80. Each later one gets a new ImageView one tab wide
						// (bmpW) in imagesLayout, emptied first as a reused page still holds them.
						String[] images=tireName.images.split(",");
						holder.imagesLayout.removeAllViews();
						for (int i = 0; i < images.length; i++) {
							if (i==0) {
								getImages(images[0], holder.logo,80);	
							}else {
								ImageView iv=new ImageView(MallTireDetailActivity.this);
								iv.setLayoutParams(new LinearLayout.LayoutParams(bmpW, LinearLayout.LayoutParams.WRAP_CONTENT));
								iv.setScaleType(ImageView.ScaleType.FIT_START);
								holder.imagesLayout.addView(iv);
								getImages(images[i], iv,bmpW);
							}
						}
					}else {
						holder.logo.setVisibility(View.GONE);
						holder.imagesLayout.setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(tireName.name)) {
						holder.nameTV.setText(tireName.name);
					}
					if (!TextUtils.isEmpty(tireName.discount)) {
						holder.discountTV.setText(tireName.discount);
					}
					// price and marketPrice start at -1 in TireName, so a missing or non-positive
					// value hides its field.
					if (tireName.price>0) {
						holder.priceTV.setText("￥"+tireName.price);
					}else {
						holder.priceTV.setVisibility(View.GONE);
					}
					if (tireName.marketPrice>0) {
						holder.marketPriceTV.setText("￥"+tireName.marketPrice);
						// The market price is drawn struck through, next to the selling price.
						holder.marketPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
						holder.marketPriceTV.getPaint().setAntiAlias(true);
					}else {
						holder.marketPriceTV.setVisibility(View.GONE);
					}
				}else {
					holder.logo.setVisibility(View.GONE);
					holder.imagesLayout.setVisibility(View.GONE);
					holder.priceTV.setVisibility(View.GONE);
					holder.nameTV.setVisibility(View.GONE);
					holder.marketPriceTV.setVisibility(View.GONE);
					holder.baoyou.setVisibility(View.GONE);
					holder.discountTV.setVisibility(View.GONE);
				}
				
				// Each key/value row is shown only when its key is non-empty; otherwise both views
				// of that row are hidden.
				Tire info=list.get(position);
				if (!TextUtils.isEmpty(info.key0)) {
					holder.key0.setText(info.key0);
					holder.val0.setText(info.val0);					
				}else {
					holder.key0.setVisibility(View.GONE);
					holder.val0.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(info.key1)) {
					holder.key1.setText(info.key1);	
					holder.val1.setText(info.val1);	
				}else {
					holder.key1.setVisibility(View.GONE);
					holder.val1.setVisibility(View.GONE);
				}
				
				if (!TextUtils.isEmpty(info.key2)) {			
					holder.key2.setText(info.key2);	
					holder.val2.setText(info.val2);	
				}else {
					holder.key2.setVisibility(View.GONE);
					holder.val2.setVisibility(View.GONE);
				}
				
			}
			// The page view itself is the key returned to the pager, which isViewFromObject
			// compares by identity.
			return view;
		}
		
		class ViewHolder{
			TextView nameTV;
			TextView discountTV;
			TextView baoyou;
			TextView marketPriceTV;
			TextView priceTV;
			ImageView logo;
			TextView key0;
			TextView key1;
			TextView key2;
			TextView val0;
			TextView val1;
			TextView val2;
			LinearLayout imagesLayout;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to restore.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}
	
	/**
	 * Creates the ImageLoader on first use and reuses it after; the width argument goes to
	 * DisplayImage along with the image URL.
	 */
	private void getImages(String imageName,ImageView logoIV,int width) {
		if (mImageLoader==null) {
			mImageLoader = new ImageLoader(this);
		}
		// The URL is the service's SERVER base, then "images/", then the name as it appears in the
		// comma-separated list.
		mImageLoader.DisplayImage(HttpWebService.SERVER + "images/"+imageName, logoIV, false,width);
	}
	
	@Override
	protected void onDestroy() {
		// The loader exists only if some image was requested, so the cache is cleared only then.
		if (mImageLoader != null) {
			mImageLoader.clearCache();
		}
		super.onDestroy();
	}
	
	private void InitImageView() { 
		cursor = (ImageView) findViewById(R.id.cursor); 
		DisplayMetrics dm=new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int screenW=dm.widthPixels; 
		offset=0;
		// Example: a 1080 px wide screen gives each tab and the cursor 360 px.
		bmpW=screenW/3; 
		ViewGroup.LayoutParams params=cursor.getLayoutParams();
		params.width=bmpW; 
		Matrix matrix =new Matrix();
		// With offset 0 the cursor starts under tab 0.
		matrix.postTranslate(offset, 0); 
		cursor.setImageMatrix(matrix); 
		} 
	
	/**
	 * One pager page's rows: up to three key/value text pairs, each pair shown only when its key
	 * is non-empty.
	 */
	class Tire{
		String key0;
		String key1;
		String key2;
		String val0;
		String val1;
		String val2;
	}
	/**
	 * Header data for page 0; -1 in price and marketPrice means the field was not sent.
	 */
	class TireName{
		String name;
		String images;
		String discount;
		int price=-1;
		int marketPrice=-1;
	}
	
	private void contactMe(){
		Intent intent=new Intent(this,ConnectMeActivity.class);
		startActivity(intent);
	}

	/**
	 * Handles the back and buy buttons registered in InitView; other views fall through to
	 * default.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.buy:	
			userId=new SpUtils().getString(getApplicationContext(), "key_user_id", "");
			// With no stored user id, the login screen opens and a toast explains why; otherwise
			// the contact screen opens directly.
			if(TextUtils.isEmpty(userId)){
				 startActivity(new Intent(this,LoginActivity.class));
				 Toast.makeText(this, R.string.login_toast, Toast.LENGTH_LONG).show();
			 }else {
				 contactMe();		     
			}
			break;

		default:
			break;
		}	
	}
	
	/**
	 * Sends the stored user id and an item id to the service's contactMe call and reports the
	 * outcome in a toast.
	 */
	class ContactMeTask extends AsyncNetworkTask<String>{
         String userid;
         String id;
		public ContactMeTask(Context context,String userId,String id) {
			super(context);
			this.userid=userId;
			this.id=id;
		}
		@Override
		protected String doNetworkTask() {
			// Runs in doNetworkTask, which AsyncNetworkTask runs for the network call; the
			// returned text is passed to handleResult.
			WebService ws = WebServiceFactory.getWebService();
			return ws.contactMe(userid, id);
		}
		@Override
		protected void handleResult(String result) {
			// A null or empty reply counts as a network error and shows no parse attempt.
			if(result!=null&&!result.equals("")){
				Log.d(TAG, result);  
				// The reply is expected as a bare integer. Only 1 counts as success and opens the
				// contact screen; any other text counts as a failure.
				int flag;
				try {
					flag=Integer.parseInt(result.trim());
				} catch (NumberFormatException e) {
					flag=0;
				}
				if (flag==1) {
					showToast("操作成功");
					Intent intent=new Intent(MallTireDetailActivity.this,ConnectMeActivity.class);
					MallTireDetailActivity.this.startActivity(intent);
				}else {
					showToast("操作失败");
				}
			}else{
				Toast.makeText(MallTireDetailActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			}
			
		}
		
	}
	
	
	
	/**
	 * Fetches the detail JSON for the id taken from the "key_order_id" extra and passes any
	 * non-empty reply to parseJson.
	 */
	class GetMallDetailTask extends AsyncNetworkTask<String>{
		String id;
		public GetMallDetailTask(Context context,String id) {
			super(context);
			this.id=id;
		}
		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getMallDetail(id);
		}
		@Override
		protected void handleResult(String result) {
			// A null or empty reply shows a network error toast and leaves the pager with no
			// pages.
			if(result!=null&&!result.equals("")){
				Log.d(TAG, result);  
				parseJson(result);
			}else{
				Toast.makeText(MallTireDetailActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			}
			
		}
		
	}
}
