/*
 * Shared state for an overlay window: the container added to the window manager, the content view
 * inside it, its layout params and whether it is attached. The default params make a wrap-content
 * window at the top left that takes no focus and passes outside touches to the windows behind;
 * subclasses may replace them.
 */
package com.norvevio.smarttouch.controller.recording.view;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.norvevio.smarttouch.util.DisplayUtils;

abstract public class RecordingOverlayView {

	protected ViewGroup container = null;

	protected View view = null;

	protected WindowManager.LayoutParams layoutParams = null;

	/**
	 * Subclasses set this after adding or removing the container; isAttached reads it under the
	 * lock.
	 */
	protected boolean attached = false;

	protected String tag = null;

	synchronized public void initLayoutParams() {
		this.layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				DisplayUtils.getOverlayWindowType(),
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT
		);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
	}

	synchronized public boolean isAttached() {
		return attached;
	}
}
