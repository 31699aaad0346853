/*
 * Builds unstarted property animators that pulse or fade a view. Each call makes a fresh animator,
 * so callers may start, combine or chain them without sharing state.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * The small view animations of the live screen and the capture modes. Each call returns a new
 * animator for the caller to start.
 */
public final class AnimationHelper {
    private AnimationHelper() {
    }

    /**
     * Grows the view by a fifth and back, to draw the eye to it.
     */
    public static Animator pulseAnimator(View view) {
        // Keyframes 1, 1.2, 1 on both axes scale about the view's pivot and always end at normal
        // size.
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f, 1f));
        pulse.setDuration(400);
        return pulse;
    }

    /**
     * Makes the view visible and fades it in from transparent.
     */
    public static Animator fadeIn(final View view) {
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility changes only when the caller starts the animator, so building it
                // leaves a hidden view hidden.
                view.setVisibility(View.VISIBLE);
            }
        });
        return fade;
    }

    /**
     * Fades the view out from its current alpha; it keeps its place in the layout.
     */
    public static Animator fadeOut(View view) {
        // Only the end value is given, so the animator reads the current alpha when it starts; the
        // view stays VISIBLE at alpha 0.
        return ObjectAnimator.ofFloat(view, View.ALPHA, 0f);
    }
}
