/*
 * Obtains the device's latitude and longitude for the web layer after asking for location
 * permissions through Acp. When the permissions are granted, it starts locating through
 * GlobalApplication. A pool thread then polls that application's latitude and longitude fields
 * until a fix appears and answers once. A denial shows a toast and returns an error. The action
 * name and arguments are never examined.
 */
package com.elsavik.plugin;

import android.Manifest;
import android.widget.Toast;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.elsavik.core.GlobalApplication;

import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPlugin extends CordovaPlugin {
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // The permission request is asynchronous: execute returns true at once and the answer
        // comes later from onGranted or onDenied.
        Acp.getInstance(cordova.getActivity()).request(new AcpOptions.Builder()
                        .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                        .build(),
                new AcpListener() {
                    @Override
                    public void onGranted() {
                        final GlobalApplication app = (GlobalApplication) cordova.getActivity().getApplication();
                        app.startLocate();
                        // Wait for the fix on a pool thread, so the thread that answered the permission stays free
                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                boolean isLocated = false;
                                // Poll until the application has received a location fix
                                while (!isLocated) {
                                    // A latitude of exactly 0 counts as no fix yet, so this relies
                                    // on GlobalApplication keeping latitude at 0 until a location
                                    // arrives.
                                    if (app.latitude != 0){
                                        JSONObject result = new JSONObject();
                                        try {
                                            result.put("latitude", app.latitude);
                                            result.put("longitude", app.longitude);
                                            callbackContext.success(result);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The loop ends after one answer even if building the JSON
                                        // failed, so the callback is never answered twice.
                                        isLocated = true;
                                    } else {
                                        try {
                                            // Checks again every 100 ms; an interrupt ends the
                                            // wait without answering the callback.
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            return;
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                        // The same text is shown to the user and passed to the error callback.
                        Toast.makeText(cordova.getActivity(), "用户拒绝授权", Toast.LENGTH_SHORT).show();
                        callbackContext.error("用户拒绝授权");
                    }
                });
        return true;
    }
}
