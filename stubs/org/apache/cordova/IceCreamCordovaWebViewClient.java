// Stand-in for the Cordova 2.x API (no registry serves it): the client for Android 3.0 and later.
package org.apache.cordova;

import org.apache.cordova.api.CordovaInterface;

/**
 * Adds nothing; Cordova's class overrides shouldInterceptRequest.
 */
public class IceCreamCordovaWebViewClient extends CordovaWebViewClient {
    public IceCreamCordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        super(cordova, view);
    }
}
