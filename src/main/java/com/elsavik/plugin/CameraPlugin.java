package com.elsavik.plugin;

import android.Manifest;
import android.os.StrictMode;
import android.widget.Toast;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

import org.apache.cordova.CameraLauncher;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

public class CameraPlugin extends CameraLauncher {

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
	}

	@Override
	public boolean execute(final String action,final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Camera and storage permissions are requested before every action. The action runs only
		// once they are granted, so true is returned before it runs. On denial a toast appears
		// and callbackContext gets an error.
		Acp.getInstance(cordova.getActivity()).request(new AcpOptions.Builder()
						.setPermissions(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)
						.build(), new AcpListener() {

					@Override
					public void onGranted() {
						try {
							// An action the parent does not know, or bad arguments, answer an error.
							if (!CameraPlugin.super.execute(action, args, callbackContext)) {
								callbackContext.error("Invalid action: " + action);
							}
						} catch (JSONException e) {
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
