/*
 * Frame view for one selectable panel item in a settings list, showing an icon, a label, a delete
 * control, a folder background layer and a drag outline. setAppsEdgeItem fills it from a
 * SelectedItem. setDragStatus switches between the normal look and an outline look whose bitmap
 * comes from FolderThemeHelper.createDragBitmap and the renderer given to setDrawOutlineHelper, so
 * that renderer has to be set before a drag for the outline to appear. animateFolderOpen and
 * animateFolderClose scale either the icon or the folder layer depending on the type. They share
 * an animationReady flag that lets only one close animation start until the open animation ends or
 * clearFolderAnimation runs.
 */
package com.norvevio.smarttouch.epanel.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevio.smarttouch.AppResources;
import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.epanel.util.FolderThemeHelper;
import com.norvevio.smarttouch.epanel.edge.FolderItem;
import com.norvevio.smarttouch.epanel.edge.SelectedItem;

public class PanelItemSettingView extends FrameLayout {

    private ImageView iconView, folderView;
    private TextView labelView;
    private ViewGroup deleteView;

    private boolean dragging;

    private SelectedItem appsEdgeItem;

    /**
     * Pixel offsets read from dimensions in init and used only by draw to place the overlay.
     */
    private int iconTopOffset;
    private int iconXOffset;
    private ImageView dragOutlineView;
    /**
     * Starts true so that the first close animation can run.
     */
    private boolean animationReady = true;
    private Drawable overlay;
    private BlurShadowRenderer outlineHelper;
    /**
     * False means the drag outline bitmap has to be rebuilt on the next drag.
     */
    private boolean outlineDrawn = false;

    public PanelItemSettingView(Context context) {
        super(context);
        init();
    }

