/*
 * Checks mainland mobile numbers by pattern and finds a device identifier with fallbacks.
 */
package com.cyrelia.sei.lorry.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 手机号与设备号
 */
public class PhoneUtils {

    /**
     * Eleven digits starting 13, 15 except 154, 17 or 18; 15000000000 passes, 15400000000 and
     * 14000000000 fail.
     */
    private static final Pattern MOBILE = Pattern
            .compile("^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");

    /**
     * 满足手机号规则就返回true，否则返回false
     */
    public static boolean isMobileNO(String mobiles) {
        return MOBILE.matcher(mobiles).matches();
    }

    /**
     * 设备号；无权读取时用 ANDROID_ID，都没有时为空串
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A denied read leaves deviceId null, so the ANDROID_ID fallback runs.
            deviceId = tm.getDeviceId();
        } catch (SecurityException e) {
            // 新系统不许普通应用读取设备号
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Callers get an empty string, never null.
        return deviceId == null ? "" : deviceId;
    }
}
