/*
 * Steps through the pages of a flipper with one button and leaves for the main page after the last
 * one.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.cyrelia.sei.lorry.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 首次运行的引导页，看完进入首页
 */
public class GuideActivity extends Activity implements View.OnClickListener {

	private ViewFlipper flipper;
	private Button next;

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
		setContentView(R.layout.guide);
		flipper = (ViewFlipper) findViewById(R.id.guide_flipper);
		next = (Button) findViewById(R.id.guide_next);
		next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// With three pages the first two taps flip to pages 1 and 2; the second tap also relabels
		// the button, and the third tap takes the else branch.
		if (flipper.getDisplayedChild() < flipper.getChildCount() - 1) {
			flipper.showNext();
			if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {
				next.setText("开始使用");
			}
		} else {
			startActivity(new Intent(this, MainPageActivity.class));
			// Finishing keeps back from returning to the guide.
			finish();
		}
	}
}
