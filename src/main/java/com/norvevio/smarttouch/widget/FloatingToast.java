/*
 * Shows a text toast in an overlay window that slides in, stays for `delay` ms, slides out and
 * removes itself. The constructor calls init, which builds the view, adds it through
 * FloatingWindowManager, builds the animations and starts showing it. TO_DOWN uses a top-anchored
 * layout with a fading background and a looping three-arrow animation; TO_UP is anchored to the
 * bottom. The flags shown, hiding and pendingHide coordinate hide() with the running animations: a
 * hide requested before the slide-in ends is deferred until it ends. Every timed step goes through
 * one Handler, whose callbacks are cleared when hiding starts.
 */
package com.norvevio.smarttouch.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.util.DisplayUtils;

public class FloatingToast
{
	/**
	 * Chooses the layout, window gravity and slide offsets, and whether the arrows and background
	 * animate.
	 */
	public enum Direction {TO_DOWN, TO_UP}

	private Handler handler;
	private Context context;
	private boolean atTop;
	private String text;
	private int orientation;
	/**
	 * Milliseconds between the end of the slide-in and the automatic slide-out.
	 */
	private int delay;
	private int duration;
	private Direction direction;
	private View.OnClickListener clickListener;
	private LayoutInflater inflater;
	private AnimationSet showSet;
	private AnimationSet hideSet;
	private WindowManager.LayoutParams layoutParams;
	private LinearLayout layout;
	private View toastView;
	private View toastLayout;

	/**
	 * hiding is set when the slide-out starts, shown when the slide-in ends (cleared when the hide
	 * ends), and pendingHide when hide() is called before shown.
	 */
	private boolean hiding;
	private boolean shown;
	private boolean pendingHide;

	private AlphaAnimation fadeOutAnimation,
			fadeInAnimation;
	private TranslateAnimation slideInAnimation,
			slideOutAnimation;

	public FloatingToast(Context context, String text, int delay, boolean atTop, Direction direction,
			View.OnClickListener clickListener) {
		this.context = context;
		orientation = context.getResources().getConfiguration().orientation;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.text = text;
		this.delay = delay;
		this.duration = 500;
		this.atTop = atTop;
		this.direction = direction;
		this.clickListener = clickListener;
		// The Handler binds to the looper of the constructing thread, so every posted step runs on
		// that thread.
		this.handler = new Handler();
		this.hiding = false;
		this.shown = false;
		this.pendingHide = false;
		init();
	}

	private void show() {
		toastView.setVisibility(View.VISIBLE);
		if (direction == Direction.TO_DOWN) {
			toastLayout.startAnimation(showSet);
			// Fades the background in over 500 ms; the property animator starts on its own.
			layout.findViewById(R.id.background).animate().alpha(1f).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
			// The arrow loop begins 200 ms after the toast starts showing.
			handler.postDelayed(loopRunnable, 200);
		} else {
			toastLayout.startAnimation(showSet);
		}
	}

	// Repeats the arrow animation every 2.1 seconds
	Runnable loopRunnable = new Runnable() {
		@Override
		public void run() {
			// Each pass posts one arrow cycle and reschedules itself. The loop stops only when the
			// handler's callbacks are removed, which happens in hide, at slide-out start and in
			// cancelAnimations.
			handler.post(showArrowsRunnable);
			handler.postDelayed(loopRunnable, 2100);
		}
	};

	Runnable showArrowsRunnable = new Runnable() {
		@Override
		public void run() {
			showArrows();
		}
	};

	Runnable hideArrowsRunnable = new Runnable() {
		@Override
		public void run() {
			hideArrows();
		}
	};

