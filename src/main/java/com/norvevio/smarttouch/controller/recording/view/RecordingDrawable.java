/*
 * BitmapDrawable that recycles its own bitmap once its draw and cache counts are both used up;
 * setDrawing and setCached each change a count and then check.
 */
package com.norvevio.smarttouch.controller.recording.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Recycles the bitmap once both cache and draw counts drop to zero, but only after setDrawing(true)
 * has been called at least once.
 */
public class RecordingDrawable extends BitmapDrawable {

	private int cacheRefCount;
	private int drawRefCount;

	/**
	 * Set by the first setDrawing(true) and never cleared, so calls to setCached alone never
	 * recycle.
	 */
	private boolean acquired;

	public RecordingDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
		cacheRefCount = 0;
		drawRefCount = 0;
	}

	synchronized private void recycleIfUnused() {
		// Counts below zero, from more false calls than true calls, also count as unused.
		if(cacheRefCount <= 0 && drawRefCount <= 0 && acquired) {

			// Skips a bitmap that is already recycled, so later checks after the counts reach zero
			// do nothing.
			if(isBitmapAlive()) {
				getBitmap().recycle();
			}
		}
	}

	synchronized private boolean isBitmapAlive() {
		Bitmap bitmap = getBitmap();
		return !(bitmap == null || bitmap.isRecycled());
	}

	public void setDrawing(boolean isDrawing) {
		synchronized (this) {
			if(isDrawing) {
				drawRefCount++;
				acquired = true;
			} else {
				drawRefCount--;
			}
		}

		recycleIfUnused();
	}

	public void setCached(boolean isCached) {
		synchronized (this) {
			if(isCached) {
				cacheRefCount++;
			} else {
				cacheRefCount--;
			}
		}

		recycleIfUnused();
	}

}
