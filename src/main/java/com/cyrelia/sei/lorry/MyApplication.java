package com.cyrelia.sei.lorry;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;

/**
 * 应用入口：持有定位客户端与地图管理器，各页面通过它开始/停止定位并读取最近一次定位结果
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	private LocationClient locationClient;
	private BMapManager mapManager;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mapManager = new BMapManager(this);
		locationClient = new LocationClient(this);
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/** The newest fix, or null before the first one. */
	public static BDLocation getLastKnownLocation() {
		return instance.locationClient.getLastKnownLocation();
	}

	public static void startLocation() {
		instance.locationClient.start();
	}

	public static void stopLocation() {
		instance.locationClient.stop();
	}

	/** A null listener is ignored, as callers pass theirs after dropping it. */
	public void registerLocationListener(BDLocationListener listener) {
		locationClient.registerLocationListener(listener);
	}

	public void unregisterLocationListener(BDLocationListener listener) {
		locationClient.unRegisterLocationListener(listener);
	}

	/** The location device (tests reach its Geocoder through it). */
	public LocationClient getLocationClient() {
		return locationClient;
	}

	public BMapManager getMapManager() {
		return mapManager;
	}
}
