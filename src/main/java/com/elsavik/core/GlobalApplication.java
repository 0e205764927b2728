/*
 * Keeps the last known position for the whole app: startup initializes the Baidu map SDK and a
 * LocationService with default options and an inner listener that copies each fix into latitude
 * and longitude. startLocate begins updates when they are not running; onLowMemory stops them and
 * drops the listener.
 */
package com.elsavik.core;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.SDKInitializer;

import org.apache.cordova.api.LOG;

/**
 *
 * Application类定义APP全局数据，提供全局性共用属性；
 *
 */
public class GlobalApplication extends Application {

	String TAG = GlobalApplication.class.getName();
	LocationService locationService;
	/**
	 * Volatile so other threads read the latest fix written by the listener; both stay 0.0 until
	 * the first fix arrives.
	 */
	public volatile double latitude;
	public volatile double longitude;
	AppLocationListener listener;

	@Override
	public void onCreate() {
		super.onCreate();

		locationService = new LocationService(getApplicationContext());
		// 初始化SDK
		SDKInitializer.initialize(getApplicationContext());
		// 获取当前位置
		listener = new AppLocationListener();
		locationService.registerListener(listener);
		locationService.setLocationOption(locationService.getDefaultLocationClientOption());
	}

	public void startLocate() {
		if (!locationService.isStarted()) {
			// onLowMemory removed the listener along with the updates
			locationService.unregisterListener(listener);
			locationService.registerListener(listener);
			// Runs only when isStarted reports false, so repeated calls do not restart updates.
			locationService.start();
		}
	}

	public class AppLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			LOG.d(TAG, "latitude=" + latitude + " longitude=" + longitude);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (locationService != null) {
			locationService.stop();
			locationService.unregisterListener(listener);
		}
	}

}
