package com.norvevio.smarttouch.widget.animator;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Shared interpolators of the app's animations, by role.
 */
public class AnimatorInterpolators {
    public static final Interpolator COMMON = new SineInOut60();
    public static final Interpolator SHOW_HIDE = new SineInOut33();
    public static final Interpolator FADE_IN = new SineInOut33();
    public static final Interpolator FADE_OUT = new SineInOut33();
    public static final Interpolator SLIDE = new SineInOut90();
    public static final Interpolator SETTLE = new DecelerateInterpolator();
    public static final Interpolator EXPAND = new PathInterpolator(0.33f, 0f, 0.2f, 1f);
    public static final Interpolator SWAP = new SineInOut90();

    /** The swap curve as a static function, for code that computes frames itself. */
    public static class InterpolatorHolder {
        public static float getInterpolation(float input) {
            return SWAP.getInterpolation(input);
        }
    }
}
