/*
 * Splash screen that fades in the logo over three seconds and then opens the guide on the first
 * launch or the main page after that, closing itself. Each launch also resets the stored user id
 * to an empty string.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.util.SpUtils;

/**
 * 程序启动Activity
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_start);
		new SpUtils().setString(this, "key_user_id", "");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ImageView iv = (ImageView) findViewById(R.id.logo);
		AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
		fadeIn.setDuration(3000);
		iv.startAnimation(fadeIn);

		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A missing key defaults to true, so a fresh install counts as a first run.
				boolean isFirstStart = new SpUtils().getBoolean(
						StartActivity.this, "key_first_use", true);
				Intent intent = new Intent();
				if (isFirstStart) {
					// 首次运行,进入引导界面
					new SpUtils().setBoolean(StartActivity.this,
							"key_first_use", false);
					intent.setClass(StartActivity.this, GuideActivity.class);
				} else {
					intent.setClass(StartActivity.this, MainPageActivity.class);
				}
				startActivity(intent);
				// Finishing here keeps the back button from returning to the splash.
				finish();
			}
		});

	}

}
