// Stand-in for the Cordova 2.x API (no registry serves it): a page's file chooser, answered
// through the host activity's result for request 5173.
package org.apache.cordova;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.cordova.api.CordovaInterface;

public class CordovaChromeClient extends WebChromeClient {
    public static final int FILECHOOSER_RESULTCODE = 5173;
    protected CordovaInterface cordova;
    protected CordovaWebView appView;
    private ValueCallback<Uri> uploadMessage;

    public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }

    public void setWebView(CordovaWebView view) {
        this.appView = view;
    }

    /**
     * Cordova 2.x answers file choosers through the older openFileChooser callbacks; this stub
     * instead adapts onShowFileChooser to the single-Uri callback that getValueCallback hands out.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        uploadMessage = new ValueCallback<Uri>() {
            public void onReceiveValue(Uri uri) {
                uploadMessage = null;
                filePathCallback.onReceiveValue(uri == null ? null : new Uri[] {uri});
            }
        };
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        cordova.getActivity().startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
        return true;
    }

    public ValueCallback<Uri> getValueCallback() {
        return uploadMessage;
    }
}
