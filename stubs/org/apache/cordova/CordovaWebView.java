// Stand-in for the Cordova 2.x API (no registry serves it): the web view that hosts a page and
// carries its calls to the plugins through the "_cordovaNative" bridge.
package org.apache.cordova;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaWebView extends WebView {
    /** Defines cordova.exec and cordova.callbackFromNative in a page, then fires deviceready. */
    static final String BOOTSTRAP = "if(!window.cordova){window.cordova={id:0,callbacks:{},"
            + "exec:function(ok,fail,service,action,args){var id=service+(cordova.id++);"
            + "cordova.callbacks[id]={ok:ok,fail:fail};"
            + "_cordovaNative.exec(service,action,id,JSON.stringify(args||[]));},"
            + "callbackFromNative:function(id,success,message){var c=cordova.callbacks[id];"
            + "if(!c)return;delete cordova.callbacks[id];var f=success?c.ok:c.fail;if(f)f(message);}};"
            + documentEvent("deviceready") + "}";

    public final PluginManager pluginManager;
    private final CordovaInterface cordova;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private CordovaChromeClient chromeClient;

    public CordovaWebView(Context context) {
        // The context is cast, so one that is not a CordovaInterface throws ClassCastException;
        // Cordova's constructor only logs in that case.
        this(context, (CordovaInterface) context);
    }

    public CordovaWebView(Context context, CordovaInterface cordova) {
        super(context);
        this.cordova = cordova;
        this.pluginManager = new PluginManager(this, cordova);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "_cordovaNative");
    }

    /** Runs a script in the page, on the UI thread. */
    public void sendJavascript(final String js) {
        uiHandler.post(new Runnable() {
            public void run() {
                evaluateJavascript(js, null);
            }
        });
    }

    /** The script that dispatches a document event of the type in a page. */
    private static String documentEvent(String type) {
        return "var e=document.createEvent('HTMLEvents');e.initEvent('" + type + "',true,true);document.dispatchEvent(e);";
    }

    public void fireDocumentEvent(String type) {
        sendJavascript(documentEvent(type));
    }

    /**
     * This goes straight to the host and skips the plugins, which Cordova's PluginManager would
     * notify first.
     */
    public void postMessage(String id, Object data) {
        cordova.onMessage(id, data);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        if (client instanceof CordovaChromeClient) {
            chromeClient = (CordovaChromeClient) client;
        }
    }

    /**
     * This returns the last CordovaChromeClient set, even after another client has replaced it, or
     * null if none was set; Android's WebView returns the current client.
     */
    @Override
    public CordovaChromeClient getWebChromeClient() {
        return chromeClient;
    }

    /**
     * Unlike Cordova's version, this does not pause timers when keepRunning is false.
     */
    public void handlePause(boolean keepRunning) {
        fireDocumentEvent("pause");
        pluginManager.onPause(keepRunning);
    }

    public void handleResume(boolean keepRunning, boolean activityResultKeepRunning) {
        fireDocumentEvent("resume");
        pluginManager.onResume(keepRunning);
    }

    public void handleDestroy() {
        pluginManager.onDestroy();
    }

    /** What a page reaches as window._cordovaNative. */
    public class Bridge {
        @JavascriptInterface
        public String exec(String service, String action, String callbackId, String argsJson) {
            CallbackContext callbackContext = new CallbackContext(callbackId, CordovaWebView.this);
            CordovaPlugin plugin = pluginManager.getPlugin(service);
            if (plugin == null) {
                callbackContext.error("Class not found: " + service);
                return "";
            }
            try {
                if (!plugin.execute(action, new JSONArray(argsJson), callbackContext)) {
                    callbackContext.error("Invalid action: " + action);
                }
            } catch (JSONException e) {
                callbackContext.error(String.valueOf(e.getMessage()));
            }
            return "";
        }
    }
}
