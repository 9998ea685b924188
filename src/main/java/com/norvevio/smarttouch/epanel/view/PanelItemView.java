/*
 * Frame view for one panel slot that shows a bound SelectedItem's icon and label or, once cleared,
 * an add placeholder. Bitmap icons are redrawn with a small dark drop shadow before display, while
 * other drawables are shown as given. setDragMode swaps the icon and label for a white outline,
 * built once from the current icon through FolderThemeHelper.createDragBitmap and the renderer
 * from setDrawOutlineHelper, and rebuilt after each content change. Presses dim the view to 0.4
 * alpha, and a release restores it unless drag mode is on.
 */
package com.norvevio.smarttouch.epanel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.epanel.util.FolderThemeHelper;
import com.norvevio.smarttouch.epanel.edge.SelectedItem;

public class PanelItemView extends FrameLayout {

    private SelectedItem appsEdgeItem;
    private boolean dragMode = false;
    private ImageView outlineView, iconView;
    private TextView labelView;
    private boolean outlineDrawn = false;
    private BlurShadowRenderer outlineHelper;

    public PanelItemView(Context context) {
        super(context);
        init();
    }

    public PanelItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PanelItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Returns a new bitmap the size of source, with the icon scaled down by dx and dy and a
     * blurred shadowColor edge beneath it. source itself is not recycled.
     */
    private Bitmap createShadowBitmap(Bitmap source, int shadowColor, int blurRadius, float dx,
                                      float dy) {
        int width = source.getWidth();
        int height = source.getHeight();

        // figure out the source of the shadow
        Bitmap sourceShadow = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);

        // scale to fit inside the shadow size we're going to use
        Matrix matrix = new Matrix();
        // For a 96 by 96 icon with dx 0 and dy 2 the target is 96 by 94, so CENTER scales by 94/96
        // to a 94 by 94 image at x 1, y 0. The translated copy then sits at y 2.
        matrix.setRectToRect(new RectF(0, 0, width, height),
                new RectF(0, 0,
                        width - dx,
                        height - dy),
                Matrix.ScaleToFit.CENTER);

        Matrix translateMatrix = new Matrix(matrix);
        translateMatrix.postTranslate(dx, dy);

        Canvas c = new Canvas(sourceShadow);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        c.drawBitmap(source, matrix, paint);

        // SRC_OUT keeps the shifted drawing only where the unshifted one left no alpha and clears
        // the rest. The ALPHA_8 bitmap ends up holding only the sliver of the shifted shape that
        // sticks out below the icon.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        c.drawBitmap(source, translateMatrix, paint);

        BlurMaskFilter blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
        // reset drops the SRC_OUT mode before the paint is reused for the blur.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(shadowColor);
        paint.setMaskFilter(blurFilter);
        paint.setFilterBitmap(true);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c2 = new Canvas(result);
        // An ALPHA_8 bitmap is painted in the paint's color, so the sliver becomes a blurred
        // shadowColor band. The scaled icon is then drawn over it with the same matrix.
        c2.drawBitmap(sourceShadow, 0, 0, paint);
        c2.drawBitmap(source, matrix, null);

