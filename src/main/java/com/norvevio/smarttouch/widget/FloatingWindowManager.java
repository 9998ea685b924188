/*
 * Provides a process-wide singleton around the system WindowManager that records every view it
 * adds. removeView and updateViewLayout act only on views in that record, so calls for unknown
 * views do nothing. Window errors are printed rather than thrown to the caller.
 */
package com.norvevio.smarttouch.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FloatingWindowManager implements ViewManager {
    private Context context = null;
    private static FloatingWindowManager instance = null;
    /**
     * A synchronized list, which is also guarded by the synchronized methods below.
     */
    private List<View> views = null;

    private FloatingWindowManager(Context context) {
        // Keeping the application context means the singleton holds no Activity.
        this.context = context.getApplicationContext();
        views = Collections.synchronizedList(new ArrayList<View>());
    }

    /**
     * The first caller's application context is kept for the whole process to reach the window
     * service.
     */
    public static synchronized FloatingWindowManager getInstance(Context context) {
        if (instance == null) {
            instance = new FloatingWindowManager(context);
        }
        return instance;
    }

    public WindowManager getWindowManager() {
        // Looked up on every call rather than cached.
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public void addTaggedView(View view, ViewGroup.LayoutParams params, String tag) {
        // The tag is set before the view is added, so it is already present when the window
        // attaches.
        if (tag != null) view.setTag(tag);
        addView(view, params);
    }

    @Override
    public synchronized void addView(View view, ViewGroup.LayoutParams params) {
        try {
            // A hardware layer is set before adding. If the window add throws, the view is not
            // recorded.
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            getWindowManager().addView(view, params);
            views.add(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void removeView(View view) {
        // If the window removal throws, the view stays in the record.
        if (views.contains(view)) {
            try {
                getWindowManager().removeView(view);
                views.remove(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        // Null arguments and views this manager never added are ignored.
        if (view != null && params != null && views.contains(view)) {
            try {
                getWindowManager().updateViewLayout(view, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
