/*
 * Wraps the Cordova contact manager so that every action first asks, through Acp, for permission
 * to read and write contacts; the parent runs the action only after grant, while denial shows a
 * toast and sends an error to the callback.
 */
package com.elsavik.plugin;

import android.Manifest;
import android.widget.Toast;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

import org.apache.cordova.ContactManager;
import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class ContactPlugin extends ContactManager {

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		Acp.getInstance(cordova.getActivity()).request(new AcpOptions.Builder()
						.setPermissions(Manifest.permission.WRITE_CONTACTS,Manifest.permission.READ_CONTACTS)
						.build(), new AcpListener() {

					@Override
					public void onGranted() {
						try {
							// An action the parent does not know, or bad arguments, answer an error.
							if (!ContactPlugin.super.execute(action, args, callbackContext)) {
								callbackContext.error("Invalid action: " + action);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// The exception message becomes the error text.
							callbackContext.error(e.getMessage());
						}
					}

					@Override
					public void onDenied(List<String> permissions) {
						Toast.makeText(cordova.getActivity(), "用户拒绝授权", Toast.LENGTH_SHORT).show();
						callbackContext.error("用户拒绝授权");
					}
				});
		// Returns true at once; the result reaches JavaScript later through callbackContext.
		return true;
	}
}
