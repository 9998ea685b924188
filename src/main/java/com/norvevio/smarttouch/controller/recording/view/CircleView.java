/*
 * A self-animating ring: a full white track, with an orange arc drawn clockwise from 12 o'clock
 * over it. Each draw moves the arc 2 degrees toward 230 while expanding and toward 0 otherwise,
 * then requests the next draw.
 */
package com.norvevio.smarttouch.controller.recording.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.norvevio.smarttouch.util.DisplayUtils;

public class CircleView extends View
{
	private int diameter;
	private int padding;
	private RectF bounds;
	private Paint trackPaint;
	private Paint progressPaint;
	/**
	 * Read on every frame, so flipping it reverses the arc's direction from its current angle.
	 */
	public boolean expanding;
	private float sweepAngle;

	public CircleView(Context context)
	{
		super(context);
		// Sized and coloured like the recording's end arc (EndArcAnimView): 44 dp across with no
		// padding, a 2 dp white track and an orange arc.
		diameter = DisplayUtils.dpToPx(context, 44.0);
		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(DisplayUtils.dpToPx(context, 2.0));
		trackPaint.setColor(Color.WHITE);
		progressPaint = new Paint(trackPaint);
		progressPaint.setColor(Color.rgb(255, 78, 0));
		bounds = new RectF();
	}

	/**
	 * Returns the same 2-degree step that onDraw applies, though onDraw does not read it.
	 */
	public static int getSweepInc(){return 2;}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The ring fills the view, inset by half the stroke so that it is not clipped.
		float inset = trackPaint.getStrokeWidth() / 2;
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(bounds, -90, 360, false, trackPaint);
		canvas.drawArc(bounds, -90, sweepAngle, false, progressPaint);

		// A frame with sweepAngle 10 and expanding false draws 10 degrees, then stores 8 for the
		// next frame.
		if(expanding) sweepAngle += 2;
		else sweepAngle -= 2;

		// Clamped to 0..230 degrees, so the arc never closes the full ring.
		if(sweepAngle > 230) sweepAngle = 230;
		if(sweepAngle < 0) sweepAngle = 0;

		// Keep animating
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// padding is never assigned here, so d is the 44 dp diameter. EXACTLY takes the parent's
		// size, AT_MOST caps the diameter at it, and UNSPECIFIED keeps the diameter.
		int d = diameter - padding;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthWithoutPadding = d;
		int heightWithoutPadding = d;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if(widthMode == MeasureSpec.EXACTLY) widthWithoutPadding = widthSize;
		else if(widthMode == MeasureSpec.AT_MOST) widthWithoutPadding = Math.min(d, widthSize);

		if(heightMode == MeasureSpec.EXACTLY) heightWithoutPadding = heightSize;
		else if(heightMode == MeasureSpec.AT_MOST) heightWithoutPadding = Math.min(d, heightSize);

		setMeasuredDimension(widthWithoutPadding, heightWithoutPadding);
	}
}
