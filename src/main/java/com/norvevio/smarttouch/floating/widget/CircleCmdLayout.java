/*
 * Shows the shortcut items of a ShortcutAdapter as a fan of buttons beside a separate floating
 * button, animates the fan open and closed, and handles all touches on it. Child 0 is a CircleView
 * that draws button backgrounds, and children 1 and up are item views, so item index i is child i
 * + 1 throughout. expand() rebuilds the children and sets pendingStep, and the next onLayout posts
 * stateRunnable to run the expansion, sometimes in two phases. Touches pass through
 * dispatchTouchEvent into onTouchDown, onTouchMove and onTouchUp, which choose between tapping,
 * rotating a circular layout and long-press dragging. Drags reorder items or drop them on a trash
 * box: SwapAnimator moves the views first, then its end action changes the adapter and rebuilds
 * the children.
 */
package com.norvevio.smarttouch.floating.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.floating.TrashBoxController;
import com.norvevio.smarttouch.floating.widget.circle.CircleShape;
import com.norvevio.smarttouch.floating.widget.circle.CircleView;
import com.norvevio.smarttouch.floating.widget.layout.CircularLayout;
import com.norvevio.smarttouch.floating.widget.layout.LayoutStrategy;
import com.norvevio.smarttouch.floating.widget.layout.LayoutStrategy.Placement;
import com.norvevio.smarttouch.floating.widget.layout.PresetLayout;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.constants.ShortcutList;
import com.norvevio.smarttouch.model.action.LaunchCategory;
import com.norvevio.smarttouch.util.ViewUtils;
import com.norvevio.smarttouch.widget.animator.AnimatorInterpolators;

import java.util.ArrayList;

/**
 * Items are placed with left margins in DIRECTION_LEFT and mirrored with right margins and
 * right-to-left layout in DIRECTION_RIGHT, so every position computation below has a branch for
 * each direction.
 */
public class CircleCmdLayout extends FrameLayout {
    private static final Interpolator expandInterpolator = AnimatorInterpolators.EXPAND;
    private static final Interpolator swapInterpolator = AnimatorInterpolators.SWAP;
    private static final Interpolator hideInterpolator = AnimatorInterpolators.SWAP;

    /**
     * pendingStep reuses STATE_EXPANDED as a flag meaning "expansion not yet played"; 0 means
     * nothing is pending.
     */
    private static final int STATE_COLLAPSED = 1;
    private static final int STATE_EXPANDED = 2;

    private static final int DIRECTION_RIGHT = 1;
    private static final int DIRECTION_LEFT = 2;

    /**
     * A gesture starts in NONE, becomes ROTATE once it moves at least touchSlop, or becomes DRAG
     * when the long-press timeout fires first; onTouchUp returns it to NONE.
     */
    private static final int TOUCH_MODE_NONE = 0;
    private static final int TOUCH_MODE_DRAG = 1;
    private static final int TOUCH_MODE_ROTATE = 2;

    /**
     * Called after a drag has moved or removed an item in the adapter, with the adapter's item
     * names in their new order.
     */
    public interface ItemChangeListener {
        void onItemsChanged(ArrayList<String> itemNames);
    }

    private int state = STATE_COLLAPSED;
    private ShortcutAdapter itemAdapter = null;
    private LayoutStrategy itemLayout;
    private int direction = DIRECTION_RIGHT;
    /**
     * Set by expand() and read by onLayout and stateRunnable; cancelAnimations sets it back to 0
     * so a posted expansion is dropped.
     */
    private int pendingStep = 0;
    /**
     * When true, expansion first flies the floating button onto the first item, and collapse flies
     * it back to minimizedX and minimizedY.
     */
    private boolean fromFloatingButton = false;
    /**
     * Used only when there are more than seven items: it starts the revolver at offset -15 and
     * lowers the number of background circles from 6 to 5.
     */
    private boolean rotated = false;
    /**
     * The last child whose adapter item has category 1, or null; its button background is hidden
     * after expansion.
     */
    private View primaryItemView = null;
    private View floatingButton = null;
    /**
     * Holds the rotation offset of the circular layout; CircularLayout reads it through
     * setController, so changing it and laying out again moves the items.
     */
    private RotationScroller revolver = null;
    private TrashBoxController trashBox = null;
    /**
     * True while the floating button is moving toward the first item, so that a collapse in that
     * window starts from where the button is at that moment.
     */
    private boolean buttonFlyingIn = false;

    /**
     * Position the floating button returns to on collapse; expand() captures it from the button's
     * current position.
     */
    private float minimizedX = 0.0f;
    private float minimizedY = 0.0f;

    private Context context;
    private CircleView circleView = null;
    private ItemChangeListener itemChangeListener = null;
    private OnClickListener backgroundClickListener = null;
    private Animator runningAnimator = null;

    private int touchMode = TOUCH_MODE_NONE;
    /**
     * Coordinates of the previous touch event; dispatchTouchEvent updates them after the handlers
     * run, and startDrag reads them when the long-press fires.
     */
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    private int touchSlop = 0;
    /**
     * Index of the item whose button was under ACTION_DOWN inside the visible range, or -1;
     * dragIndex is set only when that item is enabled as well.
     */
    private int touchedIndex = -1;
    private View touchedItemView = null;
    private int dragIndex = -1;
    /**
     * Finger movement since the drag started; it is added to a copy of dragBounds for drawing the
     * ghost and for hit-testing, so dragBounds keeps the start position.
     */
    private Point dragOffset = new Point();
    private Rect dragBounds = new Rect();
    private Drawable dragDrawable = null;
    private RemoveItemTask removeTask = new RemoveItemTask();
    private SwapAnimator swapAnimator = new SwapAnimator();

    /**
     * Orientation the current layout was computed for; when the configuration differs, items are
     * laid out again.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private Point downPoint = new Point();
    /**
     * Vector from the finger to the matching point on the layout circle; it is added to both ends
     * of every move so the rotation angle is measured on the circle, and it is refreshed every
     * fifth move.
     */
    private Point touchOffset = new Point();
    private int moveCount = 0;
    private Point lastPoint = new Point();

    /**
     * Animates the "revolvingItem" property, which ObjectAnimator resolves to setRevolvingItem, to
     * snap or fling the circular layout.
     */
    private ObjectAnimator rotateAnimator = null;

    private boolean animateEnabled = true;

    /**
     * Runs the expansion in up to two phases. First run (pendingStep is STATE_EXPANDED):
     * animateExpand(STATE_COLLAPSED) either flies the floating button and comes back here through
     * withEndAction, or plays the full expansion at once. Second run: relayout first if the
     * orientation changed, then play the full expansion.
     */
    private final Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing pendingStep means later onLayout passes no longer post this runnable, so
            // the second phase can only come from the button's end action or the repost below.
            if (pendingStep == STATE_EXPANDED) {
                animateExpand(STATE_COLLAPSED);
                pendingStep = 0;
                return;
            }

            // computes current orientation
            Configuration c = getResources().getConfiguration();

