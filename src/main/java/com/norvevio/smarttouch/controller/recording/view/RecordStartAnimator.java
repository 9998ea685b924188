/*
 * Animates the red camera icon inside the view from getView. start sends 0, hides the icon at half
 * scale, then grows it to full size over 500 ms while a separate animator fades it in over 333 ms.
 * The callback gets 1 when the growth ends. getView must precede start, since start returns early
 * without a view. The instance is created once with the first Context.
 */
package com.norvevio.smarttouch.controller.recording.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.norvevio.smarttouch.R;

public class RecordStartAnimator {

	private Context context = null;

	/**
	 * Set by start and cleared by stop; a start while set first calls stop, which only clears the
	 * flag.
	 */
	private boolean running = false;

	private View rootView = null;

	/**
	 * Read through the field when the growth ends, so a later start decides who receives 1.
	 */
	private StartAnimCallback listener = null;

	private final LayoutInflater inflater;

	private ImageView cameraImage;

	public interface StartAnimCallback {
		/**
		 * state
		 * 0 : start
		 * 1 : end
		 *
		 * @param state
		 */
		boolean onStateChanged(int state);
	}

	private static RecordStartAnimator instance;

	public static RecordStartAnimator getInstance(Context context) {
		if(instance == null) {
			instance = new RecordStartAnimator(context);
		}

		return instance;
	}

	public RecordStartAnimator(Context context) {
		this.context  = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void inflateView() {
		rootView = inflater.inflate(R.layout.layout_record_start_anim, null);
		cameraImage = (ImageView) rootView.findViewById(R.id.rec_camera_red);
	}

	private void resetView() {
		// Half scale matches the start of the growth, so the icon grows from 0.5 to 1.
		cameraImage.setScaleX(0.5f);
		cameraImage.setScaleY(0.5f);
		cameraImage.setVisibility(View.GONE);
	}

	public View getView() {
		inflateView();

		return rootView;
	}

	public void start(long duration, final StartAnimCallback listener) {
		this.listener = listener;

		if(rootView == null) return;
		if(running) stop();

		running = true;

		if(this.listener != null) this.listener.onStateChanged(0);

		resetView();

		final float endScale = 1.f;
		final int unitDuration = 500;
		// A 1 ms step pins scale 0.5 and alpha 0 while the icon is GONE, so its first visible
		// frame is transparent.
		cameraImage.animate()
				   .scaleX(0.5f).scaleY(0.5f).alpha(0f).setDuration(1)
				   .withEndAction(new Runnable() {
					   @Override
					   public void run() {
						   cameraImage.setVisibility(View.VISIBLE);

						   cameraImage.animate()
								      .scaleX(endScale)
								      .scaleY(endScale)
								      .setDuration(500)
								      .withEndAction(new Runnable() {
										  @Override
										  public void run() {
											  if(RecordStartAnimator.this.listener != null) RecordStartAnimator.this.listener.onStateChanged(1);
										  }
									  });

						   // unitDuration * 0.66666f gives (long) 333.33 = 333 ms for the fade-in, on its
						   // own animator: animate() is one animator, whose settings would replace the
						   // scale's 500 ms.
						   ObjectAnimator fadeIn = ObjectAnimator.ofFloat(cameraImage, View.ALPHA, 1.0f);
						   fadeIn.setDuration((long) (unitDuration * 0.66666f));
						   fadeIn.setInterpolator(new LinearInterpolator());
						   fadeIn.start();
					   }
				   });
	}

	public void stop() {
		running = false;
	}

}