	private void showArrows() {
		layout.findViewById(R.id.arrow1).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.arrow2).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.arrow3).setVisibility(View.VISIBLE);
		// Staggered starts at 0, 67 and 133 ms with 300 ms fades; the third arrow is fully visible
		// at 433 ms.
		layout.findViewById(R.id.arrow1).startAnimation(createArrowAnimation(0.0f, 1.0f, 0, 300, null));
		layout.findViewById(R.id.arrow2).startAnimation(createArrowAnimation(0.0f, 1.0f, 67, 300, null));
		layout.findViewById(R.id.arrow3).startAnimation(createArrowAnimation(0.0f, 1.0f, 133, 300,
				new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// The fade-out starts 533 ms after the last arrow appears, so a cycle ends
						// at about 1366 ms, well within the 2100 ms loop period.
						handler.postDelayed(hideArrowsRunnable, 533);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				}));
	}

	private void hideArrows() {
		layout.findViewById(R.id.arrow1).startAnimation(createArrowAnimation(1.0f, 0.0f, 0, 400, null));
		layout.findViewById(R.id.arrow2).startAnimation(createArrowAnimation(1.0f, 0.0f, 0, 400, null));
		layout.findViewById(R.id.arrow3).startAnimation(createArrowAnimation(1.0f, 0.0f, 0, 400,
				new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// Hidden once the fade-out finishes, ready for the next cycle to set them
						// visible again.
						layout.findViewById(R.id.arrow1).setVisibility(View.INVISIBLE);
						layout.findViewById(R.id.arrow2).setVisibility(View.INVISIBLE);
						layout.findViewById(R.id.arrow3).setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				}));
	}

	private void initAnimations() {
		showSet = new AnimationSet(false);
		showSet.setInterpolator(new LinearInterpolator());

		// Starts at half opacity rather than fully transparent.
		fadeInAnimation = new AlphaAnimation(0.5f, 1.0f);
		fadeInAnimation.setDuration(this.duration);

		if (direction == Direction.TO_DOWN) {
			// Offsets are multiples of the view's own height: TO_DOWN starts two heights above
			// unless atTop, when it does not move, and TO_UP starts two heights below.
			slideInAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, atTop ? 0 : -2,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
		} else {
			slideInAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 2,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
		}

		slideInAnimation.setDuration(this.duration);
		// Fill-after keeps the toast at its final position once the slide ends.
		slideInAnimation.setFillEnabled(true);
		slideInAnimation.setFillAfter(true);
		slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// A pending hide runs at once. Otherwise the slide-out starts after `delay` by
				// calling hideSet directly rather than hide(), so the slide-out's start listener
				// is what stops the arrow loop.
				shown = true;
				if (pendingHide) {
					hide();
				} else {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							toastLayout.startAnimation(hideSet);
						}
					}, delay);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		showSet.addAnimation(fadeInAnimation);
		showSet.addAnimation(slideInAnimation);

		hideSet = new AnimationSet(false);
		hideSet.setInterpolator(new LinearInterpolator());

		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(duration);

		if (direction == Direction.TO_DOWN) {
			slideOutAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, atTop ? 0 : -2);
		} else {
			slideOutAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 2);
		}

		slideOutAnimation.setDuration(duration);
		slideOutAnimation.setFillBefore(true);
		slideOutAnimation.setFillAfter(true);
		slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Drops every pending callback, including the auto-hide and the arrow loop.
				// Setting hiding makes later hide() calls return early, and it is never reset, so
				// a toast hides only once.
				handler.removeCallbacksAndMessages(null);
				hiding = true;

				if (direction == Direction.TO_DOWN) {
					layout.findViewById(R.id.background).animate().alpha(0.0f).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
				}
			}
		});

		hideSet.addAnimation(fadeOutAnimation);
		hideSet.addAnimation(slideOutAnimation);
		hideSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The toast leaves the window only after the slide-out finishes.
				shown = false;
				removeFromWindow();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
	}

	/**
	 * Builds one arrow fade; the offset delays its start, and fill-after holds the end alpha so
	 * the arrow does not snap back.
	 */
	AlphaAnimation createArrowAnimation(float fromAlpha, float toAlpha, int offset, int duration, Animation.AnimationListener listener) {
		AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(duration);
		animation.setStartOffset(offset);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		if (listener != null) animation.setAnimationListener(listener);
		return animation;
	}

	public void init() {
		// Order matters: the window needs the view and params before it can add them, and show()
		// needs showSet, which initAnimations builds.
		createView();
		createLayoutParams();
		addToWindow();
		initAnimations();
		layout.setVisibility(View.VISIBLE);
		FloatingWindowManager.getInstance(context).updateViewLayout(layout, layoutParams);
		show();
	}

	public void hide() {
		// A repeated call during a slide-out is ignored; a call before the slide-in ends is
		// recorded and replayed from its end listener.
		if (hiding) {
			return;
		} else if (!shown) {
			// If the toast is not shown yet,
			// let's put it to pending.
			// The hide action will be performed later.
			pendingHide = true;
			return;
		}

		// Stops the current animation and clears the auto-hide and the arrow loop before the
		// slide-out begins.
		toastLayout.clearAnimation();
		handler.removeCallbacksAndMessages(null);

		if (direction == Direction.TO_DOWN) {
			layout.findViewById(R.id.arrow1).clearAnimation();
			layout.findViewById(R.id.arrow2).clearAnimation();
			layout.findViewById(R.id.arrow3).clearAnimation();
			layout.findViewById(R.id.arrow1).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.arrow2).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.arrow3).setVisibility(View.INVISIBLE);
		}
		toastLayout.startAnimation(hideSet);
	}

	public void createView() {
		layout = new LinearLayout(context);
		LinearLayout.LayoutParams params = null;
		if (direction == Direction.TO_DOWN) {
			// The TO_DOWN view is 128 dp tall; the TO_UP view is 60 dp.
			toastView = inflater.inflate(R.layout.layout_floating_toast, null);
			((TextView) toastView.findViewById(R.id.tv_text)).setText(text);
			// Kept invisible until show() starts the slide-in.
			toastView.setVisibility(View.INVISIBLE);
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					DisplayUtils.dpToPx(context, 128.0));
		} else {
			toastView = inflater.inflate(R.layout.layout_floating_toast_bottomup, null);
			((TextView) toastView.findViewById(R.id.tv_text)).setText(text);
			toastView.setVisibility(View.INVISIBLE);
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					DisplayUtils.dpToPx(context, 60.0));
		}
		// Animations and the click listener target this inner view, not the inflated root.
		toastLayout = toastView.findViewById(R.id.layout_toast);
		if (clickListener != null) {
			toastLayout.setOnClickListener(clickListener);
		}
		layout.addView(toastView, params);
	}

	public void createLayoutParams() {
		// Full width and content height. Not focusable and not touch-modal, so touches outside the
		// toast reach the windows below it.
		this.layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				DisplayUtils.getOverlayWindowType(),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				PixelFormat.TRANSLUCENT);
		// Anchors the window to the top for TO_DOWN and to the bottom for TO_UP.
		if (direction == Direction.TO_DOWN)
			this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		else
			this.layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
	}

	public void addToWindow() {
		FloatingWindowManager.getInstance(context).addTaggedView(layout, layoutParams,
				"Floating Toast");
	}

	public void removeFromWindow() {
		// Removal errors are logged, not thrown.
		try {
			FloatingWindowManager.getInstance(context).removeView(layout);
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	public void cancelAnimations() {
		// Tears the toast down immediately, with no slide-out and no background fade.
		handler.removeCallbacksAndMessages(null);
		showSet.cancel();
		hideSet.cancel();
		removeFromWindow();
	}
}
