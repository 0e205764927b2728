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
		// once they are granted, so true is returned before it runs. On denial only a toast
		// appears and callbackContext gets no result here.
		Acp.getInstance(cordova.getActivity()).request(new AcpOptions.Builder()
						.setPermissions(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)
						.build(), new AcpListener() {

					@Override
					public void onGranted() {
						try {
							// The parent's return value is ignored. A JSONException is only
							// printed.
							CameraPlugin.super.execute(action, args, callbackContext);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onDenied(List<String> permissions) {
						Toast.makeText(cordova.getActivity(), "用户拒绝授权", Toast.LENGTH_SHORT).show();
					}
				});
		return true;
	}
}
