package com.norvevio.smarttouch.floating;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Measures the speed of a drag in pixels per second, to tell a fling from a plain drop.
 */
public class SwipeTracker {
    private final int minVelocity;
    private final int maxVelocity;
    private VelocityTracker tracker = null;

    public SwipeTracker(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minVelocity = configuration.getScaledMinimumFlingVelocity();
        maxVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void clear() {
        if (tracker == null) {
            tracker = VelocityTracker.obtain();
        } else {
            tracker.clear();
        }
    }

    public void addEvent(MotionEvent event) {
        if (tracker == null) {
            tracker = VelocityTracker.obtain();
        }
        // Raw coordinates, as the dragged button follows the finger on the screen.
        MotionEvent screenEvent = MotionEvent.obtain(event);
        screenEvent.setLocation(event.getRawX(), event.getRawY());
        tracker.addMovement(screenEvent);
        screenEvent.recycle();
    }

    /**
     * Writes the x and y velocity into out and returns true when the speed is a fling.
     */
    public boolean computeVelocity(float[] out) {
        if (tracker == null) {
            return false;
        }
        tracker.computeCurrentVelocity(1000, maxVelocity);
        float vx = tracker.getXVelocity();
        float vy = tracker.getYVelocity();
        out[0] = vx;
        out[1] = vy;
        return Math.hypot(vx, vy) >= minVelocity;
    }

    public void release() {
        if (tracker != null) {
            tracker.recycle();
            tracker = null;
        }
    }
}
