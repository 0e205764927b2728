// Stand-in for the Cordova 2.x API (no registry serves it): logging.
package org.apache.cordova.api;

import android.util.Log;

/**
 * Logs every message; Cordova's class filters by its log level.
 */
public class LOG {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
