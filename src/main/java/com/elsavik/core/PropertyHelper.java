/*
 * Holds an Activity's launch extras, and substitutes an empty Bundle when given null.
 */
package com.elsavik.core;

import android.os.Bundle;

/**
 * 启动参数：Activity 的 Intent extras
 */
public class PropertyHelper {
	private Bundle extras;

	public PropertyHelper(Bundle extras) {
		this.extras = extras == null ? new Bundle() : extras;
	}
}
