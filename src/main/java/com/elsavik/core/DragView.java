/*
 * An image view the user drags around inside its parent, where a touch that never moves past the
 * system touch slop counts as a click instead. onTouchEvent records the press point, switches to
 * dragging once the finger strays far enough, then moves the view by each step of the finger,
 * clamped to the parent's bounds.
 */
package com.elsavik.core;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 可拖动的图片按钮：在父布局内拖动，未拖动的点击视为单击
 */
public class DragView extends ImageView {
	private final int touchSlop;
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean dragged;

	public DragView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getRawX();
				downY = lastY = event.getRawY();
				dragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragged && (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop)) {
					dragged = true;
				}
				if (dragged) {
					View parent = (View) getParent();
					// Raw screen coordinates are used because the view itself moves, so
					// view-relative coordinates would shift under the finger.
					setX(Math.max(0, Math.min(parent.getWidth() - getWidth(), getX() + event.getRawX() - lastX)));
					setY(Math.max(0, Math.min(parent.getHeight() - getHeight(), getY() + event.getRawY() - lastY)));
					lastX = event.getRawX();
					lastY = event.getRawY();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!dragged) {
					// A release without dragging is the only path to a click.
					performClick();
				}
				break;
		}
		return true;
	}
}
