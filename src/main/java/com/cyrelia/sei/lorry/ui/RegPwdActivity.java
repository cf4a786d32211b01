/*
 * Reads a password twice, validates it, then takes one of two paths chosen by the stored
 * "key_flag_pwd" boolean. In registration mode it forwards the incoming intent to RegInfoActivity
 * with the password added under "key_pwd". In reset mode ModifyPwdTask sends the "key_user" phone
 * and the new password to modifyPwd. A reply with flag 1 stores the returned car and user ids, the
 * phone and the password in SpUtils, sets "key_login_refresh", and opens MainPageActivity.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class RegPwdActivity extends Activity implements View.OnClickListener{

	EditText pwdET, confirmET;
	TextView next;
	/**
	 * The intent that started this screen, kept so next() can read "key_user" from it or reuse it
	 * for the next screen.
	 */
	Intent intent;
	String userId, userName;
	String password;
	String TAG = "TAG";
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
		setContentView(R.layout.reg_pwd);
		intent = getIntent();
		pwdET = (EditText) findViewById(R.id.pwd);
		confirmET = (EditText) findViewById(R.id.confirm_pwd);
		next = (TextView) findViewById(R.id.next);
		boolean flag_pwd = new SpUtils().getBoolean(this, "key_flag_pwd", false);
		if (flag_pwd) next.setText("提交");
		next.setOnClickListener(this);
	}
	
	void next() {
		String pwd, confirm;
		pwd = pwdET.getEditableText().toString().trim();
		confirm = confirmET.getEditableText().toString().trim();
		// Both fields are trimmed, and the password must be 6 to 16 characters long. For example,
		// "abc12" (5 characters) is rejected, while "abc123" goes on to the exact equality check
		// against the confirmation.
		if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(confirm)
				|| pwd.length() < 6 || pwd.length() > 16) {
			Toast.makeText(this, "密码错误", Toast.LENGTH_LONG).show();
		} else if (!confirm.equals(pwd)) {
			Toast.makeText(this, "密码不一致", Toast.LENGTH_LONG).show();
		} else {
			if (new SpUtils().getBoolean(this, "key_flag_pwd", false)) {
				String phone = intent.getStringExtra("key_user");
				ModifyPwdTask task = new ModifyPwdTask(this, phone, pwd);
				task.showProgressDialog("正在提交");
				task.execute();
			} else {
				// Reusing the same intent object carries every extra it arrived with, such as
				// "key_user", on to RegInfoActivity.
				intent.setClass(RegPwdActivity.this, RegInfoActivity.class);
				intent.putExtra("key_pwd", pwd);
				startActivity(intent);
			}
		}
	}
	

	
	void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			next();
			break;
		default:
			break;
		}
	}


	

	class ModifyPwdTask extends AsyncNetworkTask<String>{
		
		String phone, pwd;
		public ModifyPwdTask(Context context, String phone, String pwd) {
			super(context);
			this.phone = phone;
			this.pwd = pwd;
		}

		@Override
		protected String doNetworkTask() {
			WebService web = WebServiceFactory.getWebService();
			return web.modifyPwd(phone, pwd);
		}

		@Override
		protected void handleResult(String result) {
			// Only null is treated as a network failure here; an empty string reaches the JSON
			// parser and falls into the catch branch.
			if (result != null) {
				Log.d(TAG, result);
				try {
					JSONObject obj = new JSONObject(result);
					int flag = obj.getInt("flag");
					if (flag == 1) {
						showToast("修改成功");
						// If "carid" or "userid" is missing, getString throws before anything is
						// saved, although the success toast has already been shown.
						String carId = obj.getString("carid");
						String userId = obj.getString("userid");
						Log.d(TAG, carId);
						new SpUtils().setString(RegPwdActivity.this, "key_car_id", carId);
						new SpUtils().setString(RegPwdActivity.this, "key_user_id", userId);
						new SpUtils().setString(RegPwdActivity.this, "key_user", phone);
						new SpUtils().setString(RegPwdActivity.this, "key_pwd", pwd);
						new SpUtils().setBoolean(RegPwdActivity.this, "key_login_refresh", true);
						Intent intent = new Intent(RegPwdActivity.this, MainPageActivity.class);
						// CLEAR_TOP removes any activities above an existing MainPageActivity, and
						// finish() also closes this screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					} else {
						showToast("修改失败");
					}
				} catch (Exception e) {
					Log.d(TAG, "error:"+e.getMessage());
					showToast("数据异常");
				}
			} else {
				showToast("网络异常");
			}
		}
		
	}
}
