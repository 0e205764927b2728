/*
 * Opens an SMS compose screen or places a phone call for the JavaScript side, after a runtime
 * permission request through the Acp library. The intent is launched from onGranted; onDenied
 * shows a toast and reports an error. Only failures are reported through the callback, and execute
 * returns before the listener runs.
 */
package com.elsavik.plugin;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PhonePlugin extends CordovaPlugin {
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // "sms" asks for no permission, because ACTION_SENDTO only opens a messaging app; every
        // other action asks for CALL_PHONE.
        Acp.getInstance(this.cordova.getActivity()).request(new AcpOptions.Builder().setPermissions(action.equals("sms") ? new String[0] : new String[]{Manifest.permission.CALL_PHONE}).build(),
                new AcpListener() {
                    @Override
                    public void onGranted() {
                        try {

                            if (action.equals("sms")) {
                                // Index 0 is the number and index 1 the prefilled body, which is
                                // passed as the sms_body extra.
                                Uri smsToUri = Uri.parse("smsto:" + args.getString(0));
                                Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                                intent.putExtra("sms_body", args.getString(1));
                                cordova.getActivity().startActivity(intent);
                            } else if (action.equals("dial")) {
                                String phoneNum = args.getString(0);
                                // An empty number does nothing and reports nothing; otherwise
                                // ACTION_CALL is used, which is why CALL_PHONE was requested.
                                if (!phoneNum.equals("")) {
                                    //这个是直接拨打
                                    Intent phoneIntent = new Intent("android.intent.action.CALL",
                                            Uri.parse("tel:" + phoneNum));

                                    cordova.getActivity().startActivity(phoneIntent);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callbackContext.error(e.getMessage());
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                        Toast.makeText(cordova.getActivity(), "用户拒绝授权", Toast.LENGTH_SHORT).show();
                        callbackContext.error("用户拒绝授权");
                    }
                });
        return true;
    }
}
