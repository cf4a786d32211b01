package com.cyrelia.sei.lorry.util;

import android.os.Environment;

import java.io.File;

/**
 * SD卡<br>
 */
public final class SdCardUtils {
    /**
     * 私有构造方法，阻止外部构造<br>
     */
    private SdCardUtils() {
    }

    /**
     * SD卡是否存在<br>
     * 
     * @return boolean 存在返回true，否则返回false<br>
     */
    public static boolean exists() {
        // This check is case-sensitive, while getRootPath ignores case.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取SD根路径<br>
     * 
     * @return File 返回SD根路径，如果不存在返回null<br>
     */
    public static File getRootPath() {
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory();
        }

        return null;
    }

}
