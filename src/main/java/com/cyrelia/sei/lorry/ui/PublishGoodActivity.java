/*
 * Collects a goods listing and posts it, with the device's last known location, as one multipart
 * request. The listing holds the route, cargo type, volume, weight, count, shipper name and phone,
 * validity date, truck type and an optional photo. Clicks go through onClick: the photo menu
 * starts the camera (request 4) or the gallery (request 5), and onActivityResult stores the
 * picture path in filePath and shows a preview, while the truck list and the date picker fill
 * their text views. publish() validates the fields and builds an UploadGoodTask, whose background
 * doNetworkTask sends the form and reports upload percentages through its Handler. handleResult
 * then either confirms success and finishes with RESULT_OK plus key_is_refresh, or shows a failure
 * toast.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.cyrelia.sei.lorry.MyApplication;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.HttpWebService;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.AppDialogWrap;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.CustomMultipartEntity;
import com.cyrelia.sei.lorry.util.ImagesUtils;
import com.cyrelia.sei.lorry.util.MenuUtils;
import com.cyrelia.sei.lorry.util.PhoneUtils;
import com.cyrelia.sei.lorry.util.SdCardUtils;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.cyrelia.sei.lorry.util.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.regex.Pattern;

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

/**
 * 发布货源
 */
public class PublishGoodActivity extends Activity implements View.OnClickListener {


	View back;
	View publish;
	TextView truckTypeTV;
	EditText startET;

	EditText endET;
	EditText goodTypeET;
	EditText goodCountTE;
	
	EditText goodVolumeET;
	EditText goodWeightET;

	EditText sendNameET;
	EditText sendNumET;
	TextView validTimeTV;
	
	EditText realNameET;
	EditText idNumET;
	
	View selectImg;
	ImageView goodIV;
	/**
	 * Path of the chosen picture, shared by the image menu, the preview in onActivityResult and
	 * the upload task; null or empty means no image is attached.
	 */
	String filePath;
	
