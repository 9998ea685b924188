package com.norvevio.smarttouch.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.controller.accessibility.KeyAccessibilityService;
import com.norvevio.smarttouch.controller.hotspot.WifiHotspotController;
import com.norvevio.smarttouch.controller.memory.MemoryCleaner;
import com.norvevio.smarttouch.controller.ringer.RingerController;
import com.norvevio.smarttouch.controller.torch.DistressSignalManager;
import com.norvevio.smarttouch.controller.torch.TorchController;
import com.norvevio.smarttouch.model.action.LaunchCategory;
import com.norvevio.smarttouch.widget.FloatingWindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * Test helper: runs the floating touch the way the app does (FloatingIntentService hands the
 * command to FloatingService), finds its windows and drives touches in screen coordinates.
 */
public class FloatingHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<FloatingService> service;

    public FloatingHarness() {
        // The app's singletons outlive a test in one JVM.
        for (Class<?> c : new Class<?>[]{FloatingConfig.class, TorchController.class, DistressSignalManager.class,
                RingerController.class, WifiHotspotController.class, FloatingWindowManager.class}) {
            // Private static fields, so they are cleared by reflection.
            setStatic(c, "instance", null);
        }
        KeyAccessibilityService.instance = null;
        // Zero, so a clean done in an earlier test does not carry over.
        MemoryCleaner.lastCleanTime = 0;
        // The floating windows are overlay windows, which need this permission.
        shadowOf(app).grantPermissions("android.permission.SYSTEM_ALERT_WINDOW");
    }

    public static void setStatic(Class<?> c, String field, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends the extra type to FloatingIntentService, as the app's screens do, and runs its hand-over. */
    public FloatingHarness command(int type) {
        Intent intent = new Intent(app, FloatingIntentService.class).putExtra("type", type);
        // handleIntent runs the intent service's work directly on the test thread.
        Robolectric.buildIntentService(FloatingIntentService.class, intent).create().handleIntent();
        // The intent service must have started FloatingService; this takes that intent off the
        // recorded queue.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(FloatingService.class.getName(), next.getComponent().getClassName());
        // Created once and reused, so later commands reach the same service and its windows.
        if (service == null) {
            service = Robolectric.buildService(FloatingService.class, next).create();
        }
        service.withIntent(next).startCommand(0, 1);
        // Lets delayed work posted by the command run before the test looks at windows.
        idle(600);
        return this;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Robolectric's shadow keeps the views added to the window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private View window(int id) {
        for (View v : windows()) {
            // The first window holding the id; null when no window does.
            if (v.findViewById(id) != null) return v;
        }
        return null;
    }

    /** The full-screen window that holds the circle menu. */
    public ViewGroup root() {
        return (ViewGroup) window(R.id.main_root_layout);
    }

    /** The small window of the bubble. */
    public View bubbleWindow() {
        return window(R.id.sub_minimized_btn);
    }

    public View bubble() {
        return bubbleWindow().findViewById(R.id.sub_minimized_btn);
    }

    public WindowManager.LayoutParams bubbleParams() {
        return (WindowManager.LayoutParams) bubbleWindow().getLayoutParams();
    }

    public int[] bubbleCenter() {
        WindowManager.LayoutParams p = bubbleParams();
        // Needs width and height in pixels; WRAP_CONTENT or MATCH_PARENT are negative and would
        // give a wrong centre. E.g. x=0, y=300, 120x120 gives (60,360).
        return new int[]{p.x + p.width / 2, p.y + p.height / 2};
    }

    public ViewGroup menu() {
        return root().findViewById(R.id.cmd_layout);
    }

    private long downTime;

    /** One touch event at screen point (x, y) given to the view, which sits at the screen's origin or reads raw points. */
    public void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Every event of a gesture carries the time of its DOWN.
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        // The same x and y serve as raw and local points; no offset is applied.
        MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // Returns the event to the pool after dispatch, so the view must not keep it.
        e.recycle();
    }

    public void tapBubble() {
        int[] c = bubbleCenter();
        touch(bubble(), MotionEvent.ACTION_DOWN, c[0], c[1]);
        idle(50);
        touch(bubble(), MotionEvent.ACTION_UP, c[0], c[1]);
        idle(1000);
    }

    /**
     * Holds the bubble holdMs, moves the finger to (x, y) in five steps of stepMs and lifts it
     * there; a slow drag rests a moment before the lift, so it is no fling.
     */
    public void dragBubble(int x, int y, long holdMs, long stepMs) {
        int steps = 5;
        int[] c = bubbleCenter();
        touch(bubble(), MotionEvent.ACTION_DOWN, c[0], c[1]);
        idle(holdMs);
        for (int i = 1; i <= steps; i++) {
            // Multiplying before dividing keeps integer steps exact and makes the last step land
            // on (x,y); e.g. from x=60 to 500 the first step is 60+440*1/5=148.
            touch(bubble(), MotionEvent.ACTION_MOVE, c[0] + (x - c[0]) * i / steps, c[1] + (y - c[1]) * i / steps);
            idle(stepMs);
        }
        // Slow drags rest 200 ms and repeat the last point, so the speed at the lift is near zero.
        if (stepMs >= 50) {
            idle(200);
            touch(bubble(), MotionEvent.ACTION_MOVE, x, y);
        }
        touch(bubble(), MotionEvent.ACTION_UP, x, y);
        idle(1000);
    }

    /** The circle-menu item whose stored data (action id, or class name for an app) matches. */
    public View item(String data) {
        ViewGroup menu = menu();
        // Child 0 is skipped here and in itemAt, where item i is child i+1.
        for (int i = 1; i < menu.getChildCount(); i++) {
            View button = menu.getChildAt(i).findViewById(R.id.item_btn);
            Object tag = button.getTag();
            // Matches either the action data or an app's class name.
            if (tag instanceof LaunchCategory && (data.equals(((LaunchCategory) tag).data)
                    || data.equals(((LaunchCategory) tag).className))) {
                return button;
            }
        }
        return null;
    }

    /** The button of the menu's item at index i (0 is the main item). */
    public View itemAt(int i) {
        return menu().getChildAt(i + 1).findViewById(R.id.item_btn);
    }

    /** The centre of a view in screen points (the root window covers the screen from its corner). */
    public static int[] center(View v) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        // Window coordinates equal screen points only because the root window starts at the
        // screen's corner.
        return new int[]{p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2};
    }

    /** Opens the menu with a tap and clicks the item as the user would. */
    public View click(String data) {
        tapBubble();
        View button = item(data);
        assertNotNull("no item " + data, button);
        // performClick runs the click listener directly, without touch dispatch.
        button.performClick();
        idle(1000);
        return button;
    }

    public Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
