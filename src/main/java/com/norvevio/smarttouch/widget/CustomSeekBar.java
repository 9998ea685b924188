/*
 * Provides a horizontal seek bar centred on its middle value and drawn from bitmap resources.
 * onLayout derives the track geometry from the view size and padding. onDraw places the thumb
 * relative to the track centre and fills a nine-patch between the centre and the thumb.
 * onTouchEvent turns finger positions into whole progress steps and reports them through the
 * listener, which reads the value back with getProgress. The bitmaps are decoded in init and
 * recycled when the view is detached; call setMax before setProgress, because setProgress rejects
 * values above the current max.
 */
package com.norvevio.smarttouch.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.norvevio.smarttouch.R;

public class CustomSeekBar extends View {

	/**
	 * Neither callback carries the value; listeners call getProgress.
	 */
	public static interface OnSeekBarChangeListener {
		void onProgressChanged();
		void onStopTrackingTouch();
	}

	private Paint paint = new Paint();

	private OnSeekBarChangeListener listener = null;

	private int max;
	private int progress;
	/**
	 * Reference x for ACTION_MOVE: the position the last accepted step was measured from.
	 */
	private float touchX;

	private int barHeight;
	private float trackCenter;

	private float trackWidth;
	private float trackTop;
	private float trackY;
	private float thumbX;
	private boolean pressed = false;

	private Bitmap thumbNormal = null;
	private Bitmap thumbPressed = null;
	private Bitmap thumbDisabled = null;
	private Bitmap progressBitmap = null;
	private NinePatchDrawable progressDrawable = null;

	private boolean enabled = true;
	private Context context = null;

	public CustomSeekBar(Context context) {
		super(context);
		this.context = context;
		init();
	}

	void init() {
		paint.setAntiAlias(true);
		// Defaults: ten steps, starting at 0.
		max = 10;
		progress = 0;
		touchX = 50;
		pressed = false;

		Resources res = context.getResources();
		thumbNormal = BitmapFactory.decodeResource(res, R.drawable.scrubber_control);
		thumbPressed = BitmapFactory.decodeResource(res, R.drawable.scrubber_control_pressed);
		thumbDisabled = BitmapFactory.decodeResource(res, R.drawable.scrubber_control_disabled);
		progressBitmap = BitmapFactory.decodeResource(res, R.drawable.progress_primary);
		// The nine-patch chunk from the decoded resource tells the drawable how to stretch when
		// its bounds change in onDraw.
		progressDrawable = new NinePatchDrawable(res, progressBitmap, progressBitmap.getNinePatchChunk(),
				null, null);
		barHeight = res.getDimensionPixelSize(R.dimen.brightness_progress_height);
	}

	public void recycleBitmaps() {
		if (thumbNormal != null && !thumbNormal.isRecycled()) {
			thumbNormal.recycle();
			thumbNormal = null;
		}
		if (thumbPressed != null && !thumbPressed.isRecycled()) {
			thumbPressed.recycle();
			thumbPressed = null;
		}
		if (thumbDisabled != null && !thumbDisabled.isRecycled()) {
			thumbDisabled.recycle();
			thumbDisabled = null;
		}
		if (progressBitmap != null && !progressBitmap.isRecycled()) {
			progressBitmap.recycle();
			progressBitmap = null;
		}
		// Only the reference is dropped; its bitmap was recycled just above.
		if (progressDrawable != null) {
			progressDrawable = null;
		}
	}

