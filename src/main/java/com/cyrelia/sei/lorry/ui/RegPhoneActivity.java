/*
 * Collects a phone number, asks the server for a verification code and, on success, opens
 * RegCaptchaActivity with that number. The stored boolean "key_flag_pwd" selects the mode. When it
 * is true, the title text changes, GetCatchaTask calls getPwdCaptcha instead of getCaptcha, and a
 * different failure alert is shown. The returned code is kept under "key_captcha" in SpUtils and
 * is blanked when a request starts and when this activity is destroyed.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.util.PhoneUtils;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class RegPhoneActivity extends Activity implements View.OnClickListener{
	EditText phoneET;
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
		setContentView(R.layout.reg_phone);
		boolean flag_pwd = new SpUtils().getBoolean(this, "key_flag_pwd", false);
		if (flag_pwd) ((TextView)findViewById(R.id.title)).setText("重设密码");
		phoneET = (EditText) findViewById(R.id.reg_phone);
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.login).setOnClickListener(this);
	}
	
	//解析验证码，跳转注册Activity
	void parseCaptcha(String result, String phone, boolean flag_pwd) {
		try {
			JSONObject obj = new JSONObject(result);
			boolean flag = obj.getBoolean("flag");
			String captcha = obj.getString("random");
			if (flag) {
				new SpUtils().setString(this, "key_captcha", captcha);
				Intent intent = new Intent();
				intent.setClass(this, RegCaptchaActivity.class);
				intent.putExtra("key_user", phone);
				startActivity(intent);
			} else {
				if (!flag_pwd)
					AppDialog.alert(this, "手机号已注册");
				else 
					AppDialog.alert(this, "手机号尚未注册");
			}
		} catch (JSONException e) {
			showToast("数据异常");
			e.printStackTrace();
		}
	}
	
	void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			// Trimmed before validation, so leading or trailing spaces do not make an otherwise
			// valid number fail PhoneUtils.isMobileNO.
			String phone = phoneET.getEditableText().toString().trim();	
			if (!PhoneUtils.isMobileNO(phone)) {
				Toast.makeText(this, "手机号输入错误", Toast.LENGTH_LONG).show();
				break;
			}
			// The mode is read from SpUtils again at click time, not reused from onCreate.
			GetCatchaTask task = new GetCatchaTask(this, phone, 
					new SpUtils().getBoolean(this, "key_flag_pwd", false));
			task.showProgressDialog("正在获取验证码");
			task.execute();
			break;
		case R.id.login:
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// 避免Activity留存
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}


	
	class GetCatchaTask extends AsyncNetworkTask<String>{
		String phone;
		boolean flag_pwd;
		public GetCatchaTask(Context context, String phone, boolean flag_pwd) {
			super(context);
			this.phone = phone;
			this.flag_pwd = flag_pwd;
			// Each new task blanks the stored code first, so a failed request cannot leave an
			// earlier code in place.
			new SpUtils().setString(context, "key_captcha", "");
		}

		@Override
		protected String doNetworkTask() {
			WebService web = WebServiceFactory.getWebService();
			if (!flag_pwd)
				return web.getCaptcha(phone);
			else 
				return web.getPwdCaptcha(phone);
		}

		@Override
		protected void handleResult(String result) {
			// A null or empty result counts as a network failure; anything else is parsed.
			if (!TextUtils.isEmpty(result)) {
				parseCaptcha(result, phone, flag_pwd);
			} else {
				showToast("网络异常");
			}
		}
		
	}
	@Override
	protected void onDestroy() {
		new SpUtils().setString(this, "key_captcha", "");
		super.onDestroy();
	}
}
