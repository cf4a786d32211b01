/*
 * Shows a rescue screen with a back button and three call buttons, and reports page resumes and
 * pauses to Umeng. Each call button first asks for confirmation through `AppDialog`, then opens
 * the dialer with the `help_tel` string resource.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.AppDialogWrap;
import com.umeng.analytics.MobclickAgent;

public class RescueActivity extends Activity implements OnClickListener{

	/*
	 * 页面统计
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
		this.setContentView(R.layout.rescue);
		
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);

		findViewById(R.id.call_server1).setOnClickListener(this);
		findViewById(R.id.call_server2).setOnClickListener(this);
		findViewById(R.id.call_server3).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// All three buttons share one branch and dial the same `help_tel` number. Confirming reads
		// the resource again, and cancelling does nothing.
		case R.id.call_server1:
		case R.id.call_server2:
		case R.id.call_server3:
			
			 AppDialogWrap wrap = new AppDialogWrap(this.getResources().getString(R.string.help_tel)){
					
				@Override
				public void confirm() {
					RescueActivity.this.call(RescueActivity.this.getResources().getString(R.string.help_tel));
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
	
	/**
	 * `ACTION_DIAL` only opens the dialer with the number filled in, so the user still has to
	 * place the call.
	 */
	private void call(String num) {
		
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num));
		this.startActivity(intent);
	}
}
