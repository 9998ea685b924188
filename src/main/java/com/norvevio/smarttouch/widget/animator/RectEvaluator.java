package com.norvevio.smarttouch.widget.animator;

/**
 * The framework's Rect evaluator with one shared instance; each call returns a new Rect.
 */
public class RectEvaluator extends android.animation.RectEvaluator {
    public static final RectEvaluator INSTANCE = new RectEvaluator();
}