	final String TAG = "TAG";
	/**
	 * Analytics calls come in pairs: onResume reports to MobclickAgent and onPause closes that
	 * session.
	 */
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
		setContentView(R.layout.publish_good);
		initViews();
	}

	/**
	 * 初始化UI
	 */
	private void initViews() {
		back = findViewById(R.id.back);
		publish = findViewById(R.id.publish);
		truckTypeTV = (TextView) findViewById(R.id.truck_type);
		
		startET = (EditText) findViewById(R.id.start);
		endET = (EditText) findViewById(R.id.end);
		goodTypeET = (EditText) findViewById(R.id.good_type);
		goodCountTE = (EditText) findViewById(R.id.good_count);
		
		goodVolumeET = (EditText) findViewById(R.id.good_volume);
		goodWeightET = (EditText) findViewById(R.id.good_weight);
		
		sendNameET = (EditText) findViewById(R.id.send_name);
		sendNumET = (EditText) findViewById(R.id.send_phone);
		validTimeTV = (TextView) findViewById(R.id.valid_time);
		
		realNameET = (EditText) findViewById(R.id.real_name);
		idNumET = (EditText) findViewById(R.id.id_num);
		
		selectImg = findViewById(R.id.select_image);
		goodIV = (ImageView) findViewById(R.id.image);
		
		// All clickable views share this activity as their listener, and onClick dispatches on the
		// view id, so any id registered here needs a matching case there.
		selectImg.setOnClickListener(this);
		
		
		back.setOnClickListener(this);
		publish.setOnClickListener(this);
		truckTypeTV.setOnClickListener(this);
		validTimeTV.setOnClickListener(this);
	}

	/**
	 * Only RESULT_OK is handled. A cancelled camera still leaves filePath on the name chosen in
	 * takePhoto, because that name was set before launch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( resultCode  == Activity.RESULT_OK){
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			
			switch (requestCode) {
			// Request 4 is the camera, which wrote to the filePath set in takePhoto. A non-zero
			// degree from readPictureDegree makes writeToFile rewrite the file, bounded by the
			// screen width, before the preview is made.
			case 4:
				if(!TextUtils.isEmpty(filePath)){
					int degree = ImagesUtils.readPictureDegree(filePath);
					if(degree != 0){
						ImagesUtils.writeToFile(degree, filePath, screenWidth);
					}
					goodIV.setImageBitmap(ImagesUtils.scaleImg(filePath, 80));
				}
				
				break;
			case 5:
				// Gallery request 5 returns a content Uri, which is resolved to a file path
				// through the MediaStore DATA column so the upload can later read it as a file.
				Uri selectedImage = data.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(	selectedImage, filePathColumn,null, null, null);
				// Without a cursor, a row or a path column the pick is skipped.
				if(cursor != null){
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if(cursor.moveToFirst() && columnIndex >= 0){
						filePath = cursor.getString(columnIndex);
					}
					cursor.close();
				}
				
				// If the query gave no path, the preview uses whatever filePath held before.
				goodIV.setImageBitmap(ImagesUtils.scaleImg(filePath, 80));
				
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * The picked image comes back to onActivityResult under request code 5.
	 */
	private void selectFromGallery() {
		Intent i = new Intent(Intent.ACTION_PICK, 
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
		startActivityForResult(i, 5);
	}

	/**
	 * The photo is written into a "compass" folder on external storage and named from the current
	 * file count. With 3 files present the new photo is photo_3.jpg, and a newly created folder
	 * gives photo_0.jpg. If the folder can't be created or listed, nothing is launched and no
	 * message is shown.
	 */
	private void takePhoto() {
		if(SdCardUtils.exists()){
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file;
			File folder = new File(Environment.getExternalStorageDirectory(), "compass");
			
			if(!folder.exists()){
				if(folder.mkdir()){
					File[] files = folder.listFiles();
					if(files != null){
						String fileName = "photo_" + files.length + ".jpg";
						file = new File(folder, fileName);
						filePath = file.getPath();

						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
						startActivityForResult(intent, 4);
					}
				}
			}else{
				File[] files = folder.listFiles();
				if(files != null){
					String fileName = "photo_" + files.length + ".jpg";
					
					file = new File(folder, fileName);
					filePath = file.getPath();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(intent, 4);
				}
			}
		}else{
			// Without external storage no capture is attempted.
			Toast.makeText(this, "请插入SD卡", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A three-choice menu; the cancel choice also discards any chosen picture by emptying filePath
	 * and clearing the preview.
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
				filePath = "";
				goodIV.setImageBitmap(null);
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
			// The dialog does not block, so this assignment stores -1. The real index is written
			// to selectedTruck later by the list's click listener.
			selectedTruck = showTruckTypeDialog(R.array.truck_type, truckTypeTV);
			break;
		case R.id.valid_time:
			showDateDialog(validTimeTV);
			break;
		case R.id.publish:
			publish();
			break;
		default:
			break;
		}
	}

	/**
	 * Row index into R.array.truck_type, -1 until a row is picked. publish() rejects negative
	 * values, and the upload sends the index itself as truckType.
	 */
	int selectedTruck = -1;
	/**
	 * 显示车辆类型下拉框
	 * @param arrayId
	 * @param textView
	 */
	private int showTruckTypeDialog(int arrayId, final TextView textView) {
		// Opening the list clears the previous choice and its text first, so dismissing the dialog
		// without picking leaves the truck type unset and publish() asks for it again.
		selectedTruck = -1;
		textView.setText("");
		final Dialog listDialog = new Dialog(this, R.style.MyDialogStyle);
		View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
		ListView popList = (ListView) view.findViewById(R.id.pop_list);
		
		final String[] items = getResources().getStringArray(arrayId);
		popList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
		listDialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		listDialog.setCanceledOnTouchOutside(true);
		listDialog.setCancelable(true);

		popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				listDialog.dismiss();
				textView.setText(items[position]);
				selectedTruck = position;
			}
		});
		// The dialog is created fresh on each call, so it is not yet showing and gets shown.
		if (!listDialog.isShowing()) {
			listDialog.show();
		} else {
			listDialog.dismiss();
		}
		
		return selectedTruck;
	}

	
	
	/**
	 * The picker starts at today's date. Its month is zero-based like Calendar.MONTH and is passed
	 * unchanged to TimeUtils.formatDate.
	 */
	private void showDateDialog(final TextView textView) {
		final Calendar calendar = Calendar.getInstance();

		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				textView.setText(TimeUtils.formatDate(year, monthOfYear, dayOfMonth));
			}
		};

		DatePickerDialog dialog = new DatePickerDialog(this, dateListener,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with a toast. The order is
	 * location, validity date, route, cargo type, volume, weight, truck type, shipper name and
	 * phone, phone format, then numeric volume and weight. Goods count, real name and ID number
	 * are not checked and may be sent empty.
	 */
	private void publish() {
		String start = startET.getEditableText().toString().trim();
		String end = endET.getEditableText().toString().trim();
		String goodType = goodTypeET.getEditableText().toString().trim();
		String goodVolume = goodVolumeET.getEditableText().toString().trim();
		String goodWeight = goodWeightET.getEditableText().toString().trim();
		String goodCount = goodCountTE.getEditableText().toString().trim();
		String sendName = sendNameET.getEditableText().toString().trim();
		String sendNum = sendNumET.getEditableText().toString().trim();
		String realName = realNameET.getEditableText().toString().trim();
		String idNum = idNumET.getEditableText().toString().trim();
		
		String validTime = validTimeTV.getText().toString();
		
		BDLocation myLocation = MyApplication.getLastKnownLocation();
		// A null location counts as unknown, as do coordinates below 1, such as 0.0 from a
		// location with no fix.
		if (myLocation == null || myLocation.getLatitude() < 1 || myLocation.getLongitude() < 1) {
			Toast.makeText(this, "暂无法定位您的位置", Toast.LENGTH_LONG).show();
			return;
		}
		
		// An empty text means no date was picked in the date dialog.
		if("".equals(validTime) || "".equals(validTime)){
			Toast.makeText(this, "请输入有效时间", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The date is rejected when TimeUtils.isDateNowAfter reports true for it.
		if(TimeUtils.isDateNowAfter(validTime)){
			Toast.makeText(this, "有效时间输入错误", Toast.LENGTH_SHORT).show();
			return;
		}
	
		if("".equals(start) || "".equals(end)){
			Toast.makeText(this, "请输入出发地和目的地", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(goodType)){
			Toast.makeText(this, "请填写货物类型", Toast.LENGTH_SHORT).show();
			return;
		}
		if(TextUtils.isEmpty(goodVolume)){
			Toast.makeText(this, "请填写货物体积", Toast.LENGTH_SHORT).show();
			return;
		}
		if(TextUtils.isEmpty(goodWeight)){
			Toast.makeText(this, "请填写货物质量", Toast.LENGTH_SHORT).show();
			return;
		}
		if(selectedTruck < 0){
			Toast.makeText(this, "请填写车型要求", Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		
		
		if("".equals(sendName) || "".equals(sendNum)){
			Toast.makeText(this, "请完善发货人信息", Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		
		if(!PhoneUtils.isMobileNO(sendNum)){
			Toast.makeText(this, "手机号输入错误", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Volume and weight must parse as positive floats. "0" and "-2" get their own toasts,
		// while "abc" throws NumberFormatException and reaches the general format message. The
		// original strings, not the parsed numbers, are what gets uploaded.
		try {
			float volume = Float.parseFloat(goodVolume);
			if(volume <= 0){
				Toast.makeText(this, "货物体积填写错误", Toast.LENGTH_SHORT).show();
				return;
			}
			
			float weight = Float.parseFloat(goodWeight);
			if(weight <= 0){
				Toast.makeText(this, "货物重量填写错误", Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (Exception e) {
			Toast.makeText(this, "数据格式填写错误", Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		

		
		
		// The coordinates passed here are the ones checked above, so the upload carries the
		// location seen at validation time.
		UploadGoodTask task = new UploadGoodTask(
				PublishGoodActivity.this, 
				myLocation.getLatitude(), 
				myLocation.getLongitude(),
				start,
				end,
				goodType,
				goodVolume,
				goodWeight,
				goodCount,
				validTime,
				sendName, 
				sendNum, 
				realName, 
				idNum, 
				selectedTruck
		);
		// The progress dialog opens before execute so it is visible while the request runs;
		// mHandler later replaces its text with percentages.
		task.showProgressDialog("正在提交");
		task.execute();
	}
	
	/**
	 * The length picks the pattern: 15 characters use the all-digit form, 18 characters allow a
	 * final digit or X, and any other length returns false without compiling a regex. Both
	 * patterns include a month group from 00 to 12 and a day group up to 31.
	 */
	public Boolean isValidID(String idNum) {
        String regEx = "";
        if(idNum.length()==15)
            regEx="^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}$";
        else if(idNum.length()==18)
            regEx="^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9]|X)$";
        else
            return false;
        return Pattern.compile(regEx).matcher(idNum).matches();
    }
	
	
	/**
	 * Uploads one listing in the background. The constructor captures the validated strings,
	 * doNetworkTask sends them as multipart form parts and returns the response body or null, and
	 * handleResult interprets that value.
	 */
	class UploadGoodTask extends AsyncNetworkTask<String> {
		String postUrl = HttpWebService.SERVER + "hzc_message.action";
		HttpClient httpClient;
		HttpContext httpContext;
		HttpPost httpPost;
		/**
		 * Byte count of the whole multipart body, set just before the request so the progress
		 * listener can turn bytes sent into a percentage.
		 */
		long totalSize = 0;
		String userId;
		double lat;
		double lon;

		String start;
		String end;
		String goodType;
		String goodVolume;
		String goodWeight;
		String goodCount;
		String sendName;
		String sendNum;
		String realName;
		String validTime;
		String idNum;
		int truckType;

		public UploadGoodTask(Context context, double lat, double lon, String start, String end, String goodType, String goodVolume, String goodWeight, String goodCount,
				String validTime, String sendName, String sendNum, String realName, String idNum,
				int truckType) {
			super(context);
			// Uses the stored user id, or "1" when none has been saved.
			userId = new SpUtils().getString(context, "key_user_id", "1");

			this.start = start;
			this.end = end;
			this.goodType = goodType;
			this.goodVolume = goodVolume;
			this.goodWeight = goodWeight;
			this.goodCount = goodCount;
			this.sendName = sendName;
			this.sendNum = sendNum;
			this.realName = realName;
			this.validTime = validTime;
			this.idNum = idNum;
			this.truckType = truckType;
			this.lat = lat;
			this.lon = lon;
		
		}

		/**
		 * Each call builds a new client with 30-second limits on pool wait, connect and socket
		 * read. doNetworkTask shuts its connection manager down after the request.
		 */
		private  synchronized HttpClient getHttpClient() {
			HttpParams httpParameters = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(httpParameters, org.apache.http.protocol.HTTP.UTF_8);
			ConnManagerParams.setTimeout(httpParameters, 30000);
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			return new DefaultHttpClient(httpParameters);
		}

		@Override
		protected String doNetworkTask() {
			String serverResponse = null;
			httpClient = getHttpClient();
			httpContext = new BasicHttpContext();
			httpPost = new HttpPost(postUrl);

			Log.d(TAG, postUrl);
			
			CustomMultipartEntity multipartContent;
			// The listener runs on the worker thread while bytes are written and posts what=0
			// messages with the percentage as arg1. For example, 51200 of 204800 bytes gives 25.
			// mHandler turns these into dialog text.
			multipartContent = new CustomMultipartEntity(
					new CustomMultipartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// 动态设置进度
							mHandler.obtainMessage(0, (int) (((float) num / totalSize) * 100), -1).sendToTarget();
						}
					});

			// 上传货物图片
			// No image is sent for a picture that does not decode (after a cancelled camera, say).
			Bitmap bitmap = ImagesUtils.scaleImg(filePath, 80);
			// The image is rescaled and recompressed as quality-100 JPEG rather than sent as the
			// raw file. The part's file name is the text after the last slash, e.g. photo_3.jpg,
			// and the bitmap is recycled once its bytes are copied out.
			if(filePath != null && !"".equals(filePath) && bitmap != null){
				ByteArrayOutputStream photoBao = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, photoBao);
				Log.d(TAG, "" + (photoBao.toByteArray().length/1024) + "KB");
				
				ByteArrayBody byteArrayBody = new ByteArrayBody(photoBao.toByteArray(),
						filePath.substring(filePath.lastIndexOf("/")+1));
				bitmap.recycle();
				multipartContent.addPart("image", byteArrayBody);
			}
			
			try {
				// Each form field is sent as text in the default charset; truckType, lat and lon
				// become strings by concatenation.
				multipartContent.addPart("userId", new StringBody(userId, Charset.defaultCharset()));
				
				multipartContent.addPart("start", new StringBody(start, Charset.defaultCharset()));
				multipartContent.addPart("end", new StringBody(end, Charset.defaultCharset()));
				multipartContent.addPart("goodType", new StringBody(goodType, Charset.defaultCharset()));
				multipartContent.addPart("goodVolume", new StringBody(goodVolume, Charset.defaultCharset()));
				multipartContent.addPart("goodWeight", new StringBody(goodWeight, Charset.defaultCharset()));
				multipartContent.addPart("goodCount", new StringBody(goodCount, Charset.defaultCharset()));
				
				multipartContent.addPart("sendName", new StringBody(sendName, Charset.defaultCharset()));
				multipartContent.addPart("sendNum", new StringBody(sendNum, Charset.defaultCharset()));
				multipartContent.addPart("realName", new StringBody(realName, Charset.defaultCharset()));
				multipartContent.addPart("idNum", new StringBody(idNum, Charset.defaultCharset()));
				multipartContent.addPart("truckType", new StringBody("" + truckType, Charset.defaultCharset()));


				multipartContent.addPart("lat", new StringBody(lat + "", Charset.defaultCharset()));
				multipartContent.addPart("lon", new StringBody(lon + "", Charset.defaultCharset()));
				
				multipartContent.addPart("validTime", new StringBody(validTime, Charset.defaultCharset()));

				// totalSize has to be set before execute, because the listener divides by it while
				// the body is written.
				totalSize = multipartContent.getContentLength();
				Log.d(TAG, "上传内容大小：" + totalSize / 1024.0);

				httpPost.setEntity(multipartContent);
				
				HttpResponse response = null;
				// Protocol and I/O errors are only logged, leaving response null so the method
				// ends up returning null.
				try {
					response = httpClient.execute(httpPost, httpContext);
				} catch (ClientProtocolException e1) {
					Log.d(TAG, "e1:" + e1.getMessage());
					e1.printStackTrace();
				} catch (IOException e2) {
					Log.d(TAG, "e2:" + e2.getMessage());
					e2.printStackTrace();
				}

				// Only a 200 status has its body read as UTF-8; any other status also yields null.
				if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try {
						serverResponse = EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);
					} catch (ParseException e) {
						Log.d(TAG, "e:" + e.getMessage());
						e.printStackTrace();
					} catch (IOException e) {
						Log.d(TAG, "e:" + e.getMessage());
						e.printStackTrace();
					}
				}

			} catch (UnsupportedEncodingException e1) {
				Log.d(TAG, "e:" + e1.getMessage());
				e1.printStackTrace();
			}
			// Runs after success and after the caught failures alike, releasing the client's
			// connections.
			httpClient.getConnectionManager().shutdown();
			return serverResponse;
		}

		/**
		 * The Handler is created with the task, which publish() builds on the UI thread, so its
		 * messages are handled there and can update the progress dialog.
		 */
		Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					showProgressDialog("正在提交" + msg.arg1 + "%");
					break;

				default:
					break;
				}
			}
		};

		@Override
		protected void handleResult(String result) {
			// Null means the request failed or returned a non-200 status, which is shown as a
			// network error.
			if (result != null) {
				Log.d(TAG, result);

				try {
					// Any response containing the character 1 counts as success. The confirm
					// button returns RESULT_OK with key_is_refresh set to true and closes the
					// activity.
					if (result.contains("1")) {
						AppDialog.confirm(PublishGoodActivity.this, new AppDialogWrap("发布成功") {
							
							@Override
							public void confirm() {
								Intent data = new Intent();
								data.putExtra("key_is_refresh", true);
								PublishGoodActivity.this.setResult(Activity.RESULT_OK, data);
								
								PublishGoodActivity.this.finish();
							}
							
							@Override
							public void cancel() {
								
							}
						});
					}else {
						// Any other response shows a connection failure and leaves the form filled
						// in for another try.
						Toast.makeText(PublishGoodActivity.this, "连接失败", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log.d(TAG, "error:" + e.getMessage());
					Log.d(TAG, "保存失败");
				}
			} else {
				Toast.makeText(PublishGoodActivity.this, "网络异常", Toast.LENGTH_LONG).show();
				Log.d(TAG, "保存失败");
			}
		}
	}
}
