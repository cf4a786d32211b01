/*
 * Lets a user leave a message about the item whose id arrives under "key_order_id", with an
 * optional name and phone number. submit() checks the inputs and starts LeaveMsgTask, which sends
 * id, name, phone and message to the web service. A reply of 1 shows a dialog whose confirm closes
 * the screen; any other reply shows a failure toast.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.AppDialogWrap;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LeaveMsgActivity extends Activity implements OnClickListener {
	// 控件
	View back, submit;
	EditText nameET, phoneET, psET;
	/**
	 * Null if the extra is missing; it is sent unchanged with the message.
	 */
	String id;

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
		this.setContentView(R.layout.leave_msg);
		initViews();
		Intent intent = this.getIntent();
		this.id = intent.getStringExtra("key_order_id");
	}

	private void submit() {
		String name = nameET.getEditableText().toString().trim();
		String phone = phoneET.getEditableText().toString().trim();
		String ps = psET.getEditableText().toString().trim();
		// An empty phone skips the format check, so a message can go without a phone number.
		// Because the phone is checked first, a bad phone plus an empty message reports only the
		// phone error.
		if (!phone.equals("") && !isMobileNO(phone)) {
			Toast.makeText(LeaveMsgActivity.this, "手机号不正确", Toast.LENGTH_LONG)
					.show();
		} else {
			// The value comes from trim(), so only the empty check can fail; a message of only
			// spaces counts as empty.
			if (ps != null && !ps.equals("")) {
				LeaveMsgTask task = new LeaveMsgTask(LeaveMsgActivity.this, id,
						phone, name, ps);
				task.showProgressDialog("正在提交信息");
				task.execute();
			} else {
				Toast.makeText(LeaveMsgActivity.this, "请填写留言信息", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 
	 * 功能描述：判断一个字符串是不是合法手机号。
	 * 
	 * 参数： mobiles - 待判断的字符串
	 * 
	 * 
	 * 
	 * 返回值： 满足手机号规则就返回true，否则返回false
	 */

	boolean isMobileNO(String mobiles) {
		// Needs exactly 11 digits with no spaces or "+86": 13, 17 or 18 followed by any digit, or
		// 15 followed by any digit except 4, then 8 more digits. A number beginning 159 matches;
		// one beginning 154 or 147 does not.
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");

		Matcher m = p.matcher(mobiles);

		return m.matches();

	}

	private void initViews() {
		back = this.findViewById(R.id.back);
		submit = this.findViewById(R.id.submit);
		nameET = (EditText) this.findViewById(R.id.name_et);
		phoneET = (EditText) this.findViewById(R.id.phone_et);
		// "key_user" is the phone number LoginActivity stores after a successful login.
		phoneET.setText(new SpUtils().getString(this, "key_user", ""));// 设置默认手机号码
		psET = (EditText) this.findViewById(R.id.ps_et);
		back.setOnClickListener(this);
		submit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			submit();
			break;
		default:
			break;
		}
	}

	class LeaveMsgTask extends AsyncNetworkTask<String> {
		// 参数
		String id, phone, ps, name;

		public LeaveMsgTask(Context context, String id, String phone,
				String name, String ps) {
			super(context);
			this.id = id;
			this.phone = phone;
			this.name = name;
			this.ps = ps;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.leaveMsg(id, name, phone, ps);
		}

		@Override
		protected void handleResult(String result) {
			if (result != null && !result.equals("")) {
				Log.d("TAG", result);
				int flag;
				try {
					// Unlike the purchase reply in InsuranceActivity, this reply is not trimmed,
					// so "1\n" counts as failure.
					flag = Integer.parseInt(result);
				} catch (NumberFormatException e) {
					flag = 0;// 非数字的回复算作失败
				}
				if (flag == 1) {
					// Only confirm closes the screen; cancel leaves the form open.
					AppDialog.confirm(LeaveMsgActivity.this, new AppDialogWrap(
							"留言成功") {

						@Override
						public void confirm() {
							LeaveMsgActivity.this.finish();
						}

						@Override
						public void cancel() {
						}
						
					});
				} else {
					Toast.makeText(LeaveMsgActivity.this, "留言失败",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(LeaveMsgActivity.this, "网络异常",
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
