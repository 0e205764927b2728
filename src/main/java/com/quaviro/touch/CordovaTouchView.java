/*
 * Frame layout that hosts one CordovaWebView and acts as that view's CordovaInterface, so its
 * plugins reach the Activity, a thread pool and activity results through it. initCordova must run
 * before loadUrl or getWebview can be used. It initialises Config, builds the web view with
 * Cordova's view and chrome clients, and replaces any earlier child with it. Cordova reports page
 * loads through onMessage, which forwards them to the OnReceivedPageListener. The owning screen
 * relays lifecycle calls and activity results through the on* methods.
 */
package com.quaviro.touch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONObject;

/**
 * TouchFragment 显示的页面视图：承载一个 CordovaWebView，并作为它的 CordovaInterface，
 * 把页面的加载消息交给 OnReceivedPageListener
 */
public class CordovaTouchView extends FrameLayout implements CordovaInterface {
    public CordovaWebView appView;
    private Activity activity;
    private OnReceivedPageListener listener;
    private CordovaPlugin activityResultCallback;
    /**
     * This cached thread pool is handed to plugins for background work.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    public interface OnReceivedPageListener {
        void onReceivedError(int errorCode, String description, String failingUrl);

        void onPageStarted(Object url);

        void onPageFinished(Object url);
    }

    public CordovaTouchView(Context context) {
        super(context);
    }

    public void initCordova(Activity activity) {
        this.activity = activity;
        Config.init(activity);
        appView = new CordovaWebView(activity, this);
        CordovaWebViewClient viewClient = new CordovaWebViewClient(this, appView);
        appView.setWebViewClient(viewClient);
        appView.setWebChromeClient(new CordovaChromeClient(this, appView));
        // Removing earlier children keeps a repeated initCordova from stacking web views.
        removeAllViews();
        addView(appView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnReceivedPageListener(OnReceivedPageListener listener) {
        this.listener = listener;
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }

    public CordovaWebView getWebview() {
        return appView;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Remembers the plugin that asked, because the result only reaches it when the owning
        // screen calls onActivityResult here.
        activityResultCallback = command;
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        activityResultCallback = plugin;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // With no listener set, every message is ignored.
        if (listener == null) {
            return null;
        }
        if ("onPageStarted".equals(id)) {
            listener.onPageStarted(data);
        } else if ("onPageFinished".equals(id)) {
            listener.onPageFinished(data);
        } else if ("onReceivedError".equals(id)) {
            // Error data must be a JSONObject. A missing errorCode becomes 0, and a missing
            // description or url becomes an empty string.
            JSONObject error = (JSONObject) data;
            listener.onReceivedError(error.optInt("errorCode"), error.optString("description"), error.optString("url"));
        }
        return null;
    }

    public void onStart() {
    }

    /**
     * Lifecycle relays do nothing until initCordova has created appView.
     */
    public void onResume() {
        if (appView != null) {
            appView.handleResume(true, false);
        }
    }

    public void onPause() {
        if (appView != null) {
            appView.handlePause(true);
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
        if (appView != null) {
            appView.handleDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
