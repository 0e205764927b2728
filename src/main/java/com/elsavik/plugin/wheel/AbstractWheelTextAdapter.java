/*
 * Base adapter that turns each wheel index into a TextView showing getItemText(index), so
 * subclasses supply only the text and the item count. getItem reuses a convertView when it can.
 * Otherwise it builds a plain TextView styled by configureTextView, or inflates itemResourceId and
 * finds the text view by itemTextResourceId.
 */
package com.elsavik.plugin.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本滚轮项的适配器：itemResource 为 0 时每项是一个 TextView，否则从布局生成，文字放在 itemTextResource
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	protected Context context;
	protected int itemResourceId;
	protected int itemTextResourceId;
	private final List<DataSetObserver> datasetObservers = new ArrayList<DataSetObserver>();

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
	}

	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Out-of-range indexes yield null before getItemText is called, so subclasses may assume a
		// valid index.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		TextView textView;
		if (itemResourceId == 0) {
			// A recycled view that is not a TextView is replaced, because the plain mode needs a
			// TextView to set the text on.
			textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
			convertView = textView;
			configureTextView(textView);
		} else {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
			}
			// The inflated layout must contain a TextView with itemTextResourceId, or findViewById
			// returns null and setText below throws.
			textView = (TextView) convertView.findViewById(itemTextResourceId);
		}
		textView.setText(getItemText(index));
		return convertView;
	}

	/** 默认文本项的样式 */
	protected void configureTextView(TextView view) {
		view.setTextColor(0xFF101010);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(18);
		view.setLines(1);
		view.setPadding(0, 12, 0, 12);
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return convertView;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		datasetObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		datasetObservers.remove(observer);
	}
}
