/*
 * Logs a user in with a mobile number and password, and sends device model and the last known
 * location along with the request. While the screen is in the foreground, a location listener
 * keeps the longitude, latitude and address fields up to date. login() validates the input,
 * switches the ViewSwitcher to its next child and runs LoginTask. Every failure path in LoginTask
 * switches it back; success stores the user id, car id, credentials and a refresh flag through
 * SpUtils and finishes. An UpdateManager receiver registered in onCreate is unregistered before
 * the request or in onDestroy, whichever comes first.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.cyrelia.sei.lorry.MyApplication;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.tool.UpdateManager;
import com.cyrelia.sei.lorry.util.DialogUtils;
import com.cyrelia.sei.lorry.util.PhoneUtils;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener {
	EditText userET, pwdET;
	View loginView;
	/**
	 * LoginAddress, longitude and latitude stay null until the first location fix, so an early
	 * login sends nulls.
	 */
	String LoginAddress;
	String longitude;
	String latitude; 
	/**
	 * Set to null after unregistering, so a later login or onDestroy does not unregister it a
	 * second time.
	 */
	UpdateManager manager = null;
	private BDLocationListener locationListener = null;

	ViewSwitcher switcher;
	String TAG = "TAG";

	// 开始定位并注册定位监听器
	@Override
	protected void onResume() {
		// Location starts on every resume and stops in onPause; the single listener instance is
		// reused each time.
		MyApplication.startLocation();
		Log.d(TAG, "login:onResume...");
		if (locationListener == null) {
			locationListener = new LocationListener();
		}
		MyApplication.getInstance().registerLocationListener(locationListener);
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		MyApplication.stopLocation();
		Log.d(TAG, "login:onPause...");
		if (locationListener != null) {
			MyApplication.getInstance().unregisterLocationListener(
					locationListener);
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login);

		switcher = (ViewSwitcher) this.findViewById(R.id.view_switcher);
		loginView = this.findViewById(R.id.login);
		userET = (EditText) this.findViewById(R.id.login_user_edit);
		pwdET = (EditText) this.findViewById(R.id.login_passwd_edit);
		userET.setText(new SpUtils().getString(this, "key_user", ""));
		this.findViewById(R.id.regist).setOnClickListener(this);
		this.findViewById(R.id.forget_pwd).setOnClickListener(this);
		this.findViewById(R.id.back).setOnClickListener(this);
		loginView.setOnClickListener(this);// 用户登录
		manager = new UpdateManager(this);
		manager.registerReciver();
	}
	
	 /**
	  * Returns JSON with "mac" and "device_id". device_id falls back to the MAC when empty, then
	  * to ANDROID_ID. Any exception, such as a missing phone-state permission, returns null.
	  */
	 public String getDeviceInfo(Context context) {
	        try{
	            org.json.JSONObject json = new org.json.JSONObject();
	            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
	                    .getSystemService(Context.TELEPHONY_SERVICE);
	            String device_id = tm.getDeviceId();
	            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	            
	            String mac = wifi.getConnectionInfo().getMacAddress();
	            json.put("mac", mac);
	            
	            if( TextUtils.isEmpty(device_id) ){
	                device_id = mac;
	            }
	            
	            if( TextUtils.isEmpty(device_id) ){
	                device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);             
	            }
	            
	            json.put("device_id", device_id);
	            
	            return json.toString();
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        return null;
	    }

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy...");
		if (manager != null) {
			manager.unRegisterReceiver();
			manager = null;
		}
		super.onDestroy();
	}

	private void login() {
		// 身份验证
		String user = userET.getEditableText().toString();
		String pwd = pwdET.getEditableText().toString();
		String phone_type=android.os.Build.MODEL;

		// Checks run in order (empty user, number format, empty password), and only the first
		// failure is reported.
		if (user != null && !user.equals("")) {
			if (!PhoneUtils.isMobileNO(user)) {
				DialogUtils.alert(this, R.drawable.login_error_icon,
						R.string.alert, "用户名应为手机号！", R.string.ok, null);
			} else {
				if (pwd != null && !pwd.equals("")) {
					// 卸载接收器
					if (manager != null) {
						manager.unRegisterReceiver();
						manager = null;
					}
					// The switch happens before the task starts; each error branch in handleResult
					// calls showPrevious to bring the form back.
					switcher.showNext();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(switcher.getWindowToken(), 0);
					LoginTask loginTask = new LoginTask(this, user, pwd,phone_type,longitude,latitude,LoginAddress);
					loginTask.execute();
				} else {
					DialogUtils.alert(this, R.drawable.login_error_icon,
							R.string.alert, "请填写密码！", R.string.ok, null);
				}
			}
		} else {
			DialogUtils.alert(this, R.drawable.login_error_icon,
					R.string.alert, "请填写用户名！", R.string.ok, null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.regist:
			Intent intent = new Intent(this, RegPhoneActivity.class);
			// Registration and forgotten password open the same activity; this flag is false here
			// and true for forgotten password.
			new SpUtils().setBoolean(LoginActivity.this, "key_flag_pwd", false);
			startActivity(intent);
			break;
		case R.id.login:// 登录
			login();
			break;
		case R.id.forget_pwd:// 忘记密码
			Intent forgetIntent = new Intent(this, RegPhoneActivity.class);
			new SpUtils().setBoolean(LoginActivity.this, "key_flag_pwd", true);// 设置修改密码标示
			startActivity(forgetIntent);
			break;
		default:
			break;
		}
	}

	// 网络请求
	class LoginTask extends AsyncNetworkTask<String> {
		// 参数
		String user, pwd,phone_type,longitude,latitude,LoginAddress;

		public LoginTask(Context context, String user, String pwd,String phone_type,String longitude,String latitude,String LoginAddress) {
			super(context);
			this.user = user;
			this.pwd = pwd;
			this.phone_type=phone_type;
			this.longitude=longitude;
			this.latitude=latitude;
			this.LoginAddress=LoginAddress;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.login(user, pwd,phone_type,longitude,latitude,LoginAddress);
		}

		@Override
		protected void handleResult(String result) {
			Log.i(TAG,"登录返回结果是："+result);
			if (result != null && !result.equals("")) {
				Log.d(TAG, result);
				try {
					JSONObject obj = new JSONObject(result);
					// uid arrives as a string. -1 means wrong password, -2 means unknown user, and
					// any other number is success. For example {"uid":"25","car_Id":"7"} stores
					// "25" as key_user_id and "7" as key_car_id.
					int uid = Integer.parseInt(obj.getString("uid").trim());
					switch (uid) {
					case -1:
						switcher.showPrevious();
						DialogUtils.alert(LoginActivity.this,
								R.drawable.login_error_icon, R.string.alert,
								"密码错误！", R.string.ok, null);
						break;
					case -2:
						switcher.showPrevious();
						DialogUtils.alert(LoginActivity.this,
								R.drawable.login_error_icon, R.string.alert,
								"用户不存在！", R.string.ok, null);
						break;
					default:
						// 车辆id
						String carId = obj.getString("car_Id");
						Log.d(TAG, "uid=" + uid + ",carid=" + carId);
						SpUtils spUtils = new SpUtils();
						spUtils.setString(LoginActivity.this, "key_car_id",
								carId);
						spUtils.setString(LoginActivity.this, "key_user_id",
								uid + "");
						// InsuranceActivity reads "key_user_id" as its logged-in check; "key_user"
						// pre-fills the user field here and the phone field in LeaveMsgActivity.
						spUtils.setString(LoginActivity.this, "key_user", user);
						spUtils.setString(LoginActivity.this, "key_pwd", pwd);
						spUtils.setBoolean(LoginActivity.this,
								"key_login_refresh", true);
						Toast.makeText(LoginActivity.this, "登录成功",
								Toast.LENGTH_LONG).show();
						finish();

						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, "数据异常",
							Toast.LENGTH_LONG).show();
					Log.d(TAG, "error:" + e.getMessage());
					// Bad JSON also returns the switcher to the login form.
					switcher.showPrevious();
				}
			} else {
				switcher.showPrevious();
				Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_LONG)
						.show();
			}
		}
	}
	
	//定位监听器
	class LocationListener  implements BDLocationListener{

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Each fix overwrites the fields; LoginTask copies them when it is created, so
				// later fixes do not change a request already running.
				longitude = Double.toString(location.getLongitude());
				latitude = Double.toString(location.getLatitude());
				LoginAddress = location.getAddrStr();
				Log.d(TAG, "登录时经度：" + longitude);
				Log.d(TAG, "登录时纬度：" + latitude);
				Log.d(TAG, "登录时地址："+LoginAddress);
			}
		}
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

}
