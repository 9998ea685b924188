/*
 * Routes every key event to an optional listener instead of the normal dispatch. Without a
 * listener, events follow LinearLayout's usual path; any exception during dispatch is reported as
 * unhandled.
 */
package com.norvevio.smarttouch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class KeyDispatchLinearLayout extends LinearLayout {

	public interface OnDispatchKeyListener {
		boolean onDispatchKey(KeyEvent event);
	}

	private OnDispatchKeyListener keyListener;

	public KeyDispatchLinearLayout(Context context) {
		super(context);
	}

	public KeyDispatchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyDispatchLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			if (keyListener != null)
			{
				// The listener's return value becomes the result, and children never see the event
				// while a listener is set.
				return keyListener.onDispatchKey(event);
			}
			return super.dispatchKeyEvent(event);
		} catch (Exception e) {
			// Any exception from the listener or the normal dispatch is swallowed and the event is
			// reported as not handled.
			return false;
		}
	}

	public void setDispatchKeyListener(OnDispatchKeyListener listener) {
		this.keyListener = listener;
	}
}
