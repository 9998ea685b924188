/*
 * Plays the recording-end sequence inside the view from getView. An EndArcAnimView arc runs for
 * the given duration, then a check mark is revealed by raising a ClipDrawable's level, then the
 * whole view fades out and the callback gets 1. getView must be called before start, which returns
 * early without a view. Each getView inflates a new view tree, replacing the references that start
 * and stop use. Cancelling the reveal reports 2, while cancelling the arc ends the chain without a
 * callback. A single static instance is reused and takes the newest Context on each getInstance.
 */
package com.norvevio.smarttouch.controller.recording.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.util.DisplayUtils;

public class RecordEndAnimator {

	private Context context = null;

	private boolean running = false;

	private View rootView = null;

	/**
	 * The nested callbacks read this field, not the start argument, so a later start redirects
	 * callbacks still pending from an earlier run.
	 */
	private EndAnimCallback listener = null;

	private long    duration = 0;

	private LayoutInflater inflater;

	private ViewGroup arcContainer, blackContainer, checkContainer;

	private ClipDrawable checkDrawable;

	/**
	 * Kept so stop can cancel a reveal in progress.
	 */
	private ObjectAnimator fillAnimator;

	private EndArcAnimView arcView;

	public interface EndAnimCallback {
		/**
		 * state
		 * 0 : start
		 * 1 : end
		 * 2 : cancelled
		 *
		 * @param state
		 */
		boolean onStateChanged(int state);
	}

	private static RecordEndAnimator instance;

	public static RecordEndAnimator getInstance(Context context) {
		if(instance == null) {
			instance = new RecordEndAnimator(context);
		} else {
			// Replaces the context and inflater, so the next getView inflates with the newest
			// Context.
			instance.initContext(context);
		}

		return instance;
	}

	public RecordEndAnimator(Context context) {
		initContext(context);
	}

	private void initContext(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void inflateViews() {
		// Inflated without a parent; the caller supplies layout params when it adds the view.
		rootView = inflater.inflate(R.layout.layout_record_end_anim, null);
		rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		arcContainer   = (ViewGroup) rootView.findViewById(R.id.rec_record_anim_view);
		blackContainer = (ViewGroup) rootView.findViewById(R.id.rec_record_anim_black);
		checkContainer = (ViewGroup) rootView.findViewById(R.id.rec_record_save_check);

		checkContainer.setBackgroundResource(R.drawable.clip_drawable_check);
		// ClipDrawable at level 0 draws nothing, so the check mark stays hidden until the fill
		// animates its level.
		checkDrawable = (ClipDrawable) checkContainer.getBackground();
		// MULTIPLY scales each channel of the check image by rgb(255, 78, 0).
		checkDrawable.setColorFilter(Color.rgb(255, 78, 0), PorterDuff.Mode.MULTIPLY);
	}

	private void showArcViews() {
		arcContainer.setVisibility(View.VISIBLE);

		blackContainer.setVisibility(View.INVISIBLE);

	}


	public View getView() {
		inflateViews();

		return rootView;
	}

	public void start(long duration, final EndAnimCallback listener) {
		this.duration = duration;
		this.listener = listener;

		// Duration and listener are kept, but with no view no callback is sent.
		if(rootView == null) return;

		// The new listener is already stored, so if a previous reveal is still running, its cancel
		// sends 2 to this caller.
		if(running) stop();

		running = true;

		if(this.listener != null) this.listener.onStateChanged(0);

		showArcViews();
		// Overrides the INVISIBLE set by showArcViews, so both containers are visible while the
		// arc runs.
		blackContainer.setVisibility(View.VISIBLE);

		// 44 dp is the end view height used by KeyEventHub, and the arc view is this size square.
		final int diameter = DisplayUtils.dpToPx(context, 44.0);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(diameter, diameter);
		arcView = new EndArcAnimView(context, this.duration);

		blackContainer.addView(arcView, lp);

		arcView.setListener(new Animator.AnimatorListener() {
			// cancel() also ends the animation; a cancelled arc starts no check reveal.
			private boolean cancelled = false;

			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				if(cancelled) return;

				checkDrawable.setLevel(0);
				// 0 to 10000 is ClipDrawable's full level range, so the check goes from hidden to
				// fully shown in 430 ms.
				fillAnimator = ObjectAnimator.ofInt(checkDrawable, "level", 0, 10000);
				fillAnimator.setDuration(430);
				fillAnimator.setInterpolator(new DecelerateInterpolator());
				fillAnimator.removeAllListeners();
				fillAnimator.addListener(new Animator.AnimatorListener() {
					// cancel() also ends the animation; a cancelled reveal reports only state 2.
					private boolean cancelled = false;

					@Override
					public void onAnimationStart(Animator animator) {

					}

					@Override
					public void onAnimationEnd(Animator animator) {
						if(cancelled) return;
						// The fade starts 200 ms after the reveal and lasts 400 ms, so state 1
						// arrives about 600 ms after the check is full.
						rootView.animate()
						        .alpha(0.0f)
						        .setStartDelay(200)
						        .setDuration(400)
						        .setInterpolator(new LinearInterpolator())
						        .withEndAction(new Runnable() {
									@Override
									public void run() {
										running = false;
										if(RecordEndAnimator.this.listener != null) RecordEndAnimator.this.listener.onStateChanged(1);
									}
								});
					}

					@Override
					public void onAnimationCancel(Animator animator) {
						cancelled = true;
						if(RecordEndAnimator.this.listener != null) RecordEndAnimator.this.listener.onStateChanged(2);
					}

					@Override
					public void onAnimationRepeat(Animator animator) { }
				});

				fillAnimator.start();
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				cancelled = true;
			}

			@Override
			public void onAnimationRepeat(Animator animator) { }
		});

		arcView.startAnimation();
	}

	public void stop() {

		// Requires getView to have run, because blackContainer is set only in inflateViews.
		blackContainer.animate().cancel();

		if(arcView != null) {
			arcView.cancelAnimation();
		}

		if(checkDrawable != null && fillAnimator != null) {
			fillAnimator.cancel();
		}

		running = false;
	}
}