    public PanelItemSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init has to come first because applyStyle sets the color on the labelView that init
        // looks up.
        init();
        applyStyle(context, attrs);
    }

    public PanelItemSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        applyStyle(context, attrs);
    }

    private void applyStyle(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableIds.PaneltemSettingButton, 0, 0);
        int color = -1;
        try {
            // The attribute at index 0 of the styleable gives the label color, falling back to the
            // app label color.
            color = a.getColor(0, ContextCompat.getColor(context, R.color.app_label_text_color));
        } finally {
            // recycle sits in finally so the TypedArray is returned even if getColor throws.
            a.recycle();
        }
        // A resolved color of -1, which is opaque white, counts as unset and leaves the layout's
        // text color in place.
        if (color != -1 && labelView != null) {
            labelView.setTextColor(color);
        }
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.epanel_settings_apps_select_item, this);
        dragging = false;
        iconXOffset = getResources().getDimensionPixelSize(R.dimen.icon_centerXOffset);
        iconTopOffset = getResources().getDimensionPixelSize(R.dimen.icon_topToTopOffset);
        iconView = (ImageView) findViewById(R.id.image);
        folderView = (ImageView) findViewById(R.id.folder_view);
        dragOutlineView = (ImageView) findViewById(R.id.drag_outline_view);
        labelView = (TextView) findViewById(R.id.label);
        deleteView = (ViewGroup) findViewById(R.id.delete);

        Resources resources = getContext().getResources();
        if (resources != null) {
            // The folder background is built once per view with the builder arguments as given. If
            // no bitmap results, folderView keeps its layout background.
            FolderItem.FolderIconBuilder builder = new FolderItem.FolderIconBuilder(getContext(), 0, 2);
            Bitmap bitmap = builder.getBitmap();
            if (bitmap != null) {
                Drawable folderBmp = new BitmapDrawable(resources, bitmap);
                folderView.setBackground(folderBmp);
            }
        }
        setHapticFeedbackEnabled(false);
        setWillNotDraw(false);
        // reset leaves the default folder icon, a hidden delete control and an empty label until
        // an item is bound.
        reset();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no item bound, every touch is consumed before the superclass sees it, so no click
        // or long click fires and the view is not dimmed.
        if (appsEdgeItem == null) {
            return true;
        }
        boolean handled = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setAlpha(0.4f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release during a drag leaves alpha as it is; otherwise the 0.4 dim from the
                // press is undone.
                if (!dragging) {
                    setAlpha(1.0f);
                }
                break;
        }
        return handled;
    }

    /**
     * The flag also blocks content updates in setAppsEdgeItem and keeps alpha unchanged on release
     * in onTouchEvent.
     */
    public void setDragStatus(boolean draggingAction) {
        dragging = draggingAction;
        if (draggingAction) {
            showDragState();
        } else {
            hideDragState();
        }
    }

    /**
     * Does nothing until both the outline renderer and the outline view exist. The outline bitmap
     * is drawn only once and then reused until reset or a new icon clears outlineDrawn.
     */
    private void showDragState() {
        if (outlineHelper == null) return;
        if (dragOutlineView == null) return;
        setAlpha(1.0f);
        if (!outlineDrawn) {
            Canvas canvas = new Canvas();
            // The padded copy is a new bitmap, so the renderer draws on it without touching
            // iconView. The canvas is detached afterwards.
            Bitmap shadow = FolderThemeHelper.createDragBitmap(getContext(), iconView);
            canvas.setBitmap(shadow);
            outlineHelper.drawShadow(shadow, canvas, ContextCompat.getColor(getContext(), R.color.selected_item_list_outline_color));
            canvas.setBitmap(null);
            Drawable outline = new BitmapDrawable(getContext().getResources(), shadow);
            dragOutlineView.setBackground(outline);
            outlineDrawn = true;
        }
        // INVISIBLE rather than GONE keeps these children in layout, so the item's measured size
        // holds during the drag.
        iconView.setVisibility(View.INVISIBLE);
        dragOutlineView.setVisibility(View.VISIBLE);
        deleteView.setVisibility(View.INVISIBLE);
        labelView.setVisibility(View.INVISIBLE);
    }

    /**
     * Unlike showDragState this needs no renderer. It also shows the delete control in every case,
     * even if reset had hidden it.
     */
    private void hideDragState() {
        if (dragOutlineView == null) return;
        iconView.setVisibility(View.VISIBLE);
        labelView.setVisibility(View.VISIBLE);
        deleteView.setVisibility(View.VISIBLE);
        dragOutlineView.setVisibility(View.GONE);
    }

    private void reset() {
        iconView.setImageResource(R.drawable.homescreen_ic_folder_default);
        deleteView.setVisibility(View.GONE);
        labelView.setText(null);
        setOverlay(null);
        // Clearing the flag makes the next drag rebuild the outline from the default icon.
        outlineDrawn = false;
    }

    private void setOverlay(Drawable overlay) {
        if (this.overlay != overlay) {
            this.overlay = overlay;
        }
    }

    /**
     * Stops any running scale on both views, hides the folder layer and re-arms animationReady so
     * that the next close animation can start.
     */
    public void clearFolderAnimation() {
        iconView.clearAnimation();
        folderView.clearAnimation();
        folderView.setVisibility(View.GONE);
        animationReady = true;
    }

    /**
     * Type 1 scales only the icon. Other types play the scale together with a 200 ms fade on the
     * folder layer. The end callback registered on scaleDown hides folderView and sets
     * animationReady back to true.
     */
    public void animateFolderOpen(int folderType) {
        AnimationSet animationSet = new AnimationSet(true);
        Animation scaleDown = AnimationUtils.loadAnimation(
                getContext(), R.anim.folder_down_scale);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(200);
        animationSet.addAnimation(scaleDown);
        animationSet.addAnimation(alphaAnimation);

        if (folderType == 1) {
            iconView.startAnimation(scaleDown);
        } else {
            folderView.startAnimation(animationSet);
        }
        scaleDown.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                folderView.setVisibility(View.INVISIBLE);
                animationReady = true;
            }
        });
    }

    public void animateFolderClose(int folderType) {
        Animation scaleUp = AnimationUtils.loadAnimation(
                getContext(), R.anim.folder_up_scale);
        View toEnlarge;
        if (folderType == 1) {
            toEnlarge = iconView;
        } else {
            // folderView is made visible even when animationReady is false and no animation
            // starts.
            folderView.setVisibility(View.VISIBLE);
            toEnlarge = folderView;
        }
        // While the flag is false, repeated close calls start nothing until an open ends or
        // clearFolderAnimation re-arms it.
        if (animationReady) {
            toEnlarge.startAnimation(scaleUp);
            animationReady = false;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (overlay != null && overlay.isVisible()) {
            overlay.setState(getDrawableState());
            // The overlay is placed iconXOffset right of the horizontal center and one pixel below
            // top padding plus iconTopOffset, then pulled left if it would pass the right edge.
            // Example: width 100, offset 20 and a 40-wide overlay give left 70 and right 110, so
            // left becomes 60 and the overlay ends at 100.
            int top = getPaddingTop() + iconTopOffset + 1;
            int width = getWidth();
            int iconWidth = overlay.getIntrinsicWidth();
            int left = width / 2 + iconXOffset;
            int right = left + iconWidth;
            if (right > width) {
                left -= right - width;
            }
            // The scroll offset moves the bounds into the canvas's scrolled coordinates.
            left += getScrollX();
            overlay.setBounds(left,
                    top,
                    left + overlay.getIntrinsicWidth(),
                    top + overlay.getIntrinsicHeight());
            overlay.draw(canvas);
        }
    }

    public SelectedItem getAppsEdgeItem() {
        return appsEdgeItem;
    }

    /**
     * Contents are refreshed only while not dragging, so a drag keeps showing its outline; a new
     * icon makes the next drag redraw the outline from it. A null item or an item with no content
     * resets the view.
     */
    public void setAppsEdgeItem(SelectedItem item) {
        appsEdgeItem = item;
        if (appsEdgeItem != null && appsEdgeItem.getItem() != null) {
            if (!dragging) {
                Drawable icon = appsEdgeItem.getItem().getIcon(getContext());
                // A null icon leaves the current image, the delete visibility and outlineDrawn as
                // they were.
                if (icon != null) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageDrawable(icon);
                    deleteView.setVisibility(View.VISIBLE);
                    outlineDrawn = false;
                }
                String label = appsEdgeItem.getItem().getLabel(getContext(), false);
                if (label != null) {
                    labelView.setText(label);
                }
            }
        } else {
            reset();
        }
        requestLayout();
        invalidate();
    }

    /**
     * Without a renderer, setDragStatus(true) changes nothing visible, and only
     * setDragStatus(false) has an effect.
     */
    public void setDrawOutlineHelper(BlurShadowRenderer shadowRenderer) {
        outlineHelper = shadowRenderer;
    }
}