        sourceShadow.recycle();
        return result;
    }

    /**
     * Needs both the renderer and the outline view, and the white outline is built once per
     * content and reused. GONE here takes the icon and label out of layout while the outline
     * shows.
     */
    private void showDragOutline() {
        if (outlineHelper == null) return;
        if (outlineView == null) return;
        setAlpha(1.0f);
        if (!outlineDrawn) {
            Canvas canvas = new Canvas();
            Bitmap shadow = FolderThemeHelper.createDragBitmap(getContext(), iconView);
            canvas.setBitmap(shadow);
            outlineHelper.drawShadow(shadow, canvas, ContextCompat.getColor(getContext(), android.R.color.white));
            canvas.setBitmap(null);
            Drawable whiteShadow = new BitmapDrawable(getContext().getResources(), shadow);
            outlineView.setBackground(whiteShadow);
            outlineDrawn = true;
        }
        iconView.setVisibility(View.GONE);
        outlineView.setVisibility(View.VISIBLE);
        labelView.setVisibility(View.GONE);
    }

    private void hideDragOutline() {
        if (outlineView == null) return;
        iconView.setVisibility(View.VISIBLE);
        labelView.setVisibility(View.VISIBLE);
        outlineView.setVisibility(View.GONE);
    }

    void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.epanel_item, this);
        // The outline view is looked up on the inflated tree, which is this view, the same as the
        // next two lookups.
        outlineView = (ImageView) view.findViewById(R.id.drag_outline_view);
        iconView = (ImageView) findViewById(R.id.apps_item_icon);
        labelView = (TextView) findViewById(R.id.apps_label);
        setWillNotDraw(false);
        setHapticFeedbackEnabled(false);
    }

    /**
     * Returns updateContent's result, so true means the slot is empty. A null item is allowed.
     */
    public boolean bindItem(SelectedItem item) {
        appsEdgeItem = item;
        return updateContent();
    }

    /**
     * Returns true only when there is nothing to show. A missing icon leaves the previous image in
     * place; either way outlineDrawn is cleared so the outline is rebuilt.
     */
    public boolean updateContent() {
        if (appsEdgeItem == null || appsEdgeItem.getItem() == null) {
            outlineDrawn = false;
            return true;
        }
        Drawable icon = appsEdgeItem.getItem().getIcon(getContext());

        if (icon != null) {
            ImageView imageView = (ImageView) findViewById(R.id.apps_item_icon);
            imageView.setVisibility(View.VISIBLE);
            View addIcon = findViewById(R.id.apps_item_add);
            // Hides the add placeholder that clearItem shows.
            addIcon.setVisibility(View.GONE);
            if (icon instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                // Blur radius 1 with a 2-pixel downward offset. A new shadowed bitmap is made on
                // every update.
                Bitmap shadowIcon = createShadowBitmap(bitmap, Color.DKGRAY,
                        1, 0, 2);
                imageView.setImageBitmap(shadowIcon);
            } else {
                imageView.setImageDrawable(icon);
            }
            outlineDrawn = false;
        } else {
            outlineDrawn = false;
        }
        // The label is set even when the icon is missing, and a null label leaves the old text in
        // place.
        String label = appsEdgeItem.getItem().getLabel(getContext(), false);
        if (label != null) {
            TextView labelView = (TextView) findViewById(R.id.apps_label);
            labelView.setText(label);
        }
        return false;
    }

    /**
     * Tints the add background with a fixed color using SRC_IN, so its shape is filled in that
     * color. bindItem(null) drops the item so hasItem turns false, and then the icon, outline and
     * label are cleared and the placeholder is shown.
     */
    public void clearItem() {
        View addIcon = findViewById(R.id.apps_item_add);
        ImageView background = (ImageView) findViewById(R.id.apps_item_add_bg);
        background.setColorFilter(Color.parseColor("#66fafafa"),
                android.graphics.PorterDuff.Mode.SRC_IN);
        bindItem(null);
        iconView.setImageDrawable(null);
        iconView.setVisibility(View.GONE);
        outlineView.setVisibility(View.GONE);
        addIcon.setVisibility(View.VISIBLE);
        labelView.setText(null);
        outlineDrawn = false;
    }

    public boolean hasItem() {
        return appsEdgeItem != null;
    }

    public SelectedItem getAppsEdgeItem() {
        return appsEdgeItem;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches always reach the superclass here, even with no item bound, and the view dims in
        // every case.
        boolean handled = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setAlpha(0.4f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragMode) setAlpha(1.0f);
                break;
        }
        return handled;
    }

    /**
     * Turning this on without a renderer still sets dragMode, so a later release keeps the 0.4 dim
     * while no outline appears.
     */
    public void setDragMode(boolean value) {
        dragMode = value;
        if (value) {
            showDragOutline();
            return;
        }
        hideDragOutline();

    }

    public void setDrawOutlineHelper(BlurShadowRenderer shadowRenderer) {
        this.outlineHelper = shadowRenderer;
    }
}
