/*
 * A ListView that lets the user reorder rows by dragging them, starting either from a long press
 * on a row or, when a grab-handle drawable is set, from touching that handle. Starting a drag
 * snapshots the row into a bitmap. dispatchDraw paints that bitmap under the finger while
 * drawChild hides the real row and applies per-position animations from the DragAnimator runner,
 * so the other rows slide out of the way. Moves recompute the drop slot from the bitmap's centre
 * and auto-scroll near the top or bottom edge; release animates the row or bitmap into place and
 * then reports the move through the DragListener. setDndController must be called before
 * setDndMode, and after any headers or footers are added, so positions are translated for them.
 */
package com.norvevio.smarttouch.home.actions.dnd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.home.actions.dnd.DragAnimator.AnimationRunner;
import com.norvevio.smarttouch.home.actions.dnd.DragAnimator.BaseAnimation;
import com.norvevio.smarttouch.home.actions.dnd.DragAnimator.OnFinishListener;
import com.norvevio.smarttouch.home.actions.dnd.DragAnimator.ScaleAnimation;
import com.norvevio.smarttouch.home.actions.dnd.DragAnimator.SlideAnimation;
import com.norvevio.smarttouch.widget.animator.AnimatorInterpolators;

public class DndListView extends ListView implements AdapterView.OnItemLongClickListener,
        OnFinishListener {

    /**
     * Notified when a drag begins in startDrag; onDragEnd comes from endDrag's cancel paths, from
     * the end of the off-screen drop animation and from onFinished.
     */
    public interface DndListener {
        public void onDragStart();

        public void onDragEnd();
    }

    private final int edgeMargin = 10;

    /**
     * -1 means no pointer is tracked; endDrag resets it, and handleDragMove falls back to pointer
     * 0 when this id is not in the event.
     */
    private int activePointerId = -1;

    private int touchDownY; // Y of the last ACTION_DOWN

    // 0: none, 1: towards the top, 2: towards the bottom
    private int scrollDirection;
    private int scrollDownDistance;
    private int scrollUpDistance;

    private DndListener dndListener;

    /**
     * Top of the drag bitmap as last drawn (touchY - touchOffsetY, without dragOffset); endDrag
     * uses it to compute the dragged row's settle slide.
     */
    private int lastDragTop;

    /**
     * Scale animation played on the grabbed row when a drag starts; while it runs, handleDragMove
     * watches for a move of more than 15px.
     */
    private ScaleAnimation dragShadow;

    /**
     * Scrolls the list 7dp and re-evaluates the drop position every 10 ms while the finger stays
     * in a scroll zone; removed when direction returns to 0.
     */
    private class AutoScroller implements Runnable {
        @Override
        public void run() {
            // The first tick ends the pending phase, so the drop slot can shift rows even if the
            // finger has not moved 15px.
            dragPending = false;
            // The distances move the content (down towards the top rows, up towards the bottom
            // ones); scrollListBy takes the opposite sign.
            if (scrollDirection == 1) {
                int distance = scrollDownDistance;
                scrollListBy(-distance);
            }
            if (scrollDirection == 2) {
                int distance = scrollUpDistance;
                scrollListBy(-distance);
            }
            // Scrolling moves rows under a still finger, so the drop slot is recomputed on every
            // tick.
            updateDragPosition();
            // Reposts itself only while a zone is active; handleDragMove, endDrag and resetState
            // also remove queued runs.
            if (scrollDirection != 0) {
                postOnAnimationDelayed(this, 10);
            }
        }
    }

    /**
     * Wraps the caller's DragListener when the list has headers or footers: it rejects header and
     * footer positions and subtracts the header count before delegating. With one header and one
     * footer in a list of six, list positions 1-4 are rows, so canDrop(2, 4) becomes
     * delegate.canDrop(1, 3) and canDrop(2, 5) is false.
     */
    private class OffsetDndController implements DragListener {
        private final DragListener delegate;

        OffsetDndController(DragListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean canDrop(int src, int dst) {
            if (delegate != null) {
                if (dst < getHeaderViewsCount()) {
                    return false;
                }
                if (dst >= getCount() - getFooterViewsCount()) {
                    return false;
                }
                return delegate.canDrop(src - getHeaderViewsCount(), dst - getHeaderViewsCount());
            }
            return false;
        }

        @Override
        public void onDrop(int src, int dst) {
            // Instead of rejecting, out-of-range positions are pinned to the first or last data
            // row; with one header, one footer and getCount 6, dst 5 becomes 4 and reaches the
            // delegate as 3.
            if (delegate != null) {
                if (src < getHeaderViewsCount()) {
                    src = getHeaderViewsCount();
                } else if (src > getCount() - getFooterViewsCount()) {
                    src = getCount() - getFooterViewsCount() - 1;
                }
                if (dst < getHeaderViewsCount()) {
                    dst = getHeaderViewsCount();
                } else if (dst >= getCount() - getFooterViewsCount()) {
                    dst = getCount() - getFooterViewsCount() - 1;
                }
                delegate.onDrop(src - getHeaderViewsCount(), dst - getHeaderViewsCount());
            }
        }

        @Override
        public boolean onDragStart(int position) {
            if (delegate != null) {
                // Header and footer rows never start a drag.
                if (position < getHeaderViewsCount()) {
                    return false;
                }
                if (position >= getCount() - getFooterViewsCount()) {
                    return false;
                }
                return delegate.onDragStart(position - getHeaderViewsCount());
            }
            return false;
        }
    }

    /**
     * True from startDragShadow until the shadow ends (onFinished), the finger moves more than
     * 15px during it, or the auto-scroller ticks. While set, updateDragPosition does not shift
     * rows, dispatchDraw skips the bitmap and drawChild still draws the grabbed row with its scale
     * animation.
     */
    private boolean dragPending = false;

    /**
     * Set while the grabbed row slides into its drop slot after release; onFinished then performs
     * the drop and re-enables the view.
     */
    private boolean dropping = false;

    private DragAnimator dragHelper;

    private Bitmap dragBitmap;
    private boolean hasCustomBitmap = false;
    /**
     * Animations keyed by list position, headers included; drawChild applies the one stored for
     * each visible row.
     */
    private AnimationRunner itemStates;
    private MotionEvent lastDownEvent;

    /**
     * The caller's listener, or an OffsetDndController around it; every position passed to it here
     * is a list position.
     */
    private DragListener dndController;

    private boolean dragMode;

    // 0: idle, 1: drag about to start, 2: dragging
    private int dragState;

    /**
     * Child index, not list position, of the row drawn last during the drop slide;
     * getChildDrawingOrder swaps it with the last child.
     */
    private int hiddenPosition = INVALID_POSITION;
    private int dragPosition;
    /**
     * dropPosition starts equal to dragPosition and afterwards only takes positions the
     * controller's canDrop accepts.
     */
    private int dropPosition;
    private int touchX;
    private int touchY;
    /**
     * Finger Y minus the grabbed row's top at drag start, so the bitmap keeps the same point under
     * the finger.
     */
    private int touchOffsetY;

    /**
     * Heights plus divider of rows the drag passed over that cannot take the drop, keyed by list
     * position; shiftItems adds an unbroken run of them to the gap of the next droppable row so
     * that row jumps over them. Cleared by resetState.
     */
    SparseIntArray itemHeights = new SparseIntArray();

    // display density
    private final float density;

    private View dragView;

    private Rect dragViewBounds;

    private Paint dragPaint;

    /**
     * Replaced by 179 (about 70% opacity) in the constructor; startDrag applies it to dragPaint
     * each time a drag starts.
     */
    private int dragAlpha = 0xff;
    /**
     * Extra Y added to the bitmap while the off-screen drop animation in endDrag runs; zero
     * otherwise.
     */
    private int dragOffset = 0;
    private Drawable grabHandleDrawable;
    private int grabHandleGravity;
    /**
     * Insets applied to the row rectangle before the handle is placed by gravity.
     */
    private Rect grabHandlePadding;

    /**
     * Scratch rectangle shared by hit tests and drawing; each use overwrites it, so no value
     * survives between calls.
     */
    private Rect tempRect = new Rect();

    private Transformation tempTransformation = new Transformation();

    public DndListView(Context context) {
        this(context, null);
    }

    public DndListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DndListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = new DragAnimator(this);
        itemStates = dragHelper.animationRunner;
        dragMode = false;
        dragState = 0;
        dragPosition = AdapterView.INVALID_POSITION;
        dropPosition = AdapterView.INVALID_POSITION;
        touchX = Integer.MIN_VALUE;
        touchY = Integer.MIN_VALUE;
        touchOffsetY = Integer.MIN_VALUE;
        density = getContext().getResources().getDisplayMetrics().density;

        dragView = null;
        dragViewBounds = new Rect();
        dragPaint = new Paint();
        dragAlpha = 179;
        grabHandleDrawable = null;
        grabHandleGravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        grabHandlePadding = new Rect();
        // onFinished is the callback for both the start shadow and the drop slide.
        dragHelper.setOnFinishListener(this);
        // A long press on a row is one of the two ways a drag starts (see tryStartDrag).
        setOnItemLongClickListener(this);
        // Needed for getChildDrawingOrder to be consulted, which lets the dropping row be drawn
        // above its neighbours.
        setChildrenDrawingOrderEnabled(true);

        autoScroller = new AutoScroller();
        // 7dp per tick, e.g. 14px at density 2.0; the second value is negative, so AutoScroller's
        // scrollListBy(-distance) scrolls the other way for the other zone.
        scrollDownDistance = (int) (7.0f * density);
        scrollUpDistance = (int) (-7.0f * density);
    }

    private AutoScroller autoScroller;

    /**
     * Gives the row at dst a slide towards offset height, reusing its running SlideAnimation if
     * there is one. height is passed as the third setTranslation argument, and as the fourth after
     * subtracting the current Y of an unfinished slide: height -102 with current Y -40 gives -62.
     * An unfinished slide's duration is scaled by its progress; a finished or new one gets zero
     * duration.
     */
    private void animateItemSpace(int dst, int height) {
        BaseAnimation anim = itemStates.getAnimation(dst);
        SlideAnimation sAnim;
        if (anim instanceof SlideAnimation) {
            sAnim = (SlideAnimation) anim;
        } else {
            sAnim = new SlideAnimation();
        }

        sAnim.setTranslation(0, 0, height, height - (sAnim.isFinished() ? 0 : (int) sAnim.getCurrentY()));

        if (!sAnim.isFinished()) {
            sAnim.setDurationRatio(sAnim.getProgress());
        } else {
            sAnim.setDuration(0);
        }

        itemStates.putAnimation(dst, sAnim);
    }

    /**
     * Draws only when a drawable is set and available is true; the pressed state is set only on
     * KitKat and later, so older releases keep whatever state the drawable already has.
     */
    private void drawGrabHandle(Canvas outCanvas, Rect bounds, boolean pressed, boolean available) {
        if (grabHandleDrawable != null && available) {
            positionGrabHandle(bounds, tempRect);
            grabHandleDrawable.setBounds(tempRect);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                grabHandleDrawable.setState(pressed ? PRESSED_STATE_SET : EMPTY_STATE_SET);
            }
            grabHandleDrawable.draw(outCanvas);
        }
    }

    /**
     * Called from drawChild for each row in drag mode, under that row's transformation. Header,
     * footer and disabled rows get no handle, and dndController.onDragStart decides whether the
     * handle counts as available, so it runs for every visible row on each frame.
     */
    private void drawGrabHandleFor(Canvas outCanvas, View child, long drawingTime) {
        if (isDragMode()) {
            int viewPosition = indexOfChild(child) + getFirstVisiblePosition();
            if (getAdapter().isEnabled(viewPosition)) {
                if (!isFixedPosition(viewPosition)) {
                    child.getHitRect(tempRect);
                    drawGrabHandle(outCanvas, tempRect, false, dndController.onDragStart(viewPosition));
                }
            }
        }
    }

    /**
     * Insets rect in place by the padding, moves it edgeMargin (10px) left, then places the
     * drawable's intrinsic size inside it by grabHandleGravity. With a 0-1080 row, no padding and
     * a 60px-wide handle on the right, the handle spans 1010-1070; the caller's rect is changed.
     */
    private void positionGrabHandle(Rect rect, Rect outRect) {
        if (grabHandleDrawable != null) {
            final int height = grabHandleDrawable.getIntrinsicHeight();
            final int width = grabHandleDrawable.getIntrinsicWidth();
            rect.left += grabHandlePadding.left;
            rect.top += grabHandlePadding.top;
            rect.right -= grabHandlePadding.right;
            rect.bottom -= grabHandlePadding.bottom;
            rect.left -= edgeMargin;
            rect.right -= edgeMargin;
            Gravity.apply(grabHandleGravity, width, height, rect, outRect);
        }
    }

    /**
     * Handles ACTION_MOVE while dragging: tracks the finger, switches to the dragging state, sets
     * the auto-scroll direction and recomputes the drop slot.
     */
    private void handleDragMove(final MotionEvent event) {
        int pointerIndex = event.findPointerIndex(activePointerId);
        // The tracked pointer is missing from this event, so tracking moves to pointer 0.
        if (pointerIndex == -1) {
            pointerIndex = 0;
            activePointerId = event.getPointerId(pointerIndex);
        }
        touchX = (int) event.getX(pointerIndex);
        touchY = (int) event.getY(pointerIndex);

        if (dragShadow != null) {
            if (!dragShadow.isFinished()) { // アニメーション途中
                // A move of more than 15px from the ACTION_DOWN point before the shadow ends
                // starts the real drag early.
                if (Math.abs(touchY - touchDownY) > 15) {
                    dragPending = false;
                }
            }
        }

        // Any move promotes the drag, so endDrag no longer treats release as a cancel.
        dragState = 2;
        // Scroll zones reach half a row into the list from each padded edge; with no top padding
        // and a 120px first row, y below 60 scrolls towards the top.
        int offsetTop = getPaddingTop();
        View child = getChildAt(0);
        if (child != null) {
            offsetTop += child.getHeight() / 2;
        }
        // Height minus bottom padding, in the view's own coordinates like touchY.
        int offsetBottom = getBottom() - getPaddingBottom() - getTop();
        child = getChildAt(getChildCount() - 1);
        if (child != null) {
            offsetBottom -= child.getHeight() / 2;
        }

        boolean setScroll = false;
        if (touchY > offsetBottom || touchY < offsetTop) {
            // Posted only on entering a zone, with a 150ms delay, so repeated moves inside the
            // zone do not queue extra runs.
            if (scrollDirection == 0) {
                postOnAnimationDelayed(autoScroller,
                        150);
            }
            setScroll = true;
            if (touchY > offsetBottom) {
                scrollDirection = 2;
            }
            if (touchY < offsetTop) {
                scrollDirection = 1;
            }
        }
        if (!setScroll) {
            scrollDirection = 0;
        }
        // Leaving both zones stops the scroller.
        if (scrollDirection == 0) {
            removeCallbacks(autoScroller);
        }
        updateDragPosition();
    }

    /**
     * Starts a 150ms scale animation over the row's hit rectangle, stored under dragPosition, and
     * marks the drag pending until it ends.
     */
    private void startDragShadow(View childView) {
        Rect sourceRect = new Rect();
        childView.getHitRect(sourceRect);
        dragPending = true;
        dragShadow = new ScaleAnimation(sourceRect);
        dragShadow.start(150);
        itemStates.putAnimation(dragPosition, dragShadow);
        itemStates.finishNow();
    }

    /**
     * Begins a drag on list position itemIndex, which must be on screen, else returns false. State
     * 1 means a release before any move cancels the drag.
     */
    private boolean startDrag(int itemIndex) {
        dragView = getChildAt(itemIndex - getFirstVisiblePosition());
        if (dragView == null) {
            return false;
        }
        dragState = 1;
        dragPosition = itemIndex;
        dropPosition = dragPosition;
        if (dndListener != null) {
            dndListener.onDragStart();
        }

        // A bitmap set through setDragItemBitmap is kept for this drag; resetState drops it.
        if (!hasCustomBitmap) {
            if (dragBitmap != null) {
                // The previous drag's bitmap is recycled before a fresh snapshot of the row
                // replaces it.
                dragBitmap.recycle();
            }
            dragBitmap = createDragBitmap(dragView).getBitmap();
        }

        setDragViewAlpha(dragAlpha);

        // touchY here is the ACTION_DOWN position recorded in onInterceptTouchEvent.
        if (dragBitmap != null) {
            dragView.getHitRect(dragViewBounds);
            touchOffsetY = touchY - dragViewBounds.top;
        }
        startDragShadow(dragView);
        invalidate();
        return true;
    }

    private int getViewCenterY(View v) {
        return (v.getTop() + v.getBottom()) / 2;
    }

    /**
     * Moves rows between the old and new drop slot. Moving down, each droppable row below the
     * grabbed one slides up by the grabbed height plus divider, plus the itemHeights entries of
     * the unbroken run of non-droppable rows just above it; non-droppable rows only record their
     * height. Rows at or above the grabbed one are being passed on the way back, so the sliding
     * row drawn at their centre is reset. Moving up mirrors this with positive offsets.
     */
    private void shiftItems(int prevDrop, int newDrop) {
        int dividerHeight = getDividerHeight();
        final int firstPos = getFirstVisiblePosition();
        // With a 100px row and a 2px divider this is 102; if row 4 cannot take the drop and is
        // 80px tall, its recorded 82 makes droppable row 5 slide by -184.
        int draggedHeight = dragViewBounds.height() + dividerHeight;
        if (newDrop > prevDrop) {
            for (int i = prevDrop + 1; i <= newDrop; i++) {
                if (i > dragPosition) {
                    if (dndController.canDrop(dragPosition, i)) {
                        int spaceBelow = draggedHeight;
                        for (int j = i - 1; itemHeights.indexOfKey(j) >= 0; j--) {
                            spaceBelow += itemHeights.get(j);
                        }
                        animateItemSpace(i, -spaceBelow);
                    } else {
                        View view = getChildAt(i - firstPos);
                        if (view != null) {
                            itemHeights.put(i, view.getHeight() + dividerHeight);
                        }
                    }
                } else {
                    View view = getChildAt(i - firstPos);
                    if (view != null) {
                        resetItemTranslation(findDropTarget(getViewCenterY(view)));
                    }
                }
            }
        } else {
            for (int i = prevDrop - 1; i >= newDrop; i--) {
                if (i < dragPosition) {
                    if (dndController.canDrop(dragPosition, i)) {
                        int spaceAbove = draggedHeight;
                        for (int j = i + 1; itemHeights.indexOfKey(j) >= 0; j++) {
                            spaceAbove += itemHeights.get(j);
                        }
                        animateItemSpace(i, spaceAbove);
                    } else {
                        if (itemHeights.get(i, -1) == -1) {
                            View view = getChildAt(i - firstPos);
                            if (view != null) {
                                itemHeights.put(i, view.getHeight() + dividerHeight);
                            }
                        }
                    }
                } else {
                    View view = getChildAt(i - firstPos);
                    if (view != null) {
                        resetItemTranslation(findDropTarget(getViewCenterY(view)));
                    }
                }
            }
        }
    }

    /**
     * Finishes a drag on release or cancel, choosing between a cancel, a slide of the real row
     * when both rows are on screen, and an animation of the bitmap otherwise.
     */
    private void endDrag(final MotionEvent event) {
        activePointerId = -1;

        int first = getFirstVisiblePosition();
        // Released before any move: the drag is cancelled, and because cancelDrag returns
        // dragState to 0 the switch takes its default branch and returns.
        if (dragState == 1) {
            cancelDrag();
            if (dndListener != null) {
                dndListener.onDragEnd();
            }
        }
        switch (dragState) {
            case 2:
                View dragTarget = getChildAt(dragPosition - first);
                View dropTarget = getChildAt(dropPosition - first);
                // Both rows on screen: the grabbed row itself slides into the drop slot in place
                // of the bitmap.
                if (dragTarget != null && dropTarget != null) {
                    // The start shadow is still running, so nothing was dragged visibly and the
                    // drop is discarded.
                    if (dragPending) {
                        cancelDrag();
                        if (dndListener != null) {
                            dndListener.onDragEnd();
                        }
                    } else {
                        // Offsets relative to the drop row's top: start uses the grabbed row's
                        // layout top, end uses where the bitmap was last drawn.
                        int start = dropTarget.getTop() - dragTarget.getTop();
                        int end = dropTarget.getTop() - lastDragTop;
                        SlideAnimation anim = new SlideAnimation();
                        anim.setTranslation(0, 0, start, end);
                        anim.setDurationRatio(0.7f);
                        itemStates.putAnimation(dragPosition, anim);
                        itemStates.finishNow();
                        // Drawn last so the sliding row stays above the rows it passes.
                        hiddenPosition = dragPosition - first;
                        // Disabled until onFinished, so onInterceptTouchEvent ignores new
                        // ACTION_DOWNs during the slide.
                        setEnabled(false);
                        dropping = true;
                        // resetState keeps dragPosition and dropPosition, which onFinished needs
                        // for onDrop.
                        resetState();
                    }
                } else {
                    // A row is off screen, so the bitmap is animated instead from its current top;
                    // a target of 500 with a visible drop row at 420 gives amount -80, a slide up
                    // by 80px.
                    int target = touchY - touchOffsetY;
                    int amount;
                    if (dropTarget != null) {
                        amount = dropTarget.getTop() - target;
                    } else if (dropPosition < first) {
                        int top = getChildAt(0).getTop() - dragViewBounds.height();
                        amount = -(target - top);
                    } else {
                        int bottom = getChildAt(getChildCount() - 1).getBottom();
                        amount = bottom - target;
                    }
                    ValueAnimator anim = ValueAnimator.ofInt(0, amount);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            dragOffset = (Integer) animation.getAnimatedValue();
                            invalidate();
                        }
                    });
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Here onDrop is skipped when the row ends where it started;
                            // onFinished calls it unconditionally.
                            if (dragPosition != dropPosition) {
                                dndController.onDrop(dragPosition, dropPosition);
                            }
                            itemStates.clear();
                            cancelDrag();
                            if (dndListener != null) {
                                dndListener.onDragEnd();
                            }
                        }
                    });
                    anim.setDuration(210);
                    anim.setInterpolator(AnimatorInterpolators.SETTLE);
                    anim.start();
                }
                break;
            default:
                return;
        }
        // Reached only from case 2; auto-scroll stops whichever drop path ran.
        scrollDirection = 0;
        removeCallbacks(autoScroller);
        invalidate();
    }

    /**
     * Long-press path: used only without a grab handle and with more than one row; a rejected
     * position clears any drag state.
     */
    private boolean tryStartDrag(int position) {
        if (isDragMode() && hasNoGrabHandle() && getCount() > 1) {
            if (position >= 0 && position < getCount() && canDragAt(touchX, touchY, position)) {
                return startDrag(position);
            }
            cancelDrag();
        }
        return false;
    }

    /**
     * The touch must be over the row or its handle, then the controller decides through
     * onDragStart.
     */
    private boolean canDragAt(int x, int y, int position) {
        if (!isTouchOverItem(x, y, position)) {
            return false;
        }
        return dndController.onDragStart(position);
    }

    /**
     * Returns the first on-screen row whose layout bounds contain y at their horizontal centre,
     * ignoring slide offsets; -1 when y falls on a divider or outside every row.
     */
    private int findPositionAtY(int y) {
        int childCount = getChildCount();
        final int firstPos = getFirstVisiblePosition();

        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View v = getChildAt(i);
                v.getHitRect(tempRect);
                if (tempRect.contains(tempRect.centerX(), y)) {
                    return firstPos + i;
                }
            }
        }
        return -1;
    }

    /**
     * Renders the row at its current size into a new ARGB_8888 bitmap.
     */
    private BitmapDrawable createDragBitmap(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return new BitmapDrawable(getResources(), bitmap);
    }

    private boolean hasNoGrabHandle() {
        return grabHandleDrawable == null;
    }

    /**
     * Returns the sliding row whose layout bounds contain y minus its getFromY offset, skipping
     * the grabbed row; -1 if none.
     */
    private int findDropTarget(int y) {
        int childCount = getChildCount();
        int firstPos = getFirstVisiblePosition();
        int dragChild = dragPosition - firstPos;
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                if (i == dragChild) {
                    continue;
                }
                View v = getChildAt(i);
                v.getHitRect(tempRect);
                int dst = i + firstPos;
                BaseAnimation anim = itemStates.getAnimation(dst);
                // only items that are sliding are considered
                if (anim instanceof SlideAnimation) {
                    int itemOffset = ((SlideAnimation) anim).getFromY();
                    if (tempRect.contains(tempRect.centerX(), y - itemOffset)) {
                        return dst;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Recomputes dropPosition from the centre of the drag bitmap: touchY 600, touchOffsetY 40 and
     * a 100px row give y 610. A spot the controller rejects, or one between rows, keeps the
     * previous slot.
     */
    private void updateDragPosition() {
        int oldDropPos = dropPosition;

        int dragCenterY = touchY - touchOffsetY + dragViewBounds.height() / 2;
        int pos = findPositionAtY(dragCenterY);

        if (pos != -1 && dndController.canDrop(dragPosition, pos)) {
            dropPosition = pos;
        }

        if (oldDropPos != dropPosition) {
            // During the pending phase the slot changes without moving rows.
            if (!dragPending) {
                shiftItems(oldDropPos, dropPosition);
                itemStates.finishNow();
            }
        }

        // While a bitmap exists it follows the finger, so every move redraws.
        if (oldDropPos != dropPosition
                || dragBitmap != null) {
            invalidate();
        }
    }

    /**
     * Clears touch state and positions; animations in itemStates are not cleared here.
     */
    private void cancelDrag() {
        resetState();
        clearDragPosition();
    }

    /**
     * Retargets a sliding row back to offset 0 from its current Y, with duration scaled by its
     * progress; rows without a SlideAnimation are left alone.
     */
    private void resetItemTranslation(int dst) {
        BaseAnimation anim = itemStates.getAnimation(dst);
        if (!(anim instanceof SlideAnimation)) {
            return;
        }
        SlideAnimation a = (SlideAnimation) anim;
        a.setTranslation(0, 0, 0, -(int) a.getCurrentY());
        a.setDurationRatio(a.getProgress());
    }

    /**
     * Returns to idle and recycles the drag bitmap, including one given to setDragItemBitmap, but
     * keeps dragPosition, dropPosition and hiddenPosition.
     */
    private void resetState() {
        dragState = 0;
        touchX = Integer.MIN_VALUE;
        touchY = Integer.MIN_VALUE;
        touchDownY = Integer.MIN_VALUE;
        dragView = null;
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        hasCustomBitmap = false;
        itemHeights.clear();
        dragOffset = 0;

        scrollDirection = 0;
        removeCallbacks(autoScroller);
    }

    /**
     * True for header and footer positions, which get no grab handle.
     */
    private boolean isFixedPosition(int position) {
        return position < getHeaderViewsCount()
                || position >= getCount() - getFooterViewsCount();
    }

    private void clearDragPosition() {
        dragPosition = AdapterView.INVALID_POSITION;
        dropPosition = dragPosition;
        hiddenPosition = INVALID_POSITION;
    }

    /**
     * Finish callback from dragHelper with two roles: the end of the start shadow only clears
     * dragPending, while the end of the drop slide calls onDrop, clears animations and positions,
     * reports onDragEnd and re-enables touches.
     */
    @Override
    public void onFinished() {
        if (dragPending) {
            dragPending = false; // 影を抜くだけの処理
        } else if (dropping) {
            dropping = false;
            if (dndController != null) {
                dndController.onDrop(dragPosition, dropPosition);
            }
            itemStates.clear();
            clearDragPosition();
            if (dndListener != null) {
                dndListener.onDragEnd();
            }
            setEnabled(true);
        }
    }

    /**
     * Without a grab handle the whole row counts; otherwise the point must fall inside the handle
     * as positionGrabHandle places it within the row's hit rectangle.
     */
    protected boolean isTouchOverItem(int x, int y, int position) {
        if (hasNoGrabHandle()) {
            return true;
        }
        Rect rect;
        rect = new Rect();
        View view = getChildAt(position - getFirstVisiblePosition());
        view.getHitRect(rect);

        positionGrabHandle(rect, tempRect);
        return tempRect.contains(x, y);
    }

    public boolean isDragMode() {
        return dragMode;
    }

    /**
     * Paints the drag bitmap after the children so it sits on top, at the left padding and the
     * finger-anchored top plus dragOffset, with the pressed handle over it.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isDragMode()) {
            if (dragBitmap != null) {
                final int paddingLeft = getPaddingLeft();
                lastDragTop = touchY - touchOffsetY;
                if (!dragPending) {
                    if (!dragBitmap.isRecycled()) {
                        canvas.drawBitmap(dragBitmap, paddingLeft,
                                lastDragTop + dragOffset, dragPaint);
                        // The handle rectangle spans the view width starting at -paddingRight;
                        // positionGrabHandle then insets it.
                        tempRect.left = -getPaddingRight();
                        tempRect.top = lastDragTop + dragOffset;
                        tempRect.bottom = tempRect.top + dragViewBounds.height();
                        tempRect.right = tempRect.left + getWidth();
                        drawGrabHandle(canvas, tempRect, true, true);
                    }
                }
            }
        }
    }

    /**
     * Skips the grabbed row while it is really being dragged, since the bitmap stands in for it;
     * it is still drawn while the shadow is pending or the drop slide runs. Rows with a stored
     * animation are drawn through its transformation, handle included.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int viewPosition = indexOfChild(child) + getFirstVisiblePosition();
        boolean moreDraw = false;
        if ((!isDragMode() || viewPosition != dragPosition || dropping)
                || dragPending) {
            BaseAnimation anim = itemStates.getAnimation(viewPosition);
            if (anim != null) {
                anim.applyTransformation(tempTransformation);
                final int count = canvas.save();
                canvas.concat(tempTransformation.getMatrix());
                moreDraw = super.drawChild(canvas, child, drawingTime);
                drawGrabHandleFor(canvas, child, drawingTime);
                canvas.restoreToCount(count);
            } else {
                moreDraw = super.drawChild(canvas, child, drawingTime);
                drawGrabHandleFor(canvas, child, drawingTime);
            }
        }
        return moreDraw;
    }

    /**
     * Swaps hiddenPosition with the last drawing slot: with 5 children and hiddenPosition 1, slot
     * 1 draws child 4 and slot 4 draws child 1.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (hiddenPosition != INVALID_POSITION) {
            if (i == hiddenPosition) {
                return childCount - 1;
            }
            if (i == childCount - 1) {
                if (hiddenPosition <= childCount - 1) {
                    return hiddenPosition;
                }
                return childCount - 1;
            }
        }
        return i;
    }

    public DndListener getDndListener() {
        return dndListener;
    }

    /**
     * Each padding getter returns Integer.MIN_VALUE when no handle drawable is set.
     */
    public int getDragGrabHandlePaddingBottom() {
        if (grabHandleDrawable != null) {
            return grabHandlePadding.bottom;
        }
        return Integer.MIN_VALUE;
    }

    public int getDragGrabHandlePaddingLeft() {
        if (grabHandleDrawable != null) {
            return grabHandlePadding.left;
        }
        return Integer.MIN_VALUE;
    }

    public int getDragGrabHandlePaddingRight() {
        if (grabHandleDrawable != null) {
            return grabHandlePadding.right;
        }
        return Integer.MIN_VALUE;
    }

    public int getDragGrabHandlePaddingTop() {
        if (grabHandleDrawable != null) {
            return grabHandlePadding.top;
        }
        return Integer.MIN_VALUE;
    }

    public View getDragView() {
        if (isDragMode()) {
            return dragView;
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Disabled during the drop slide, so no new drag state is recorded.
                if (!isEnabled()) {
                    return super.onInterceptTouchEvent(event);
                }
                if (lastDownEvent != null) {
                    lastDownEvent.recycle();
                }
                // Keeps its own copy of the down event, recycling the previous copy first.
                lastDownEvent = MotionEvent.obtain(event);
                activePointerId = event.getPointerId(0);
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                touchDownY = touchY;
                if (isDragMode() && getCount() > 1) {
                    int position = pointToPosition(touchX, touchY);
                    if (position == INVALID_POSITION) {
                        return super.onInterceptTouchEvent(event);
                    }
                    // Without a handle, drags start only from a long press.
                    if (hasNoGrabHandle()) {
                        return super.onInterceptTouchEvent(event);
                    }
                    if (position >= 0 && position < getCount() && canDragAt(touchX, touchY, position)) {
                        // Touching a draggable handle starts the drag at once, and intercepting
                        // routes the rest of the gesture to onTouchEvent.
                        if (startDrag(position)) {
                            return true;
                        }
                    } else {
                        // A touch that misses the handle clears any leftover drag state.
                        cancelDrag();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (isDragMode() && dragState != 0) {
                    endDrag(event);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // After a long press started a drag, moves that still pass through here are
                // intercepted so the rest of the gesture reaches onTouchEvent.
                if (isDragMode() && dragState == 1) {
                    if (getCount() > 1 && hasNoGrabHandle()) {
                        return true;
                    }
                }
                break;
            }
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        return tryStartDrag(position);
    }

    /**
     * While a drag is active every event is consumed: moves drive handleDragMove, and up or cancel
     * ends the drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDragMode()) {
            if (dragState == 0) {
                return super.onTouchEvent(event);
            }
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_UP: {
                    // Only the first two pointers are considered: lifting index 0 hands tracking
                    // to index 1, lifting any other hands it to index 0.
                    int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    if (event.getPointerId(pointerIndex) == activePointerId) {
                        // the active pointer was lifted, switch to the other one
                        int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
                        activePointerId = event.getPointerId(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    endDrag(event);
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    handleDragMove(event);
                    return true;
                }
                default:
                    return true;
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Wrapping is decided now, so headers or footers added after this call are not offset.
     */
    public void setDndController(DragListener controller) {
        if (controller == null) {
            this.dndController = null;
        } else {
            if (getHeaderViewsCount() != 0 || getFooterViewsCount() != 0) {
                controller = new OffsetDndController(controller);
            }
            this.dndController = controller;
        }
    }

    /**
     * Sets a listener that will be called when the Drag&Drop started or ended.
     */
    public void setDndListener(DndListener l) {
        dndListener = l;
    }

    /**
     * Requires a controller; turning drag mode off clears animations and any drag in progress.
     */
    public void setDndMode(boolean dndMode) {
        if (dndController == null) {
            throw new RuntimeException(
                    "You must specify dndController to activate Drag&Drop.");
        }
        dragMode = dndMode;
        if (!dragMode) {
            itemStates.clear();
            cancelDrag();
        }
        invalidate();
    }

    public void setDragGrabHandleDrawable(int resId) {
        setDragGrabHandleDrawable(getContext().getResources().getDrawable(resId));
    }

    public void setDragGrabHandleDrawable(Drawable drawable) {
        grabHandleDrawable = drawable;
    }

    /**
     * Ignored until a handle drawable is set.
     */
    public void setDragGrabHandlePadding(int left, int top, int right, int bottom) {
        if (grabHandleDrawable != null) {
            grabHandlePadding.left = left;
            grabHandlePadding.top = top;
            grabHandlePadding.right = right;
            grabHandlePadding.bottom = bottom;
        }
    }

    public void setDragGrabHandlePositionGravity(int gravity) {
        grabHandleGravity = gravity;
    }

    /**
     * Ignored outside drag mode. The view recycles this bitmap when the drag resets or a new one
     * replaces it; the drag after that reset draws its own row again.
     */
    public void setDragItemBitmap(Bitmap bitmap) {
        if (!isDragMode()) {
            return;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
        }
        dragBitmap = bitmap;
        hasCustomBitmap = true;
    }

    /**
     * @param alpha 0-255
     */
    public void setDragViewAlpha(int alpha) {
        // Takes effect on the next frame; startDrag reapplies dragAlpha at each drag.
        if (dragPaint != null) {
            dragAlpha = alpha;
            dragPaint.setAlpha(alpha);
        }
    }
}
