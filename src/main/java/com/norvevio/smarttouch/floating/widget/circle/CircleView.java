/*
 * Draws a list of CircleShape objects with one shared Paint, and draws nothing until setPaint has
 * been given a non-null Paint. Each added circle restarts a one-second animator from 0 to 1. Every
 * frame of that animator only invalidates the view, so the view keeps redrawing for that second.
 * clear and stopAnimation cancel the animator and request one more redraw.
 */
package com.norvevio.smarttouch.floating.widget.circle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

public class CircleView extends View {

    private boolean hasPaint = false;
    private Paint paint;

    private ArrayList<CircleShape> circles = new ArrayList<CircleShape>();

    private ValueAnimator animator;

    public CircleView(Context context) {
        super(context);

        initAnimator();
    }

    private void initAnimator() {

        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                refresh();
            }
        });
    }

    private void restartAnimator() {
        // Cancelling first makes start begin a fresh one-second run, even while a run is already
        // in progress.
        animator.cancel();
        animator.start();
    }

    public void clear() {
        // The list is emptied after the redraw is requested; the invalidation only schedules
        // onDraw, so the pending draw should see the empty list.
        stopAnimation();
        circles.clear();
    }

    public void setPaint(Paint paint) {
        hasPaint = true;
        this.paint = paint;
    }

    public void addCircle(CircleShape circle) {
        circles.add(circle);
        restartAnimator();
    }

    public void stopAnimation() {
        animator.cancel();

        refresh();
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (CircleShape shape : circles) {

            // The paint check sits inside the loop, so without a paint the loop still runs over
            // every shape but draws nothing.
            if (hasPaint && null != this.paint) {

                canvas.drawCircle(shape.centerX, shape.centerY, shape.radius, this.paint);

                if (shape.hasSecond) {
                    canvas.drawCircle(shape.secondCenterX, shape.secondCenterY, shape.secondRadius, this.paint);
                }
            }
        }

    }
}
