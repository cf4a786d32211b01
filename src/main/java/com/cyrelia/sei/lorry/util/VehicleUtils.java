/*
 * Validates plate numbers; input is upper-cased first, so a lowercase letter such as 京a12345 still
 * passes.
 */
package com.cyrelia.sei.lorry.util;

import java.util.regex.Pattern;

/**
 * 车辆信息校验
 */
public class VehicleUtils {

    /**
     * 车牌号：省份简称、发牌机关字母、5位字母或数字，如 京A12345
     */
    private static final Pattern CHEPAI = Pattern
            .compile("^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Z][A-Z0-9]{5}$");

    public static boolean isChepaiValid(String chepai) {
        return CHEPAI.matcher(chepai.toUpperCase()).matches();
    }
}
