/*
 * Wheel adapter over a fixed array that shows each element through String.valueOf, so a null
 * element displays as "null".
 */
package com.elsavik.plugin.wheel;

import android.content.Context;

/**
 * 数组滚轮适配器
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context, 0, 0);
		this.items = items;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return String.valueOf(items[index]);
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
}
