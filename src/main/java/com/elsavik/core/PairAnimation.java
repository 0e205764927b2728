/*
 * Immutable holder pairing the animation for the page coming in with the one for the page going
 * out during a page switch.
 */
package com.elsavik.core;

import android.view.animation.Animation;

/**
 * 页面切换的一对动画：进入页面与退出页面
 */
public class PairAnimation {
	private Animation inAnimation;
	private Animation outAnimation;

	public PairAnimation(Animation inAnimation, Animation outAnimation) {
		this.inAnimation = inAnimation;
		this.outAnimation = outAnimation;
	}

	public Animation getInAnimation() {
		return inAnimation;
	}

	public Animation getOutAnimation() {
		return outAnimation;
	}
}
