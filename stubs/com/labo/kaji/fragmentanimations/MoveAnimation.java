// Stand-in for the FragmentAnimations library (no registry serves it): a fragment's move in or out.
package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class MoveAnimation {
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    /** Moves toward the direction: entering ends in place, leaving starts in place. */
    public static Animation create(int direction, boolean enter, long duration) {
        float dx = direction == LEFT ? -1 : direction == RIGHT ? 1 : 0;
        float dy = direction == UP ? -1 : direction == DOWN ? 1 : 0;
        int p = Animation.RELATIVE_TO_PARENT;
        Animation animation = enter
                ? new TranslateAnimation(p, -dx, p, 0, p, -dy, p, 0)
                : new TranslateAnimation(p, 0, p, dx, p, 0, p, dy);
        animation.setDuration(duration);
        return animation;
    }
}
