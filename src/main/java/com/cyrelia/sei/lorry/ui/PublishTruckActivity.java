/*
 * Lets a user publish a truck listing. On create it fetches the user's saved truck and driver
 * details from the web service and fills the form. The user can then pick a truck type from a list
 * dialog, attach a photo from the camera or the gallery, and submit. UI callbacks write the chosen
 * image path into filePath and the chosen type index into selectedTruck. publish reads both,
 * checks them and builds an UploadTruckTask, which posts a multipart form, shows upload progress
 * as a percentage, and finishes the screen with a refresh flag once the reply is accepted.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.cyrelia.sei.lorry.MyApplication;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.HttpWebService;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.AppDialogWrap;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.CustomMultipartEntity;
import com.cyrelia.sei.lorry.util.ImagesUtils;
import com.cyrelia.sei.lorry.util.MenuUtils;
import com.cyrelia.sei.lorry.util.PhoneUtils;
import com.cyrelia.sei.lorry.util.SdCardUtils;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.cyrelia.sei.lorry.util.VehicleUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles the back, publish, image and truck-type views, all registered in initViews.
 */
public class PublishTruckActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Read from shared preferences under "key_user_id", falling back to "1"; publish reads it
	 * again before uploading.
	 */
	String userId;

	final String TAG = "TAG";
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics agent can measure time spent on this
		// screen.
		MobclickAgent.onResume(this);	
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Form fields bound in initViews; they must be set before parseJson runs, because it writes
	 * straight into them.
	 */
	TextView truckTypeTV;
	EditText startET;
	EditText endET;
	EditText truckHeightET;
	EditText truckLengthET;
	EditText truckLicenseET;
	EditText truckWeightET;
	EditText truckWidthET;
	EditText driverNameET;
	EditText driverNumET;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.publish_truck);
		
		userId = new SpUtils().getString(this,
				"key_user_id", "1");
		
		// Must come before the fetch task starts, since handleResult fills these views.
		initViews();
		
		
		GetTruckInfoTask getTruckInfoTask = new GetTruckInfoTask(this, userId);
		getTruckInfoTask.showProgressDialog("正在获取信息");
		getTruckInfoTask.execute();
	}

	/**
	 * Fetches the stored truck info for one user id and hands the raw JSON text to parseJson.
	 */
	class GetTruckInfoTask extends AsyncNetworkTask<String>{
		String userId;
		
		public GetTruckInfoTask(Context context, String userId) {
			super(context);		
			this.userId = userId;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getTruckInfo(userId);
		}

		@Override
		protected void handleResult(String result) {
			// A null or empty reply counts as a network failure and leaves the form blank.
			if(result != null && !result.equals("")){
				Log.d(TAG, result);			
				parseJson(result);			
			}else{
				Toast.makeText(PublishTruckActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/**
	 * Every key is optional: a missing key leaves its field unchanged, and a malformed reply is
	 * only logged, so the form stays editable.
	 */
	void parseJson(String json){
		
		JSONObject jo;
		try {
			jo = new JSONObject(json);
			if (jo.has("edzz"))
				truckWeightET.setText(jo.getString("edzz"));
			if (jo.has("kygd"))
				truckHeightET.setText(jo.getString("kygd"));
			if (jo.has("kycd"))
				truckLengthET.setText(jo.getString("kycd"));
			if (jo.has("kykd"))
				truckWidthET.setText(jo.getString("kykd"));
			if (jo.has("cph"))
				truckLicenseET.setText(jo.getString("cph"));
			if (jo.has("driver_name"))
				driverNameET.setText(jo.getString("driver_name"));
			if (jo.has("phone"))
				driverNumET.setText(jo.getString("phone"));	
			
			// "chexing" is an index into the truck_type string array. For example, a value of 2
			// shows the third entry and sets selectedTruck to 2, so publish accepts it without the
			// user reopening the dialog.
			if (jo.has("chexing")){
				
				String truckType = jo.getString("chexing");
				
				if(truckType != null && !truckType.equals("")){
				selectedTruck = jo.getInt("chexing");
				
				if(selectedTruck >= 0 ){
				String[] truckTypes = getResources().getStringArray(
						R.array.truck_type);
				truckTypeTV.setText(truckTypes[selectedTruck]);
				}
				}
			}	
		} catch (JSONException e1) {
			e1.printStackTrace();
			Log.d(TAG, "error:" + e1.getMessage());
		}
	}
	
	View back;
	View publish;
	View selectImg;
	ImageView truckIV;
	/**
	 * Binds every view and registers this activity as the click listener for the four clickable
	 * ones.
	 */
	private void initViews() {
		back = findViewById(R.id.back);
		publish = findViewById(R.id.publish);
		truckTypeTV = (TextView) findViewById(R.id.truck_type);
		startET = (EditText) findViewById(R.id.start);
		endET = (EditText) findViewById(R.id.end);
		
		truckHeightET = (EditText) findViewById(R.id.truck_height);
		truckLengthET = (EditText) findViewById(R.id.truck_length);
		truckLicenseET = (EditText) findViewById(R.id.truck_license);
		truckWeightET = (EditText) findViewById(R.id.truck_weight);
		truckWidthET = (EditText) findViewById(R.id.truck_width);
		driverNameET = (EditText) findViewById(R.id.driver_name);
		driverNumET = (EditText) findViewById(R.id.driver_phone);
		
		selectImg = findViewById(R.id.select_image);
		truckIV = (ImageView) findViewById(R.id.image);
		
		selectImg.setOnClickListener(this);
		back.setOnClickListener(this);
		publish.setOnClickListener(this);
		truckTypeTV.setOnClickListener(this);
	}
	
	/**
	 * Request code 5 routes the picked image to the gallery branch of onActivityResult.
	 */
	private void selectFromGallery() {
		Intent i = new Intent(
				Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, 5);
	}
	
	/**
	 * Path of the image to display and upload; an empty string means no image is attached.
	 */
	String filePath = "";
	/**
	 * Names the new photo after the number of files already in the "compass" folder, so a folder
	 * holding 3 files gets photo_3.jpg. A freshly created folder yields photo_0.jpg.
	 */
	private void takePhoto() {

		if (SdCardUtils.exists()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File folder = new File(Environment.getExternalStorageDirectory(),
					"compass");
			// Both branches build the same capture intent; this one first has to create the folder
			// and gives up silently if mkdir fails.
			if (!folder.exists()) {
				if (folder.mkdir()) {

					File[] files = folder.listFiles();
					if (files != null) {
						// 文件名递增
						String name = "photo_" + files.length + ".jpg";
						File file = new File(folder, name);

						// 设置照片存放路径
						filePath = file.getPath();
						// The camera writes to this file itself, which is why onActivityResult
						// reads filePath rather than the returned intent.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(file));
						// 启动activity
						startActivityForResult(intent, 4);
					}
				}
			} else {

				File[] files = folder.listFiles();
				if (files != null) {
					// 文件名递增
					String name = "photo_" + files.length + ".jpg";
					File file = new File(folder, name);
					filePath = file.getPath();
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(file));
					// 启动activity
					startActivityForResult(intent, 4);
				}

			}
		} else {
			Toast.makeText(this, "请插入SD卡", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Cancelled or failed picks are ignored, so filePath and the preview keep their earlier
	 * values.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
			return;
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		switch (requestCode) {

		// 调用相机返回
		case 4:

			if (!TextUtils.isEmpty(filePath)) {
				// A photo whose EXIF orientation is not zero is rewritten at screen width before
				// scaling, so the preview and the upload come from the rewritten file.
				int degree = ImagesUtils.readPictureDegree(filePath);
				if (degree != 0) {
					ImagesUtils.writeToFile(degree, filePath, screenWidth);
				}

				Bitmap bitmap = ImagesUtils.scaleImg(filePath, 80);
				truckIV.setImageBitmap(bitmap);
			}
			break;
		// 调用相册返回
		case 5:
			if (RESULT_OK == resultCode) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// Resolves the content URI to a file path through the DATA column, because
				// ImagesUtils works on paths.
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// Without a cursor, a row or a path column the pick is skipped.
				if (cursor != null) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && columnIndex >= 0) {
						filePath = cursor.getString(columnIndex);
					}
					cursor.close();
				}

				// If the lookup fails, filePath still holds the earlier path, so the earlier image
				// is shown again.
				Bitmap bitmap = ImagesUtils.scaleImg(filePath, 80);
				truckIV.setImageBitmap(bitmap);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Three-button menu: take a photo, pick from the gallery, or clear the current image.
	 */
	private void selectImg() {
		MenuUtils.setAllButton(this, "拍照", new MenuUtils.OnClickListener() {

			@Override
			protected void onButtonClick(View v) {
				takePhoto();
			}
		}, "从相册选择照片", new MenuUtils.OnClickListener() {

			@Override
			protected void onButtonClick(View v) {
				selectFromGallery();
			}
		}, "取消", new MenuUtils.OnClickListener() {

			@Override
			protected void onButtonClick(View v) {
				// Clearing the path also drops the image from the next upload, since doNetworkTask
				// only sends an image when filePath is non-empty.
				filePath = "";
				truckIV.setImageBitmap(null);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.select_image:
			selectImg();
			break;
		case R.id.truck_type:
			// showTruckTypeDialog returns before the user picks anything, so this stores -1. The
			// item listener later overwrites selectedTruck with the real position.
			selectedTruck = showTruckTypeDialog(R.array.truck_type, truckTypeTV);
			break;

		case R.id.publish:
			publish();
			break;

		default:
			break;
		}
	}

	/**
	 * Index into R.array.truck_type; -1 means no type chosen, and publish refuses to submit in
	 * that state.
	 */
	int selectedTruck = -1;

	/**
	 * Clears the previous choice, then shows a cancelable list of the array's items. The selection
	 * is delivered asynchronously through the item listener, and dismissing without a pick leaves
	 * selectedTruck at -1.
	 */
	private int showTruckTypeDialog(int arrayId, final TextView textView) {
		selectedTruck = -1;

		textView.setText("");

		final Dialog listDialog = new Dialog(this, R.style.MyDialogStyle);
		View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog,
				null);
		ListView popList = (ListView) view.findViewById(R.id.pop_list);

		final String[] items = getResources().getStringArray(arrayId);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items);
		popList.setAdapter(arrayAdapter);
		listDialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listDialog.setCanceledOnTouchOutside(true);
		listDialog.setCancelable(true);

		popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView,
					int position, long id) {
				listDialog.dismiss();
				textView.setText(items[position]);					
				selectedTruck = position;
			}
		});

		// The dialog was created just above, so it is never already showing here and this branch
		// always shows it.
		if (!listDialog.isShowing()) {
			listDialog.show();
		} else {
			listDialog.dismiss();
		}
		return selectedTruck;
	}

	/**
	 * Runs the checks in a fixed order, stopping at the first failure with a toast: location,
	 * start and end, plate, weight present, truck type, driver name and phone, then numeric
	 * ranges. Only when all pass does it start the upload.
	 */
	private void publish() {	
		userId = new SpUtils().getString(this,
				"key_user_id", "1");
		
		String startLocation = startET.getEditableText().toString().trim();
		String endLocation = endET.getEditableText().toString().trim();
		String chepai = truckLicenseET.getEditableText().toString().trim();
		String chexingWeightStr = truckWeightET.getEditableText().toString().trim();
		String chexingWidthStr = truckWidthET.getEditableText().toString().trim();
		
		String chexingHeightStr = truckHeightET.getEditableText().toString().trim();
		String chexingLengthtStr = truckLengthET.getEditableText().toString().trim();
		String driverName = driverNameET.getEditableText().toString().trim();
		String driverNum = driverNumET.getEditableText().toString().trim();
		
        BDLocation location = MyApplication.getLastKnownLocation();
		
		// A location whose latitude or longitude is below 1 counts as unknown; for example, a
		// latitude of 0.0 blocks publishing.
		if((location==null) || (location.getLatitude() < 1) || (location.getLongitude() < 1)){
		       Toast.makeText(PublishTruckActivity.this, "暂无法定位您的位置",
						Toast.LENGTH_LONG).show();
		       return;
		}
		
		if("".equals(startLocation) || "".equals(endLocation)){
			Toast.makeText(PublishTruckActivity.this, "请输入出发地和目的地", Toast.LENGTH_SHORT)
			.show();
			return;
		}
		
		    // checkChepai shows its own toast naming the exact reason before this one appears.
		    if(!checkChepai(chepai)) {
		    	Toast.makeText(PublishTruckActivity.this, "车牌号输入错误", Toast.LENGTH_SHORT)
				.show();
		    	return;
		    }

		
		if(TextUtils.isEmpty(chexingWeightStr)){
			Toast.makeText(PublishTruckActivity.this, "请输入载重", Toast.LENGTH_SHORT)
			.show();
			return;
		}
		
		
		// Reached with -1 when no type was loaded from the server and none was picked in the
		// dialog.
		if (selectedTruck < 0) {
			Toast.makeText(PublishTruckActivity.this, "请选择车型", Toast.LENGTH_SHORT)
					.show();
			return;
		} 
		
		
		if("".equals(driverName) || "".equals(driverNum)){
			Toast.makeText(PublishTruckActivity.this, "请完善驾驶员信息", Toast.LENGTH_SHORT)
			.show();
			return; 
		}else if(!PhoneUtils.isMobileNO(driverNum)){
			Toast.makeText(PublishTruckActivity.this, "手机号输入错误", Toast.LENGTH_SHORT)
			.show();
			return; 
		}
		
		// Height, width and length may be left empty, but any value given must parse as a float
		// above 0. "0" gets the field-specific toast, while "abc" throws NumberFormatException and
		// lands in the catch with the general format toast.
		try{
		if (!TextUtils.isEmpty(chexingWeightStr)
				&& Float.parseFloat(chexingWeightStr) <= 0) {
			Toast.makeText(PublishTruckActivity.this, "载重填写错误",
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (!TextUtils.isEmpty(chexingHeightStr)
				&& Float.parseFloat(chexingHeightStr) <= 0) {
			Toast.makeText(PublishTruckActivity.this, "高度度填写错误",
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (!TextUtils.isEmpty(chexingWidthStr)
				&& Float.parseFloat(chexingWidthStr) <= 0) {
			Toast.makeText(PublishTruckActivity.this, "宽度填写错误",
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (!TextUtils.isEmpty(chexingLengthtStr) && Float.parseFloat(chexingLengthtStr) <= 0) {
			Toast.makeText(PublishTruckActivity.this, "长度填写错误",
					Toast.LENGTH_SHORT).show();
			return;
		}
		}catch(Exception e){
			Toast.makeText(PublishTruckActivity.this, "数据格式填写错误", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The values are captured now; editing the form while the upload runs does not change what
		// is sent.
		UploadTruckTask uploadTruckTask = new UploadTruckTask(PublishTruckActivity.this,location.getLatitude(),location.getLongitude(),startLocation,endLocation,selectedTruck, chepai, chexingWeightStr, chexingWidthStr, chexingHeightStr,
				chexingLengthtStr, driverName, driverNum);
		uploadTruckTask.showProgressDialog("正在提交");
		uploadTruckTask.execute();

	}
	
	/**
	 *  车牌输入
	 */
	private boolean checkChepai(String chepai) {
		
		// A null, empty or whitespace-only plate fails first; otherwise the trimmed plate must
		// pass VehicleUtils.isChepaiValid.
		if(chepai == null || chepai.trim().length() == 0){
			Toast.makeText(this, "车牌号不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		chepai = chepai.trim();
		
		
		if(!VehicleUtils.isChepaiValid(chepai)){
			Toast.makeText(this, "车牌号输入错误", Toast.LENGTH_SHORT).show();
			return false;
		}		
			
		return true;
	}
	
	/**
	 * Posts the listing as a multipart form to czh_message.action and reports the server's text
	 * reply to handleResult; it returns null on an encoding error, a transport error or a non-200
	 * status.
	 */
	class UploadTruckTask extends AsyncNetworkTask<String> {

		String userId;

		String start;
		String end;
		int type;
		String license;
		String weight;
		String width;
		String height;
		String length;
		String name;
		String phone;
		
		double lat,lon;
		
		HttpClient httpClient;
		HttpContext httpContext;

		HttpPost httpPost;

		String postUrl = HttpWebService.SERVER + "czh_message.action";
	

		public UploadTruckTask(Context context,double lat,double lon, String start, String end,
				int type, String license, String weight, String width,
				String height, String length, String name, String phone) {
			super(context);
			// The user id comes from preferences again rather than from the activity's field, with
			// the same "1" fallback.
			this.userId = new SpUtils().getString(context,
					"key_user_id", "1");
			this.start = start;
			this.end = end;
			this.type = type;
			this.license = license;
			this.weight = weight;
			this.width = width;
			this.height = height;
			this.length = length;
			this.name = name;
			this.phone = phone;
			
			this.lat = lat;
			this.lon = lon;
		}
		
		/**
		 * Builds a new client each time with UTF-8 content and a 30-second limit on waiting for a
		 * pooled connection, on connecting, and on reading.
		 */
		private synchronized HttpClient getHttpClient() {
			final int CONNECTION_TIMEOUT = 30 * 1000;
			HttpParams httpParameters = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
			ConnManagerParams.setTimeout(httpParameters, CONNECTION_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters,
					CONNECTION_TIMEOUT);

			return new DefaultHttpClient(httpParameters);

		}
		
		@Override
		protected String doNetworkTask() {
			// One client per upload; its connection manager is shut down just before returning.
			httpClient = getHttpClient();
			httpContext = new BasicHttpContext();
			httpPost = new HttpPost(postUrl);
			Log.d(TAG, postUrl);
			CustomMultipartEntity multipartContent = new CustomMultipartEntity(
					new CustomMultipartEntity.ProgressListener() {

						public void transferred(long num) {
							// Converts bytes sent into a percentage of totalSize; for example,
							// 512000 of 1024000 bytes sends arg1 = 50, which the handler shows as
							// "正在提交50%".
							mHandler.obtainMessage(0,
									(int) ((((float) num / totalSize) * 100)),
									-1).sendToTarget();// 传递阶段性进度
						}
					});
			
			// No image is sent for a picture that does not decode (after a cancelled camera, say).
			Bitmap bitmap = ImagesUtils.scaleImg(filePath, 80);
			if (filePath != null && !"".equals(filePath) && bitmap != null) {
				//--------------------------上传图片----------------------------------------------------------------
				ByteArrayOutputStream photoBao = new ByteArrayOutputStream(); 

				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, photoBao);
				Log.d(TAG, photoBao.toByteArray().length / 1024 + "KB");

				// The part's file name is the last path segment, so ".../compass/photo_3.jpg" is
				// sent as "photo_3.jpg".
				ByteArrayBody byteArrayBody = new ByteArrayBody(
						photoBao.toByteArray(), filePath.substring(filePath
								.lastIndexOf("/") + 1));
				// Safe to recycle here because the JPEG bytes have already been copied into the
				// body.
				bitmap.recycle();
				multipartContent.addPart("image", byteArrayBody);
			}
			
			try {
				// Text fields use the platform default charset; the numeric type, lat and lon are
				// sent as their decimal string forms.
				multipartContent.addPart("userId", new StringBody(userId,
						Charset.defaultCharset()));
				multipartContent.addPart("start", new StringBody(start, Charset
						.defaultCharset()));
				multipartContent.addPart("end",
						new StringBody(end, Charset.defaultCharset()));
				multipartContent.addPart("type", new StringBody(type + "",
						Charset.defaultCharset()));
				multipartContent.addPart("license", new StringBody(license,
						Charset.defaultCharset()));
				multipartContent.addPart("weight", new StringBody(weight,
						Charset.defaultCharset()));
				multipartContent.addPart("width",
						new StringBody(width, Charset.defaultCharset()));
				multipartContent.addPart("height", new StringBody(height,
						Charset.defaultCharset()));
				multipartContent.addPart("length", new StringBody(length,
						Charset.defaultCharset()));
				multipartContent.addPart("name", new StringBody(name, Charset
						.defaultCharset()));
				multipartContent.addPart("phone", new StringBody(phone, Charset
						.defaultCharset()));
				
				multipartContent.addPart("lat", new StringBody(lat+"", Charset.defaultCharset()));
				multipartContent.addPart("lon", new StringBody(lon+"", Charset.defaultCharset()));
				
				
				// Measured after every part is added, so the progress percentage is relative to
				// the complete body.
				totalSize = multipartContent.getContentLength();
				Log.d(TAG, "上传内容大小：" + totalSize / 1024.0);

				httpPost.setEntity(multipartContent);
			} catch (UnsupportedEncodingException e1) {
				Log.d(TAG, "e:" + e1.getMessage());
				e1.printStackTrace();
				return null;
			}
			
			// Transport exceptions are only logged, leaving response null so the method returns
			// null.
			HttpResponse response = null;
			try {
				response = httpClient.execute(httpPost, httpContext);
			} catch (ClientProtocolException e1) {
				Log.d(TAG, "e1:" + e1.getMessage());
				e1.printStackTrace();
			} catch (IOException e1) {
				Log.d(TAG, "e2:" + e1.getMessage());
				e1.printStackTrace();
			}

			String serverResponse = null;

			if (response != null) {
				try {

					// Any status other than 200 leaves serverResponse null, which handleResult
					// reports as a network error.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						serverResponse = EntityUtils.toString(response
								.getEntity(), "UTF-8");
					}

				} catch (ParseException e) {
					Log.d(TAG, "e:" + e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					Log.d(TAG, "e:" + e.getMessage());
					e.printStackTrace();
				}
			}
			
			httpClient.getConnectionManager().shutdown();
			return serverResponse;
		}

		@Override
		protected void handleResult(String result) {
			
			if(result != null){
				Log.d(TAG, result);
				try {
					// Any reply containing the character "1" anywhere counts as success; every
					// other non-null reply shows the connection-failure toast.
					if (result.contains("1")) {
						AppDialog.confirm(PublishTruckActivity.this,
								new AppDialogWrap("发布成功") {

									@Override
									public void confirm() {
										// Returning RESULT_OK with key_is_refresh lets the calling
										// screen know a new listing exists.
										Intent data = new Intent();
										data.putExtra("key_is_refresh",
												true);
										setResult(RESULT_OK, data);
										finish();
									}

									@Override
									public void cancel() {
										
									}
								});
					}else{
						Toast.makeText(PublishTruckActivity.this, "连接失败", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log.d(TAG, "error:" + e.getMessage());		
					Log.d(TAG, "保存失败");
				}
			}else{
				// Reached for transport errors, encoding errors and non-200 replies alike.
				Toast.makeText(PublishTruckActivity.this, "网络异常", Toast.LENGTH_LONG).show();
				Log.d(TAG, "保存失败");
			}
		}
		
		/**
		 * Set in doNetworkTask before the request is sent; the progress callback divides by it.
		 */
		long totalSize = 0;

		/**
		 * Created when the task is constructed in publish on the UI thread, so progress messages
		 * posted from the network thread update the dialog on that thread.
		 */
		Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					showProgressDialog("正在提交" + msg.arg1 + "%");
				}
			}
		};

	}

}
