/*
 * Builds the home screen: an ad pager with two local images, the signed-in user's name, and tiles
 * that open the feature screens. It also stores the manifest channel in preferences, registers the
 * update receiver and starts the update-check service; the receiver is released in onDestroy. The
 * menu key offers a manual update check, and the personal-center tile first demands a login.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.Ad;
import com.cyrelia.sei.lorry.bean.MyViewPager;
import com.cyrelia.sei.lorry.tool.CheckUpdateService;
import com.cyrelia.sei.lorry.tool.ScrollViewAdapter;
import com.cyrelia.sei.lorry.tool.UpdateManager;
import com.cyrelia.sei.lorry.util.MenuUtils;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：广告栏与各功能入口
 */
public class MainPageActivity extends Activity implements View.OnClickListener {

	private UpdateManager manager;
	private TextView userTV;

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 登录、注册或修改资料后重新显示用户
		if (new SpUtils().getBoolean(this, "key_login_refresh", false)) {
			// The flag is cleared before redrawing so later resumes skip the work until another
			// screen sets it again.
			new SpUtils().setBoolean(this, "key_login_refresh", false);
			showUser();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_page);
		// Rewritten on every creation; stored as an empty string when the manifest has no channel.
		new SpUtils().setString(this, "key_channel", getChannel());

		List<Ad> ads = new ArrayList<Ad>();
		ads.add(new Ad(R.drawable.ad1));
		ads.add(new Ad(R.drawable.ad2));
		MyViewPager pager = (MyViewPager) findViewById(R.id.ad_pager);
		pager.setAdapter(new ScrollViewAdapter(this, ads));

		userTV = (TextView) findViewById(R.id.user);
		showUser();
		int[] tiles = { R.id.tile_truck, R.id.tile_good, R.id.tile_pintu, R.id.tile_round,
				R.id.tile_repair, R.id.tile_navi, R.id.tile_mall, R.id.tile_rescue, R.id.tile_center };
		for (int id : tiles) {
			findViewById(id).setOnClickListener(this);
		}

		// The receiver registered here is matched by unRegisterReceiver in onDestroy, which also
		// needs manager to be set.
		manager = new UpdateManager(this);
		manager.registerReciver();
		startService(new Intent(this, CheckUpdateService.class));
	}

	@Override
	protected void onDestroy() {
		manager.unRegisterReceiver();
		super.onDestroy();
	}

	/**
	 * 菜单键：手动检查更新
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key, so the system menu never opens; other keys keep
		// their default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			MenuUtils.setLastButton(this, "检查更新", new MenuUtils.OnClickListener() {
				@Override
				protected void onButtonClick(View view) {
					manager.checkUpdateInfo(getChannel());
				}
			});
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showUser() {
		// A user counts as signed in only when key_user_id is non-empty; the shown name comes from
		// key_user.
		String userId = new SpUtils().getString(this, "key_user_id", "");
		userTV.setText(TextUtils.isEmpty(userId) ? "未登录" : new SpUtils().getString(this, "key_user", ""));
	}

	/**
	 * 渠道取自清单中的 UMENG_CHANNEL
	 */
	private String getChannel() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			// Meta-data is null when the manifest declares none; a missing package or key falls
			// through to the empty string.
			if (info.metaData != null && info.metaData.getString("UMENG_CHANNEL") != null) {
				return info.metaData.getString("UMENG_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}

	@Override
	public void onClick(View v) {
		Class<?> target = null;
		switch (v.getId()) {
		case R.id.tile_truck:
			target = TruckGoodActivity.class;
			break;
		case R.id.tile_good:
			target = GoodTruckActivity.class;
			break;
		case R.id.tile_pintu:
			target = PintuActivity.class;
			break;
		case R.id.tile_round:
			target = RoundServiceActivity.class;
			break;
		case R.id.tile_repair:
			target = RepairsListActivity.class;
			break;
		case R.id.tile_navi:
			// Navigation gets this class name so NaviActivity's back can bring this screen forward
			// again.
			Intent navi = new Intent(this, NaviInputActivity.class);
			navi.putExtra("key_activity_name", MainPageActivity.class.getName());
			startActivity(navi);
			return;
		case R.id.tile_mall:
			target = MallCategoryActivity.class;
			break;
		case R.id.tile_rescue:
			target = RescueActivity.class;
			break;
		case R.id.tile_center:
			// Without a stored user id the login screen opens with a toast and the personal center
			// is not started.
			if (TextUtils.isEmpty(new SpUtils().getString(this, "key_user_id", ""))) {
				startActivity(new Intent(this, LoginActivity.class));
				Toast.makeText(this, R.string.login_toast, Toast.LENGTH_LONG).show();
				return;
			}
			target = HomeCenterActivity.class;
			break;
		default:
			// Unknown ids return here so target is never null at the final startActivity.
			return;
		}
		startActivity(new Intent(this, target));
	}
}
