/*
 * An ImageView that paints its background colour and its image as circles, by wrapping bitmaps in
 * CircleBitmapDrawable. The background colour and image come from the CommonRoundIcon styleable.
 * Whenever the image changes, the new drawable is told it is drawing and the old one that it is
 * not; detaching from the window clears the image so the last drawable is told too.
 */
package com.norvevio.smarttouch.controller.recording.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norvevio.smarttouch.AppResources;

public class CommonRoundIcon extends ImageView
{
	public CommonRoundIcon(Context context)
	{
		this(context, null, 0);
	}

	public CommonRoundIcon(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CommonRoundIcon(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		applyAttributes(context, attrs);
	}

	private void applyAttributes(Context context, AttributeSet attrs)
	{
		TypedArray array = context.obtainStyledAttributes(attrs, AppResources.StyleableIds.CommonRoundIcon);

		if(array != null)
		{
			// Index 0 is the background colour (white if unset), and index 1 is the image.
			int bkgClr = array.getColor(0, Color.WHITE);

			// A 2x2 bitmap filled with the colour gives CircleBitmapDrawable a solid bitmap to
			// clip into a filled circle.
			Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565);
			bitmap.eraseColor(bkgClr);
			setBackground(new CircleBitmapDrawable(getResources(), new BitmapDrawable(getResources(), bitmap)));

			Drawable draw = array.getDrawable(1);

			if(draw != null)
				setImageDrawable(new CircleBitmapDrawable(getResources(), (BitmapDrawable)draw));
		}

		if(array != null)
			array.recycle();
	}

	/**
	 * Passes the attach state into circle and recycling drawables, recursing through every layer
	 * of a LayerDrawable. Other drawable types are ignored.
	 */
	private static void setDrawableAttached(Drawable draw, boolean isAttached)
	{
		if(draw instanceof CircleBitmapDrawable)
			((CircleBitmapDrawable)draw).setDrawing(isAttached);
		else if(draw instanceof RecordingDrawable)
			((RecordingDrawable)draw).setDrawing(isAttached);
		else if(draw instanceof LayerDrawable)
		{
			LayerDrawable ld = (LayerDrawable)draw;
			int ct = ld.getNumberOfLayers();

			for(int i = 0; i < ct; i++)
				setDrawableAttached(ld.getDrawable(i), isAttached);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Passing null through the override below makes the current drawable receive
		// setDrawing(false).
		setImageDrawable(null);

		super.onDetachedFromWindow();
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		setImageDrawable(new CircleBitmapDrawable(getResources(), new BitmapDrawable(getResources(), bm)));
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		Drawable old = getDrawable();
		super.setImageDrawable(drawable);

		// The new drawable is marked attached before the old one is marked detached.
		setDrawableAttached(drawable, true);
		setDrawableAttached(old, false);
	}
}
