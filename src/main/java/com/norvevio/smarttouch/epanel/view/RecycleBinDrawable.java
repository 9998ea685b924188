/*
 * Three child drawables and one lid animator: state changes pick a target angle, the animator
 * writes lidAngle and invalidates each frame, and draw places the lid from lidAngle and the scale.
 * While the open animation runs, hover changes start no animation of their own.
 */
package com.norvevio.smarttouch.epanel.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.norvevio.smarttouch.widget.animator.SineInOut33;
import com.norvevio.smarttouch.widget.animator.SineInOut60;

/**
 * Icon of the panel's recycle bin. At rest it draws the icon's own drawable. While a drag hovers
 * (state_selected) it draws the bin body with its lid tilted toward the hovered side; setScale(-1)
 * mirrors the tilt. On state_activated (an item was dropped) the lid opens wide, and the listener
 * hears onOpenStart when the lid starts to open and onOpenEnd when it is fully open.
 */
public class RecycleBinDrawable extends Drawable {
    private static final float HOVER_ANGLE = 20f;
    private static final float OPEN_ANGLE = 60f;

    public interface Listener {
        void onOpenStart();

        void onOpenEnd();
    }

    private final Drawable current;
    private final Drawable bin;
    private final Drawable lid;
    private final Listener listener;

    private boolean stateful = false;
    private boolean selected = false;
    private boolean activated = false;
    private float scale = 1f;
    private float lidAngle = 0f;

    private ValueAnimator lidAnimator;
    private boolean opening = false;

    public RecycleBinDrawable(Context context, Drawable current, Drawable bin, Drawable lid,
                              Listener listener) {
        this.current = current;
        this.bin = bin;
        this.lid = lid;
        this.listener = listener;
    }

    /**
     * The host view pushes its drawable state only to a drawable whose isStateful is true, so
     * state_selected and state_activated arrive only after setStateful(true).
     */
    public void setStateful(boolean stateful) {
        this.stateful = stateful;
    }

    @Override
    public boolean isStateful() {
        return stateful;
    }

    /**
     * 1 tilts the lid up on the left, -1 mirrors it to lift on the right.
     */
    public void setScale(float scale) {
        if (this.scale != scale) {
            this.scale = scale;
            invalidateSelf();
        }
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean newSelected = false;
        boolean newActivated = false;
        for (int s : state) {
            if (s == android.R.attr.state_selected) {
                newSelected = true;
            } else if (s == android.R.attr.state_activated) {
                newActivated = true;
            }
        }

        boolean changed = newSelected != selected || newActivated != activated;
        // Only the rise of activated opens the lid; staying activated across later state changes
        // does not reopen it.
        boolean startOpen = newActivated && !activated;
        selected = newSelected;
        activated = newActivated;

        if (startOpen) {
            openLid();
        } else if (changed && !opening) {
            animateLid(selected ? HOVER_ANGLE : 0f, 200, null);
        }
        return changed;
    }

    private void openLid() {
        opening = true;
        animateLid(OPEN_ANGLE, 400, new AnimatorListenerAdapter() {
            // ValueAnimator calls onAnimationEnd after onAnimationCancel too, so this flag tells a
            // cancelled open from a finished one.
            private boolean canceled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onOpenStart();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared in both cases, so hover animations work again after the open ends or is
                // cancelled.
                opening = false;
                if (canceled) {
                    return;
                }
                // The lid closes again for the next time the bin shows.
                lidAngle = 0f;
                invalidateSelf();
                if (listener != null) {
                    listener.onOpenEnd();
                }
            }
        });
    }

    private void animateLid(float toAngle, long duration, Animator.AnimatorListener endListener) {
        if (lidAnimator != null) {
            // Only one animator drives lidAngle; the old one is cancelled and the new one starts
            // from the current angle, so a lid reversed at 12 degrees goes 12 to 0 rather than
            // jumping.
            lidAnimator.cancel();
        }
        lidAnimator = ValueAnimator.ofFloat(lidAngle, toAngle);
        lidAnimator.setDuration(duration);
        lidAnimator.setInterpolator(endListener != null ? new SineInOut33() : new SineInOut60());
        lidAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lidAngle = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        if (endListener != null) {
            lidAnimator.addListener(endListener);
        }
        lidAnimator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }

        // The resting icon is drawn only with no hover, no open running and the lid flat;
        // otherwise body and lid are drawn.
        if (!selected && !opening && lidAngle == 0f && current != null) {
            current.setBounds(bounds);
            current.draw(canvas);
            return;
        }

        int w = bounds.width();
        int h = bounds.height();

        // The body fills the lower three quarters, the lid is a bar across the top.
        if (bin != null) {
            // With 100 by 100 bounds at the origin the body spans x 20 to 80, y 25 to 100; the lid
            // below spans x 10 to 90, y 10 to 20, hinged at (90, 20). Integer division rounds
            // insets down.
            bin.setBounds(bounds.left + w / 5, bounds.top + h / 4, bounds.right - w / 5,
                    bounds.bottom);
            bin.draw(canvas);
        }

        if (lid != null) {
            int lidLeft = bounds.left + w / 10;
            int lidRight = bounds.right - w / 10;
            int lidBottom = bounds.top + h / 5;
            lid.setBounds(lidLeft, bounds.top + h / 10, lidRight, lidBottom);

            int save = canvas.save();
            // Scaling x by -1 about the centre mirrors the lid and its hinge to the left end.
            canvas.scale(scale, 1f, bounds.exactCenterX(), bounds.exactCenterY());
            // Hinged at its right end, so turning counter-clockwise lifts the left end.
            canvas.rotate(-lidAngle, lidRight, lidBottom);
            lid.draw(canvas);
            // Restoring to the saved count keeps the scale and rotation off whatever the canvas
            // draws next.
            canvas.restoreToCount(save);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        if (current != null) {
            return current.getIntrinsicWidth();
        }
        // -1 means no intrinsic size, used when neither the resting icon nor the body is given.
        return bin != null ? bin.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        if (current != null) {
            return current.getIntrinsicHeight();
        }
        return bin != null ? bin.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        // Forwarded to all three children because any of them may be drawn depending on state.
        if (current != null) current.setAlpha(alpha);
        if (bin != null) bin.setAlpha(alpha);
        if (lid != null) lid.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (current != null) current.setColorFilter(colorFilter);
        if (bin != null) bin.setColorFilter(colorFilter);
        if (lid != null) lid.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, since the body and lid leave parts of the bounds uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
