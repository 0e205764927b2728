/*
 * Thin wrapper over one Baidu LocationClient built from the given Context. Callers register
 * listeners, apply an option, for example from getDefaultLocationClientOption, then start and
 * later stop the client, and every method delegates straight to it.
 */
package com.elsavik.core;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 定位服务：封装百度定位客户端
 */
public class LocationService {
	private LocationClient client;

	public LocationService(Context context) {
		client = new LocationClient(context);
	}

	public void registerListener(BDLocationListener listener) {
		client.registerLocationListener(listener);
	}

	public void unregisterListener(BDLocationListener listener) {
		client.unRegisterLocationListener(listener);
	}

	public void setLocationOption(LocationClientOption option) {
		client.setLocOption(option);
	}

	public LocationClientOption getDefaultLocationClientOption() {
		LocationClientOption option = new LocationClientOption();
		// Only the scan span is set, so every other field keeps the LocationClientOption default.
		option.setScanSpan(3000);
		return option;
	}

	public boolean isStarted() {
		return client.isStarted();
	}

	public void start() {
		client.start();
	}

	public void stop() {
		client.stop();
	}
}
