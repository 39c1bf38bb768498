package com.torralix.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

/**
 * Starts view animations and reports their end.
 */
public class AnimUtil {

    public interface AnimListener {
        void onAnimEnd();
    }

    /**
     * Plays an animation resource on the view; the listener may be null.
     */
    public static void animFromRes(Context context, View view, int animRes, AnimListener listener) {
        start(view, AnimationUtils.loadAnimation(context, animRes), listener);
    }

    public static void translateByX(View view, float fromX, float toX, long duration) {
        // No listener, so nothing is told when the slide ends.
        translateByX(view, fromX, toX, duration, null);
    }

    /**
     * Slides the view horizontally from fromX to toX pixels, relative to where it is laid out.
     */
    public static void translateByX(View view, float fromX, float toX, long duration, AnimListener listener) {
        // Y stays 0 at both ends. Without fill-after, the view jumps back to its laid-out place
        // when the animation ends.
        Animation animation = new TranslateAnimation(fromX, toX, 0, 0);
        animation.setDuration(duration);
        start(view, animation, listener);
    }

    private static void start(View view, Animation animation, final AnimListener listener) {
        // With a null listener, no AnimationListener is attached at all.
        if (listener != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only the end is reported; start and repeat are ignored.
                    listener.onAnimEnd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        // Starting replaces any animation already set on the view.
        view.startAnimation(animation);
    }
}
