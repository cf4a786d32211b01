/*
 * Lists the mall's categories fetched from the web service and opens MallActivity for the tapped
 * one. onCreate starts GetMallCategoryTask, whose non-empty reply goes to parseJson; parseJson
 * refills the shared list and creates or notifies the CategoryListAdapter. Each entry's "id" is
 * stored as the bean's category and handed to MallActivity as the "key_message" extra, where it
 * becomes the category index.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.HttpWebService;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.ItemBean;
import com.cyrelia.sei.lorry.loadimage.ImageLoader;
import com.cyrelia.sei.lorry.tool.CategoryListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallCategoryActivity extends Activity {
	ListView listView;
	List<ItemBean> list;
	String TAG="TAG";
	CategoryListAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_category);
		setBack();
		 listView=(ListView)findViewById(R.id.mall_category_list);
		 listView.setOnItemClickListener(new OnListItemClick());
		 GetMallCategoryTask task=new GetMallCategoryTask(this);
		 task.showProgressDialog("正在获取数据");
		 task.execute();
	}
	
	/**
	 * Fetches the category JSON; a null or empty reply shows a network toast and leaves the list
	 * as it was.
	 */
	class GetMallCategoryTask extends AsyncNetworkTask<String>{

		public GetMallCategoryTask(Context context) {
			super(context);
		}

		@Override
		protected String doNetworkTask() {
			WebService ws=WebServiceFactory.getWebService();
			return ws.getMallCategory();
		}

		@Override
		protected void handleResult(String result) {
			if(!TextUtils.isEmpty(result)){
				Log.d(TAG, result);
				parseJson(result);
			}else{
				showToast("网络异常");
			}
		}
		
	}
	/**
	 * The list is cleared and refilled in place, so an existing adapter sees the change after
	 * notifyDataSetChanged. "name", "id" and "discount" are required; a missing one stops the loop
	 * at that entry with a "数据异常" toast, keeping the entries added before it.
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
				if(object.has("images")){
					bean.setLogoUrl(HttpWebService.SERVER + "images/"+object.getString("images"));
				}
				bean.setName(object.getString("name"));
				// The reply's id is read as an int and kept as the category; a value getInt cannot
				// convert throws and ends the parse.
				bean.setCategory(object.getInt("id"));
				bean.setDiscount(object.getString("discount"));
				list.add(bean);
			}
			if(adapter==null){
				adapter=new CategoryListAdapter(this, list);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnListItemClick());
			}else{
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			showToast("数据异常");
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the image cache of the category adapter's loader, if an adapter and loader exist.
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
	class OnListItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes list, the same instance the adapter shows.
			ItemBean item=list.get(position);
			int category=item.getCategory();
			
			Intent intent=new Intent(MallCategoryActivity.this,MallActivity.class);
			intent.putExtra("key_message", category);
			startActivity(intent);
		}
	}
	private void showToast(String str) {
		Toast.makeText(MallCategoryActivity.this, str,
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The back button only finishes this activity.
	 */
	private void setBack() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MallCategoryActivity.this.finish();
			}
		});
	}
}
