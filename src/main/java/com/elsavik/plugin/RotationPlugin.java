/*
 * Sets the screen orientation on request: "setRotation" maps "landscape", "portrait" or "user" to
 * the matching ActivityInfo constant on the host BTActivity. Any other value leaves the
 * orientation unchanged, and the callback is never invoked.
 */
package com.elsavik.plugin;

import android.content.pm.ActivityInfo;

import com.elsavik.core.BTActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RotationPlugin extends CordovaPlugin {
    private BTActivity activity;

    @Override
    public boolean execute(final String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The activity is cast, so the host must be a BTActivity.
        activity = (BTActivity)this.cordova.getActivity();
        if(action.equals("setRotation")){
            String type  = args.getString(0);
            if(type.equals("landscape")){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }else if(type.equals("portrait")){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else if(type.equals("user")){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }
        return true;
    }
}