	public int getProgress() {
		return this.progress;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		recycleBitmaps();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The bar is centered: the middle value sits at the track center
		if (progress >= max/2) {
			// Example with max 10, trackWidth 200 and trackCenter 110: progress 7 gives 110 + 2 *
			// 20 = 150, and progress 3 gives 110 - 2 * 20 = 70. max/2 is integer division, so with
			// max 9 the centre value is 4.
			thumbX = trackCenter + (progress - max/2) * (trackWidth / max);
		} else {
			thumbX = trackCenter - (max/2 - progress) * (trackWidth / max);
		}


		// Fill between the track center and the thumb
		if (trackCenter <= thumbX) {
			// Left and right are swapped as needed so the fill bounds always have a non-negative
			// width.
			progressDrawable.setBounds((int) trackCenter, (int) trackTop, (int) thumbX,
					(int)trackY + barHeight);
		} else {
			progressDrawable.setBounds((int) thumbX, (int) trackTop, (int) trackCenter,
					(int)trackY + barHeight);
		}

		progressDrawable.draw(canvas);

		Bitmap seekThumb = null;
		if (!pressed) {
			if (enabled) {
				seekThumb = thumbNormal;
				// Centres the thumb horizontally on thumbX and vertically on the bar: top = trackY
				// - (thumbHeight - barHeight) / 2.
				canvas.drawBitmap(seekThumb, thumbX - seekThumb.getWidth() / 2.0f,
						trackY - ((float) seekThumb.getHeight() - barHeight) / 2.0f, paint);
			} else {
				seekThumb = thumbDisabled;
				canvas.drawBitmap(seekThumb, thumbX - seekThumb.getWidth() / 2.0f,
						trackY - ((float) seekThumb.getHeight() - barHeight) / 2.0f, paint);
			}
		} else {
			seekThumb = thumbPressed;
			canvas.drawBitmap(seekThumb, thumbX - seekThumb.getWidth() / 2.0f,
					trackY - ((float) seekThumb.getHeight() - barHeight) / 2.0f, paint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Inner width between the paddings; all step sizes are trackWidth / max.
		trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		trackCenter = getPaddingLeft() + trackWidth / 2;

		// Centres the bar vertically; trackY and trackTop hold the same value.
		trackY = (getHeight() - barHeight) / 2 + 1;
		trackTop = (getHeight() - barHeight) / 2 + 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enabled) {
			return false;
		}

		int paddingRight = getPaddingRight();
		int paddingLeft = getPaddingLeft();
		int w = getWidth() - paddingLeft - paddingRight;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Maps progress from the left padding. For an even max this matches the thumb
				// position in onDraw.
				float posX = paddingLeft + (progress * (w / (float) max));
				// A touch beyond either end is clamped to 0 or max.
				progress += (event.getX() - posX) / (w / (float) max);
				progress = Math.max(0, Math.min(max, progress));
				// Snaps the drag reference to the chosen step, not to the raw finger x.
				touchX = paddingLeft + (progress * (w / (float) max));
				if (listener != null) {
					listener.onProgressChanged();
				}
				pressed = true;
				break;

			case MotionEvent.ACTION_MOVE:
				// A positive diff means the finger moved left, which lowers progress.
				float diff = touchX - event.getX();
				float distance = Math.abs(touchX - event.getX());

				if (distance > w / (float) max) {
					// Move by one step for short drags, proportionally for long ones
					if (diff >= 0) {
						if (distance > w / (float) max * 2) {
							// Example with a 20 px step: a 50 px move left is over two steps, so 6
							// becomes (int) (6 - 2.5) = 3. A move between one and two steps
							// changes progress by exactly 1.
							progress = (int) (progress - (distance / (w / (float) max)));
						} else {
							progress--;
						}
					} else {
						if (distance > w / (float) max * 2) {
							progress = (int) (progress + (distance / (w / (float) max)));
						} else {
							progress++;
						}
					}

					// Progress is clamped to 0..max before the listener fires, as on touch down.
					if (progress <= 0) {
						progress = 0;
					} else if (progress >= max) {
						progress = max;
					}

					// The raw finger x becomes the new reference, so the next move is measured
					// from here.
					touchX = event.getX();
					if (listener != null) {
						listener.onProgressChanged();
					}
				} else {
					// Moves shorter than one step leave progress unchanged; the reference is
					// re-snapped and the view is not invalidated.
					touchX = paddingLeft + (progress * (w / (float) max));
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Reset after the gesture; the next ACTION_DOWN recomputes it from progress.
				touchX = 0;
				if (listener != null) {
					// The listener runs before pressed is cleared, and the normal thumb is drawn
					// after the invalidate below.
					listener.onStopTrackingTouch();
					pressed = false;
				} else {
					pressed = false;
				}
				break;
			default:
				// Other actions are not consumed.
				return false;
		}

		invalidate();
		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// This flag also gates touch handling and selects the disabled thumb bitmap.
		this.enabled = enabled;
		invalidate();
	}

	public void setMax(int max) {
		// Takes effect at the next draw or touch; the current progress is not clamped to the new
		// max.
		this.max = max;
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
	}

	public void setProgress(int progress) {
		// Out-of-range values are ignored silently.
		if (progress >= 0 && progress <= max) {
			this.progress = progress;
			invalidate();
		}
	}
}
