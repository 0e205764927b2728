// Stand-in for the Cordova 2.x API (no registry serves it): tells the host of a page's load.
package org.apache.cordova;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lacks Cordova's shouldOverrideUrlLoading handling.
 */
public class CordovaWebViewClient extends WebViewClient {
    protected CordovaInterface cordova;
    protected CordovaWebView appView;

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }

    public void setWebView(CordovaWebView view) {
        this.appView = view;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        appView.postMessage("onPageStarted", url);
    }

    /**
     * The stub injects its own cordova object after each load, whereas Cordova pages include
     * cordova.js themselves.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        appView.evaluateJavascript(CordovaWebView.BOOTSTRAP, null);
        appView.postMessage("onPageFinished", url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        JSONObject data = new JSONObject();
        try {
            data.put("errorCode", errorCode);
            data.put("description", description);
            data.put("url", failingUrl);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        appView.postMessage("onReceivedError", data);
    }
}
