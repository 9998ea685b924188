/*
 * Implements a trash-can drop target built from two stacked layers of equal fixed height: a focus
 * layer behind, and a layer with the lid, bin and label in front. Callers pass the dragged item's
 * bounds to setTrashRect on every move. That call switches between an idle and a focused state,
 * tilts the lid toward the half the item is over, and grows the icon as the item approaches.
 * reveal and dismiss scale both layers in and out, and playPulse runs a one-shot sequence that
 * swallows the item. reset restores every property these animations change.
 */
package com.norvevio.smarttouch.floating.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.util.ViewUtils;
import com.norvevio.smarttouch.widget.animator.AnimatorInterpolators;

public class TrashBoxLayout extends FrameLayout {
    private Context context = null;
    private View layout = null;
    private View iconContainer = null;
    private View lid = null;
    private View bin = null;
    private TextView label = null;

    private View focusView = null;
    private ImageView focusIcon = null;
    private ImageView focusBackground = null;

    /**
     * Holds STATE_IDLE or STATE_FOCUSED. Only setTrashRect and reset change it.
     */
    private int state = STATE_IDLE;
    /**
     * 0 while nothing hovers; otherwise the value sideOf returned, 1 for the left half and 2 for
     * the right.
     */
    private int side = 0;

    /**
     * Created on first use by animateLid and then reused, so each tilt replays the same animator.
     */
    private ObjectAnimator leftLidAnimator = null;
    private ObjectAnimator rightLidAnimator = null;
    /**
     * Keeps the last set started by playPulse so stopAnimations can cancel it.
     */
    private Animator pulseAnimator = null;

    private static final int STATE_FOCUSED = 1;
    private static final int STATE_IDLE = 2;

    public TrashBoxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(this.context);
        int trashBoxHeight = this.context.getResources().getDimensionPixelSize(R.dimen.trash_box_layout_height);

        // Added before the icon layout, so the FrameLayout draws it underneath.
        focusView = inflater.inflate(R.layout.trash_box_focus, null);
        addView(focusView, FrameLayout.LayoutParams.MATCH_PARENT, trashBoxHeight);

        layout = inflater.inflate(R.layout.trash_box_layout, null);
        addView(layout, FrameLayout.LayoutParams.MATCH_PARENT, trashBoxHeight);

        iconContainer = layout.findViewById(R.id.trash_box_icon_container);
        lid = layout.findViewById(R.id.trash_box_icon_lid);
        bin = layout.findViewById(R.id.trash_box_icon_bin);
        label = (TextView) layout.findViewById(R.id.trash_box_text);

        focusIcon = (ImageView) focusView.findViewById(R.id.trash_box_focus);
        focusBackground = (ImageView) focusView.findViewById(R.id.trash_box_focus_bg);

