/*
 * Runs frame-by-frame animations for items being dragged, each stored under its position in a
 * single AnimationRunner. Every run takes one uptime timestamp, advances each animation's progress
 * from it, invalidates the host view and reposts itself with postOnAnimation until every animation
 * reports finished. ScaleAnimation pulses an item about its center and SlideAnimation moves it by
 * an offset, and both write their current state into a Transformation matrix through
 * applyTransformation. The finish listener is called only after finishNow has armed it and the
 * last animation has completed.
 */
package com.norvevio.smarttouch.home.actions.dnd;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import com.norvevio.smarttouch.widget.animator.AnimatorInterpolators;

class DragAnimator {
  AnimationRunner animationRunner = new AnimationRunner();
  private View hostView;
  private OnFinishListener onFinishListener;

  DragAnimator(View hostView) {
    this.hostView = hostView;
  }

  void setOnFinishListener(OnFinishListener listener) {
    onFinishListener = listener;
  }

  interface OnFinishListener {
    void onFinished();
  }

  class AnimationRunner implements Runnable {
    /**
     * Keyed by item position. putAnimation on a taken position replaces the old animation, and
     * getAnimation returns null for an empty one.
     */
    private SparseArray<BaseAnimation> animations = new SparseArray<BaseAnimation>();
    private boolean finishPending;

    BaseAnimation getAnimation(int position) {
      return animations.get(position, null);
    }

    void clear() {
      animations.clear();
    }

    void putAnimation(int position, BaseAnimation animation) {
      animations.put(position, animation);
    }

    /**
     * Runs a frame immediately; {@link OnFinishListener#onFinished()} is called once all current
     * animations have finished.
     */
    void finishNow() {
      // Setting the flag is what lets run report completion. removeCallbacks drops any frame
      // already posted, so only one frame loop keeps going.
      finishPending = true;
      hostView.removeCallbacks(this);
      run();
    }

    @Override public void run() {
      // One timestamp is used for all animations in this frame, so they advance in step.
      final long now = SystemClock.uptimeMillis();

      boolean allFinished = true;
      int n = animations.size();
      for (int i = n-1; i >= 0; i--) {
        int key = animations.keyAt(i);
        BaseAnimation animation = animations.get(key, null);
        if (animation != null) {
          animation.updateProgress(now);
          // A single unfinished animation is enough to keep the loop alive.
          allFinished &= animation.isFinished();
        }
      }
      // Invalidating on every frame, finished or not, makes the host redraw with the new progress.
      hostView.invalidate();

      // When everything is done, the listener fires only if finishNow armed it. The flag is then
      // cleared, so it fires once per finishNow.
      if (!allFinished) {
        hostView.postOnAnimation(this);
      } else if (finishPending) {
        finishPending = false;
        if (onFinishListener != null) {
          onFinishListener.onFinished();
        }
      }
    }
  }

  static class ScaleAnimation extends BaseAnimation {
    private float startScaleX;
    private float endScaleX;
    private float startScaleY;
    private float endScaleY;
    private float pivotX;
    private float pivotY;
    private boolean swapped = false;

    private Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * The pivot is the center of the start bounds, so the item grows and shrinks about its middle.
     */
    ScaleAnimation(Rect startBounds) {
      pivotX = startBounds.exactCenterX();
      pivotY = startBounds.exactCenterY();
      startScaleX = 1f;
      endScaleX = 1.08f;
      startScaleY = 1f;
      endScaleY = 1.08f;
    }

    private void swapScales() {
      float f = startScaleX;
      startScaleX = endScaleX;
      endScaleX = f;
      f = startScaleY;
      startScaleY = endScaleY;
      endScaleY = f;
    }

    void start(int duration) {
      startTime = SystemClock.uptimeMillis();
      this.duration = duration;
    }

    @Override void updateProgress(long currentTimeMillis) {
      super.updateProgress(currentTimeMillis);
      // Past the halfway point the scale runs back towards its start value.
      if (progress > 0.5f && !swapped) {
        // The swap is seamless: at progress 0.5 the interpolated value is 0.5, which gives scale
        // 1.04 both before and after the swap, and at progress 1 the scale lands back at 1. So the
        // item pulses up to 1.04 and never reaches 1.08.
        swapScales();
        swapped = true;
      }
    }

    @Override void applyTransformation(Transformation transformation) {
      transformation.setTransformationType(Transformation.TYPE_MATRIX);
      Matrix matrix = transformation.getMatrix();
      matrix.reset();
      if (progress > 1) progress = 1;
      float value = interpolator.getInterpolation(progress);
      float scaleX = startScaleX;
      float scaleY = startScaleY;
      // When both ends are 1, the scale stays at the start value and is not interpolated.
      if (startScaleX != 1f || endScaleX != 1f) scaleX = startScaleX + (endScaleX - startScaleX) * value;
      if (startScaleY != 1f || endScaleY != 1f) scaleY = startScaleY + (endScaleY - startScaleY) * value;
      matrix.setScale(scaleX, scaleY, pivotX, pivotY);
    }
  }

  public static class SlideAnimation extends BaseAnimation {
    private int fromX, fromY, deltaX, deltaY;

    private Interpolator interpolator = AnimatorInterpolators.SLIDE;

    SlideAnimation() {
    }

    void setDurationRatio(float ratio) {
      // The ratio is of a 300 ms base, so 0.5 gives 150 ms. A ratio that rounds to 0 falls back to
      // 300 ms in setDuration.
      setDuration(Math.round(ratio * 300.0F));
    }

    void setDuration(int duration) {
      // This also resets the clock, so calling it mid-flight restarts the slide.
      startTime = SystemClock.uptimeMillis();
      this.duration = duration;
      if (duration == 0) this.duration = 300;
    }

    void setTranslation(int fromX, int deltaX, int fromY, int deltaY) {
      this.fromX = fromX;
      this.deltaX = deltaX;
      this.fromY = fromY;
      this.deltaY = deltaY;
    }

    @Override void applyTransformation(Transformation transformation) {
      transformation.setTransformationType(Transformation.TYPE_MATRIX);
      Matrix matrix = transformation.getMatrix();
      matrix.reset();
      float value = interpolator.getInterpolation(progress);
      // fromX and fromY are where the slide ends. At value 0 the offset is (fromX - deltaX, fromY
      // - deltaY), so fromY 100 with deltaY 40 starts at 60 and settles at 100.
      matrix.setTranslate(fromX - deltaX * (1f - value), fromY - deltaY * (1f - value));
    }

    int getFromY() {
      return fromY;
    }

    float getCurrentY() {
      float value = interpolator.getInterpolation(progress);
      // This is the same Y offset that applyTransformation computes, read without a
      // Transformation.
      return fromY - deltaY * (1f - value);
    }
  }

  /**
   * Subclasses set startTime and duration, and progress advances through updateProgress, which the
   * runner calls each frame.
   */
  public static abstract class BaseAnimation {
    long startTime;
    int duration;
    float progress;

    BaseAnimation() {
    }

    void updateProgress(long currentTimeMillis) {
      // Progress is elapsed time over duration, capped at 1, so 150 ms into a 300 ms animation
      // gives 0.5. There is no lower bound, so a clock reading before startTime yields negative
      // progress.
      progress = (float)(currentTimeMillis-startTime)/duration;
      if (progress > 1f) progress = 1f;
    }

    abstract void applyTransformation(Transformation transformation);

    boolean isFinished() {
      // This checks the live clock rather than progress, so an animation can count as finished
      // between updates.
      return startTime + duration <= SystemClock.uptimeMillis();
    }

    float getProgress() {
      return progress;
    }
  }
}
