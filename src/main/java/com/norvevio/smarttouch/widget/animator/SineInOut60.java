package com.norvevio.smarttouch.widget.animator;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Sine ease-in-out whose ease-out takes 60% of the curve: cubic-bezier(0.33, 0, 0.40, 1).
 */
public class SineInOut60 implements Interpolator {
    private final Interpolator curve = new PathInterpolator(0.33f, 0f, 0.40f, 1f);

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
