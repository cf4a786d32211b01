/*
 * Collects truck details from form fields and a purchase-date picker, adds the account details
 * passed in the launching Intent, and posts them all as one multipart request to the server's
 * register action. A click on the register button runs register(), which reads the fields and
 * starts a RegisterTask. The task's doNetworkTask builds and sends the body, reporting upload
 * percentage through its Handler, and hands the response text to handleResult. On a success flag
 * the returned ids and credentials are saved with SpUtils and the main page opens; other outcomes
 * show a dialog or toast. Analytics session tracking follows onResume and onPause.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.HttpWebService;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.CustomMultipartEntity;
import com.cyrelia.sei.lorry.util.ImagesUtils;
import com.cyrelia.sei.lorry.util.PhoneUtils;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.cyrelia.sei.lorry.util.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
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
import org.json.JSONObject;

public class RegisteTruckActivity extends Activity implements View.OnClickListener {
	View back, register;
	EditText fadongjiET, truckLengthET, truckWidthET, truckHeightET,
			truckWeightET, pinpaiET, xinghaoET, yanseET, chejiaET;
	TextView riqiTV;
	final String TAG = "TAG";
	DatePickerDialog dpd;
	/**
	 * Read from the launching Intent's "key_flag_reg" extra, and false when that extra is absent.
	 */
	boolean regFlag = false;
	/**
	 * Kept from onCreate so register() can read the account extras later, which means it must be
	 * assigned before any click is handled.
	 */
	Intent data;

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
		setContentView(R.layout.reg_truck);
		data = getIntent();
		// getIntent() is stored before initViews wires the listeners, so data is set before
		// register() can first run.
		regFlag = data.getBooleanExtra("key_flag_reg", false);
		initViews();
	}

	private void initViews() {
		back = findViewById(R.id.back);
		register = findViewById(R.id.register);
		truckHeightET = (EditText) findViewById(R.id.truck_height);
		truckWeightET = (EditText) findViewById(R.id.truck_weight);
		truckLengthET = (EditText) findViewById(R.id.truck_length);
		pinpaiET = (EditText) findViewById(R.id.pinpai);
		xinghaoET = (EditText) findViewById(R.id.xinghao);
		truckWidthET = (EditText) findViewById(R.id.truck_width);
		yanseET = (EditText) findViewById(R.id.yanse);
		fadongjiET = (EditText) findViewById(R.id.fadongji);
		chejiaET = (EditText) findViewById(R.id.chejia);
		riqiTV = (TextView) findViewById(R.id.goumai);
		riqiTV.setOnClickListener(this);
		back.setOnClickListener(this);
		register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.goumai:
			setBuyDate();
			break;
		case R.id.register:
			register();
			break;
		default:
			break;
		}
	}

	/**
	 * The date text is cleared first, so closing the dialog without choosing leaves riqi empty and
	 * it is posted as an empty string. The dialog is built once, starting on today's date, and the
	 * same instance is shown on later clicks.
	 */
	void setBuyDate() {
		riqiTV.setText("");
		if (dpd == null) {
			DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					// monthOfYear is zero-based (January is 0), the same as the Calendar.MONTH
					// value used to seed the dialog, and it reaches TimeUtils.formatDate
					// unchanged.
					riqiTV.setText(TimeUtils.formatDate(year, monthOfYear,
							dayOfMonth));
					dpd.dismiss();
				}
			};
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			dpd = new DatePickerDialog(this, dateSetListener, year, month, day);
		}
		dpd.show();
	}

	/**
	 * No field is validated: each entry is trimmed and sent as is, so a blank field goes to the
	 * server as an empty string.
	 */
	private void register() {
		String pinpai = pinpaiET.getEditableText().toString().trim();
		String xinghao = xinghaoET.getEditableText().toString().trim();
		String width = truckWidthET.getEditableText().toString().trim();
		String height = truckHeightET.getEditableText().toString().trim();
		String length = truckLengthET.getEditableText().toString().trim();
		String weight = truckWeightET.getEditableText().toString().trim();
		String chejia = chejiaET.getEditableText().toString().trim();
		String yanse = yanseET.getEditableText().toString().trim();
		String fadongji = fadongjiET.getEditableText().toString().trim();
		String riqi = riqiTV.getText().toString();

		String phone = data.getStringExtra("key_user");
		String pwd = data.getStringExtra("key_pwd");
		String chepai = data.getStringExtra("key_car_num");
		String nickname = data.getStringExtra("key_nick_name");
		String realname = data.getStringExtra("key_real_name");
		// -1 is used when the launching Intent carries no "key_yunying" extra.
		int yunying = data.getIntExtra("key_yunying", -1);
		String imgpath = data.getStringExtra("key_img_path");
		String deviceId = PhoneUtils.getDeviceId(this);
		RegisterTask task = new RegisterTask(this, nickname, realname, phone, pwd, imgpath,chepai, pinpai, xinghao, yanse, fadongji, riqi, length, width, height, weight, yunying, chejia, deviceId);
		// The progress dialog is shown before execute and is later retitled with upload
		// percentages by the task's Handler.
		task.showProgressDialog("正在注册...");
		task.execute();
	}

	/**
	 * Holds a copy of every form and account value, so edits made after the click do not change
	 * what gets posted.
	 */
	public class RegisterTask extends AsyncNetworkTask<String> {
		String postUrl = HttpWebService.SERVER + "register.action";
		String nickName, realName, phone, pwd, filePath, chepai;
		String pinpai, xinghao, yanse, fadongji, riqi, length, width, height;
		String weight, chejia, deviceId;
		int yunying;
		HttpClient httpClient;
		HttpContext httpContext;
		HttpPost httpPost;
		/**
		 * Set only after all parts are added, just before the request runs, so the progress
		 * listener divides by the full body length.
		 */
		long totalSize = 0;
		// Shows the upload percentage reported by the multipart entity
		Handler mHandler = new Handler() {
			// arg1 carries the whole-number percentage computed in the progress listener, and what
			// 0 is the only message handled.
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0:
					showProgressDialog("正在注册" + msg.arg1 + "%");
					break;
				default:
					break;
				}
			}
		};

		public RegisterTask(Context context, String nickName, String realName, String phone, String pwd, String filePath,
				String chepai, String pinpai, String xinghao, String yanse,
				String fadongji, String riqi, String length, String width,
				String height, String weight, int yunying, String chejia,
				String deviceId) {
			super(context);
			this.nickName = nickName;
			this.realName = realName;
			this.phone = phone;
			this.pwd = pwd;
			this.filePath = filePath;
			this.chepai = chepai;
			this.pinpai = pinpai;
			this.xinghao = xinghao;
			this.yanse = yanse;
			this.fadongji = fadongji;
			this.riqi = riqi;
			this.length = length;
			this.width = width;
			this.height = height;
			this.yunying = yunying;
			this.weight = weight;
			this.chejia = chejia;
			this.deviceId = deviceId;
		}

		/**
		 * Builds a new client on every call. The connection manager waits up to 30 s for a
		 * connection, connect and socket reads each time out after 40 s, and expect-continue sends
		 * the headers and waits for 100 Continue before sending the body.
		 */
		private synchronized HttpClient getHttpClient() {
			final HttpParams httpParams = new BasicHttpParams();

			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(httpParams, true);
			ConnManagerParams.setTimeout(httpParams, 30000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 40000);
			HttpConnectionParams.setSoTimeout(httpParams, 40000);
			return new DefaultHttpClient(httpParams);
		}

		@Override
		protected String doNetworkTask() {
			httpClient = getHttpClient();
			httpContext = new BasicHttpContext();
			httpPost = new HttpPost(postUrl);
			Log.d(TAG, postUrl);
			CustomMultipartEntity multipartContent = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
				public void transferred(long num) {
					// The cast to float keeps the ratio from being truncated to 0. For example,
					// num 51200 of totalSize 204800 gives 0.25 × 100 = 25, which shows as
					// "正在注册25%".
					mHandler.obtainMessage(0, (int) (((float) num / totalSize) * 100), -1).sendToTarget();
				}
			});
			// No image is sent for a picture that does not decode (after a cancelled camera, say).
			Bitmap bitmap = ImagesUtils.scaleImg(filePath, 80);
			// The file name of the image part is the text after the last slash, so
			// "/sdcard/DCIM/a.jpg" gives "a.jpg". A path with no slash gives lastIndexOf -1, plus
			// 1 is 0, and the whole path is used.
			if (filePath != null && !"".equals(filePath) && bitmap != null) {
				ByteArrayOutputStream photoBao = new ByteArrayOutputStream();
				// The bitmap already scaled by ImagesUtils is encoded at JPEG quality 100, and the
				// logged size is in whole kilobytes.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, photoBao);
				Log.d(TAG, photoBao.toByteArray().length / 1024 + "KB");
				ByteArrayBody byteArrayBody = new ByteArrayBody(
						photoBao.toByteArray(), filePath.substring(filePath.lastIndexOf("/") + 1));
				// Recycled only after its bytes have been copied into byteArrayBody.
				bitmap.recycle();
				multipartContent.addPart("image", byteArrayBody);
			}
			String serverResponse = null;
			try {
				// Text parts use the platform default charset, while the client's content charset
				// is set to UTF-8.
				multipartContent.addPart("phone", new StringBody(phone, Charset.defaultCharset()));
				multipartContent.addPart("password",new StringBody(pwd, Charset.defaultCharset()));
				multipartContent.addPart("nickName", new StringBody(nickName, Charset.defaultCharset()));
				multipartContent.addPart("chepai", new StringBody(chepai, Charset.defaultCharset()));
				// Sent as decimal text, which is "-1" when the Intent had no value.
				multipartContent.addPart("yunying", new StringBody(yunying + "", Charset.defaultCharset()));
				multipartContent.addPart("registTime", new StringBody(TimeUtils.getCurrentTime(), Charset.defaultCharset()));
				// The channel is read from preferences and is an empty string when none was saved.
				String channel = new SpUtils().getString(RegisteTruckActivity.this, "key_channel", "");
				multipartContent.addPart("channel", new StringBody(channel, Charset.defaultCharset()));
				multipartContent.addPart("pinpai", new StringBody(pinpai, Charset.defaultCharset()));
				multipartContent.addPart("xinghao", new StringBody(xinghao, Charset.defaultCharset()));
				multipartContent.addPart("yanse", new StringBody(yanse, Charset.defaultCharset()));
				multipartContent.addPart("fadongji", new StringBody(fadongji, Charset.defaultCharset()));
				multipartContent.addPart("chejia", new StringBody(chejia, Charset.defaultCharset()));
				multipartContent.addPart("riqi", new StringBody(riqi, Charset.defaultCharset()));
				multipartContent.addPart("length", new StringBody(length, Charset.defaultCharset()));
				multipartContent.addPart("width", new StringBody(width, Charset.defaultCharset()));
				multipartContent.addPart("height", new StringBody(height, Charset.defaultCharset()));
				multipartContent.addPart("weight", new StringBody(weight, Charset.defaultCharset()));
				multipartContent.addPart("realName", new StringBody(realName, Charset.defaultCharset()));
				multipartContent.addPart("deviceId", new StringBody(deviceId, Charset.defaultCharset()));
				// Measured after the last part is added, so upload percentages cover the image and
				// every text field.
				totalSize = multipartContent.getContentLength();
				Log.d(TAG, "上传内容大小：" + (double) totalSize / 1024);
				httpPost.setEntity(multipartContent);
				HttpResponse response = null;
				try {
					// Protocol and I/O failures are logged and leave response null, and the method
					// then returns null.
					response = httpClient.execute(httpPost, httpContext);
				} catch (ClientProtocolException e1) {
					Log.d(TAG, "e1:" + e1.getMessage());
					e1.printStackTrace();
				} catch (IOException e1) {
					Log.d(TAG, "e2:" + e1.getMessage());
					e1.printStackTrace();
				}
				if (response != null) {
					try {
						final int statusCode = response.getStatusLine().getStatusCode();
						// Any status other than 200 leaves serverResponse null, which handleResult
						// reports as a network error.
						if (statusCode == HttpStatus.SC_OK) {
							serverResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
						}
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
			// Reached after all the catches above, so the connection manager of this single-use
			// client is shut down whether the request succeeded or failed.
			httpClient.getConnectionManager().shutdown();
			return serverResponse;
		}

		@Override
		protected void handleResult(String result) {
			if (result != null) {
				Log.d(TAG, result + result.length());
				try {
					JSONObject obj = new JSONObject(result);
					int flag = obj.getInt("flag");
					if (flag == -1) {
						AppDialog.alert(RegisteTruckActivity.this, "用户已存在");
					} else if (flag == 1) {
						showToast("注册成功");
						String carId = obj.getString("carid");
						String userId = obj.getString("userid");
						Log.d(TAG, carId);
						// Stores the server ids together with the phone and password that were
						// sent, and sets key_login_refresh to true before the main page opens.
						new SpUtils().setString(RegisteTruckActivity.this,"key_car_id", carId);
						new SpUtils().setString(RegisteTruckActivity.this,"key_user_id", userId);
						new SpUtils().setString(RegisteTruckActivity.this,"key_user", phone);
						new SpUtils().setString(RegisteTruckActivity.this,"key_pwd", pwd);
						new SpUtils().setBoolean(RegisteTruckActivity.this,"key_login_refresh", true);
						Intent intent = new Intent(RegisteTruckActivity.this,MainPageActivity.class);
						// CLEAR_TOP reuses a MainPageActivity already in the task and removes the
						// activities above it. finish() then also closes this screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					} else {
						showToast("连接失败");
					}
				} catch (Exception e) {
					Log.d(TAG, "error:" + e.getMessage());
					showToast("数据异常");
					Log.d(TAG, "保存失败");
				}
			} else {
				showToast("网络异常");
				Log.d(TAG, "保存失败");
			}
		}
	}

	/**
	 * Shared by both the activity and RegisterTask, and shows each message for the long duration.
	 */
	void showToast(String msg) {
		Toast.makeText(RegisteTruckActivity.this, msg, Toast.LENGTH_LONG).show();
	}
}
