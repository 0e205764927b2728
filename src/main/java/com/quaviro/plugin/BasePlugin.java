/*
 * Cordova plugin base that stores the hosting activity as a BaseActivity on initialize. The cast
 * throws if the host is any other Activity.
 */
package com.quaviro.plugin;

import com.quaviro.touch.BaseActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

/**
 * 插件基类：activity 为承载页面的 BaseActivity
 */
public class BasePlugin extends CordovaPlugin {
    protected BaseActivity activity;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = (BaseActivity) cordova.getActivity();
    }
}
