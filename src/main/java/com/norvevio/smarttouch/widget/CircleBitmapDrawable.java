/*
 * Draws a drawable's image clipped to a circle. The constructor turns the drawable into a bitmap
 * and wraps it in a clamped BitmapShader. setScale and onBoundsChange only mark the drawable
 * dirty; draw then rebuilds the shader's local matrix lazily before painting a filled circle, so
 * the scaling math runs once per change rather than on every frame.
 */
package com.norvevio.smarttouch.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.norvevio.smarttouch.util.DisplayUtils;

/**
 * 使用BitmapShader截取圆形图片
 */
public class CircleBitmapDrawable extends Drawable {
	private final Bitmap bitmap;
	private final BitmapShader shader;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Matrix matrix = new Matrix();

	/**
	 * Multiplier on the bounds size; 1 makes the bitmap exactly fill the bounds, and larger values
	 * enlarge it around the centre.
	 */
	private float scale = 1.0f;
	/**
	 * Set by setScale and onBoundsChange; draw recomputes the matrix and paint only while this is
	 * true, so a new scale takes effect at the next draw.
	 */
	private boolean dirty = true;

	private final Rect bounds = new Rect();
	private final RectF boundsF = new RectF();

	/**
	 * Added to the translation in draw; nothing shown changes them from 0.
	 */
	private float offsetX = 0;
	private float offsetY = 0;

	public CircleBitmapDrawable(Drawable drawable) {
		bitmap = DisplayUtils.drawableToBitmap(drawable);
		shader = (bitmap != null) ? new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) :
				null;
	}

	public void setScale(float scale) {
		this.scale = scale;
		this.dirty = true;
	}

	@Override
	public void draw(Canvas canvas) {
		if (dirty) {
			dirty = false;
			// When drawableToBitmap returned null, the paint never gets a shader and the circle is
			// drawn with the plain paint.
			if (shader != null) {
				Bitmap bitmap = this.bitmap;
				final RectF boundsF = this.boundsF;
				boundsF.set(bounds);

				final float w = boundsF.width();
				final float h = boundsF.height();
				final float sw = w * scale;
				final float sh = h * scale;

				// Example: 100x100 bounds, scale 1.2 and a 50x50 bitmap give sw = 120, sx = 2.4
				// and dx = -(120 - 100) / 2 = -10, so the enlarged image stays centred with 10 px
				// cut from each side.
				final float sx = sw / bitmap.getWidth();
				final float sy = sh / bitmap.getHeight();
				final float dx = offsetX - (sw - w) / 2;
				final float dy = offsetY - (sh - h) / 2;

				final Matrix matrix = this.matrix;
				matrix.reset();
				matrix.preScale(sx, sy);
				matrix.postTranslate(dx, dy);

				shader.setLocalMatrix(matrix);
				paint.setShader(shader);
				// With an opaque colour, DST_ATOP keeps the image's own pixels where it is opaque
				// and fills its transparent areas with the near-white colour. This also replaces
				// any filter passed to setColorFilter whenever the matrix is rebuilt.
				paint.setColorFilter(new PorterDuffColorFilter(0xfffafafa, PorterDuff.Mode.DST_ATOP));
			}
		}

		float cx = bounds.exactCenterX();
		// The radius is half the width and the height is not used, so non-square bounds get a
		// circle sized to the width.
		canvas.drawCircle(cx, bounds.exactCenterY(), cx - bounds.left, paint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		this.bounds.set(bounds);
		dirty = true;
	}

	@Override
	public void setAlpha(int alpha) {
		// Invalidates only on a real change, which avoids redundant redraws.
		if (paint.getAlpha() != alpha) {
			paint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}
}
