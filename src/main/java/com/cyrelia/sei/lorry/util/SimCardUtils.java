/*
 * Reads SIM and line details from the system TelephonyManager, fetched anew on each call with
 * nothing cached. isReady reports true only for the ready SIM state; the other two methods return
 * whatever the telephony service gives.
 */
package com.cyrelia.sei.lorry.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM卡<br>
 */
public class SimCardUtils {

    //获取imsi（国际移动用户识别码）
    public static String getIMSI(Context context) {

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The subscriber ID and line number calls need the phone-state permission and can return
        // null when the value is unavailable.
        return telephonyManager.getSubscriberId();
    }

    //检查卡是否就绪

    public static boolean isReady(Context context) {

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        boolean isReady = false;

        // Every state except SIM_STATE_READY, including PUK required, unknown and any value not
        // listed, leaves isReady false.
        switch (telephonyManager.getSimState()) {
            //sim状态     含义
            //SIM_STATE_READY          ----          该SIM卡就绪
            //SIM_STATE_ABSENT         ----          没有SIM卡
            //SIM_STATE_PIN_REQUIRED   ----          需要PIN码才可解锁

            case TelephonyManager.SIM_STATE_ABSENT:
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                break;
            case TelephonyManager.SIM_STATE_READY:
                isReady = true;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                break;
            default:
                break;

        }

        return isReady;
    }

    /**
     * 获取本机号码
     */
    public static String getLocalNumber(Context context){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager.getLine1Number();
    }
}
