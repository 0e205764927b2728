/*
 * Slide directions naming which page animation pair to use.
 */
package com.elsavik.core;

public enum AnimationType {
	none, // 直接跳（无动画）
	left, // 向左滑 右->左（点击右边返回页向左滑）
	right, // 向右滑 左->右（点击左边返回页向右滑）
	up, // 向上滑 下->上（点击上边返回页向上滑）
	down // 向下滑 上->下（点击下边返回页向下滑）
}
