/*
 * Loads this screen's web content: the Cordova config start address, or the intent's "startUrl"
 * extra with its optional "extraParams" map copied into JSON and passed to loadUrl. Launch
 * settings show a splash for 3000 ms.
 */
package com.elsavik.core;

import android.os.Bundle;
import android.widget.Toast;

import com.elsavik.R;

import java.util.Map;

import org.apache.cordova.Config;
import org.json.JSONException;
import org.json.JSONObject;

public class BTAloneActivity extends BTActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置启动index文件
		String startUrl = Config.getStartUrl();
		Bundle bundle = getIntent().getExtras();
		JSONObject paramObject = new JSONObject();
		if (bundle != null && bundle.getString("startUrl") != null) {
			startUrl = bundle.getString("startUrl");
			if (bundle.get("extraParams") != null) {
				Map<String, Object> tempObj = (Map<String, Object>) bundle.get("extraParams");
				try {
					for(String key:tempObj.keySet()){
						paramObject.put(key, tempObj.get(key));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(BTAloneActivity.this, "error parameters", Toast.LENGTH_SHORT).show();
				}
			}
		}
		// paramObject stays empty without extras; if a put fails, the entries copied before it are
		// kept.
		super.loadUrl(startUrl,paramObject);
	}

	@Override
	public void launchSetting() {
		super.launchSetting();
		splashscreen = R.drawable.splash;
		super.showSplashScreen(3000);
	}
}
