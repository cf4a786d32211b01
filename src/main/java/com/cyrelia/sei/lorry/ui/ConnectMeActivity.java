/*
 * Shows the name of the item carried in the "key_message" extra and the help line number, then
 * lets the user go back or call. The call button asks for confirmation through AppDialog, and only
 * a confirm opens the dialer with the number filled in; cancel does nothing.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.AppDialogWrap;
import com.cyrelia.sei.lorry.bean.ItemBean;
import com.umeng.analytics.MobclickAgent;

/**
 * 购买申请之后：客服会来电，也可拨打客服热线
 */
public class ConnectMeActivity extends Activity implements View.OnClickListener {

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
		setContentView(R.layout.connect_me);
		// The extra may be absent; then the name view keeps whatever the layout gives it.
		ItemBean bean = (ItemBean) getIntent().getSerializableExtra("key_message");
		if (bean != null) {
			((TextView) findViewById(R.id.item_name)).setText(bean.getName());
		}
		((TextView) findViewById(R.id.tel)).setText(R.string.help_tel);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.call).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.call:
			final String tel = getResources().getString(R.string.help_tel);
			AppDialogWrap wrap = new AppDialogWrap(tel) {
				@Override
				public void confirm() {
					// ACTION_DIAL only opens the dialer with the number ready; the user still
					// places the call.
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
				}

				@Override
				public void cancel() {
				}
			};
			wrap.setTitle("拨打电话?");
			AppDialog.alert(this, wrap);
			break;
		default:
			break;
		}
	}
}
