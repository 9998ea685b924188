package com.norvevio.smarttouch.widget.animator;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Sine ease-in-out whose ease-out takes 33% of the curve: cubic-bezier(0.33, 0, 0.67, 1).
 */
public class SineInOut33 implements Interpolator {
    private final Interpolator curve = new PathInterpolator(0.33f, 0f, 0.67f, 1f);

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
