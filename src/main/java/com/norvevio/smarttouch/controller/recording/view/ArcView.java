package com.norvevio.smarttouch.controller.recording.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.norvevio.smarttouch.util.DisplayUtils;

/**
 * A ring in the track colour with an arc in the arc colour over it, starting start degrees from
 * twelve o'clock and sweeping angle degrees clockwise. The stroke width is in dp.
 */
public class ArcView extends View {
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private float start;
	private float angle;

	public ArcView(Context context, float start, float angle, int trackColor, int arcColor, int stroke) {
		super(context);
		this.start = start;
		this.angle = angle;
		// The dp stroke is converted once. Both paints get the same width, so the arc covers the
		// track exactly.
		int width = DisplayUtils.dpToPx(context, stroke);

		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(width);
		trackPaint.setColor(trackColor);

		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(width);
		arcPaint.setColor(arcColor);
	}

	public void setStart(float start) {
		this.start = start;
		invalidate();
	}

	public void setAngle(float angle) {
		this.angle = angle;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A stroke is centred on its path, so the oval is inset by half its width. Without this
		// the ring would be clipped at the view's edges.
		float inset = trackPaint.getStrokeWidth() / 2;
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawOval(bounds, trackPaint);
		// Canvas angles count from three o'clock, so start - 90 counts from twelve. For example,
		// start 0 and angle 90 draw from twelve to three.
		canvas.drawArc(bounds, start - 90, angle, false, arcPaint);
	}
}
