/*
 * Animates list rows after an adapter change by recording each visible row's bounds before the
 * change and comparing them with the new layout on the next pre-draw. moveItem and removeItem call
 * dispatchMove, which captures snapshots keyed by each item's serialized LaunchCategory and stores
 * a Runnable in pendingMove. They then call the listener's onItemChanged so the data can change,
 * and runPendingMove runs that Runnable once layout is done. Rows still shown slide from their old
 * offset, newly shown rows slide in, and rows that vanished are drawn as fading snapshot
 * drawables. setListener must be called first, because these methods call the listener without a
 * null check.
 */
package com.norvevio.smarttouch.home.actions.animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.norvevio.smarttouch.model.action.LaunchCategory;
import com.norvevio.smarttouch.util.ViewUtils;
import com.norvevio.smarttouch.widget.animator.RectEvaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListReorderAnimator extends ViewSnapshotAnimator {
	private AdapterView<ListAdapter> listView;
	private AnimationCallbacks listener;
	private boolean horizontal = false;

	/**
	 * onItemAdded and onItemChanged are called after snapshots are captured and before the pending
	 * animation runs, so the adapter data is meant to change inside them; in this class
	 * onAnimationStart and onAnimationEnd are always passed false.
	 */
	public interface AnimationCallbacks {
		public void onAnimationStart(boolean reverse);
		public void onAnimationEnd(boolean reverse);
		public void onItemAdded(int toIndex, Object item);
		public void onItemChanged(int toIndex);
	}

	/**
	 * The flag chooses whether rows still on screen are compared and translated along Y or along
	 * X.
	 */
	private void dispatchMove(int fromIndex, int toIndex, int durationTotal) {
		if (horizontal) {
			animateHorizontal(fromIndex, toIndex, durationTotal);
		} else {
			animateVertical(fromIndex, toIndex, durationTotal);
		}
	}

	private void doNothing(int toIndex, int duration,
			boolean reverse, boolean animate) {
	}

	/**
	 * The list is also handed to the base class as the view that invalidateListener redraws.
	 */
	@SuppressWarnings("unchecked")
	public ListReorderAnimator(Context context, AdapterView<ListAdapter> list) {
		super(context, list);
		listView = list;
	}

	/**
	 * Filled before the data change and drained by the pending Runnable: entries for rows still
	 * present are removed, so whatever is left afterwards are rows that left the visible range or
	 * the adapter. If two items serialize to the same key, the later row overwrites the earlier
	 * one.
	 */
	HashMap<String, ViewSnapshot> previousSnapshots = new HashMap<String, ViewSnapshot>();

	/**
	 * hoverIndex is a child index, not an adapter position, and only that child gets a bitmap;
	 * every other snapshot keeps just its bounds and a null drawable.
	 */
	private void captureSnapshots(HashMap<String, ViewSnapshot> output,
			int hoverIndex) {
		AdapterView<ListAdapter> list = listView;
		ListAdapter adapter = list.getAdapter();
		int n = list.getChildCount();
		for (int i = 0, firstIndex = list.getFirstVisiblePosition(); i < n; i++) {
			try {
				View view = list.getChildAt(i);
				// Rows not yet laid out have no usable bounds to animate from, so they are
				// skipped.
				if (view == null || view.getHeight() == 0 || view.getWidth() == 0) {
					continue;
				}
				int adapterPosition = i + firstIndex;
				// The cast requires every adapter item to be a LaunchCategory.
				String key = ((LaunchCategory) adapter.getItem(adapterPosition)).serialize();
				BitmapDrawable bitmap = null;
				if (i == hoverIndex) {
					bitmap = ViewUtils.captureView(view);
				}
				output.put(key, new ViewSnapshot(bitmap, adapterPosition, view
						.getLeft(), view.getTop(), view.getRight(), view
						.getBottom()));
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	private void animateVertical(final int fromIndex, final int toIndex, final int durationTotal) {
		AdapterView<ListAdapter> list = this.listView;
		final int beforeCount = list.getChildCount();
		final int beforeFirstIndex = list.getFirstVisiblePosition();
		final ListAdapter adapter = list.getAdapter();
		// Converts the adapter position to a child index, e.g. fromIndex 7 with first visible 5
		// captures a bitmap of child 2.
		captureSnapshots(previousSnapshots, fromIndex - beforeFirstIndex);
		// Nothing is animated yet; this Runnable only reads the new layout when runPendingMove
		// fires it on the next pre-draw.
		pendingMove = new Runnable() {
			@SuppressWarnings("unused")
			@Override
			public void run() {
				AdapterView<ListAdapter> list = listView;
				int nItems = adapter.getCount();
				int nChildren = list.getChildCount();
				int firstIndex = list.getFirstVisiblePosition();
				int lastIndex = list.getLastVisiblePosition();
				ArrayList<Animator> animations = new ArrayList<Animator>();
				int width = list.getWidth();
				// Positive when the first visible position dropped after the change, counting rows
				// newly revealed at the top, e.g. before 5 and now 3 gives 2.
				int hoverIndex = beforeFirstIndex - firstIndex;
				int upDelta = beforeCount - nChildren;
				// Position just past the new last visible row, corrected by how many fewer
				// children there are; new rows below start this many rows further down. E.g.
				// lastIndex 9 with the same child count gives 10, so a new row at section 9 gets
				// direction 1 and starts one row height lower.
				int shiftIndex = lastIndex + 1 + upDelta;
				// Only toIndex values 1 and 2 build animators; any other value leaves the set
				// empty.
				switch (toIndex) {
				case 1:
				case 2:
					// Stays true only until the first row that has a snapshot, so only new rows
					// above every surviving row use the top-entry path.
					boolean draggedHasMoved = true;
					for (int j = 0; j < nChildren; j++) {
						View view = list.getChildAt(j);
						int top = view.getTop();
						int section = j + firstIndex;
						String key = ((LaunchCategory) adapter
								.getItem(section)).serialize();
						// Removing the match leaves previousSnapshots holding only the rows that
						// vanished.
						ViewSnapshot snapshot = previousSnapshots.remove(key);
						float fromT = 0;
						if (snapshot != null) {
							// The live view is animated instead, so the captured bitmap is no
							// longer needed.
							snapshot.recycleBitmap();
							if (snapshot.top != top) {
								// E.g. old top 200 and new top 100 starts the view at translationY
								// 100 and slides it to 0.
								fromT = snapshot.top - top;
								draggedHasMoved = false;
							} else {
								draggedHasMoved = false;
								// view not moved, don't animate
								continue;
							}
						} else {
							int direction = 0;
							if (hoverIndex > 0 && draggedHasMoved) {
								direction = firstIndex - beforeFirstIndex;
								hoverIndex--;
							} else {
								direction = shiftIndex - section;
								shiftIndex++;
							}
							// Reduces to direction times the row height, e.g. direction -2 with
							// height 80 starts the view 160 pixels above.
							fromT = (top + direction * view.getHeight()) - top;
						}
						animations.add(createTranslation(view, 0, fromT));
					}
					// One listener is enough because invalidateListener redraws the union of all
					// snapshot bounds, so only the first snapshot animator gets it.
					boolean dirty = false;
					for (Map.Entry<String, ViewSnapshot> entry : previousSnapshots
							.entrySet()) {
						ViewSnapshot snapshot = entry.getValue();
						// Registered in the shared list so invalidateListener and the end listener
						// can reach it.
						snapshots.add(snapshot);
						Rect initialBounds = new Rect(0, snapshot.top, 0
								+ width, snapshot.bottom);
						// Maps the snapshot's old position to where it lands once the item at
						// fromIndex is taken out, e.g. fromIndex 3 and position 5 give 4.
						int position = adjustIndex(snapshot.position, fromIndex);
						boolean isDragged = fromIndex == snapshot.position;
						position -= firstIndex;
						float fromT = 0;
						// If the target slot is visible its child's top is used; otherwise the
						// offset is extrapolated from the first child's top, or the top padding
						// when empty, by whole row heights. E.g. position -2, height 80, first top
						// 0 and old top 40 give 0 - 40 - 160 = -200.
						if (position >= 0 && position < nChildren) {
							fromT = list.getChildAt(position).getTop()
									- snapshot.top;
						} else {
							fromT = (nChildren == 0 ? list.getPaddingTop()
									: list.getChildAt(0).getTop())
									- snapshot.top
									+ (position * (snapshot.bottom - snapshot.top));
						}
						Rect moveTo = new Rect(initialBounds);
						moveTo.offset(0, (int) fromT);

						if (isDragged) {
							// shrink the dragged rect
							int left = (int) ((1 - scale) / 2 * moveTo.width());
							int top = (int) ((1 - scale) / 2 * moveTo.height());
							moveTo = new Rect(moveTo.left + left, moveTo.top
									+ top, moveTo.right - left, moveTo.bottom
									- top);
						}

						PropertyValuesHolder rect = PropertyValuesHolder
								.ofObject("bounds", RectEvaluator.INSTANCE,
										initialBounds, moveTo);

						// The snapshot fades out fully while it moves.
						PropertyValuesHolder alpha = PropertyValuesHolder
								.ofInt("alpha", 255, 0);

						ObjectAnimator objectAnimator = ObjectAnimator
								.ofPropertyValuesHolder(snapshot.drawable,
										rect, alpha);
						if (!dirty) {
							objectAnimator.addUpdateListener(invalidateListener);
							dirty = true;
						}
						animations.add(objectAnimator);
					}
					break;
				case 3:
					int category = ((LaunchCategory) adapter
							.getItem(nItems - 1)).category;
					break;
				default:
					break;
				}
				// Leftover snapshots are now reachable only through the snapshots list, which the
				// end listener recycles.
				previousSnapshots.clear();
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(animations);
				animatorSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						// Recycles the fading bitmaps and invalidates so their last frame is
						// erased, then re-enables input.
						if (snapshots.size() > 0) {
							for (ViewSnapshot snapshot : snapshots) {
								snapshot.recycleBitmap();
							}
						}
						snapshots.clear();
						listView.invalidate();
						listView.setEnabled(true);
						if (listener != null) {
							listener.onAnimationEnd(false);
						}
					}

					@Override
					public void onAnimationStart(Animator animator) {
						// The list is disabled for the whole animation so touches cannot start
						// another change mid-flight.
						listView.setEnabled(false);
						if (listener != null) {
							listener.onAnimationStart(false);
						}
					}
				});
				animatorSet.setInterpolator(interpolator);
				animatorSet.setDuration(durationTotal);
				animatorSet.start();
			}
		};
	}

	/**
	 * Same steps as animateVertical, except that rows still on screen are matched by their left
	 * edge and translated along X, and newly shown rows are offset by whole view widths.
	 */
	private void animateHorizontal(final int fromIndex, final int toIndex, final int durationTotal) {
		AdapterView<ListAdapter> list = this.listView;
		final int beforeCount = list.getChildCount();
		final int beforeFirstIndex = list.getFirstVisiblePosition();
		final ListAdapter adapter = list.getAdapter();
		captureSnapshots(previousSnapshots, fromIndex - beforeFirstIndex);
		pendingMove = new Runnable() {
			@SuppressWarnings("unused")
			@Override
			public void run() {
				AdapterView<ListAdapter> list = listView;
				int nItems = adapter.getCount();
				int nChildren = list.getChildCount();
				int firstIndex = list.getFirstVisiblePosition();
				int lastIndex = list.getLastVisiblePosition();
				ArrayList<Animator> animations = new ArrayList<Animator>();
				int width = list.getWidth();
				int hoverIndex = beforeFirstIndex - firstIndex;
				int upDelta = beforeCount - nChildren;
				int shiftIndex = lastIndex + 1 + upDelta;
				switch (toIndex) {
				case 1:
				case 2:
					boolean draggedHasMoved = true;
					for (int j = 0; j < nChildren; j++) {
						View view = list.getChildAt(j);
						int left = view.getLeft();
						int section = j + firstIndex;
						String key = ((LaunchCategory) adapter
								.getItem(section)).serialize();
						ViewSnapshot snapshot = previousSnapshots.remove(key);
						float fromT = 0;
						if (snapshot != null) {
							snapshot.recycleBitmap();
							if (snapshot.left != left) {
								// E.g. old left 300 and new left 100 starts the view at
								// translationX 200 and slides it to 0.
								fromT = snapshot.left - left;
								draggedHasMoved = false;
							} else {
								draggedHasMoved = false;
								continue;
							}
						} else {
							int direction = 0;
							if (hoverIndex > 0 && draggedHasMoved) {
								direction = firstIndex - beforeFirstIndex;
								hoverIndex--;
							} else {
								direction = shiftIndex - section;
								shiftIndex++;
							}
							// Reduces to direction times the view width.
							fromT = (left + direction * view.getWidth()) - left;
						}
						animations.add(createTranslation(view, fromT, 0));
					}
					// Only the first snapshot animator needs invalidateListener, since it redraws
					// every snapshot's bounds.
					boolean dirty = false;
					for (Map.Entry<String, ViewSnapshot> entry : previousSnapshots
							.entrySet()) {
						ViewSnapshot snapshot = entry.getValue();
						snapshots.add(snapshot);
						Rect initialBounds = new Rect(0, snapshot.top, 0
								+ width, snapshot.bottom);
						int position = adjustIndex(snapshot.position, fromIndex);
						boolean isDragged = fromIndex == snapshot.position;
						position -= firstIndex;
						float fromT = 0;
						if (position >= 0 && position < nChildren) {
							fromT = list.getChildAt(position).getTop()
									- snapshot.left;
						} else {
							fromT = (nChildren == 0 ? list.getPaddingTop()
									: list.getChildAt(0).getTop())
									- snapshot.left
									+ (position * (snapshot.right - snapshot.left));
						}
						Rect moveTo = new Rect(initialBounds);
						moveTo.offset(0, (int) fromT);

						if (isDragged) {
							// shrink the dragged rect
							int left = (int) ((1 - scale) / 2 * moveTo.width());
							int top = (int) ((1 - scale) / 2 * moveTo.height());
							moveTo = new Rect(moveTo.left + left, moveTo.top
									+ top, moveTo.right - left, moveTo.bottom
									- top);
						}

						PropertyValuesHolder rect = PropertyValuesHolder
								.ofObject("bounds", RectEvaluator.INSTANCE,
										initialBounds, moveTo);

						PropertyValuesHolder alpha = PropertyValuesHolder
								.ofInt("alpha", 255, 0);

						ObjectAnimator objectAnimator = ObjectAnimator
								.ofPropertyValuesHolder(snapshot.drawable,
										rect, alpha);
						if (!dirty) {
							objectAnimator.addUpdateListener(invalidateListener);
							dirty = true;
						}
						animations.add(objectAnimator);
					}
					break;
				case 3:
					int category = ((LaunchCategory) adapter
							.getItem(nItems - 1)).category;
					break;
				default:
					break;
				}
				// Leftover bitmaps remain only in the snapshots list, which the end listener
				// recycles.
				previousSnapshots.clear();
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(animations);
				animatorSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						if (snapshots.size() > 0) {
							for (ViewSnapshot snapshot : snapshots) {
								snapshot.recycleBitmap();
							}
						}
						snapshots.clear();
						listView.invalidate();
						listView.setEnabled(true);
						if (listener != null) {
							listener.onAnimationEnd(false);
						}
					}

					@Override
					public void onAnimationStart(Animator animator) {
						listView.setEnabled(false);
						if (listener != null) {
							listener.onAnimationStart(false);
						}
					}
				});
				animatorSet.setInterpolator(interpolator);
				animatorSet.setDuration(durationTotal);
				animatorSet.start();
			}
		};
	}

	/**
	 * The one-shot listener removes itself and runs after the new layout is done but before it is
	 * drawn, so views get their starting offsets without a visible jump. Returning true lets the
	 * frame draw, and clearing pendingMove makes it run only once.
	 */
	public void runPendingMove() {
		listView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						listView.getViewTreeObserver().removeOnPreDrawListener(
								this);
						if (pendingMove != null) {
							pendingMove.run();
							pendingMove = null;
						}
						return true;
					}
				});
	}

	/**
	 * Order matters: snapshots must be captured before onItemChanged changes the data, and the
	 * pending move must run after layout. longDuration picks durationLong over durationShort.
	 */
	public void moveItem(int fromIndex, int toIndex, boolean longDuration) {
		dispatchMove(fromIndex, toIndex, longDuration ? durationLong
				: durationShort);
		listener.onItemChanged(fromIndex);
		runPendingMove();
	}

	/**
	 * Only runs an animation if pendingAdd was set elsewhere; doNothing sets nothing.
	 */
	public void addItem(int toIndex, Object item, boolean animate) {
		doNothing(toIndex, durationDefault, false, animate);
		listener.onItemAdded(toIndex, item);
		runPendingAdd();
	}

	public void setListener(AnimationCallbacks listener) {
		this.listener = listener;
	}

	/**
	 * Same one-shot pre-draw pattern as runPendingMove, applied to pendingAdd.
	 */
	public void runPendingAdd() {
		listView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						listView.getViewTreeObserver().removeOnPreDrawListener(
								this);
						if (pendingAdd != null) {
							pendingAdd.run();
							pendingAdd = null;
						}
						return true;
					}
				});
	}

	/**
	 * Same sequence as moveItem, timed with durationDefault; toIndex also picks the switch case
	 * inside the pending Runnable.
	 */
	public void removeItem(int fromIndex, int toIndex) {
		dispatchMove(fromIndex, toIndex, durationDefault);
		listener.onItemChanged(fromIndex);
		runPendingMove();
	}
}
