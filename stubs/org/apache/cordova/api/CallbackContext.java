// Stand-in for the Cordova 2.x API (no registry serves it): answers one call from a page, once.
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {
    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void success() {
        send(true, "null");
    }

    public void success(String message) {
        send(true, JSONObject.quote(message));
    }

    public void success(JSONObject message) {
        send(true, String.valueOf(message));
    }

    public void success(JSONArray message) {
        send(true, String.valueOf(message));
    }

    public void error(String message) {
        send(false, JSONObject.quote(message));
    }

    public void error(JSONObject message) {
        send(false, String.valueOf(message));
    }

    private void send(boolean ok, String json) {
        synchronized (this) {
            // A second answer is dropped silently; Cordova logs a warning, and its keepCallback
            // results there can answer more than once.
            if (finished) {
                return;
            }
            finished = true;
        }
        webView.sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ", " + ok + ", " + json + ")");
    }
}
