/*
 * Loads the eight push animations into a static map keyed by AnimationType, pairing the incoming
 * view's animation with the outgoing view's, and hands those pairs to page switches. The map is
 * filled lazily on the first getPairAnimation call, using that call's Context, and every later
 * caller shares it. getOptSlideType turns a slide name into its opposite for back navigation.
 */
package com.elsavik.core;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elsavik.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面切换动画管理类<br>
 */
public class AnimationManager {
	/**
	 * Only init puts entries here, so an empty map also means the animations are not loaded yet.
	 */
	private static Map<AnimationType, PairAnimation> PAIR_ANIMATIONS = new HashMap<AnimationType, PairAnimation>();

	private static void init(Context context) {
		// 加载动画
		Animation pushLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
		Animation pushLeftOut = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
		Animation pushRightIn = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
		Animation pushRightOut = AnimationUtils.loadAnimation(context, R.anim.push_right_out);
		Animation pushUpIn = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
		Animation pushUpOut = AnimationUtils.loadAnimation(context, R.anim.push_up_out);
		Animation pushDownIn = AnimationUtils.loadAnimation(context, R.anim.push_down_in);
		Animation pushDownOut = AnimationUtils.loadAnimation(context, R.anim.push_down_out);

		// 初始化动画
		PAIR_ANIMATIONS.put(AnimationType.left, new PairAnimation(pushLeftIn, pushLeftOut));
		PAIR_ANIMATIONS.put(AnimationType.right, new PairAnimation(pushRightIn, pushRightOut));
		PAIR_ANIMATIONS.put(AnimationType.up, new PairAnimation(pushUpIn, pushUpOut));
		PAIR_ANIMATIONS.put(AnimationType.down, new PairAnimation(pushDownIn, pushDownOut));
		// none reuses the left pair's Animation objects, so both keys hand out the same instances,
		// and a listener set through one replaces the listener set through the other.
		PAIR_ANIMATIONS.put(AnimationType.none, new PairAnimation(pushLeftIn, pushLeftOut));
	}

	/**
	 * 取相反的滑动方向
	 */
	public static String getOptSlideType(String slideType) {
		// Matching ignores case but the result is always lowercase, e.g. "LEFT" gives "right". Any
		// other input, including "none", gives "none", which AnimationType.valueOf accepts.
		String optSlideType = "none";
		if (slideType.equalsIgnoreCase("left")) {
			optSlideType = "right";
		}else if (slideType.equalsIgnoreCase("right")) {
			optSlideType = "left";
		}else if (slideType.equalsIgnoreCase("up")) {
			optSlideType = "down";
		}else if (slideType.equalsIgnoreCase("down")) {
			optSlideType = "up";
		}
		return optSlideType;
	}

	/**
	 *  代码实现了动画的管理<br>
	 * @param animationType 当前实际操作类型 left right up down
	 * @param isBack 当前动作是否返回上级页面
	 */
	public static PairAnimation getPairAnimation(Context context, AnimationType animationType, boolean isBack) {
		if (PAIR_ANIMATIONS.isEmpty()) {
			init(context);
		}
		PairAnimation pairAnimation = null;
		if (!isBack) {
			// A null type finds no entry and returns null.
			pairAnimation = PAIR_ANIMATIONS.get(animationType);
		} else {
			AnimationType optType = animationType == AnimationType.left ? AnimationType.left
					: animationType == AnimationType.right ? AnimationType.right
							: animationType == AnimationType.up ? AnimationType.up
									: animationType == AnimationType.down ? AnimationType.down : AnimationType.none;
			pairAnimation = PAIR_ANIMATIONS.get(optType);
		}
		return pairAnimation;
	}
}
