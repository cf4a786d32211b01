/*
 * Asks the server whether a newer build exists each time the service is started, then broadcasts a
 * positive answer and stops itself. onStart builds a CheckUpdateTask, whose doNetworkTask sends
 * the installed version name and the stored channel value. Its handleResult parses the JSON reply
 * and, when its flag field is true, sends a sticky broadcast with action "action_update" carrying
 * the download URL and the latest version.
 */
package com.cyrelia.sei.lorry.tool;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.util.SpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override  
    public void onCreate() {  
        super.onCreate();
    }  
  
    @Override  
    public void onDestroy() {  
        super.onDestroy();
    } 
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d("TAG","service thread="+Thread.currentThread().getName());
        CheckUpdateTask checkUpdateTask=new CheckUpdateTask(this);
        checkUpdateTask.showNetworkSetting(false);
        checkUpdateTask.execute();
    }
    /**
     * Reads the versionName of this app's own package; any failure is swallowed and null is
     * returned and passed on unchanged to checkUpdateInfo.
     */
    private String getVersionName() {
        String version = null;
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    getPackageName(), 0);
            version = packInfo.versionName;

        } catch (Exception e) {
            // 获取失败时返回 null
        }
        return version;
    }
    class CheckUpdateTask extends AsyncNetworkTask<String>{
        Context context;
        public CheckUpdateTask(Context context) {
            super(context);
            this.context=context;
        }
        @Override
        protected String doNetworkTask() {
            WebService ws=WebServiceFactory.getWebService();
            // The channel comes from preferences under key_channel and falls back to an empty
            // string when none was saved.
            String channel=new SpUtils().getString(context,"key_channel","");
            return ws.checkUpdateInfo(getVersionName(),channel);
        }
        @Override
        protected void handleResult(String result) {
            if(result!=null){
                Log.d("TAG",result);
                try {
                    JSONObject obj = new JSONObject(result);
                    boolean flag = obj.getBoolean("flag");
                    if (flag) {
                        Intent intent = new Intent();
                        intent.setAction("action_update");
                        // apkUrl is required: getString throws JSONException when it is absent,
                        // the catch below logs it and no broadcast is sent. latestVersion is
                        // optional and defaults to an empty string.
                        String apkUrl=obj.getString("apkUrl");
                        String new_version="";
                        if(obj.has("latestVersion")){
                            new_version=obj.getString("latestVersion");
                        }
                        intent.putExtra("key_new_version",new_version);
                        intent.putExtra("key_json", apkUrl);
                        // A sticky broadcast stays stored after delivery, so a receiver registered
                        // later still gets the last update notice.
                        sendStickyBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached for a null result and after a parse failure too, so every path through
            // handleResult ends the service.
            stopSelf();
        }
        
    }
}
