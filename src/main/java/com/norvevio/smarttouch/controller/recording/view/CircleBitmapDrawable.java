/*
 * Draws a bitmap clipped to an oval, or to a rounded rectangle when a positive corner radius is
 * given. The constructor copies the centered square of the source bitmap into a new
 * RecordingDrawable, and that copy's bitmap feeds a BitmapShader on the single Paint. draw fills
 * the current bounds with that paint, so the image shows only inside the shape. onBoundsChange
 * keeps the float rectangle used by draw in step with the drawable's bounds.
 */
package com.norvevio.smarttouch.controller.recording.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.norvevio.smarttouch.log.Logger;

public class CircleBitmapDrawable extends Drawable {

	private Paint paint;
	/**
	 * Holds the square copy, which owns its own bitmap; the shader draws from this, not from
	 * source.
	 */
	private RecordingDrawable croppedDrawable;
	private BitmapDrawable source;

	/**
	 * Float copy of the drawable bounds, created once and updated in place by onBoundsChange.
	 */
	private RectF bounds;

	/**
	 * Values of 0 or below select the oval; positive values are both the x and y corner radius.
	 */
	private int cornerRadius = 0;
	private int intrinsicWidth;
	private int intrinsicHeight;

	public CircleBitmapDrawable(Resources res, BitmapDrawable source) {
		this(res, source, 0);
	}

	public CircleBitmapDrawable(Resources res, BitmapDrawable source, int cornerRadius) {
		this.source = source;
		this.cornerRadius = cornerRadius;
		initPaint(res);
	}

	// Crops the centered square out of the bitmap
	private Bitmap cropToSquare(Bitmap bitmap){
		int width  = bitmap.getWidth();
		int height = bitmap.getHeight();

		int sideSize = Math.min(width, height);

		// For a 400x300 bitmap: sideSize 300, offsetW (400 - 300) / 2 = 50, offsetH 0, so source
		// rect (50,0,350,300) is copied to (0,0,300,300). An odd difference rounds down, leaving
		// the extra pixel on the right or bottom.
		int offsetW = (width  == sideSize)? 0 : Math.max(0, (width  - sideSize) / 2);
		int offsetH = (height == sideSize)? 0 : Math.max(0, (height - sideSize) / 2);

		Logger.debug(String.format("width :: %s, height :: %s, sideSize :: %s, offsetW :: %s, offsetH :: %s", width, height, sideSize, offsetW, offsetH));

		Canvas canvas =  new Canvas();

		// ARGB_8888 keeps any transparency of the source in the copy.
		Bitmap cropped = Bitmap.createBitmap(sideSize, sideSize, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(cropped);
		// Source and destination rectangles are the same size, so the copy is 1:1 and needs no
		// paint.
		canvas.drawBitmap(bitmap, new Rect(offsetW, offsetH, offsetW + sideSize, offsetH + sideSize), new Rect(0, 0, sideSize, sideSize), null);

		return cropped;
	}

	private void initPaint(Resources res) {
		// Runs from the constructor, so the crop happens once; later changes to the source bitmap
		// are not picked up.
		croppedDrawable = new RecordingDrawable(res, cropToSquare(source.getBitmap()));
		Bitmap bitmap = croppedDrawable.getBitmap();

		bounds = new RectF();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);

		// No local matrix is set, so shader pixels map 1:1 to canvas coordinates and the image
		// repeats past the square's side.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		paint.setShader(shader);

		// Both equal the square's side, so the intrinsic size is square.
		intrinsicWidth  = bitmap.getWidth();
		intrinsicHeight = bitmap.getHeight();
	}

	public void setDrawing(boolean isDrawing) {
		// Counts are forwarded only for RecordingDrawable sources. The crop never gets setCached,
		// so a setDrawing(false) that balances an earlier true recycles its bitmap.
		if(source instanceof RecordingDrawable) {
			((RecordingDrawable) source).setDrawing(isDrawing);
			croppedDrawable.setDrawing(isDrawing);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if(cornerRadius > 0) {
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		} else {
			// With square bounds the oval is a circle.
			canvas.drawOval(bounds, paint);
		}
	}

	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		this.bounds.set(bounds);
	}

	@Override
	public void setAlpha(int alpha) {
		// Skips the redraw when the alpha is unchanged.
		if (paint.getAlpha() != alpha) {
			paint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		super.setFilterBitmap(filter);
	}
}
