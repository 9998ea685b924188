/*
 * Shows a full-width overlay window at the top of the screen that plays either the recording-start
 * or the recording-end animation and reports progress to one StopKeyListener. showStart and
 * showEnd first hide any current overlay, then store the listener and build a fresh container
 * around a newly inflated animator view. They add that container through FloatingWindowManager and
 * start the animation. The listener gets 0 when an animation begins and 1 when the animator
 * reports its end. The start overlay removes itself after its fade and slide-up, and the end
 * overlay is removed when RecordEndAnimator reports state 1. One shared instance keeps the first
 * Context passed in.
 */
package com.norvevio.smarttouch.controller.recording.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norvevio.smarttouch.util.DisplayUtils;
import com.norvevio.smarttouch.widget.FloatingWindowManager;

public class KeyEventHub extends RecordingOverlayView{

	/**
	 * Selectors for setState: 1 builds the start view, 2 the end view; other values leave the
	 * container empty.
	 */
	private final int STATE_START=1;
	private final int STATE_END=2;

	public interface StopKeyListener {
		boolean onStateChanged(int state);
	}

	private Context context = null;

	/**
	 * Set by showStart or showEnd and cleared by hide, so callbacks arriving after hide are not
	 * passed on.
	 */
	private StopKeyListener listener;

	private static KeyEventHub instance = null;

	/**
	 * True from animateStartIn or animateEndIn until their finish, so hide knows to cancel the
	 * view animation.
	 */
	private boolean animating = false;

	private KeyEventHub(Context context) {
		this.context = context;
	}

	public static synchronized KeyEventHub getInstance(Context context) {
		if(instance == null) {
			instance = new KeyEventHub(context);
		}

		return instance;
	}

	/**
	 * Two chained steps: a 500 ms linear fade to full alpha (translationYBy(0) moves nothing),
	 * then a 200 ms eased slide up, then hide. The camera animation runs at the same time, and its
	 * state 1 becomes listener state 1.
	 */
	private void animateStartIn() {

		if(listener != null) listener.onStateChanged(0);

		this.animating = true;

		// 55 dp equals the start view's height from setState, so the slide moves the view up by
		// its full height.
		final int offset = DisplayUtils.dpToPx(context, 55.0);
		view.animate()
		     .alpha(1.0f)
		     .translationYBy(0)
		     .setInterpolator(new LinearInterpolator())
		     .setDuration(500)
		     .withEndAction(new Runnable() {
				 @Override
				 public void run() {
				     view.animate()
						 .translationYBy(-offset)
						 .setInterpolator(PathInterpolatorCompat.create(0.33F, 0.0F, 0.3F, 1.0F))
						 .setDuration(200)
						 .withEndAction(new Runnable() {
                             @Override
                             public void run() {
                                 animating = false;
                                 hide();
                             }
                         });
				 }
			 });

		RecordStartAnimator.getInstance(context).start(1000, new RecordStartAnimator.StartAnimCallback() {
			@Override
			public boolean onStateChanged(int state)
			{
				// Reads the field, which hide may already have set to null, hence the null check.
				if(state == 1 && listener != null) listener.onStateChanged(1);
				return false;
			}
		});
	}

	private void animateEndIn() {

		if(listener != null) listener.onStateChanged(0);

		this.animating = true;

		// The end view fades in while sliding 11 dp down over 400 ms; it stays attached until the
		// end animator reports 1.
		final int offsetY = DisplayUtils.dpToPx(context, 11.0);
		view.animate()
				.alpha(1.0f)
				.translationYBy(offsetY)
				.setInterpolator(new LinearInterpolator())
				.setDuration(400);

		// The 1000 ms is passed on as the arc's duration.
		RecordEndAnimator.getInstance(context).start(1000, new RecordEndAnimator.EndAnimCallback() {
			@Override
			public boolean onStateChanged(int state) {
				// State 1 arrives only after the end view's fade-out finishes, so the overlay is
				// removed then. hide() clears the listener, so it is kept first.
				if(state == 1) {
					StopKeyListener endListener = listener;
					animating = false;
					hide();

					if(endListener != null) endListener.onStateChanged(1);
				}
				return false;
			}
		});
	}

	private void cancelAnimation() {
		// view is null until setState has run once.
		if(view != null)
			view.animate().cancel();
	}

	@Override
	synchronized public void initLayoutParams() {
		// 90 dp tall and full width; not focusable, and touches outside it go to the windows
		// behind.
		this.layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				DisplayUtils.dpToPx(context, 90.0),
				DisplayUtils.getOverlayWindowType(),
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT
		);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
	}

	public void setState(int state)
	{
        // A new container on each call, so a container removed by hide is never added again;
        // setState must run before attachView, which adds this container with these params.
        container = new LinearLayout(this.context);
		initLayoutParams();

		switch (state)
		{
			case STATE_START:
                // getView inflates a fresh view tree each time, so this view belongs only to the
                // new container.
                view = RecordStartAnimator.getInstance(context).getView();

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        DisplayUtils.dpToPx(context, 55.0)
                );

                // Starts at half alpha; animateStartIn raises it to 1.
                view.setAlpha(0.5f);

                container.addView(view, lp);
                container.setTag("Recording Top Start");
				break;
			case STATE_END:
                view = RecordEndAnimator.getInstance(context).getView();

                FrameLayout.LayoutParams frlp = new FrameLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        DisplayUtils.dpToPx(context, 44.0)
                );

                container.addView(view, frlp);
                container.setTag("Recording Top End");
				break;
		}
		// A hardware layer lets the alpha and translation animations run without redrawing the
		// children.
		container.setLayerType(View.LAYER_TYPE_HARDWARE,null);
	}

 	public void showStart(StopKeyListener listener) {
		// hide must run before the assignment, because it sets listener to null.
		hide();
		this.listener = listener;

		setState(STATE_START);
		attachView();
		// Reapplies layoutParams to the container that attachView just added.
		updateLayout();
		animateStartIn();
	}

	public void showEnd(StopKeyListener listener) {
		hide();
		this.listener = listener;

		setState(STATE_END);
		attachView();
		updateLayout();
		animateEndIn();
	}

	public void hide() {
		// Cleared first so nothing from the old animation reaches the new caller.
		listener = null;

		// Only the overlay view's own animation is cancelled; the animators' callbacks may still
		// arrive.
		if(animating) {
			cancelAnimation();
			animating = false;
		}

		if(isAttached()) {
			detachView();
		}
	}

	synchronized public void attachView() {

		try {
			// Exceptions are printed and swallowed; attached stays false, so hide will not try to
			// remove the container.
			FloatingWindowManager.getInstance(context).addView(container, layoutParams);
			attached = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	synchronized public void detachView() {

		try {
			// On failure attached stays true.
			FloatingWindowManager.getInstance(context).removeView(container);
			attached = false;
		}catch(Exception e) {
			e.printStackTrace();
		}

	}

	public void updateLayout() {
		FloatingWindowManager.getInstance(context).updateViewLayout(container, layoutParams);
	}
}
