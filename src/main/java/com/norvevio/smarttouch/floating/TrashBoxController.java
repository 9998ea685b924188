package com.norvevio.smarttouch.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.norvevio.smarttouch.floating.widget.TrashBoxLayout;
import com.norvevio.smarttouch.widget.animator.AnimatorInterpolators;
import com.norvevio.smarttouch.widget.animator.RectEvaluator;

/**
 * Drives the trash box while the bubble or a menu item is dragged: shows it, follows the drag,
 * tells whether the dragged rect is over it, plays the drop and hides it again. Rects are in the
 * coordinates of the full-screen root layout that holds the box and the spacer view.
 */
public class TrashBoxController {
    private final TrashBoxLayout box;
    private final View spacer;
    private boolean active = false;
    private final Rect lastRect = new Rect();

    public TrashBoxController(TrashBoxLayout box, View spacer) {
        this.box = box;
        this.spacer = spacer;
    }

    public void show() {
        box.stopAnimations();
        box.setVisibility(View.VISIBLE);
        box.reset();
        box.reveal();
        lastRect.setEmpty();
        active = true;
    }

    public void hide() {
        if (!active) {
            return;
        }
        active = false;
        box.dismiss(new Runnable() {
            @Override
            public void run() {
                box.setVisibility(View.GONE);
            }
        }, 0L);
    }

    public boolean isActive() {
        return active;
    }

    public void onDragMove(Rect rect) {
        if (!active) {
            return;
        }
        lastRect.set(rect);
        box.setTrashRect(rect, isInTrashBox(rect));
    }

    /**
     * The drop area is a square as tall as the box, centred on it at the bottom of the screen.
     */
    public boolean isInTrashBox(Rect rect) {
        if (!active || rect == null) {
            return false;
        }
        int size = box.getHeight();
        int centerX = box.getLeft() + box.getWidth() / 2;
        int top = (int) box.getY();
        Rect area = new Rect(centerX - size / 2, top, centerX + size / 2, top + size);
        return Rect.intersects(area, rect);
    }

    /**
     * The dragged picture shrinks from its last place into the bin, the bin pulses, and the box
     * goes away; onEnded (may be null) runs when it is gone.
     */
    public void playRemoveAnimation(final Drawable drawable, final Runnable onEnded) {
        active = false;
        int[] center = box.getTrashBoxCenter();
        int[] origin = new int[2];
        spacer.getLocationInWindow(origin);
        int x = center[0] - origin[0];
        int y = center[1] - origin[1];
        Rect start = lastRect.isEmpty() ? new Rect(x, y, x, y) : new Rect(lastRect);
        final Rect end = new Rect(x, y, x, y);
        if (drawable != null) {
            drawable.setBounds(start);
            spacer.getOverlay().add(drawable);
            ValueAnimator drop = ValueAnimator.ofObject(RectEvaluator.INSTANCE, start, end);
            drop.setDuration(250L);
            drop.setInterpolator(AnimatorInterpolators.COMMON);
            drop.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    drawable.setBounds((Rect) animation.getAnimatedValue());
                }
            });
            drop.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    spacer.getOverlay().remove(drawable);
                }
            });
            drop.start();
        }
        box.playPulse();
        box.dismiss(new Runnable() {
            @Override
            public void run() {
                box.setVisibility(View.GONE);
                if (onEnded != null) {
                    onEnded.run();
                }
            }
        }, 650L);
    }
}
