/*
 * Shared state and helpers for animators that mix live views with fading bitmap snapshots. It
 * holds the durations, the shrink scale, the shared interpolator, the pending Runnables that
 * subclasses fill and the list of snapshots being drawn. invalidateListener redraws only the union
 * of snapshot bounds each frame, and createTranslation offsets a view and animates it back to
 * zero.
 */
package com.norvevio.smarttouch.home.actions.animator;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Property;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

abstract class ViewSnapshotAnimator {
	Context context;
	View view;

	protected int durationDefault = 400;
	protected int durationShort = 350;
	protected int durationLong = 350;
	/**
	 * Both are static, so every instance shares the same shrink factor and interpolator.
	 */
	static float scale = 0.95f;
	static Interpolator interpolator = new QuintOut80();

	public ViewSnapshotAnimator(Context context, View view) {
		this.context = context;
		this.view = view;
	}

	static class ViewSnapshot {
		public ViewSnapshot(BitmapDrawable bitmap, int index, int left, int top,
				int right, int bottom) {
			this.drawable = bitmap;
			this.position = index;
			this.top = top;
			this.left = left;
			this.right = right;
			this.bottom = bottom;
		}

		BitmapDrawable drawable;
		int left;
		int top;
		int right;
		int bottom;
		int position;

		/**
		 * Can be called repeatedly: a null drawable, null bitmap or already recycled bitmap is
		 * skipped.
		 */
		public void recycleBitmap() {
			if (this.drawable != null &&
				this.drawable.getBitmap() != null &&
				!this.drawable.getBitmap().isRecycled()) {
				this.drawable.getBitmap().recycle();
			}
		}
	}

	Runnable pendingMove;
	Runnable pendingAdd;
	Rect dirtyRect = new Rect();
	/**
	 * Subclasses add fading snapshots here while building an animation and clear it when the
	 * animation ends.
	 */
	ArrayList<ViewSnapshot> snapshots = new ArrayList<ViewSnapshot>();

	/**
	 * E.g. removing the item at 3 moves position 5 to 4 and leaves position 2 unchanged.
	 */
	int adjustIndex(int toIndex, int fromIndex) {
		if (fromIndex < toIndex) {
			return toIndex - 1;
		}
		return toIndex;
	}

	ValueAnimator.AnimatorUpdateListener invalidateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			int n = ViewSnapshotAnimator.this.snapshots.size();
			if (n == 0) {
				return;
			}
			// The reused rect starts empty so it ends as the union of the current drawable bounds,
			// ignoring snapshots without a drawable.
			dirtyRect.setEmpty();
			for (int i = 0; i < n; i++) {
				ViewSnapshot snapshot = ViewSnapshotAnimator.this.snapshots
						.get(i);
				if (snapshot.drawable != null) {
					dirtyRect.union(snapshot.drawable.getBounds());
				}
			}
			view.invalidate(dirtyRect);
		}
	};

	/**
	 * Create a translation animation
	 */
	ObjectAnimator createTranslation(View view, float startX, float startY) {
		// The starting offset is applied immediately so the first drawn frame shows the old
		// position; the animator then returns both axes to 0.
		view.setTranslationX(startX);
		view.setTranslationY(startY);
		return ObjectAnimator.ofPropertyValuesHolder(
				view,
				createFloatHolder(View.TRANSLATION_X, 0),
				createFloatHolder(View.TRANSLATION_Y, 0));
	}

	PropertyValuesHolder createFloatHolder(Property<?, Float> prop, float value) {
		return PropertyValuesHolder.ofFloat(prop, value);
	}

}
