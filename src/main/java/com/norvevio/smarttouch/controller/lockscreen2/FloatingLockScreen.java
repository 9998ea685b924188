/*
 * Shows a full-screen overlay window holding the lock layout. showOverlay adds the window and
 * resets the lock icon to full size and opacity, which also schedules shrinkTask to shrink and dim
 * it after five seconds. Each tap on the icon repeats that reset and restarts the countdown. Every
 * touch release on the container plays a shrinking effect image at the finger position. The
 * overlayAdded flag, read and written under this object's monitor, keeps window add and remove
 * from being repeated.
 */
package com.norvevio.smarttouch.controller.lockscreen2;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.util.BackgroundHandler;
import com.norvevio.smarttouch.util.DisplayUtils;
import com.norvevio.smarttouch.widget.FloatingWindowManager;

public class FloatingLockScreen implements View.OnClickListener, View.OnTouchListener {

    private Context context;
    private LayoutInflater inflater;
    private LinearLayout container;
    private View lockView;
    private ImageView lockIcon;
    private RelativeLayout hintContainer;
    private ImageView touchEffect;

    private WindowManager.LayoutParams layoutParams;

    /**
     * The 115 dp value, converted to pixels, is subtracted from raw touch coordinates to place the
     * effect view's top-left corner relative to the finger.
     */
    private final int touchOffset;
    private boolean overlayAdded = false; //whether the lockscreen is added to the window

    public FloatingLockScreen(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        touchOffset = DisplayUtils.dpToPx(this.context, 115.0);
        init();
    }

    /**
     * ratio is applied to the 0.8333333 base scale used by resetIcon. For example, shrinkTask
     * passes 0.8, so the icon animates to about 0.667 scale and 0.6 alpha over 333 ms while the
     * hint and touch effect are hidden.
     */
    private void animateShrink(float ratio) {
        lockIcon.animate().scaleX(ratio * 0.8333333f).scaleY(ratio * 0.8333333f).alpha(0.6f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(333);
        hintContainer.setVisibility(View.INVISIBLE);
        touchEffect.setVisibility(View.INVISIBLE);
    }

    private void init() {
        if (container != null) {
            removeOverlay();
        }
        // The view must be created before bindViews, which looks up its children inside container
        // and attaches listeners.
        createLockView();
        initLayoutParams(); //init the params for show in window
        bindViews(); //bindViews the needed views of layout
    }

    public void createLockView() {
        container = new LinearLayout(context); //as the root view in the window
        // With a null root, the inflated view's layout params come from the
        // LinearLayout.LayoutParams passed to addView below.
        lockView = inflater.inflate(R.layout.layout_lock_screen, null); //the view in the layout
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); //the lockView fill the container
        container.addView(lockView, params);
    }

    public void setIconLongClickListener(View.OnLongClickListener onLongClickListener) {
        lockIcon.setOnLongClickListener(onLongClickListener);
    }

    public synchronized void setOverlayAdded(boolean overlayAdded) {
        this.overlayAdded = overlayAdded;
    }

    public void bindViews() {
        lockIcon = (ImageView) container.findViewById(R.id.lock_icon);
        hintContainer = (RelativeLayout) container.findViewById(R.id.hint_container);
        touchEffect = (ImageView) container.findViewById(R.id.touch_effect);
        lockIcon.setOnClickListener(this);
        container.setOnTouchListener(this);
    }

    public void initLayoutParams() {
        // FLAG_NOT_FOCUSABLE leaves key input with the windows underneath, and
        // FLAG_NOT_TOUCH_MODAL passes touches outside this window to the windows behind it.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                DisplayUtils.getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    public synchronized boolean isOverlayAdded() {
        return overlayAdded;
    }

    public synchronized void addOverlay() {
        if (!isOverlayAdded()) {
            container.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // The flag is set only after addTaggedView returns, so if adding throws the overlay
            // still counts as not added and a later call retries.
            FloatingWindowManager.getInstance(context).addTaggedView(container, layoutParams, "Floating Screen Lock");
            setOverlayAdded(true);
        }
    }

    public synchronized void removeOverlay() {
        try {
            if (isOverlayAdded()) {
                FloatingWindowManager.getInstance(context).removeView(container);
                setOverlayAdded(false);
            }
        } catch (Exception ignored) {
            // The flag is cleared even when removeView throws, so a later addOverlay will add the
            // container again.
            setOverlayAdded(false);
        }
    }

    //初始化
    public void resetIcon() {
        // The pending shrink is removed and the running animation cancelled first. This keeps at
        // most one shrink pending and stops an in-flight shrink from overriding the restored
        // scale.
        BackgroundHandler.removeCallbacks(0, shrinkTask);
        lockIcon.animate().cancel();
        lockIcon.setScaleX(0.8333333f);
        lockIcon.setScaleY(0.8333333f);
        lockIcon.setAlpha(1f);
        hintContainer.setVisibility(View.VISIBLE);
        touchEffect.setVisibility(View.INVISIBLE);
        BackgroundHandler.postDelayed(0, shrinkTask, 5000L);
    }

    Runnable shrinkTask = new Runnable() {
        @Override
        public void run() {
            animateShrink(0.8f);
        }
    };

    /**
     * The window is added before the reset so the five-second shrink starts only once the overlay
     * is on screen.
     */
    public void showOverlay() {
        addOverlay();
        resetIcon();
    }

    public void dismissOverlay() {
        removeOverlay();
    }

    @Override
    public void onClick(View v) {
        try {
            resetIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP is handled. Returning false leaves the event unconsumed, so the
        // container's normal handling continues.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchEffect.setX(event.getRawX() - touchOffset);
            touchEffect.setY(event.getRawY() - touchOffset);
            touchEffect.animate().cancel();
            // The effect shrinks from its resting 0.8333333 scale to one third over 333 ms,
            // visible only while animating. At the end it is hidden and restored to 0.8333333 for
            // the next tap.
            touchEffect.animate().scaleX(0.33333333f).scaleY(0.33333333f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(333)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            touchEffect.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            touchEffect.setVisibility(View.INVISIBLE);
                            touchEffect.setScaleX(0.8333333f);
                            touchEffect.setScaleY(0.8333333f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        }
        return false;
    }
}
