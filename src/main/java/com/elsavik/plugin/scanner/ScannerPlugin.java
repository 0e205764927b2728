/*
 * Lets JavaScript start a camera code scan. execute stores the caller's callback in cc. For the
 * "scan" action it asks for the camera permission and then launches BTCaptureActivity for a
 * result. The result comes back through onActivityResult, which answers cc only when three things
 * hold: the request code matches, the activity returned RESULT_OK, and its extras carry
 * result_type 1 (success with result_string) or 2 (error). Because cc is one field, a newer
 * execute replaces the callback that an earlier scan would answer.
 */
package com.elsavik.plugin.scanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ScannerPlugin extends CordovaPlugin {
	CallbackContext cc;
	int REQUEST_CODE = 0x11;
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// 初始化二维码第三方
		ZXingLibrary.initDisplayOpinion(cordova.getActivity());
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Overwritten on every call, including calls whose action is not "scan".
		cc = callbackContext;
		if (action.equals("scan")) {
			this.scanCode();
		}
		// Returns true for every action, unknown ones included, so Cordova raises no
		// invalid-action error for them.
		return true;
	}

	// 二维码
	public void scanCode() {
		// 权限问题
		Acp.getInstance(this.cordova.getActivity()).request(new AcpOptions.Builder().setPermissions(Manifest.permission.CAMERA).build(), new AcpListener() {
			@Override
			public void onGranted() {
				Intent intent = new Intent(ScannerPlugin.this.cordova.getActivity(), BTCaptureActivity.class);
				// Routes the launched activity's result to this plugin's onActivityResult, where
				// cc is answered.
				ScannerPlugin.this.cordova.setActivityResultCallback(ScannerPlugin.this);
				ScannerPlugin.this.cordova.getActivity().startActivityForResult(intent, REQUEST_CODE);
			}
			@Override
			public void onDenied(List<String> permissions) {
				// A denial only shows a short toast; cc is never answered in this case.
				Toast.makeText(ScannerPlugin.this.cordova.getActivity(), "用户拒绝授权", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			// 处理扫描结果
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle == null) {
						return;
					}
					// Any other result_type, or a missing bundle, leaves the JavaScript call
					// without an answer.
					if (bundle.getInt("result_type") == 1) {
						String result = bundle.getString("result_string");
						cc.success(result);
					} else if (bundle.getInt("result_type") == 2) {
						cc.error("二维码解析失败");
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
