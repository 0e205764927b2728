/*
 * Wheel adapter for the inclusive integer range minValue to maxValue, where item index i shows
 * minValue + i.
 */
package com.elsavik.plugin.wheel;

import android.content.Context;

/**
 * 数字滚轮适配器：minValue 到 maxValue，可按 format 格式化（如 "%02d"）
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context, 0, 0);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	protected CharSequence getItemText(int index) {
		int value = minValue + index;
		// With format "%02d" and minValue 0, index 5 shows 05. Without a format it shows 5.
		return format == null ? Integer.toString(value) : String.format(format, value);
	}

	@Override
	public int getItemsCount() {
		// The range is inclusive, so 1 to 12 gives 12 items.
		return maxValue - minValue + 1;
	}
}
