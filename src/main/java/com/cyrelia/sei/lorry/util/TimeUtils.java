/*
 * Formats and parses the app's yyyy-MM-dd and yyyy-MM-dd HH:mm:ss strings and words how long ago a
 * time was.
 */
package com.cyrelia.sei.lorry.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期与时间
 */
public class TimeUtils {

    private static final String DATE = "yyyy-MM-dd";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * @param monthOfYear 从0开始，与 DatePicker 一致
     */
    public static String formatDate(int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear 0 becomes 01 and single digits are zero-padded, so day 5 prints as 05.
        return String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat(TIME, Locale.US).format(new Date());
    }

    /**
     * 所选日期已过去（早于今天）时返回true；无法解析的日期也算已过去
     */
    public static boolean isDateNowAfter(String date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.US);
        try {
            // Today is cut to midnight by formatting and reparsing, so a date equal to today is
            // not after it and gives false.
            return format.parse(format.format(new Date())).after(format.parse(date));
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * 解析 yyyy-MM-dd HH:mm:ss，无法解析时返回null
     */
    public static Date getTimeDate(String time) {
        try {
            return new SimpleDateFormat(TIME, Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 距今多久，如“5分钟前”
     */
    public static CharSequence getTimeDiff(Date date) {
        if (date == null) {
            return "";
        }
        // Integer division truncates: 90 minutes gives 1小时前, 1500 minutes 1天前; a future date gives
        // negative minutes and so 刚刚.
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        } else if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        }
        return minutes / (24 * 60) + "天前";
    }
}
