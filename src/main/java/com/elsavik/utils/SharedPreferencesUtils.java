/*
 * Reads and writes string settings in the private SharedPreferences file named settings. Writes
 * use apply, so they reach disk asynchronously.
 */
package com.elsavik.utils;

import android.content.Context;

/**
 * 应用设置：保存在 SharedPreferences 中，重启后仍在
 */
public class SharedPreferencesUtils {
	private static final String NAME = "settings";

	public static String getStringSetting(Context context, String key, String defaultValue) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void setStringSetting(Context context, String key, String value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
