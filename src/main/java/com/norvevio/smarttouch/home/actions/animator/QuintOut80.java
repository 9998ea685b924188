/*
 * Easing curve that splits input 0 to 1 into equal-width segments, one per row of segments, and
 * evaluates a quadratic Bezier over that row's start, control and end values.
 */
package com.norvevio.smarttouch.home.actions.animator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

public class QuintOut80 implements Interpolator {
	private static final float[][] segments = {
		{0.000f, 0.718f, 0.845f},
		{0.845f, 0.998f, 1.000f}
	};

	public QuintOut80() {
		super();
	}

	public QuintOut80(Context context, AttributeSet attrs) {
		super();
	}

	@Override
	public float getInterpolation(float input) {
		float x = input / 1.0f;
		final float[][] segs = segments;

		// Input 1.0 would give index 2, so it is clamped to the last segment.
		int index = (int) Math.floor(x * segs.length);

		if (index >= segs.length) {
			index = segs.length - 1;
		}
		final float factor = 1 / (float) segs.length;
		final float offset = index * factor;
		// Rescales to 0 to 1 within the segment, e.g. input 0.75 gives index 1 and local x 0.5,
		// yielding about 0.960.
		x = (x - offset) * segs.length;

		final float[] coeffs = segs[index];
		final float a = 0.0f;
		final float b = 1.0f;
		final float A = coeffs[0];
		final float B = coeffs[1];
		final float C = coeffs[2];
		// quadratic Bezier through the segment's three control values
		final float y = a + b * (A + x * (2 * (1 - x) * (B - A) + (C - A) * x));

		return y;
	}
}
