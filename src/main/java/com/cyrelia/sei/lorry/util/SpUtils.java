/*
 * Stores and reads string, boolean and integer values by key in one private SharedPreferences file
 * named by SETTING. The class keeps no other state, so any instance reads and writes the same
 * file.
 */
package com.cyrelia.sei.lorry.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    //创建一个路径文件
    private final String SETTING = "setting.xml";

    /**
     * A key stored by a different setter type throws ClassCastException here instead of returning
     * defvalue.
     */
    public String getString(Context context,String key,String defvalue){
        //获取SharePreferences对象
        //第一个参数是相对应的路径，并且名字要和你指定的名字要相同
        SharedPreferences sharedPreferences = context.getSharedPreferences(SETTING,Context.MODE_PRIVATE);
        //默认值，如果有对应的key的值，就获取key的值，如果没有就获取默认值
        return sharedPreferences.getString(key, defvalue);
    }

    public void setString(Context context,String key,String value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SETTING,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //格式只能是键值对
        editor.putString(key,value);
        // commit writes to storage synchronously on the calling thread before returning.
        editor.commit();
    }

    public boolean getBoolean(Context context,String key,boolean defvalue){
        //获取SharePreferences对象
        //第一个参数是相对应的路径，并且名字要和你指定的名字要相同
        SharedPreferences sharedPreferences = context.getSharedPreferences(SETTING,Context.MODE_PRIVATE);
        //默认值，如果有对应的key的值，就获取key的值，如果没有就获取默认值
        return sharedPreferences.getBoolean(key, defvalue);
    }

    public void setBoolean(Context context,String key,boolean value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SETTING,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //格式只能是键值对
        editor.putBoolean(key,value);
        editor.commit();
    }

    /**
     * As with getString, a key holding a string or boolean cannot be read as an int.
     */
    public int getInteger(Context context,String key,int defvalue){
        //获取SharePreferences对象
        //第一个参数是相对应的路径，并且名字要和你指定的名字要相同
        SharedPreferences sharedPreferences = context.getSharedPreferences(SETTING,Context.MODE_PRIVATE);
        //默认值，如果有对应的key的值，就获取key的值，如果没有就获取默认值
        return sharedPreferences.getInt(key, defvalue);
    }

    /**
     * Keys share one namespace, so writing an int replaces any earlier value of any type under the
     * same key.
     */
    public void setInteger(Context context,String key,int value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SETTING,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //格式只能是键值对
        editor.putInt(key,value);
        editor.commit();
    }
}
