/*
 * Root layout that infers the soft keyboard from height changes at a constant width. Shrinking
 * fires showkeyboard on the hosting BTActivity's appView, and growing fires hidekeyboard. The
 * first measure only records the height as the baseline.
 */
package com.elsavik.core;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 根布局：高度变化时判断软键盘的显示与隐藏，并通知当前页面（showkeyboard / hidekeyboard 事件）
 */
public class RelativeLayoutSoftKeyboardDetect extends RelativeLayout {
	private int screenWidth;
	private int oldHeight = 0;

	public RelativeLayoutSoftKeyboardDetect(Context context, int width, int height) {
		super(context);
		this.screenWidth = width;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// 宽度变化为屏幕旋转，不是软键盘
		if (oldHeight == 0 || width != screenWidth) {
			screenWidth = width;
			oldHeight = height;
			return;
		}
		// getContext() must be a BTActivity, or this cast throws.
		BTActivity activity = (BTActivity) getContext();
		if (activity.appView != null && height != oldHeight) {
			activity.appView.fireDocumentEvent(height < oldHeight ? "showkeyboard" : "hidekeyboard");
		}
		oldHeight = height;
	}
}