            // if the orientation is changed, layouts again.
            if (c.orientation != orientation) {
                orientation = c.orientation;
                layoutItems(null);
                requestLayout();
                    // Reposts itself so the expansion plays after the new layout is applied; the
                    // orientation now matches, so the next run goes on to animate.
                    post(this);
                return;
            }
            // The button has arrived, so a collapse no longer needs to cancel its flight.
            buttonFlyingIn = false;
            animateExpand(STATE_EXPANDED);


        }
    };

    /**
     * Expansion animators start after a delay while their views are still INVISIBLE from
     * resetItemsState; this makes each view visible only when its own translation starts. The cast
     * is valid because the listener is only added to ObjectAnimators.
     */
    private final Animator.AnimatorListener showTargetListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            Object target = ((ObjectAnimator) animation).getTarget();
            if (target instanceof View) {
                View targetView = (View) target;
                if (targetView.getVisibility() != VISIBLE) {
                    targetView.setVisibility(VISIBLE);
                }
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * The floating button is not added as a child; it is moved through its own x and y in whatever
     * parent holds it.
     */
    public CircleCmdLayout(Context context, View floatingButton) {
        super(context);
        this.context = context;
        this.floatingButton = floatingButton;
        this.revolver = new RotationScroller();
        final ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        initCircleView();
    }

    /**
     * Stores the revolver offset, truncated to int, in ShortcutList so rebuildItems can restore
     * the rotation on the next expand.
     */
    public void collapse(boolean animate, boolean fromFloatingButton, Runnable animFinishedRunnable) {
        cancelAnimations();
        float offset = revolver.getOffset();
        ShortcutList.setRevolvingAngle(context, (int) offset);
        state = STATE_COLLAPSED;
        if (animate) {
            animateCollapse(fromFloatingButton, animFinishedRunnable);
        } else {
            final int count = getChildCount();
            for (int n = 0; n < count; n++) {
                // The loop starts at 0, so the CircleView is hidden along with the items.
                if (getChildAt(n).getVisibility() != View.INVISIBLE) {
                    getChildAt(n).setVisibility(View.INVISIBLE);
                }
            }
            // Without animation the runnable runs before collapse returns; with animation it runs
            // from the AnimatorSet's end callback.
            if (animFinishedRunnable != null) {
                animFinishedRunnable.run();
            }
        }
    }

    /**
     * rotated must be set before rebuildItems, which reads it. The animation itself is not started
     * here: pendingStep makes the next onLayout post stateRunnable after the rebuilt children have
     * been measured and placed.
     */
    public void expand(boolean animate, boolean fromFloatingButton, boolean rotated, int direction) {
        animateEnabled = animate;
        this.rotated = rotated;
        cancelAnimations();
        setDirection(direction);
        this.fromFloatingButton = fromFloatingButton;
        // Overwrites any value from setFloatingBtnMinimizedLocation with where the button is now,
        // which is where collapse sends it back.
        minimizedX = floatingButton.getX();
        minimizedY = floatingButton.getY();


        rebuildItems();

        // Leaves every child invisible with items at alpha 0, so nothing flashes before the posted
        // expansion animates them in.
        resetItemsState();
        requestLayout();
        state = STATE_EXPANDED;
        pendingStep = state;
        orientation = context.getResources().getConfiguration().orientation;
        touchMode = TOUCH_MODE_NONE;
    }

    public boolean isCollapsed() {
        return (state == STATE_COLLAPSED);
    }

    /**
     * Only lasts until the next expand(), which captures the button's position again.
     */
    public void setFloatingBtnMinimizedLocation(float x, float y) {
        minimizedX = x;
        minimizedY = y;
    }

    public void setItemAdapter(ShortcutAdapter adapter) {
        itemAdapter = adapter;
    }

    public void setOnBackgroundClickListener(OnClickListener listener) {
        backgroundClickListener = listener;
    }

    public void setOnItemChangedListener(ItemChangeListener listener) {
        itemChangeListener = listener;
    }

    public void setTrashBoxUIController(TrashBoxController controller) {
        trashBox = controller;
    }

    /**
     * The ghost is drawn after the children so it appears above them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawDragItem(canvas);
    }

    /**
     * Returning false keeps hover events from reaching the item views.
     */
    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        return false;
    }

    /**
     * Each event goes to this layout's handlers first, and children see it only when the handler
     * returns false. Returning true in every case keeps this layout as the target for the whole
     * gesture, including moves over the background.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getAction();
        int x = (int) e.getX();
        int y = (int) e.getY();
        boolean consumed = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                consumed = onTouchDown(e);
                break;
            case MotionEvent.ACTION_MOVE:
                consumed = onTouchMove(e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                consumed = onTouchUp(e);
                break;
        }
        // Saved after the handlers run, so during a handler these still hold the previous event's
        // position.
        lastTouchX = x;
        lastTouchY = y;
        if (!consumed) {
            super.dispatchTouchEvent(e);
        }
        return true;
    }

    /**
     * Uses the context's current configuration for the orientation comparison; a change relays out
     * the items with a layout picked for the current item count.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Configuration c = context.getResources().getConfiguration();
        if (c.orientation != orientation) {
            orientation = c.orientation;
            layoutItems(null);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A layout pass can happen several times before the runnable runs; removing the earlier
        // post first keeps only one pending.
        if (pendingStep == STATE_EXPANDED) {
            removeCallbacks(stateRunnable);
            post(stateRunnable);
        }
    }

    /**
     * Returning true delays the children's pressed state, as in scrolling containers, because a
     * touch may turn into a rotation.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return true;
    }

    /**
     * Added first so the CircleView is child 0; every item loop starts at 1 and rebuildItems
     * removes only down to index 1 for this reason.
     */
    private void initCircleView() {
        Paint paint = new Paint();
        paint.setColor(0xFFFAFAFA);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        circleView = new CircleView(context);
        circleView.setPaint(paint);
        addView(circleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Renders the view into a bitmap and wraps it in a drawable at alpha 127. Bitmap.createBitmap
     * throws for a zero width or height, so the view must have been laid out.
     */
    private Drawable createDragDrawable(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        Rect bounds = new Rect(0, 0, w, h);
        RectF area = new RectF(bounds);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        v.draw(c);
        Drawable d = new BitmapDrawable(getResources(), bitmap);
        // When the view clips to its outline, an opaque oval is drawn and the snapshot is painted
        // over it with SRC_IN, which keeps only the pixels inside the oval, so the ghost is round
        // like the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && v.getClipToOutline()) {
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            Bitmap iconBg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            c = new Canvas(iconBg);
            c.drawOval(area, p);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            c.drawBitmap(bitmap, bounds, bounds, p);
            d = new BitmapDrawable(getResources(), iconBg);
            // The unmasked snapshot is no longer referenced once the masked copy has replaced it.
            bitmap.recycle();
        }
        d.setAlpha(127);
        return d;
    }

    /**
     * A new Rect is used each frame so dragBounds keeps the position where the drag began.
     */
    private void drawDragItem(Canvas c) {
        if (touchMode == TOUCH_MODE_DRAG) {
            if (dragDrawable == null) return;
            Rect r = new Rect(dragBounds);
            r.offset(dragOffset.x, dragOffset.y);
            dragDrawable.setBounds(r);
            dragDrawable.draw(c);
        }
    }

    /**
     * Returns the index of the first item, in child order, whose button overlaps rect; the dragged
     * item's own slot can match too. -1 means none.
     */
    private int findIntersectingIndex(int currentIdx, Rect rect) {
        final int count = getChildCount();
        for (int n = 1; n < count; n++) {
            final View child = getChildAt(n);
            final int targetIdx = n - 1;
            final View targetView = child.findViewById(R.id.item_btn);
            if (targetView == null) continue;
            Rect targetRect = getRectOnScreen(targetView);
            // Shrinking by a quarter on each side leaves the central half, e.g. an 80x80 button
            // becomes a 40x40 square, so the ghost must reach well into a button to count.
            targetRect.inset(targetRect.width() / 4, targetRect.height() / 4);
            if (targetRect.intersect(rect)) {
                return targetIdx;
            }
        }
        return -1;
    }

    /**
     * Adds getX and getY of the view and of each ancestor up to, but not including, this layout,
     * giving a position relative to this layout that includes translations. A null view leaves buf
     * unchanged.
     */
    private void getOffsetOnScreen(View v, int[] buf) {
        if (v == null) return;
        ViewParent parent = v.getParent();
        int x = (int) v.getX();
        int y = (int) v.getY();
        while (parent instanceof ViewGroup) {
            ViewGroup viewParent = (ViewGroup) parent;
            if (this.equals(parent)) {
                break;
            } else {
                x += viewParent.getX();
                y += viewParent.getY();
                parent = viewParent.getParent();
            }
        }
        buf[0] = x;
        buf[1] = y;
    }

    /**
     * Same walk as getOffsetOnScreen, returned as a rectangle of the view's size; a null view
     * gives an empty rectangle.
     */
    private Rect getRectOnScreen(View v) {
        Rect rect = new Rect();
        if (v == null) return rect;
        ViewParent parent = v.getParent();
        int x = (int) v.getX();
        int y = (int) v.getY();
        while (parent instanceof ViewGroup) {
            ViewGroup viewParent = (ViewGroup) parent;
            if (this.equals(parent)) {
                break;
            } else {
                x += viewParent.getX();
                y += viewParent.getY();
                parent = viewParent.getParent();
            }
        }
        rect.set(x, y, x + v.getWidth(), y + v.getHeight());
        return rect;
    }

    /**
     * Used when an item is removed: returns the translation that moves the view now at slot a to
     * slot b of a layout holding leftItemCount items, or null when either index is out of range,
     * in which case that view is not moved.
     */
    private ItemOffset createSwapOffset(int a, int b, int leftItemCount) {
        int childCount = getChildCount();
        if (a + 1 >= childCount || b + 1 >= leftItemCount + 1) {
            Logger.error("Can not move item : " + a + " to " + b);
            return null;
        }

        // Going from seven items to six switches from the circular to the preset layout (see
        // createLayout), so the target positions must come from the preset layout.
        if (leftItemCount == 6
                && itemLayout instanceof CircularLayout) {
            itemLayout = createLayout(6);
        }

        LayoutStrategy loc = itemLayout;
        if (loc == null) {
            Logger.error("Can not swap item : Not available loc");
            return null;
        }

        Point dp = loc.getPosition(leftItemCount, b);
        View v = getChildAt(a + 1);
        int curX = (int) v.getX();
        int curY = (int) v.getY();
        if (direction == DIRECTION_LEFT) {
            dp.offset(-curX, -curY);
            ItemOffset offset = new ItemOffset(v, dp.x, dp.y);
            // When the category-1 item has to move while it is not visible, it is shown with its
            // button background removed and faded to full opacity.
            if (v.equals(primaryItemView) && v.getVisibility() != View.VISIBLE) {
                primaryItemView.setVisibility(View.VISIBLE);
                View bg = primaryItemView.findViewById(R.id.item_btn_bg);
                if (bg != null) {
                    bg.setVisibility(View.GONE);
                }
                v.animate().alpha(1.0f).setDuration(250).setStartDelay(150).withLayer().start();
            }
            return offset;
        } else {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int viewWidth = v.getWidth();
            // Positions are computed from the left edge, so they are mirrored against the screen
            // width: a width of 1080, x of 40 and view width of 200 give a left edge at 840.
            dp.x = screenWidth - dp.x - viewWidth;
            dp.offset(-curX, -curY);
            ItemOffset offset = new ItemOffset(v, dp.x, dp.y);
            if (v.equals(primaryItemView) && v.getVisibility() != View.VISIBLE) {
                primaryItemView.setVisibility(View.VISIBLE);
                View bg = primaryItemView.findViewById(R.id.item_btn_bg);
                if (bg != null) {
                    bg.setVisibility(View.GONE);
                }
                v.animate().alpha(1.0f).setDuration(250).setStartDelay(150).withLayer().start();
            }
            return offset;
        }
    }

    /**
     * Measures the angles of sp and dp around the layout's anchor and returns the difference in
     * degrees; it also applies that difference to the revolver, so calling it rotates the items.
     * Non-circular layouts return 0 and rotate nothing.
     */
    private float getRotationAngle(Point sp, Point dp) {
        if (itemLayout instanceof CircularLayout) {
            double delta;
            CircularLayout l = (CircularLayout) itemLayout;
            Point cp = l.getAnchorPoint(direction);
            double sAngle = Math.atan2(sp.y - cp.y, sp.x - cp.x);
            double dAngle = Math.atan2(dp.y - cp.y, dp.x - cp.x);
            // atan2 jumps sign between quadrants 2 and 3, so a move across that line is computed
            // with these two formulas instead of a plain difference.
            if (ViewUtils.isInQuadrant(2, sp, cp) && ViewUtils.isInQuadrant(3, dp, cp)) {
                delta = (-(sAngle + 3.1415925f)) - (3.1415925f - dAngle);
            } else if (ViewUtils.isInQuadrant(3, sp, cp) && ViewUtils.isInQuadrant(2, dp, cp)) {
                delta = 3.1415925f - sAngle + (3.1415925f + dAngle);
            } else {
                delta = dAngle - sAngle;
            }
            // radians to degrees
            float result = (float) (delta * 57.295784f);
            rotateRevolver(result);
            return result;
        } else {
            return 0.0f;
        }
    }

    /**
     * Mirrored layouts turn the other way, so the angle scrolls forward for the left direction and
     * backward for the right; items are laid out again only when the revolver reports a change.
     */
    private void rotateRevolver(float angle) {
        boolean updated = false;
        if (direction == DIRECTION_LEFT) {
            updated = revolver.scrollBy(angle);
        } else {
            updated = revolver.scrollBackBy(angle);
        }
        if (updated) {
            layoutItems(itemLayout);
            requestLayout();
        }
    }

    /**
     * Animates from the current offset to the revolver's snapped target. A call made while a
     * rotation animation runs is ignored, and no animator starts when the target equals the
     * current offset.
     */
    private void animateRevolver(float offset, int duration) {
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            return;
        }
        float o1 = revolver.getOffset();
        float o2 = 0.0f;
        if (direction == DIRECTION_LEFT) {
            o2 = revolver.snapForward(offset);
        } else {
            o2 = revolver.snapBackward(offset);
        }
        if (o1 != o2) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(this, "revolvingItem", o1, o2);
            anim.setDuration(duration);
            anim.setInterpolator(AnimatorInterpolators.SWAP);
            anim.start();
            rotateAnimator = anim;
        }
    }

    /**
     * Moves item a to slot b and shifts every item between them one slot toward a. For a = 2, b =
     * 4 the offsets are a to 4, 3 to 2 and 4 to 3; for a = 4, b = 1 they are a to 1, 3 to 4, 2 to
     * 3 and 1 to 2. The adapter changes only in SwapItemTask once the animation ends.
     */
    private void swapItems(int a, int b) {
        final int count = getChildCount();
        if (a + 1 >= count || b + 1 >= count) {
            Logger.error("Can not swap item : Wrong idx");
            return;
        }

        int dist = Math.abs(b - a);
        boolean backward = b < a;
        swapAnimator.clearOffsets();
        swapAnimator.addOffset(createMoveOffset(a, b));
        for (int n = 0; n < dist; n++) {
            if (backward) {
                swapAnimator.addOffset(createMoveOffset(a - (n + 1), a - n));
            } else {
                swapAnimator.addOffset(createMoveOffset(a + 1 + n, a + n));
            }
        }
        swapTask.setSwap(a, b);
        swapAnimator.setEndAction(swapTask).start();
    }

    /**
     * Returns the translation from view a's current position to slot b in the current layout of
     * count - 1 items, mirrored for the right direction, or null on a bad index or missing layout.
     */
    private ItemOffset createMoveOffset(int a, int b) {
        final int count = getChildCount();
        if (a + 1 >= count || b + 1 >= count) {
            Logger.error("Can not move item : " + a + " to " + b);
            return null;
        }

        LayoutStrategy loc = itemLayout;
        if (loc == null) {
            Logger.error("Can not swap item : Not available loc");
            return null;
        }

        Point dp = loc.getPosition(count - 1, b);
        View v = getChildAt(a + 1);
        int curX = (int) v.getX();
        int curY = (int) v.getY();
        if (direction == DIRECTION_LEFT) {
            dp.offset(-curX, -curY);
            return new ItemOffset(v, dp.x, dp.y);
        } else {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int viewWidth = v.getWidth();
            dp.x = screenWidth - dp.x - viewWidth;
            dp.offset(-curX, -curY);
            return new ItemOffset(v, dp.x, dp.y);
        }
    }

    /**
     * Public so ObjectAnimator can drive the "revolvingItem" property; items are laid out again
     * only when the revolver accepts the new offset.
     */
    public void setRevolvingItem(float offset) {
        if (revolver.setOffset(offset)) {
            layoutItems(itemLayout);
            requestLayout();
        }
    }

    /**
     * Seven or more items use the circular layout bound to the revolver; fewer use the preset
     * layout.
     */
    private LayoutStrategy createLayout(int count) {
        Resources res = context.getResources();
        LayoutStrategy loc = null;
        if (count >= 7) {
            loc = new CircularLayout(res);
            ((CircularLayout) loc).setController(revolver);
        } else {
            loc = new PresetLayout(res);
        }
        return loc;
    }

    /**
     * Positions every item child with margins from the strategy's placement for its index; a null
     * strategy picks one for the current item count. The chosen strategy becomes itemLayout, which
     * rotation and swapping read afterwards.
     */
    private void layoutItems(LayoutStrategy loc) {
        final int count = getChildCount();
        final int max = count - 1;
        LayoutStrategy dl = loc;
        if (loc == null) {
            dl = createLayout(max);
        }

        itemLayout = dl;

        for (int idx = 1; idx < count; idx++) {
            int i = idx - 1;
            View v = getChildAt(idx);
            // Clears translations left by swap or expansion animations, since the margins set
            // below already hold the final position.
            v.setTranslationX(0.0f);
            v.setTranslationY(0.0f);

            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp instanceof LayoutParams) {
                LayoutParams p = (LayoutParams) lp;
                Placement pl = dl.getPlacement(max, i);
                final Point dp = pl.position;
                final float labelAlpha = pl.labelAlpha;
                final float btnAlpha = pl.alpha;

                if (direction == DIRECTION_LEFT) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    }
                    p.leftMargin = dp.x;
                    p.rightMargin = 0;
                    p.gravity = Gravity.LEFT | Gravity.TOP;
                    View text = v.findViewById(R.id.item_text);
                    if (text instanceof TextView) {
                        ((TextView) text).setGravity(Gravity.LEFT);
                        if (text.getAlpha() != labelAlpha) {
                            text.setAlpha(labelAlpha);
                        }
                    }
                    View btnContainer = v.findViewById(R.id.item_btn_container);
                    if (btnContainer != null) {
                        View btn = btnContainer.findViewById(R.id.item_btn);
                        // The touched item's button container keeps its alpha, so the opacity set
                        // by markItemForRemoval while dragging is not overwritten.
                        if (btnContainer.getAlpha() != btnAlpha && btn != touchedItemView) {
                            btnContainer.setAlpha(btnAlpha);
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    }
                    p.leftMargin = 0;
                    p.rightMargin = dp.x;
                    p.gravity = Gravity.RIGHT | Gravity.TOP;
                    View text = v.findViewById(R.id.item_text);
                    if (text instanceof TextView) {
                        ((TextView) text).setGravity(Gravity.RIGHT);
                        if (text.getAlpha() != labelAlpha) {
                            text.setAlpha(labelAlpha);
                        }
                    }
                    View btnContainer = v.findViewById(R.id.item_btn_container);
                    if (btnContainer != null) {
                        View btn = btnContainer.findViewById(R.id.item_btn);
                        if (btnContainer.getAlpha() != btnAlpha && btn != touchedItemView) {
                            btnContainer.setAlpha(btnAlpha);
                        }
                    }
                }
                // Top margin is the same for both directions; only the horizontal margin is
                // mirrored.
                p.topMargin = dp.y;
            }
        }
    }

    private void rebuildItems() {
        // Removes backwards from the end so indices still to be removed do not shift, and stops
        // before the CircleView at 0.
        for (int n = this.getChildCount() - 1; n >= 1; n--) {
            this.removeViewAt(n);
        }
        primaryItemView = null;
        final int count = itemAdapter.getCount();
        // setItemCount reports whether the saved rotation applies to this item count; only then is
        // the angle stored by collapse reused, and only within -360 to 360.
        boolean restoredState = revolver.setItemCount(count);

        if (count > 7) {
            if (restoredState) {
                int angle = ShortcutList.getRevolvingAngle(context);
                if (angle >= -360 && angle <= 360) {
                    revolver.setOffset(angle);
                }
            }
            if (rotated) {
                // The rotated start overrides any restored angle.
                revolver.setOffset(-15);
            }
        } else {
            rotated = false;
            revolver.setOffset(0);
        }

        // Creates child views for each item and adds them to root view.
        LayoutStrategy dl = createLayout(count);
        Resources res = getResources();
        int labelWidth = dl.getRightInset(count);
        int cellHeight = res.getDimensionPixelSize(R.dimen.item_icon_container_height);
        for (int n = 0; n < count; n++) {
            View itemContainer = itemAdapter.getView(context, n);
            // The first item gets a square cell as wide as it is tall; the others are as wide as
            // the label space the layout gives.
            addView(itemContainer, (n == 0 ? cellHeight : labelWidth), cellHeight);
            LaunchCategory item = itemAdapter.getItem(n);
            if (item != null) {
                // When several items have category 1, the last one becomes primaryItemView.
                if (item.category == 1) {
                    primaryItemView = itemContainer;
                }
            }
        }
        layoutItems(dl);
    }

    private void resetItemsState() {
        final int count = getChildCount();
        for (int n = 0; n < count; n++) {
            View v = getChildAt(n);
            if (v.getVisibility() != INVISIBLE) {
                v.setVisibility(INVISIBLE);
            }
            // Index 0 is the CircleView, so only item views are made fully transparent.
            if (n >= 1 && v.getAlpha() != 0.0f) {
                v.setAlpha(0.0f);
            }
            if (v.getTranslationX() != 0.0f || v.getTranslationY() != 0.0f) {
                v.setTranslationX(0.0f);
                v.setTranslationY(0.0f);
            }
            View btnContainer = v.findViewById(R.id.item_btn_container);
            if (btnContainer != null && (btnContainer.getScaleX() != 1.0f || btnContainer.getScaleY() != 1.0f)) {
                btnContainer.setScaleX(1.0f);
                btnContainer.setScaleY(1.0f);
            }
        }
    }

    /**
     * Needs the CircleView plus at least one item. With state STATE_COLLAPSED, fromFloatingButton
     * and animation on, it only flies the floating button onto the first item and lets
     * stateRunnable call again; otherwise it plays the full expansion.
     */
    private boolean animateExpand(int state) {
        final int count = getChildCount();
        ArrayList<Animator> animators = new ArrayList<Animator>();
        if (count < 2) {
            Logger.debug("Failed to play expanding animation.");
            return false;
        }
        if (state == STATE_COLLAPSED && fromFloatingButton && animateEnabled) {
            View refView = getChildAt(1);
            int[] refPos = new int[2];
            View btn = refView.findViewById(R.id.item_btn);
            getOffsetOnScreen(btn, refPos);
            // getOffsetOnScreen gives a position inside this layout, so this layout's own x and y
            // are added to get the target for the floating button.
            refPos[0] += this.getX();
            refPos[1] += this.getY();
            if (floatingButton.getVisibility() != VISIBLE) {
                floatingButton.setVisibility(View.VISIBLE);
            }
            // Duration is 100 ms plus up to 120 ms in proportion to the path over half the screen
            // diagonal: on 1080x1920 the half diagonal is about 1101, so a 550 px path adds about
            // 59.9 ms and the total is truncated to 159 ms.
            int pathDist = ViewUtils.distance((int) minimizedX, (int) minimizedY, refPos[0], refPos[1]);
            int wholeDist = ViewUtils.distance(0, 0, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            wholeDist /= 2;
            long duration = 100;
            if (wholeDist > 0 && pathDist > 0) {
                duration += Math.min(120, (120 * ((float) pathDist / (float) wholeDist)));
            }
            floatingButton.animate().cancel();
            floatingButton.animate().x(refPos[0]).y(refPos[1]).setDuration(duration)
                    .setInterpolator(null).withEndAction(stateRunnable).start();
            buttonFlyingIn = true;
            return true;
        }
        // The fan replaces the floating button on screen until collapse shows it again.
        if (floatingButton.getVisibility() != GONE) {
            floatingButton.setVisibility(View.GONE);
        }
        View primaryView = getChildAt(1);
        primaryView.setVisibility(VISIBLE);


        // Animates primary item.
        if (!fromFloatingButton && animateEnabled) {
            primaryView.setAlpha(0.0f);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.7f, 1.0f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.7f, 1.0f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
            final ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(primaryView,
                    scaleX, scaleY, alpha);
            anim.setDuration(300);
            animators.add(anim);
        } else {
            primaryView.setScaleX(1.0f);
            primaryView.setScaleY(1.0f);
            primaryView.setAlpha(1.0f);
        }
        // Every other item starts at the first item's button position and slides out to its
        // laid-out place.
        int[] primaryPos = new int[2];
        View btn = primaryView.findViewById(R.id.item_btn);
        if (btn != null) {
            getOffsetOnScreen(btn, primaryPos);
        }

        circleView.clear();
        int firstIdx = -1;

        for (int n = 2; n < count; n++) {
            int i = n - 1;
            // Only children 2 to 16 are handled here; children from 17 on are left as
            // resetItemsState left them.
            if (n >= 17) break;
            View v = getChildAt(n);
            View itemBtn = v.findViewById(R.id.item_btn);
            View itemBtnBg = v.findViewById(R.id.item_btn_bg);
            View itemBtnContainer = v.findViewById(R.id.item_btn_container);
            if (itemBtn == null || itemBtnContainer == null || itemBtnBg == null) {
                continue;
            }
            // firstIdx is the first item whose container got full opacity from its placement; the
            // t items starting there get a background circle.
            if (firstIdx < 0 && itemBtnContainer.getAlpha() >= 1.0f) {
                firstIdx = i;
            }
            // Item indices here start at 1, so a firstIdx once set is above 0 and the first test
            // in bg holds whenever firstIdx has been found.
            int t = rotated ? 5 : 6;
            boolean bg = (firstIdx > 0 && i >= firstIdx && i < (firstIdx + t));
            if (animateEnabled) {
                int baseX = primaryPos[0];
                int baseY = primaryPos[1];
                int[] pos = new int[2];
                getOffsetOnScreen(itemBtn, pos);
                float offsetX = baseX - pos[0];
                float offsetY = baseY - pos[1];
                // The category-1 item's button is wider than its icon, so its start point is
                // shifted by half the difference to line the icons up.
                if (v.equals(primaryItemView)) {
                    int iconSize = context.getResources().getDimensionPixelSize(R.dimen.item_icon_width);
                    int dist = (itemBtn.getWidth() - iconSize) / 2;
                    if (dist > 0) {
                        offsetX -= dist;
                        offsetY -= dist;
                    }
                }
                PropertyValuesHolder x = PropertyValuesHolder.ofFloat("translationX", offsetX, 0.0f);
                PropertyValuesHolder y = PropertyValuesHolder.ofFloat("translationY", offsetY, 0.0f);
                ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(v, x, y);
                anim.setDuration(500);
                anim.setInterpolator(expandInterpolator);
                // Each later item starts 30 ms after the previous one. Without the floating button
                // the fan waits 200 ms for the first item's grow: child 4 slides from 260 ms and
                // fades in from 410 ms.
                int delay = fromFloatingButton ? 0 : 200;
                delay += (n - 2) * 30;
                anim.setStartDelay(delay);
                anim.addListener(showTargetListener);
                animators.add(anim);
                delay = fromFloatingButton ? 150 : 350;
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(v, "alpha", 0.0f, 1.0f);
                anim1.setDuration(200);
                anim1.setStartDelay(delay + (n - 2) * 30);
                animators.add(anim1);
            } else {
                if (v.getVisibility() != VISIBLE) {
                    v.setVisibility(VISIBLE);
                }
                v.setAlpha(1.0f);
            }
            // Items without a background circle have their own button background hidden instead.
            if (bg) {
                CircleShape shape = new CircleShape();
                circleView.addCircle(shape);
            } else {
                itemBtnBg.setVisibility(GONE);
            }
        }

        // Hides the button background of the primary item.
        if (primaryItemView != null && primaryItemView.getParent() != null) {
            View itemBtnBg = primaryItemView.findViewById(R.id.item_btn_bg);
            if (itemBtnBg != null) {
                itemBtnBg.setVisibility(GONE);
            }
        }

        // The set is kept so cancelAnimations can stop it; without animation everything above was
        // set directly.
        if (animateEnabled) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animators);
            set.start();
            runningAnimator = set;
        }

        return true;
    }

    /**
     * Hides the background circles at once, then fades all item children and closes the first item
     * in one 300 ms AnimatorSet; the optional runnable runs when the set ends.
     */
    private boolean animateCollapse(boolean fromFloatingButton, Runnable animFinishedRunnable) {
        final int count = getChildCount();
        ArrayList<Animator> list = new ArrayList<Animator>();
        if (circleView.getVisibility() != GONE) {
            circleView.setVisibility(GONE);
        }
        View primaryView = getChildAt(1);

        Animator primaryAnimator = null;
        // From the floating button, the first item is hidden and the floating button moves from
        // that item's button back to the minimized position.
        if (fromFloatingButton) {
            primaryView.setVisibility(View.INVISIBLE);
            View primaryBtn = primaryView.findViewById(R.id.item_btn);
            int startX = 0;
            int startY = 0;
            int[] startPos = new int[2];
            if (primaryBtn != null) {
                primaryBtn.getLocationOnScreen(startPos);
                startX = startPos[0];
                startY = startPos[1];
                // A (0, 0) screen location is taken to mean no usable location, and the button's
                // own position is used instead.
                if (startX == 0 && startY == 0) {
                    startX = (int) floatingButton.getX();
                    startY = (int) floatingButton.getY();
                }
            }
            // If the button is still flying in, its flight is stopped and the return starts from
            // where it is now.
            if (buttonFlyingIn) {
                buttonFlyingIn = false;
                floatingButton.animate().cancel();
                startX = (int) floatingButton.getX();
                startY = (int) floatingButton.getY();
            }
            floatingButton.setVisibility(View.VISIBLE);
            float x = minimizedX;
            float y = minimizedY;
            PropertyValuesHolder phx = PropertyValuesHolder.ofFloat("x", startX, x);
            PropertyValuesHolder phy = PropertyValuesHolder.ofFloat("y", startY, y);
            primaryAnimator = ObjectAnimator.ofPropertyValuesHolder(floatingButton, phx, phy);
            primaryAnimator.setDuration(300);
            primaryAnimator.setInterpolator(AnimatorInterpolators.SWAP);
        } else {
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.7f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.7f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
            primaryAnimator = ObjectAnimator.ofPropertyValuesHolder(primaryView, alpha, scaleX,
                    scaleY);
            primaryAnimator.setDuration(300);
            primaryAnimator.setInterpolator(hideInterpolator);
        }
        list.add(primaryAnimator);

        // Starts at child 2; the first item is handled by primaryAnimator above.
        for (int n = 2; n < count; n++) {
            View v = getChildAt(n);
            ObjectAnimator anim = ObjectAnimator.ofFloat(v, "alpha", v.getAlpha(), 0.0f);
            anim.setDuration(120);
            list.add(anim);

            View btnBg = v.findViewById(R.id.item_btn_container);
            ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(btnBg,
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.8f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.8f));
            anim1.setDuration(120);
            anim1.setInterpolator(swapInterpolator);

            list.add(anim1);
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(list);
        if (animFinishedRunnable != null) {
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animFinishedRunnable.run();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        set.start();
        runningAnimator = set;
        return true;
    }

    /**
     * Stops the expand or collapse set and any swap, and drops a pending expansion. Cancelling the
     * swap still runs its end action once, so a reorder or removal that was under way is applied
     * to the adapter.
     */
    private void cancelAnimations() {
        if (runningAnimator != null && runningAnimator.isRunning()) {
            runningAnimator.cancel();
            runningAnimator = null;
        }
        if (swapAnimator != null && swapAnimator.isRunning()) {
            swapAnimator.cancel();
        }
        pendingStep = 0;
        removeCallbacks(stateRunnable);
    }

    private void clearTouchTarget() {
        dragIndex = -1;
        touchedItemView = null;
    }

    /**
     * Posted on ACTION_DOWN over an enabled item and removed on movement past the slop or on
     * ACTION_UP, so it fires only for a finger held still.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };


    private void cancelPendingLongPress() {
        if (longPressRunnable != null) {
            removeCallbacks(longPressRunnable);
        }
    }

    /**
     * Starts a drag of item dragIndex only if the last touch is still over its button and, for a
     * rotating layout of more than seven items, the item is within the visible range. trashBox
     * must have been set through setTrashBoxUIController before this runs.
     */
    private boolean startDrag() {
        View firstChild = getChildAt(dragIndex + 1);
        View target = null;
        if (firstChild != null) {
            target = firstChild.findViewById(R.id.item_btn);
        }
        if (target != null) {
            target.setPressed(false);
            Rect targetRect = getRectOnScreen(target);
            if (targetRect.contains(lastTouchX, lastTouchY)) {
                if (itemAdapter.getCount() > 7 && itemLayout instanceof CircularLayout) {
                    int firstIdx = revolver.getFirstVisible();
                    int lastIdx = revolver.getLastVisible();
                    if (dragIndex < firstIdx || dragIndex > lastIdx) {
                        return false;
                    }
                }
                dragDrawable = createDragDrawable(target);
                // Resetting downPoint to the current position makes dragOffset measure movement
                // from the start of the drag, not from ACTION_DOWN.
                downPoint.set(lastTouchX, lastTouchY);
                dragOffset.set(0, 0);
                touchMode = TOUCH_MODE_DRAG;
                trashBox.show();
                markItemForRemoval(dragIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * While dragging, the item stays in place as a faded outline: its container shows the removal
     * background at full opacity, its icon is hidden and the whole item fades to 0.3.
     */
    private void markItemForRemoval(int idx) {
        View item = getChildAt(idx + 1);
        if (item == null) return;
        View itemContainer = item.findViewById(R.id.item_btn_container);
        if (itemContainer != null) {
            itemContainer.setBackgroundResource(R.drawable.remove_bg);
            itemContainer.setAlpha(1.0f);
        }
        View itemButton = item.findViewById(R.id.item_btn);
        if (itemButton != null) {
            itemButton.setVisibility(INVISIBLE);
        }
        item.animate().cancel();
        item.animate().alpha(0.3f).setDuration(100);
    }

    /**
     * Resets per-gesture state and hit-tests item buttons within the revolver's visible range.
     * Returns true only when a rotating layout of more than seven items takes a down on no visible
     * button, which is then not passed to children.
     */
    private boolean onTouchDown(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        boolean consumed = false;
        downPoint.set(x, y);
        lastPoint.set(x, y);
        touchOffset.set(0, 0);
        moveCount = 0;

        // Stops a running fling so the finger takes over the rotation, and clears velocity samples
        // from the previous gesture.
        if (itemLayout instanceof CircularLayout) {
            CircularLayout l = (CircularLayout) itemLayout;
            Point p = l.getPointOnCircle(l.getAngle(x, y, direction), direction);
            touchOffset.set(p.x - x, p.y - y);
            revolver.resetSamples();
            if (rotateAnimator != null && rotateAnimator.isRunning()) {
                rotateAnimator.cancel();
                rotateAnimator = null;
            }
        }

        touchedIndex = -1;
        dragIndex = -1;
        touchedItemView = null;
        dragBounds.setEmpty();
        dragOffset.set(0, 0);

        final int count = getChildCount();
        final int firstVisible = revolver.getFirstVisible();
        final int lastVisible = revolver.getLastVisible();
        for (int n = 1; n < count; n++) {
            final int i = n - 1;
            View v = getChildAt(n);
            LaunchCategory item = itemAdapter.getItem(i);
            if (item == null) {
                continue;
            }
            View target = v.findViewById(R.id.item_btn);
            if (target == null) continue;
            final Rect rect = getRectOnScreen(target);

            if (rect.contains(x, y) && i >= firstVisible && i <= lastVisible) {
                touchedIndex = i;
                // A disabled item still counts as touched, so no background click fires, but it
                // cannot be dragged.
                if (item.enabled) {
                    dragIndex = i;
                    touchedItemView = target;
                    dragBounds.set(rect);
                    scheduleLongPress();
                    break;
                }
            }
        }
        // touchedIndex is set only inside the visible range, so this holds when it is -1 and
        // firstVisible is 0 or more.
        if ((itemAdapter.getCount() > 7 && (itemLayout instanceof CircularLayout)) && touchedIndex != 0) {
            if (touchedIndex < firstVisible || touchedIndex > lastVisible) {
                Logger.info("touch down on the dimmed item.");
                consumed = true;
            }
        }
        return consumed;
    }

    private void scheduleLongPress() {
        postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * In DRAG it moves the ghost and swaps or rotates when it lands on another slot; in NONE it
     * switches to ROTATE past the slop; in ROTATE it turns the layout by the angle moved. It
     * always returns false, so children also get every move.
     */
    private boolean onTouchMove(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();

        if (touchMode == TOUCH_MODE_DRAG) {
            int dx = x - downPoint.x;
            int dy = y - downPoint.y;
            dragOffset.set(dx, dy);
            invalidate();

            // No new slot is tested while items are still moving, so the positions hit-tested are
            // final ones.
            if (swapAnimator.isRunning()) return false;
            if (rotateAnimator != null && rotateAnimator.isRunning()) return false;

            Rect area = new Rect(dragBounds);
            area.offset(dx, dy);
            int idx = findIntersectingIndex(dragIndex, area);
            if (idx >= 0) {
                if (itemAdapter.getCount() > 7 && itemLayout instanceof CircularLayout) {
                    int firstVisible = revolver.getFirstVisible();
                    int lastVisible = revolver.getLastVisible();
                    // Reaching a dimmed item at either end rotates the layout 30 degrees to bring
                    // it into view, with the sign depending on direction, and waits for the next
                    // move.
                    if (idx < firstVisible) {
                        if (direction == DIRECTION_LEFT) {
                            animateRevolver(30, 400);
                        } else {
                            animateRevolver(-30, 400);
                        }
                        return false;
                    } else if (idx > lastVisible) {
                        if (direction == DIRECTION_LEFT) {
                            animateRevolver(-30, 400);
                        } else {
                            animateRevolver(30, 400);
                        }
                        return false;
                    }
                }
                // After a swap, SwapItemTask sets dragIndex to the new slot, so the ghost over its
                // own slot does not swap again.
                if (idx != dragIndex) {
                    LaunchCategory item = itemAdapter.getItem(idx);
                    if (item != null && item.enabled) {
                        swapItems(dragIndex, idx);
                        return false;
                    }
                }
            }
            // The trash box hears about the ghost only on moves that did not start a swap or
            // rotation.
            trashBox.onDragMove(area);
        } else if (touchMode == TOUCH_MODE_NONE) {
            int moved = ViewUtils.distance(downPoint.x, downPoint.y, x, y);
            if (moved >= touchSlop) {
                touchMode = TOUCH_MODE_ROTATE;
                cancelPendingLongPress();
                if (touchedItemView != null) {
                    touchedItemView.cancelLongPress();
                    touchedItemView.setPressed(false);
                }
                // If a fling is still running, measuring starts from here so the first step does
                // not include the distance moved before rotation mode began.
                if (rotateAnimator != null && rotateAnimator.isRunning()) {
                    lastPoint.set(x, y);
                }
            }
        }

        if (touchMode == TOUCH_MODE_ROTATE) {
            Point src = new Point(lastPoint);
            src.offset(touchOffset.x, touchOffset.y);
            Point dst = new Point(x, y);
            dst.offset(touchOffset.x, touchOffset.y);
            float angle = getRotationAngle(src, dst);
            revolver.recordSample(angle, e.getEventTime());
            lastPoint.set(x, y);
            moveCount++;
            // touchOffset is refreshed every fifth move so it follows the finger's angle around
            // the circle.
            if ((moveCount % 5) == 0 && itemLayout instanceof CircularLayout) {
                CircularLayout l = (CircularLayout) itemLayout;
                Point p = l.getPointOnCircle(l.getAngle(x, y, direction), direction);
                touchOffset.set(p.x - x, p.y - y);
            }
        }
        return false;
    }

    /**
     * Ends the gesture: a drag is dropped in the trash or returned, a rotation flings and snaps,
     * and a tap that hit no item button triggers the background listener. Returning false lets the
     * event reach children as well.
     */
    private boolean onTouchUp(MotionEvent e) {
        cancelPendingLongPress();

        if (touchMode == TOUCH_MODE_DRAG) {
            if (dragIndex >= 0) {
                Rect rect = new Rect(dragBounds);
                rect.offset(dragOffset.x, dragOffset.y);
                // Dropping in the trash starts the removal animation, slides the other items into
                // place and fades the dragged one; the adapter loses the item when the slide ends.
                if (trashBox.isInTrashBox(rect)) {
                    trashBox.playRemoveAnimation(dragDrawable, null);
                    removeItem(dragIndex);
                    fadeOutItem(dragIndex);
                } else {
                    trashBox.hide();
                    restoreItem(dragIndex);
                }
            }
        } else if (touchMode == TOUCH_MODE_ROTATE) {
            // Fling distance comes from the recorded samples through velocityStep(150, 90.0f) and
            // is then snapped and animated over 300 ms.
            revolver.computeVelocity();
            float angle = revolver.velocityStep(150, 90.0f);
            animateRevolver(angle, 300);
            // Children get a cancel instead of the up, so an item pressed at the start of the
            // rotation does not register a click.
            e.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(e);
        } else if (touchMode == TOUCH_MODE_NONE) {
            if (backgroundClickListener != null && touchedIndex == -1) {
                backgroundClickListener.onClick(this);
            }
        }

        clearTouchTarget();
        touchMode = TOUCH_MODE_NONE;
        return false;
    }

    /**
     * With size items, each item after idx moves to the slot one lower in a layout of size - 1
     * items. For size 5 and idx 2: 0 to 0, 1 to 1, 3 to 2 and 4 to 3, while item 2 is faded by
     * fadeOutItem.
     */
    private void removeItem(int idx) {
        final int count = getChildCount();
        final int size = count - 1;
        if (idx >= size) {
            Logger.debug("Can not remove item : " + idx);
            return;
        }

        swapAnimator.clearOffsets();
        final int leftItemCount = size - 1;
        for (int n = 0; n < size; n++) {
            if (n == idx) continue;
            int i = n > idx ? n - 1 : n;
            swapAnimator.addOffset(createSwapOffset(n, i, leftItemCount));
        }
        removeTask.setIndex(idx);
        swapAnimator.setEndAction(removeTask).start();
    }

    private void fadeOutItem(int idx) {
        View item = getChildAt(idx + 1);
        if (item == null) return;
        item.animate().cancel();
        item.animate().alpha(0.0f).setDuration(200);
    }

    /**
     * Undoes markItemForRemoval: removes the removal background, shows the icon again and fades
     * the item back in when its alpha is not already 1.
     */
    private void restoreItem(int idx) {
        View item = getChildAt(idx + 1);
        if (item == null) return;
        View itemContainer = item.findViewById(R.id.item_btn_container);
        if (itemContainer != null) {
            itemContainer.setBackground(null);
        }
        View itemButton = item.findViewById(R.id.item_btn);
        if (itemButton != null) {
            itemButton.setVisibility(VISIBLE);
        }
        item.animate().cancel();
        if (item.getAlpha() != 1.0f) {
            item.animate().alpha(1.0f).setDuration(200);
        }
    }

    private void setDirection(int direction) {
        this.direction = direction;
    }


    /**
     * End action of a removal slide: removes the item from the adapter, reports the change and
     * rebuilds the children if the fan is still open; the index is set before the animation
     * starts.
     */
    private class RemoveItemTask implements Runnable {
        private int index = 0;

        public void setIndex(int idx) {
            index = idx;
        }

        @Override
        public void run() {
            itemAdapter.removeItem(index);
            dragIndex = -1;
            notifyItemsChanged();
            if (!isCollapsed()) {
                rebuildItems();
                requestLayout();
            }
        }
    }

    /**
     * Reused for every swap; setSwap must be called before each start.
     */
    private SwapItemTask swapTask = new SwapItemTask();

    private class SwapItemTask implements Runnable {
        private int src = 0;
        private int dst = 0;

        public void setSwap(int a, int b) {
            src = a;
            dst = b;
        }

        @Override
        public void run() {
            itemAdapter.moveItem(src, dst);
            // Keeps the drag going with the item at its new slot, so later moves swap it from
            // there.
            dragIndex = dst;
            notifyItemsChanged();
            if (!isCollapsed()) {
                // Rebuilding lays items out again, which clears the translations the swap
                // animation left on them.
                rebuildItems();
                requestLayout();
            }
        }
    }

    /**
     * Does nothing unless both a listener and an adapter are set.
     */
    private void notifyItemsChanged() {
        if (itemChangeListener != null && itemAdapter != null) {
            itemChangeListener.onItemsChanged(itemAdapter.getItemNames());
        }
    }

    /**
     * Translation from a view's current x and y to its target, applied gradually by SwapAnimator.
     */
    private static class ItemOffset {
        public View view = null;
        public int dx = 0;
        public int dy = 0;

        public ItemOffset(View v, int x, int y) {
            view = v;
            dx = x;
            dy = y;
        }
    }

    /**
     * One reusable 250 ms animator that moves every registered view along its offset together and
     * runs an end action. Callers clear the offsets before adding new ones, since the list is not
     * emptied when an animation ends.
     */
    private static class SwapAnimator {
        private final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);

        private final ArrayList<ItemOffset> pendingOffsets = new ArrayList<ItemOffset>();

        private final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each view gets its full offset scaled by the curve: an offset of 120 px at curve
                // 0.5 sits at 60 px.
                float t = animation.getAnimatedFraction();
                float curve = AnimatorInterpolators.InterpolatorHolder.getInterpolation(t);
                final int count = pendingOffsets.size();
                for (int n = 0; n < count; n++) {
                    ItemOffset offset = pendingOffsets.get(n);
                    float x = offset.dx * curve;
                    float y = offset.dy * curve;
                    offset.view.setTranslationX(x);
                    offset.view.setTranslationY(y);
                }
            }
        };

        /**
         * On cancel the action runs and is cleared, so the end callback that follows the cancel
         * does not run it twice.
         */
        private final Animator.AnimatorListener endListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                if (endAction != null) {
                    endAction.run();
                    endAction = null;
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endAction != null) {
                    endAction.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {

            }
        };

        private Runnable endAction = null;

        public SwapAnimator() {
            animator.addUpdateListener(updateListener);
            animator.addListener(endListener);
            animator.setDuration(250);
        }

        public SwapAnimator setEndAction(Runnable action) {
            this.endAction = action;
            return this;
        }

        public void clearOffsets() {
            pendingOffsets.clear();
        }

        public void addOffset(ItemOffset offset) {
            // Offset builders return null for a bad index; such items are just left where they
            // are.
            if (offset == null) return;
            pendingOffsets.add(offset);
        }

        /**
         * Empties the offsets after stopping, so a later start moves nothing until new offsets are
         * added.
         */
        public void cancel() {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            pendingOffsets.clear();
        }

        public boolean isRunning() {
            return animator.isRunning();
        }

        public void start() {
            animator.start();
        }
    }
}
