/*
 * Builds the Robolectric world the edge-panel tests run in. It clears the panel singletons,
 * installs launcher apps, writes panel rows straight through AppDatabase and reads them back as
 * one short string. It also replays a drag through the activity window the way the system delivers
 * one, using the clip data that the last drag left behind. Tests call reset first, then install
 * apps and store rows, and only then open screens or stores that read them. The main looper is
 * advanced only by idle and waitFor, so posted UI work runs only when a helper moves the clock.
 */
package com.norvevio.smarttouch.epanel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;

import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.epanel.edge.AppDatabase;
import com.norvevio.smarttouch.epanel.edge.AppItem;
import com.norvevio.smarttouch.epanel.edge.FolderItem;
import com.norvevio.smarttouch.epanel.edge.PanelItem;
import com.norvevio.smarttouch.epanel.edge.PanelItemStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/** Test helpers for the edge panel: installed apps, stored rows, and drags as the system sends them. */
public final class PanelTestSupport {
    private PanelTestSupport() {
    }

    public static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the singletons of the last test, as a new process would. */
    public static void reset() {
        // The open database is closed before its field is cleared, so the next getInstance cannot
        // hand back an object or connection left by an earlier test.
        AppDatabase db = ReflectionHelpers.getStaticField(AppDatabase.class, "instance");
        if (db != null) {
            db.close();
        }
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(PanelItemStore.class, "instance", null);
        ReflectionHelpers.setStaticField(FloatingConfig.class, "instance", null);
    }

    /** Installs a launcher app labelled with the name. */
    public static ComponentName app(String label) {
        // Package and activity come from the label, e.g. "Alpha" gives
        // com.example.alpha/com.example.alpha.Main. Two labels that differ only in case would
        // collide.
        String pkg = "com.example." + label.toLowerCase();
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        // The label is set on the activity info so that getLabel reads it back rather than a class
        // name.
        shadowOf(ctx().getPackageManager()).addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        // A MAIN/LAUNCHER filter is what makes the activity turn up among the launchable apps the
        // settings screen lists.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(ctx().getPackageManager()).addIntentFilterForActivity(cn, filter);
        } catch (Exception e) {
            // addIntentFilterForActivity declares a checked exception; it is rethrown so that a
            // test fails at once instead of going on without the app.
            throw new AssertionError(e);
        }
        return cn;
    }

    public static String key(ComponentName cn) {
        return "0@" + cn.flattenToString();
    }

    public static void storeApp(int pos, ComponentName cn) {
        AppDatabase.getInstance(ctx()).addSingleItem(pos, 0, key(cn));
    }

    public static void storeFolder(int pos, String label, int color, ComponentName... apps) {
        AppDatabase db = AppDatabase.getInstance(ctx());
        // The long row ids are narrowed to int because the folder methods take int ids.
        int folderId = (int) db.addFolder(label, color);
        for (ComponentName cn : apps) {
            // Each app gets its own app row, which is then linked to the folder, so one folder
            // adds one folder row and one link row per app.
            db.addAppToFolder(folderId, (int) db.addApp(key(cn)));
        }
        // The first argument is the type that stored reads back: 0 loads an AppItem, and any other
        // value loads a FolderItem.
        db.addPosition(1, folderId, pos);
    }

    /** The stored panel read back through AppDatabase, e.g. "{5=Alpha, 6=Work#1[Beta, Gamma]}". */
    public static String stored() {
        AppDatabase db = AppDatabase.getInstance(ctx());
        // A TreeMap sorts the slots by position, so the string does not depend on the order of the
        // cursor's rows.
        TreeMap<Integer, String> slots = new TreeMap<>();
        // try-with-resources closes the cursor even when loading an item throws.
        try (Cursor c = db.getPositions()) {
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex("id_by_type"));
                PanelItem item = c.getInt(c.getColumnIndex("type")) == 0
                        ? AppItem.loadFromDatabase(ctx(), id, db) : FolderItem.loadFromDatabase(ctx(), id, db);
                slots.put(c.getInt(c.getColumnIndex("pos")), describe(item));
            }
        }
        return slots.toString();
    }

    public static String describe(PanelItem item) {
        if (item instanceof FolderItem) {
            FolderItem folder = (FolderItem) item;
            ArrayList<String> labels = new ArrayList<>();
            // resolveItems turns the folder's keys back into items, so an uninstalled app's key
            // only shows up if it still resolves.
            for (PanelItem app : FolderItem.resolveItems(ctx(), folder.getAppKeys())) {
                labels.add(app.getLabel(ctx(), false));
            }
            // E.g. title "Work", colour 1 and apps Beta and Gamma give "Work#1[Beta, Gamma]". A
            // folder with an empty title shows as "#0[...]".
            return folder.getTitle() + "#" + folder.getColor() + labels;
        }
        // An item that could not be loaded appears as the text "null" in the map.
        return item == null ? null : item.getLabel(ctx(), false);
    }

    public static long rows(String table) {
        // Counts every row of the table in the panel's own database file.
        return DatabaseUtils.queryNumEntries(AppDatabase.getInstance(ctx()).getReadableDatabase(), table);
    }

    /** Sends a drag event over the middle of the view (or at 0,0) to the activity's window. */
    public static void drag(Activity activity, View over, int action) {
        drag(activity, centre(over), action);
    }

    private static float[] centre(View view) {
        if (view == null) {
            // A null view is read as the window origin, (0, 0).
            return new float[2];
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates plus half the size; e.g. a view at (100, 40) sized 80x60 gives (140,
        // 70).
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private static void drag(Activity activity, float[] point, int action) {
        // The clip is the one the shadow window manager recorded when the long press started a
        // drag. Each event carries it, so listeners can read it on every action.
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(point[0]).setY(point[1])
                .setClipData(clip).setClipDescription(clip == null ? null : clip.getDescription()).build();
        // Dispatching through ViewRootImpl sends the event down the view tree the way a real drag
        // would arrive.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchDragEvent(event);
        // Runs the work that the listeners posted with no delay before the next event is sent.
        idle(0);
    }

    /** Long-presses the view, holds it over the target until the others have made room, drops it there. */
    public static void dragAndDrop(Activity activity, View source, View target) {
        // If the long press starts no drag there is no clip to replay, so the helper fails at
        // once.
        if (!source.performLongClick()) {
            throw new AssertionError("no drag started");
        }
        float[] point = centre(target);
        drag(activity, (View) null, DragEvent.ACTION_DRAG_STARTED);
        drag(activity, point, DragEvent.ACTION_DRAG_LOCATION);
        // Lets delayed work run while the pointer rests over the target, before the drop.
        idle(1000);
        drag(activity, point, DragEvent.ACTION_DROP);
        drag(activity, (View) null, DragEvent.ACTION_DRAG_ENDED);
        // Gives the drop and the end of the drag time to finish their posted and animated work.
        idle(1000);
    }

    public static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds of real time; the looper clock alone cannot end the wait.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass runs 10 ms of looper time and then sleeps 5 ms of real time. Work on other
            // threads can then finish and post its result back to the main thread.
            idle(10);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
