package com.norvevio.smarttouch.floating;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.util.DisplayUtils;

/**
 * Wraps one overlay view and its WindowManager.LayoutParams. Mode 1 is a full-screen dimmed
 * window, mode 2 a fixed-size sub window, mode 3 a full-screen window that can take focus; any
 * other mode keeps the base parameters.
 */
public class FloatingWindow {
    private Context context = null;
    private int mode = 1;
    private View view = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams params = null;

    private float[] positionRatio = new float[2];
    private boolean focusable = false;
    private boolean passTouches = false;
    private boolean attached = false;

    public FloatingWindow(Context context, View view, WindowManager manager, int mode) {
        this.context = context;
        this.view = view;
        this.windowManager = manager;
        this.mode = mode;

        // Parameters are built once here and only handed to addView in attachWindow; after
        // attaching, the methods read and change the view's own layout params instead.
        this.params = createLayoutParams();
        // A ratio of -1 means no position has been computed yet; it stays so until setPosition in
        // mode 2 or a layout change in updateLayout.
        this.positionRatio[0] = -1;
        this.positionRatio[1] = -1;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        // Every mode starts from a window that does not take focus and lets touches outside it
        // pass through; the TOP|LEFT gravity set next makes x and y pixel offsets from the
        // top-left corner.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams( DisplayUtils.getOverlayWindowType(),WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;

        if (mode == 1) {
            params.setTitle("CmdController");
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.dimAmount = 0.7F;
            return params;
        }
        else if (mode == 2) {
            params.setTitle("CmdController(sub)");
            params.width = context.getResources().getDimensionPixelSize(R.dimen.sub_window_width);
            params.height = context.getResources().getDimensionPixelSize(R.dimen.sub_window_height);
            return params;
        }
        else if (mode == 3) {
            params.setTitle("CmdController(overlay)");
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            // Clearing FLAG_NOT_FOCUSABLE lets this window take key focus, and
            // FLAG_ALT_FOCUSABLE_IM is set with it.
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        return params;
    }

    /**
     * Set visibility of view.
     */
    public void setVisibility(int visibility) {
        View v = view;
        if (v != null) {
            if (v.getVisibility() != visibility) {
                v.setVisibility(visibility);
            }
        }
    }

    /**
     * Set whether the window takes key focus and dims what is behind it. If false,
     * FLAG_DIM_BEHIND is cleared and FLAG_NOT_FOCUSABLE set. Otherwise, the reverse.
     */
    public void setFocusable(boolean focusable) {
        updateLayout(focusable, -3, -3, -3, -3);
    }

    /**
     * Set dimAmount to this window. Return true if it succeeded.
     */
    public boolean setDimAmount(float dimAmount) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof WindowManager.LayoutParams)) {
            return false;
        }
        WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) lp;
        boolean update = false;

        if (dimAmount != -3 && wlp.dimAmount != dimAmount) {
            update = true;
            wlp.dimAmount = dimAmount;
        }

        if (update) {
            try {
                windowManager.updateViewLayout(view, wlp);
            } catch (IllegalArgumentException e) {
                Logger.error("Failed to update window " + mode, e);
            }
        }

        return true;
    }

    /**
     * Set the position of view this window. Return true if it succeeded.
     * If the window has not been attached yet, return false and save the position
     * to use it when attaching.
     */
    public boolean setPosition(int x, int y) {
        if (!attached) {
            params.x = x;
            params.y = y;
            if (mode == 2) {
                // The window's pending size: setSize keeps it for attachWindow.
                int vpWidth = context.getResources().getDisplayMetrics().widthPixels;
                int vpHeight = context.getResources().getDisplayMetrics().heightPixels;
                int centerX = x + (params.width / 2);
                int centerY = y + (params.height / 2);
                positionRatio[0] = (float) centerX / vpWidth;
                positionRatio[1] = (float) centerY / vpHeight;
            }
            return false;
        }
        // The last focusable value is passed again so that moving the window keeps its dim and
        // touch flags.
        return updateLayout(focusable, x, y, -3, -3);
    }

    /**
     * Update the layout of this window.
     * Return true if layout has been changed.
     *
     * @param x      -3 means not change
     * @param y      -3 means not change
     * @param width  -3 means not change
     * @param height -3 means not change
     */
    public boolean updateLayout(boolean focusable, int x, int y, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof WindowManager.LayoutParams)) {
            return false;
        }
        WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) lp;
        boolean update = false;

        if (x != -3 && wlp.x != x) {
            wlp.x = x;
            update = true;
        }
        if (y != -3 && wlp.y != y) {
            wlp.y = y;
            update = true;
        }
        if (width != -3 && wlp.width != width) {
            wlp.width = width;
            update = true;
        }
        if (height != -3 && wlp.height != height) {
            wlp.height = height;
            update = true;
        }

        // The ratio is the window centre divided by the display size. When the window touches the
        // bottom or top edge, the y ratio snaps to 1 or 0 so it stays on that edge after the
        // display size changes. With MATCH_PARENT (-1) as width or height, the centre works out to
        // about x or y.
        if (update) {
            int vpWidth = context.getResources().getDisplayMetrics().widthPixels;
            int vpHeight = context.getResources().getDisplayMetrics().heightPixels;
            int centerX = wlp.x + (wlp.width / 2);
            int centerY = wlp.y + (wlp.height / 2);
            positionRatio[0] = (float) centerX / vpWidth;
            positionRatio[1] = (float) centerY / vpHeight;

            if (wlp.y + wlp.height >= vpHeight) {
                positionRatio[1] = 1.0f;
            } else if (wlp.y <= 0) {
                positionRatio[1] = 0.0f;
            }
        }

        // update focusable
        this.focusable = focusable;

        if (focusable) {
            if ((wlp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == 0) {
                wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                update = true;
            }
            if ((wlp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) {
                wlp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                update = true;
            }
            // NOT_TOUCHABLE is changed only when passTouches is set. If it is not set, the
            // touchable flag is left as it is when focus changes.
            if (passTouches && (wlp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
                wlp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                update = true;
            }
        } else {
            if ((wlp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                update = true;
            }
            if ((wlp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                wlp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                update = true;
            }
            if (passTouches && (wlp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
                wlp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                update = true;
            }
        }

        if (update) {
            try {
                windowManager.updateViewLayout(view, wlp);
            } catch (IllegalArgumentException e) {
                Logger.error("Failed to update window " + mode, e);
            }
            // Returns true once a change was attempted, even if updateViewLayout threw and only
            // logged.
            return true;
        }
        else {
            Logger.info("skip update.");
        }
        return false;
    }

    public float[] getPositionRatio() {
        // Returns a copy so callers cannot change the stored ratio.
        return new float[]{positionRatio[0], positionRatio[1]};
    }

    public void setBackgroundDim(boolean show) {
        View v = view;
        if (v != null) {
            if (show) {
                v.setBackgroundResource(R.color.window_background_dim);
            } else {
                v.setBackground(null);
            }
        }
    }

    /**
     * Set size of window. Return true if it succeeded.
     *
     * @param width  -3 means not change
     * @param height -3 means not change
     */
    public boolean setSize(int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof WindowManager.LayoutParams)) {
            // Not attached yet: the size is kept for attachWindow, as setPosition does.
            if (width != -3) params.width = width;
            if (height != -3) params.height = height;
            return false;
        }
        WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) lp;
        boolean update = false;

        if (width != -3 && wlp.width != width) {
            wlp.width = width;
            update = true;
        }
        if (height != -3 && wlp.height != height) {
            wlp.height = height;
            update = true;
        }

        if (update) {
            try {
                windowManager.updateViewLayout(view, wlp);
            } catch (IllegalArgumentException e) {
                Logger.error("Failed to update window " + mode, e);
            }
        }

        return true;
    }

    /**
     * Get the position of view in this window.
     *
     * @return the position of this window. The first element of the array is
     * the x position and the second element is the y position.
     */
    public int[] getPosition() {
        int[] result = new int[2];

        // Before attaching, the view has no window params, so the pending params are reported.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof WindowManager.LayoutParams)) {
            result[0] = params.x;
            result[1] = params.y;
            return result;
        }
        WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) lp;
        result[0] = wlp.x;
        result[1] = wlp.y;

        return result;
    }

    public void setPassTouches(boolean passTouches) {
        this.passTouches = passTouches;
    }

    /**
     * Get the size of view in this window.
     *
     * @return the size of this window. The first argument of the array is
     * width and second argument is height.
     */
    public int[] getSize() {
        int[] result = new int[2];

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof WindowManager.LayoutParams)) {
            result[0] = params.width;
            result[1] = params.height;
            return result;
        }
        WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) lp;
        result[0] = wlp.width;
        result[1] = wlp.height;

        return result;
    }

    /**
     * Attach this window to WindowManager.
     */
    public boolean attachWindow() {
        Logger.debug("attachWindow." + mode);
        View v = view;

        if (v != null) {
            try {
                // Adding twice throws IllegalArgumentException and is only logged, and attached
                // stays as it was. A SecurityException or BadTokenException (what the window
                // manager throws for an overlay type it denies) is read as the overlay permission
                // not being granted.
                windowManager.addView(v, params);
                attached = true;
                return true;
            } catch (IllegalArgumentException e) {
                Logger.error("Failed to attach window " + mode, e);
                return false;
            } catch (SecurityException | WindowManager.BadTokenException e) {
                Logger.error("Failed to attach window " + e.getMessage());
                Toast.makeText(context, "Overlay view permission is not granted! Please go Settings to access it", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return false;
    }

    /**
     * Detach this window from window manager.
     */
    public boolean detachWindow() {
        Logger.debug("detachWindow." + mode);
        View v = view;
        if (v != null) {
            try {
                // If the view is not attached, removeView throws and this returns false without
                // changing the attached flag.
                windowManager.removeView(v);
                attached = false;
                return true;
            } catch (IllegalArgumentException e) {
                Logger.error("Failed to detach window " + mode, e);
                return false;
            }
        } else {
            return false;
        }
    }

}
