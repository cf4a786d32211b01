// Stand-in for Baidu's navigation engine (com.baidu.navisdk.BaiduNaviManager). A navigation engine is
// not rebuilt, and its key verification is a licence server: this stand-in always refuses the key
// (onVerifyFailed). The engine counts as ready only once a key verified, so here it never is, and
// launchNavigator never starts a route.
package com.baidu.navisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.navisdk.util.verify.BNKeyVerifyListener;

public class BaiduNaviManager {
	/** The code onVerifyFailed gets: the licence service refused the key. */
	public static final int VERIFY_REFUSED = -1;

	private static BaiduNaviManager instance;

	/** Set only by a verified key, which the licence service never gives. */
	private boolean keyVerified;

	private BaiduNaviManager() {
	}

	public static synchronized BaiduNaviManager getInstance() {
		if (instance == null) {
			instance = new BaiduNaviManager();
		}
		return instance;
	}

	/** True when the engine is ready, which needs a verified key. */
	public boolean checkEngineStatus(Context context) {
		return keyVerified;
	}

	/**
	 * Starts the engine: engineInitStart, then the key check, which the licence service refuses
	 * (onVerifyFailed), then engineInitFail, as the engine cannot run without a verified key. All
	 * three come later on the main thread.
	 */
	public void initEngine(Activity activity, String sdcardRoot,
			final BNaviEngineManager.NaviEngineInitListener initListener, String key,
			final BNKeyVerifyListener verifyListener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				initListener.engineInitStart();
				verifyListener.onVerifyFailed(VERIFY_REFUSED, "密钥校验失败：授权服务拒绝了该密钥");
				initListener.engineInitFail();
			}
		});
	}

	/**
	 * Hands a route (degrees) to the engine. Returns whether navigation started, which needs a ready
	 * engine, so here it is always false.
	 */
	public boolean launchNavigator(Activity activity, double startLatitude, double startLongitude,
			String startName, double endLatitude, double endLongitude, String endName) {
		return checkEngineStatus(activity);
	}
}
