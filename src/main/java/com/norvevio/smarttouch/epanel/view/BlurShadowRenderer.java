package com.norvevio.smarttouch.epanel.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;

/**
 * Renders blurred shadows around the opaque shape of a bitmap.
 */
public class BlurShadowRenderer {

    private final Paint fillPaint, blurPaint, clearPaint;
    private BlurMaskFilter thinOuterBlur, outerBlur, normalBlur;
    /**
     * Static and reassigned by every constructor, so it holds the value from the most recently
     * created renderer.
     */
    public static int shadowInset;

    public BlurShadowRenderer(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = metrics.density;

        // inset scaled by screen density
        shadowInset = (int) (12.0f * density);

        // The Blur Maskers
        float outerBlurRadius = 2.0f;
        float thinOuterBlurRadius = 1.0f * density;
        float normalBlurRadius = 2.0f;

        // Initialize blur maskers
        outerBlur = new BlurMaskFilter(outerBlurRadius, BlurMaskFilter.Blur.OUTER);
        thinOuterBlur = new BlurMaskFilter(thinOuterBlurRadius, BlurMaskFilter.Blur.OUTER);
        normalBlur = new BlurMaskFilter(normalBlurRadius, BlurMaskFilter.Blur.NORMAL);

        fillPaint = new Paint();
        fillPaint.setFilterBitmap(true);
        fillPaint.setAntiAlias(true);

        blurPaint = new Paint();
        blurPaint.setFilterBitmap(true);
        blurPaint.setAntiAlias(true);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(Mode.DST_OUT));
        clearPaint.setFilterBitmap(true);
        clearPaint.setAntiAlias(true);
    }

    /**
     * Sets every pixel whose alpha lies in the inclusive range to the replacement ARGB value. The
     * whole bitmap is copied in and out once.
     */
    private void replaceAlphaRange(Bitmap bitmap, int minInclusive, int maxInclusive, int replace) {
        // Bitmap size
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int i = 0; i < pixels.length; i++) {
            // The unsigned shift yields alpha as 0 to 255. A signed shift would make opaque pixels
            // negative.
            int alpha = pixels[i] >>> 24;
            if (alpha >= minInclusive && alpha <= maxInclusive) {
                pixels[i] = replace;
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Replaces the content of the bitmap with its shadow in the given color.
     *
     * @param src         bitmap whose shape casts the shadow; overwritten with the result
     * @param dst         canvas used for drawing
     * @param shadowColor color of the shadow
     */
    public void drawShadow(Bitmap src, Canvas dst, int shadowColor) {
        // Clear nearly transparent pixels of the bitmap
        replaceAlphaRange(src, 0, 100, 0);

        // Mask Extract
        Bitmap mask = src.extractAlpha();
        Bitmap outerShadow, thinOuterShadow, blurShadow;
        int[] outerShadowOffset = new int[2];
        int[] outerThinShadowOffset = new int[2];
        int[] blurShadowOffset = new int[2];

        // Outer shadow generation
        blurPaint.setMaskFilter(outerBlur);
        // extractAlpha fills the offset with where the larger blurred bitmap sits relative to the
        // mask. The offsets are negative when the blur grows outward.
        outerShadow = mask.extractAlpha(blurPaint, outerShadowOffset);
        // Thin outer shadow generation
        blurPaint.setMaskFilter(thinOuterBlur);
        thinOuterShadow = mask.extractAlpha(blurPaint, outerThinShadowOffset);

        // Fill mask with black
        dst.setBitmap(mask);
        dst.drawColor(Color.BLACK, Mode.SRC_IN);

        // Inner shadow drawing
        blurPaint.setMaskFilter(normalBlur);
        blurShadow = mask.extractAlpha(blurPaint, blurShadowOffset);
        dst.setBitmap(blurShadow);

        // This removes the mask shape from the blurred copy, shifted back into the blur's
        // coordinates. Only the blurred fringe remains.
        dst.drawBitmap(mask, -blurShadowOffset[0], -blurShadowOffset[1], clearPaint);
        // Clears the left and top strips that the shifted mask does not cover.
        dst.drawRect(0, 0, -blurShadowOffset[0], blurShadow.getHeight(), clearPaint);
        dst.drawRect(0, 0, blurShadow.getWidth(), -blurShadowOffset[1], clearPaint);

        // Done with inner drawing, reset to source bitmap
        dst.setBitmap(src);
        // The source is wiped, so only the shadow layers remain in it.
        dst.drawColor(Color.TRANSPARENT, Mode.CLEAR);

        // Draw the inner shadow
        fillPaint.setColor(shadowColor);
        fillPaint.setAntiAlias(true);
        dst.drawBitmap(blurShadow, blurShadowOffset[0], blurShadowOffset[1], fillPaint);

        // Draw the outer shadow
        dst.drawBitmap(outerShadow, outerShadowOffset[0], outerShadowOffset[1], fillPaint);

        // Draw the thin outer shadow three times
        fillPaint.setColor(shadowColor);
        // The thin outer shadow is drawn three times with the same paint to build up its opacity.
        for (int i = 0; i < 3; i++) {

            dst.drawBitmap(thinOuterShadow, outerThinShadowOffset[0], outerThinShadowOffset[1], fillPaint);
        }

        // Done with bitmap
        dst.setBitmap(null);

        // Recycle the shadows
        thinOuterShadow.recycle();
        outerShadow.recycle();
        blurShadow.recycle();
        mask.recycle();
    }
}
