/*
 * Drives the action-settings screen in Robolectric and checks what it persists through
 * ShortcutList. Each test resets the HomeScreens singletons and may seed stored shortcuts. It then
 * opens the screen and works either the three picker tabs (base actions, applications, shortcut
 * creators) or the preview list of chosen actions. Picker taps add or remove entries, delete
 * badges remove them, and long-press drags reorder them. After each step the main looper is idled
 * so posted work lands before the stored list, the preview row count and the toolbar count are
 * read. Apps and shortcut creators come from activities registered on the shadow package manager
 * before opening.
 */
package com.norvevio.smarttouch.home.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.ShortcutAction;
import com.norvevio.smarttouch.constants.ShortcutList;
import com.norvevio.smarttouch.home.HomeScreens;
import com.norvevio.smarttouch.home.actions.dnd.DndListView;
import com.norvevio.smarttouch.home.actions.fm.AppActionFragment;
import com.norvevio.smarttouch.home.actions.fm.BaseActionFragment;
import com.norvevio.smarttouch.home.actions.fm.ShortcutActionFragment;
import com.norvevio.smarttouch.model.action.LaunchCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionSettingsActivityTest {
    /**
     * The list the tests expect to be stored when open() runs with nothing seeded, in the order
     * the preview rows show it.
     */
    private static final List<String> DEFAULT = Arrays.asList(
            "1;;;;1", "1;;;;2", "1;;;;3", "1;;;;4", "1;;;;5", "1;;;;6", "1;;;;7");

    private final Application app = RuntimeEnvironment.getApplication();
    private ActionSettingsActivity screen;

    @Before
    public void setUp() throws Exception {
        // Clears state held by HomeScreens, so each test starts from its own seeded or default
        // shortcut list.
        HomeScreens.resetSingletons();
    }

    private void open() {
        // Opens the activity into the actions container, then idles once so the fragments and
        // their views exist before tests look them up.
        screen = HomeScreens.open(R.id.main_actions_container, ActionSettingsActivity.class).get();
        idle(0);
    }

    /**
     * idleFor advances the paused main looper's clock, so delayed messages such as long-press
     * timeouts and drop animations run; 0 runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the list through a new ShortcutList on each call, so every assertion sees the latest
     * persisted state.
     */
    private List<String> stored() {
        return new ShortcutList(app).getShortcuts();
    }

    /**
     * Returns the grid of the first fragment of the given class that already has a view. Fragments
     * without a view are skipped, and if none matches the test fails with the class name.
     */
    private GridView grid(Class<? extends Fragment> tab) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f) && f.getView() != null) {
                return f.getView().findViewById(R.id.gridView);
            }
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }

    /** Waits for a picker's loader, which works on a background thread. */
    private GridView loaded(Class<? extends Fragment> tab) throws InterruptedException {
        // Allows up to 1000 rounds of 10 ms real sleep plus 10 ms of looper time, about 10 s, so
        // the loader thread can finish and its result can be delivered on the main thread. The
        // grid is looked up again each round; if it stays empty, the empty grid is returned and
        // the caller's count check fails.
        for (int i = 0; i < 1000 && grid(tab).getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            idle(10);
        }
        return grid(tab);
    }

    private static void tapItem(GridView grid, int position) {
        // Clicks a freshly built item view rather than a laid-out child, so positions that are off
        // screen can be tapped too. It then idles so the resulting change is applied.
        grid.getAdapter().getView(position, null, grid).performClick();
        idle(0);
    }

    /**
     * The base grid has one cell per ShortcutAction.values() entry with the first one labelled
     * Back, so an action's index in that array is its grid position; baseActionPosition(9) is the
     * index of ShortcutAction.fromId(9).
     */
    private int baseActionPosition(int actionId) {
        List<ShortcutAction> all = Arrays.asList(ShortcutAction.values());
        return all.indexOf(ShortcutAction.fromId(actionId));
    }

    private ListView preview() {
        return screen.findViewById(R.id.settings_preview_list);
    }

    /**
     * Registers a fake activity for the given action and optional category, so it appears in the
     * Application picker (MAIN with LAUNCHER) or the Shortcut picker (CREATE_SHORTCUT with no
     * category).
     */
    private void addActivity(String pkg, String label, String action, String category) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".Main";
        info.nonLocalizedLabel = label;
        info.icon = R.drawable.st_touch_icon_1;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(action);
        if (category != null) {
            filter.addCategory(category);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, info.name), filter);
        // The icon id belongs to this app's resources, so the fake package is mapped to the app's
        // resources for its icon to load.
        ShadowPackageManager.resources.put(pkg, app.getResources());
    }

    private static String label(GridView grid, int position) {
        View item = grid.getAdapter().getView(position, null, grid);
        return ((TextView) item.findViewById(R.id.textView)).getText().toString();
    }

    private GridView openWithPickers() throws Exception {
        // One launcher app and one shortcut creator give each of those pickers exactly one item.
        addActivity("com.example.mail", "Mail", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        addActivity("com.example.contacts", "Direct call", Intent.ACTION_CREATE_SHORTCUT, null);
        open();
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(2).select();
        idle(0);
        loaded(ShortcutActionFragment.class);
        return loaded(AppActionFragment.class);
    }

    @Test
    public void threeTabsLoadTheirPickers() throws Exception {
        GridView apps = openWithPickers();
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        assertEquals(Arrays.asList("Base Action", "Application", "Shortcut"), Arrays.asList(
                tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString(),
                tabs.getTabAt(2).getText().toString()));

        GridView base = grid(BaseActionFragment.class);
        assertEquals(ShortcutAction.values().length, base.getAdapter().getCount());
        assertEquals(screen.getString(R.string.ST_BODY_BACK), label(base, 0));
        assertEquals("Mail", label(apps, 0));
        assertEquals(1, apps.getAdapter().getCount());
        GridView shortcuts = grid(ShortcutActionFragment.class);
        assertEquals(1, shortcuts.getAdapter().getCount());
        assertEquals("Direct call", label(shortcuts, 0));

        // The preview shows one row more than there are stored actions, here 7 + 1 = 8, and the
        // toolbar title carries the stored count in parentheses.
        assertEquals(DEFAULT.size() + 1, preview().getAdapter().getCount());
        assertEquals(screen.getString(R.string.str_select_action) + "(7)",
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void tapAddsAnActionOrAppAndTapAgainRemovesIt() throws Exception {
        GridView apps = openWithPickers();
        GridView base = grid(BaseActionFragment.class);
        int location = baseActionPosition(9);

        // The two taps append in tap order: base action 9 as "1;;;;9", then the Mail app as a "0;"
        // entry holding its package and activity class name.
        tapItem(base, location);
        tapItem(apps, 0);
        List<String> added = new ArrayList<>(DEFAULT);
        added.add("1;;;;9");
        added.add("0;com.example.mail;com.example.mail.Main;A;null");
        assertEquals(added, stored());
        assertEquals(added.size() + 1, preview().getAdapter().getCount());
        // A base action that is already chosen is drawn at alpha 0.3 in its picker.
        assertEquals(0.3f, base.getAdapter().getView(location, null, base).findViewById(R.id.textView).getAlpha(), 0f);

        // Tapping the same action again removes only its entry, and the title count drops from 9
        // to 8.
        tapItem(base, location);
        added.remove("1;;;;9");
        assertEquals(added, stored());
        assertEquals(screen.getString(R.string.str_select_action) + "(8)",
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void createdShortcutBecomesAnAction() throws Exception {
        openWithPickers();

        // Tapping a shortcut creator starts its activity for a result with ACTION_CREATE_SHORTCUT.
        tapItem(grid(ShortcutActionFragment.class), 0);
        Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, create.getAction());
        assertEquals("com.example.contacts.Main", create.getComponent().getClassName());
        // The result a creator app returns: a name, the intent to run (here a dial of tel:123),
        // and an icon resource.
        Intent made = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Ann")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(app, R.drawable.st_touch_icon_2));
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, made);
        idle(0);

        List<String> actions = stored();
        assertEquals(DEFAULT.size() + 1, actions.size());
        // The created shortcut is appended after the seven defaults as a type-2 entry, and the
        // preview row at that index is labelled with the shortcut's name.
        assertTrue(actions.get(DEFAULT.size()).startsWith("2;null;null;null;"));
        assertEquals("Call Ann", ((LaunchCategory) preview().getAdapter().getItem(DEFAULT.size())).label);
    }

    @Test
    public void fifteenIsTheMostAndAnotherShowsTheToast() {
        // Seeds 15 entries, "1;;;;1" through "1;;;;15", which is the most the screen accepts.
        ArrayList<String> full = new ArrayList<>();
        for (int i = 1; i <= 15; i++) {
            full.add("1;;;;" + i);
        }
        new ShortcutList(app).setShortcuts(full);
        open();

        // At 15 stored entries the preview shows exactly 15 rows, so the extra row seen below the
        // maximum is absent here.
        assertEquals(15, preview().getAdapter().getCount());
        GridView base = grid(BaseActionFragment.class);

        // A 16th pick leaves the stored list unchanged and shows a toast that mentions the limit
        // of 15.
        tapItem(base, baseActionPosition(20));
        assertEquals(full, stored());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("15"));

        // Removing action 3 leaves 14 stored, yet the preview stays at 15 rows (14 entries plus
        // the extra row). The next pick then fits and is appended at index 14.
        tapItem(base, baseActionPosition(3));
        assertEquals(14, stored().size());
        assertEquals(15, preview().getAdapter().getCount());
        tapItem(base, baseActionPosition(20));
        assertEquals("1;;;;20", stored().get(14));
    }

    @Test
    public void deleteBadgeRemovesTheAction() {
        open();
        ListView list = preview();
        // The delete badge on the second preview row removes the second stored entry, "1;;;;2".
        list.getChildAt(1).findViewById(R.id.delete_badge_iv).performClick();
        idle(0);

        List<String> left = new ArrayList<>(DEFAULT);
        left.remove(1);
        assertEquals(left, stored());
    }

    @Test
    public void longPressAndDragReordersTheActions() {
        open();
        ListView list = preview();
        View first = list.getChildAt(0);
        // Drags from the middle of row 0 to the middle of row 2. Row 0's entry ends third, so
        // "1;;;;1" moves behind "1;;;;2" and "1;;;;3".
        float x = first.getWidth() / 2f;
        float from = first.getTop() + first.getHeight() / 2f;
        float to = list.getChildAt(2).getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();

        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        // Holding 300 ms past the long-press timeout starts the drag before the first move
        // arrives.
        idle(ViewConfiguration.getLongPressTimeout() + 300);
        for (int step = 1; step <= 10; step++) {
            // Ten evenly spaced moves, with 20 ms of looper time between them so the list can
            // follow each one.
            float y = from + (to - from) * step / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            idle(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        // A full second lets the drop finish and the new order be stored.
        idle(1000);

        assertEquals(Arrays.asList("1;;;;2", "1;;;;3", "1;;;;1", "1;;;;4", "1;;;;5", "1;;;;6", "1;;;;7"), stored());
    }

    /** Long-presses at (x, from), moves the finger to y = to in ten steps, holds it and lifts it. */
    private static void drag(ListView list, float x, float from, float to, long hold) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        idle(ViewConfiguration.getLongPressTimeout() + 300);
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 10, 0));
            idle(20);
        }
        idle(hold);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        idle(1000);
    }

    @Test
    public void holdingARowAtTheListsBottomScrollsItToTheLastPlace() {
        ArrayList<String> full = new ArrayList<>();
        for (int i = 1; i <= 15; i++) {
            full.add("1;;;;" + i);
        }
        new ShortcutList(app).setShortcuts(full);
        open();
        ListView list = preview();
        // With 15 rows at this screen size the last row is not visible, so reaching the last place
        // requires the list to scroll.
        assertTrue(list.getLastVisiblePosition() < 14);
        View first = list.getChildAt(0);

        // Drags row 0 to 2 px above the list's bottom edge and holds there for 5000 ms. The
        // dragged entry ends up in the last place.
        drag(list, first.getWidth() / 2f, first.getHeight() / 2f, list.getHeight() - 2, 5000);

        // Expected order: the first entry moved to the end, with the other 14 shifted up by one.
        full.add(full.remove(0));
        assertEquals(full, stored());
    }

    @Test
    public void aDragAfterOneWithASetBitmapFollowsItsOwnGrabPoint() {
        open();
        DndListView list = (DndListView) preview();
        View first = list.getChildAt(0);
        // Setting a drag bitmap before the first drag checks that the second drag is placed by its
        // own grab point rather than the first drag's.
        list.setDragItemBitmap(Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888));
        float x = first.getWidth() / 2f;
        // Two rows down, counting each row's divider.
        int rows = 2 * (first.getHeight() + list.getDividerHeight());

        // grabbed near its bottom, then the next first row near its top, each two rows down
        drag(list, x, first.getBottom() - 3, first.getBottom() - 3 + rows, 0);
        drag(list, x, first.getTop() + 3, first.getTop() + 3 + rows, 0);

        // The first drag turns 1,2,3 into 2,3,1. The second drag moves the new first row,
        // "1;;;;2", two rows down, giving 3,1,2.
        assertEquals(Arrays.asList("1;;;;3", "1;;;;1", "1;;;;2", "1;;;;4", "1;;;;5", "1;;;;6", "1;;;;7"), stored());
    }

    @Test
    public void backFinishesTheScreen() {
        open();
        // Back on this screen finishes the activity.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
