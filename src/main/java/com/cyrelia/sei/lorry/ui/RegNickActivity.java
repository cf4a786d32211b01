/*
 * A single-field text entry screen. The caller's int "key_message" picks the label from titles,
 * and the trimmed text returns under "key_message" with the same int under "key_reg_type". Plate
 * numbers (type 1) must pass VehicleUtils.isChepaiValid.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.util.VehicleUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 输入用户信息界面
 *
 */
public class RegNickActivity extends Activity implements View.OnClickListener {
	EditText nickET;
	TextView title, finish;
	View back;
	int type;
	/**
	 * Indexed by type, so the type must be between 0 and 5; RegInfoActivity sends 0 to 2.
	 */
	String[] titles = {"昵称", "车牌号", "姓名", "详细地址", "联系人", "联系电话"};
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
		setContentView(R.layout.edit_page);
		type = getIntent().getIntExtra("key_message", 0);
		nickET = (EditText) findViewById(R.id.edit_content);
		title = (TextView) findViewById(R.id.title);
		finish = (TextView) findViewById(R.id.finish);
		finish.setOnClickListener(this);
		back = findViewById(R.id.back);
		back.setOnClickListener(this);
		title.setText("填写" + titles[type]);
		finish.setText("完成");
		nickET.setHint("填写" + titles[type]);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish:
			String nick = nickET.getEditableText().toString().trim();
			// Blank input shows a prompt and keeps the screen open.
			if(nick == null || "".equals(nick)){
				Toast.makeText(this, "填写" + titles[type], Toast.LENGTH_LONG).show();
				break;
			}else{
				if(type == 1 && !VehicleUtils.isChepaiValid(nick)){
					Toast.makeText(this, "车牌号输入有误", Toast.LENGTH_LONG).show();
					break;
				}
				Intent i = new Intent();
				i.putExtra("key_reg_type", type);
				i.putExtra("key_message", nick);
				// The type is echoed back so the caller knows which field to fill. Back finishes
				// with no OK result, and the caller then ignores it.
				setResult(RESULT_OK, i);
				finish();
			}
			break;
		case R.id.back:
			finish();
			break;
		}
	}
}