        // Must run after the findViewById calls, because reset writes pivots, alpha and text on
        // those views.
        reset();
    }

    /**
     * Measures from the point halfway across this view and halfway down its height, shifted by
     * getY, to the centre of the item's rect. Both points go to ViewUtils.distance.
     */
    private int distanceToTrash(Rect rect) {
        return ViewUtils.distance(
                getWidth() / 2,
                ((int) getY()) + getHeight() / 2,
                rect.centerX(),
                rect.centerY());
    }

    /**
     * Any running tilt is cancelled first so two animators never drive the lid's rotation at once.
     * Each tilt starts again from rotation 0.
     */
    private void animateLid(int newSide) {
        if (leftLidAnimator != null && leftLidAnimator.isRunning()) {
            leftLidAnimator.cancel();
        }

        if (rightLidAnimator != null && rightLidAnimator.isRunning()) {
            rightLidAnimator.cancel();
        }

        ObjectAnimator anim = null;

        switch (newSide) {
            case 1:
                if (leftLidAnimator == null) {
                    leftLidAnimator = ObjectAnimator.ofFloat(lid, "rotation", 0, 20);
                    leftLidAnimator.setDuration(266);
                    leftLidAnimator.setInterpolator(AnimatorInterpolators.COMMON);
                }
                anim = leftLidAnimator;
                break;
            case 2:
                if (rightLidAnimator == null) {
                    rightLidAnimator = ObjectAnimator.ofFloat(lid, "rotation", 0, -20);
                    rightLidAnimator.setDuration(266);
                    rightLidAnimator.setInterpolator(AnimatorInterpolators.COMMON);
                }
                anim = rightLidAnimator;
                break;
            default:
                // ViewPropertyAnimator starts by itself on the next frame, so this branch returns
                // without calling start.
                lid.animate()
                    .rotation(0)
                    .setDuration(266L);
                return;
        }

        anim.start();
    }

    /**
     * Cross-fades the focus icon and its background over 200 ms. When unfocusing, the icon is left
     * VISIBLE and only faded to alpha 0.
     */
    private void animateFocus(boolean isFocused) {
        if (isFocused) {
            focusIcon.animate().cancel();
            focusIcon.setAlpha(0f);
            focusIcon.setVisibility(View.VISIBLE);
            focusIcon.animate()
                .alpha(1f)
                .setDuration(200L)
                .withLayer()
                .start();

            focusBackground.animate().cancel();
            focusBackground.animate()
                .alpha(0f)
                .setDuration(200L)
                .withLayer()
                .start();
        } else {
            focusIcon.animate().cancel();
            focusIcon.setVisibility(View.VISIBLE);
            focusIcon.animate()
                .alpha(0f)
                .setDuration(200L)
                .withLayer()
                .start();

            focusBackground.animate().cancel();
            focusBackground.animate()
                .alpha(1f)
                .setDuration(200L)
                .withLayer()
                .start();
        }
    }

    /**
     * A centre strictly left of the midline gives 1, and anything else gives 2. For example, with
     * a width of 400 a rect centred at x = 200 is side 2.
     */
    private int sideOf(Rect rect) {
        int centerX = getWidth() / 2;

        return (rect.centerX() < centerX) ? 1 : 2;
    }

    /**
     * Places every pivot at half the icon width and a third of its height, so scaling and the
     * lid's rotation hinge on that point.
     */
    public void reset() {
        state = STATE_IDLE;
        side  = 0;

        float pivotX = context.getResources().getDimension(R.dimen.trash_box_icon_width) / 2;
        float pivotY = context.getResources().getDimension(R.dimen.trash_box_icon_height) / 3;

        // Stays hidden until animateFocus(true) makes it visible.
        focusIcon.setVisibility(View.GONE);
        focusIcon.setAlpha(1f);
        focusIcon.setScaleX(1f);
        focusIcon.setScaleY(1f);

        focusBackground.setAlpha(1f);

        iconContainer.setPivotX(pivotX);
        iconContainer.setPivotY(pivotY);
        iconContainer.setAlpha(1f);

        lid.setPivotX(pivotX);
        lid.setPivotY(pivotY);

        bin.setPivotX(pivotX);
        bin.setPivotY(pivotY);

        iconContainer.setScaleX(1f);
        iconContainer.setScaleY(1f);
        lid.setRotation(0f);
        lid.setY(0f);

        label.setAlpha(1f);
        label.setText(R.string.button_remove);
    }

    /**
     * Both layers run for 333 ms after the same delay. onEnded is the layout's end action, so it
     * does not run if the layout's animation is cancelled, for example by stopAnimations.
     */
    public void dismiss(Runnable onEnded, long startDelay) {
        focusView.animate().cancel();
        focusView.animate()
            .scaleX(0.7f)
            .scaleY(0.7f)
            .alpha(0f)
            .setDuration(333L)
            .setStartDelay(startDelay)
            .setInterpolator(AnimatorInterpolators.SHOW_HIDE)
            .withLayer()
            .start();

        layout.animate().cancel();
        layout.animate()
            .scaleX(0f)
            .scaleY(0f)
            .setDuration(333L)
            .setStartDelay(startDelay)
            .setInterpolator(AnimatorInterpolators.SHOW_HIDE)
            .withEndAction(onEnded)
            .withLayer()
            .start();
    }

    /**
     * Start values are set before animating, so the reveal always begins from scale 0.6 and alpha
     * 0 on the focus layer and scale 0 on the layout. setStartDelay(0) clears any delay dismiss
     * left on the same animators.
     */
    public void reveal() {
        focusView.setScaleX(0.6f);
        focusView.setScaleY(0.6f);
        focusView.setAlpha(0f);
        focusView.animate().cancel();
        focusView.animate()
            .scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .setDuration(333L)
            .setStartDelay(0L)
            .setInterpolator(AnimatorInterpolators.SHOW_HIDE)
            .withLayer()
            .start();

        layout.setScaleX(0f);
        layout.setScaleY(0f);
        layout.animate().cancel();
        layout.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(333L)
            .setStartDelay(0L)
            .setInterpolator(AnimatorInterpolators.SHOW_HIDE)
            .withLayer()
            .start();
    }

    /**
     * All parts start together, each with its own delay. The icon grows from 1.1 to 1.4 between
     * 100 and 400 ms, then to 1.2 from 300 to 650 ms, and fades out from 650 to 883 ms. The label
     * fades from 100 to 250 ms, the lid settles from 150 to 250 ms, and the focus icon fades and
     * shrinks to 0.75 from 250 to 383 ms.
     */
    public void playPulse() {
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.1f, 1.4f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.1f, 1.4f);
        ObjectAnimator icScale1 = ObjectAnimator.ofPropertyValuesHolder(iconContainer, scaleX, scaleY);
        icScale1.setStartDelay(100L);
        icScale1.setDuration(300L);
        icScale1.setInterpolator(AnimatorInterpolators.COMMON);
        icScale1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // Starts the bin's frame animation, if its background is one, when the first scale
            // begins at 100 ms.
            @Override
            public void onAnimationStart(Animator animation) {
                if (bin != null) {
                    Drawable drawable = bin.getBackground();
                    if (drawable instanceof AnimationDrawable) {
                        ((AnimationDrawable) drawable).start();
                    }
                }
            }
        });

        // Holders with one value animate from whatever value the property has when that animator
        // starts.
        scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.2f);
        scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.2f);
        ObjectAnimator icScale2 = ObjectAnimator.ofPropertyValuesHolder(iconContainer, scaleX, scaleY);
        icScale2.setDuration(350L);
        icScale2.setStartDelay(300L);
        icScale2.setInterpolator(AnimatorInterpolators.COMMON);

        // The same 1-to-0 alpha holder is shared by the icon, label and focus icon animators.
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
        ObjectAnimator icAlpha = ObjectAnimator.ofPropertyValuesHolder(iconContainer, alpha);
        icAlpha.setStartDelay(650L);
        icAlpha.setDuration(233);
        icAlpha.setInterpolator(AnimatorInterpolators.COMMON);

        ObjectAnimator lblAlpha = ObjectAnimator.ofPropertyValuesHolder(label, alpha);
        lblAlpha.setStartDelay(100L);
        lblAlpha.setDuration(150L);
        lblAlpha.setInterpolator(AnimatorInterpolators.COMMON);

        // Reads the lid's rotation and y at the moment of the call, so it returns from any tilt or
        // lift setTrashRect left behind.
        PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat("rotation", lid.getRotation(), 0f);
        PropertyValuesHolder y = PropertyValuesHolder.ofFloat("y", lid.getY(), 0f);
        ObjectAnimator lidY = ObjectAnimator.ofPropertyValuesHolder(lid, rotation, y);
        lidY.setStartDelay(150L);
        lidY.setDuration(100);
        lidY.setInterpolator(AnimatorInterpolators.COMMON);

        scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.75f);
        scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.75f);
        ObjectAnimator fiScale = ObjectAnimator.ofPropertyValuesHolder(focusIcon, alpha, scaleX, scaleY);
        fiScale.setStartDelay(250L);
        fiScale.setDuration(133L);
        fiScale.setInterpolator(AnimatorInterpolators.COMMON);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                icScale1,
                icScale2,
                icAlpha,
                lblAlpha,
                lidY,
                fiScale);

        set.start();
        pulseAnimator = set;
    }

    /**
     * Cancels the pulse set, if running, and the layout's property animation. Other views'
     * animations keep running.
     */
    public void stopAnimations() {
        Animator anim = pulseAnimator;
        if (anim != null && anim.isRunning()) {
            anim.cancel();
        }

        layout.animate().cancel();
    }

    /**
     * Returning false without calling super keeps hover events from reaching the children.
     */
    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        return false;
    }

    /**
     * Adds the pivot offsets from reset to the container's window position. The point returned is
     * that pivot, half the width and a third of the height down, not the geometric centre.
     */
    public int[] getTrashBoxCenter() {
        int[] pos = new int[2];
        iconContainer.getLocationInWindow(pos);
        pos[0] += (int) iconContainer.getPivotX();
        pos[1] += (int) iconContainer.getPivotY();

        return pos;
    }

    /**
     * On entering hover, the idle-to-focused animations run once. The lid tilts again only when
     * the side changes.
     */
    public void setTrashRect(Rect rect, boolean isHovering) {
        int d;
        float dFct = 0f;
        int side;
        if (isHovering) {
            if (state == STATE_IDLE) {
                state = STATE_FOCUSED;
                animateFocus(true);

                iconContainer.animate().scaleX(1.1f).scaleY(1.1f).setDuration(133).setInterpolator(AnimatorInterpolators.COMMON);
                lid.animate().y(-7f).setDuration(266).setInterpolator(AnimatorInterpolators.COMMON);
            }

            side = sideOf(rect);
            if (this.side == 0 || this.side != side) {
                this.side = side;
                animateLid(this.side);
            }

            // Distance is in pixels, between this view's centre and the rect's centre.
            d = distanceToTrash(rect);

            // Within range, scale the icon and lift the lid more the nearer the item comes
            if (d <= 210) {
                iconContainer.animate().cancel();
                lid.animate().cancel();

                dFct = 1f - (float) d / 210;

                iconContainer.setScaleX(1 + 0.1f * dFct);
                iconContainer.setScaleY(1 + 0.1f * dFct);
                lid.setY((int) (-7f * dFct));
            }
        } else {
            // Leaving reverses the focus. animateLid(0) adds rotation to the lid's y animation, so
            // both return over 266 ms. Resetting side to 0 lets the next hover tilt again.
            if (state == STATE_FOCUSED) {
                state = STATE_IDLE;
                animateFocus(false);

                iconContainer.animate().scaleX(1).scaleY(1).setDuration(133);
                lid.animate().y(0f).setDuration(266);
                animateLid(0);
                this.side = 0;
            }
        }
    }
}
