// Stand-in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent). The served jar reports to
// Umeng's servers, which no run here may reach, so every call does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}
}
