/*
 * An ArcView, with a white track and an orange arc, that sweeps from 0 to 360 degrees linearly
 * over the given duration, after an optional start delay. The view is its own animator listener:
 * it keeps a running flag and passes start, end and cancel on to an optional outside listener.
 */
package com.norvevio.smarttouch.controller.recording.view;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.animation.LinearInterpolator;

public class EndArcAnimView extends ArcView implements Animator.AnimatorListener
{
	private ValueAnimator animator;
	private long duration = 0;
	private boolean running = false;
	/**
	 * The optional outside listener. It must be set before the animator starts to receive
	 * onAnimationStart.
	 */
	private Animator.AnimatorListener listener = null;
	private long startDelay = 0;

	public EndArcAnimView(Context context, long duration)
	{
		super(context, 0, 0, Color.WHITE, Color.rgb(255, 78, 0), 2);

		this.duration = duration;
		animator = new ValueAnimator();
	}

	public EndArcAnimView(Context context, long duration, long delay)
	{
		super(context, 0, 0, Color.WHITE, Color.rgb(255, 78, 0), 2);

		this.duration = duration;
		startDelay = delay;
		animator = new ValueAnimator();
	}

	public void startAnimation()
	{
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(duration);

		if(startDelay > 0)
			animator.setStartDelay(startDelay);

		// Each update gives an integer degree; at half the duration the arc spans 180.
		animator.setValues(PropertyValuesHolder.ofInt("degree", 0, 360));

		// Clears the animator listeners added by earlier calls, so this view is added once per
		// start.
		animator.removeAllListeners();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				// The arc only moves while running is true, which onAnimationStart sets and
				// onAnimationEnd or onAnimationCancel clears.
				if (running) {
					int degree = (Integer) animation.getAnimatedValue("degree");
					setStart(0.0f);
					setAngle(degree);
				}
			}
		});

		animator.addListener(this);
		animator.start();
	}

	public void cancelAnimation()
	{
		if(animator != null) animator.cancel();
	}

	@Override
	public void onAnimationCancel(Animator animation)
	{
		// The arc keeps the last angle drawn when cancelled.
		running = false;

		if(listener != null) listener.onAnimationCancel(animation);
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		running = false;

		if(listener != null) listener.onAnimationEnd(animation);
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{

	}

	@Override
	public void onAnimationStart(Animator animation)
	{
		running = true;

		if(listener != null) listener.onAnimationStart(animation);
	}

	public void setListener(Animator.AnimatorListener listener)
	{
		this.listener = listener;
	}
}
