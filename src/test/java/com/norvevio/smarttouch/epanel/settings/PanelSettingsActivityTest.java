/*
 * Drives PanelSettingsActivity the way a user does and checks three views of the same panel. shown
 * reads the ten slots of the screen, available reads the app list, and stored reads the database
 * after close. Every test starts from reset with four launcher apps installed; some tests also
 * store rows before opening. open waits until the app list has loaded, and close runs pause, stop
 * and destroy before the database is checked, so the tests expect the saving to happen on the way
 * out.
 */
package com.norvevio.smarttouch.epanel.settings;

import static com.norvevio.smarttouch.epanel.PanelTestSupport.app;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.ctx;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.drag;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.dragAndDrop;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.rows;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.storeApp;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.storeFolder;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.stored;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.epanel.PanelTestSupport;
import com.norvevio.smarttouch.epanel.view.FolderDialog;
import com.norvevio.smarttouch.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PanelSettingsActivityTest {
    private ComponentName alpha;
    private ComponentName beta;
    private ComponentName gamma;
    private ComponentName delta;
    private ActivityController<PanelSettingsActivity> controller;

    @Before
    public void setUp() {
        PanelTestSupport.reset();
        alpha = app("Alpha");
        beta = app("Beta");
        gamma = app("Gamma");
        delta = app("Delta");
    }

    /** Opened as MainActivity's row opens it; waits until the launchable apps are listed. */
    private PanelSettingsActivity open(Intent intent) {
        // setup runs create, start and resume. The controller is kept so that close and later
        // lifecycle calls can use it.
        controller = Robolectric.buildActivity(PanelSettingsActivity.class, intent).setup();
        PanelSettingsActivity settings = controller.get();
        // The progress bar going away marks the end of the app listing; waitFor is used because
        // that listing may finish off the main thread.
        waitFor(() -> settings.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // Runs the work posted once the list is filled, such as laying out the grid.
        PanelTestSupport.idle(100);
        return settings;
    }

    private PanelSettingsActivity open() {
        return open(new Intent(ctx(), PanelSettingsActivity.class));
    }

    private void close() {
        controller.pause().stop().destroy();
    }

    private static View slot(PanelSettingsActivity settings, int index) {
        // The slots are the GridLayout's children in index order, 0 to 9.
        return ((GridLayout) settings.findViewById(R.id.selected_layout)).getChildAt(index);
    }

    /** The labels the slots show, by slot. */
    private static String shown(PanelSettingsActivity settings) {
        TreeMap<Integer, CharSequence> labels = new TreeMap<>();
        for (int i = 0; i < 10; i++) {
            CharSequence label = ((TextView) slot(settings, i).findViewById(R.id.label)).getText();
            // An empty slot has an empty label and is left out, so "{}" means the panel is empty.
            if (label.length() > 0) {
                labels.put(i, label);
            }
        }
        return labels.toString();
    }

    /** The example apps still offered in the list of apps. */
    private static String available(PanelSettingsActivity settings) {
        GridView grid = settings.findViewById(R.id.apps_edge_gridview);
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // Builds each cell from the adapter, not the laid-out children, so entries scrolled
            // out of view are counted as well.
            View cell = grid.getAdapter().getView(i, null, grid);
            String label = ((TextView) cell.findViewById(R.id.label)).getText().toString();
            // Other launcher entries are ignored; the labels come back in list order, which the
            // expectations give alphabetically.
            if (label.matches("Alpha|Beta|Gamma|Delta")) {
                labels.add(label);
            }
        }
        return labels.toString();
    }

    private static View cell(PanelSettingsActivity settings, String label) {
        // Lays out the grid first, because only views that are laid out can be found or dragged.
        PanelTestSupport.idle(100);
        GridView grid = settings.findViewById(R.id.apps_edge_gridview);
        // Only the visible children are searched, since a drag or a click needs a real view.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (label.contentEquals(((TextView) cell.findViewById(R.id.label)).getText())) {
                return cell;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    @Test
    public void opensFromTheHomeRowAndATapOrADragAddsAnApp() {
        // The overlay permission is reported as granted before the home screen's row is clicked.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.function_favorite_app_settings_container).performClick();
        PanelSettingsActivity settings = open(shadowOf(main).getNextStartedActivity());
        assertEquals("[Alpha, Beta, Delta, Gamma]", available(settings));

        // A tap is expected to put Beta in the first free slot, 5, and a drag puts Gamma exactly
        // where it is dropped, slot 8.
        cell(settings, "Beta").performClick();
        dragAndDrop(settings, cell(settings, "Gamma"), slot(settings, 8));

        assertEquals("{5=Beta, 8=Gamma}", shown(settings));
        assertEquals("[Alpha, Delta]", available(settings));
        close();
        assertEquals("{5=Beta, 8=Gamma}", stored());
    }

    @Test
    public void anAppDroppedOnAnAppMakesAFolderAndOnAFolderJoinsIt() {
        storeApp(5, alpha);
        PanelSettingsActivity settings = open();

        // Dropping Beta on Alpha makes a folder and opens its dialog, which back then dismisses.
        dragAndDrop(settings, cell(settings, "Beta"), slot(settings, 5));
        FolderDialog dialog = (FolderDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        dragAndDrop(settings, cell(settings, "Gamma"), slot(settings, 5));

        assertEquals("[Delta]", available(settings));
        close();
        // The new folder has an empty title and colour 0, and keeps the apps in the order they
        // joined.
        assertEquals("{5=#0[Alpha, Beta, Gamma]}", stored());
    }

    @Test
    public void aLongPressOnAnEmptySlotStartsNoReorderAndADragOutlinesTheSlotsNewIcon() {
        storeFolder(5, "Work", 1, beta, gamma);
        PanelSettingsActivity settings = open();
        View outline = slot(settings, 5).findViewById(R.id.drag_outline_view);
        // Dragging the folder onto its own slot captures the outline drawn for its two-app icon.
        dragAndDrop(settings, slot(settings, 5), slot(settings, 5));
        Drawable twoAppOutline = outline.getBackground();

        // The long press on the empty slot must be consumed, but per the test name it must start
        // no reorder.
        assertTrue(slot(settings, 7).performLongClick());
        dragAndDrop(settings, cell(settings, "Alpha"), slot(settings, 5));
        assertEquals("{5=Work}", shown(settings));
        assertTrue(slot(settings, 5).performLongClick());

        // After Alpha joins the folder, a new drag has to outline a different drawable, the
        // three-app icon.
        assertNotSame(twoAppOutline, outline.getBackground());
        // Ends the drag that the last long press started, with no drop, before closing.
        drag(settings, null, DragEvent.ACTION_DRAG_ENDED);
        close();
        assertEquals("{5=Work#1[Beta, Gamma, Alpha]}", stored());
    }

    @Test
    public void appsAreRemovedFromAFolderAndTheLastOneLeftUngroups() {
        storeFolder(5, "Work", 3, alpha, beta, gamma);
        PanelSettingsActivity settings = open();

        slot(settings, 5).performClick();
        FolderDialog dialog = (FolderDialog) ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.folder_grid_layout);
        // Index 0 is used both times because the list shifts: the first click deletes Alpha and
        // the second deletes Beta.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.delete).performClick();
        assertEquals(2, grid.getCount());
        assertTrue(dialog.isShowing());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.delete).performClick();

        // With one app left, the dialog closes and the folder turns back into that app. The folder
        // row is gone as well.
        assertFalse(dialog.isShowing());
        assertEquals("{5=Gamma}", shown(settings));
        assertEquals("[Alpha, Beta, Delta]", available(settings));
        close();
        assertEquals("{5=Gamma}", stored());
        assertEquals(0, rows("folder"));
    }

    @Test
    public void uninstalledAppsAndEmptyFoldersDropOutAndAOneAppFolderShowsAsItsApp() {
        // This component is never installed, so its key cannot resolve.
        ComponentName gone = new ComponentName("com.example.gone", "com.example.gone.Main");
        storeApp(4, gone);
        storeFolder(5, "Work", 2, alpha, gone);
        storeFolder(6, "Old", 0, gone);
        PanelSettingsActivity settings = open();

        // Slot 4 and the folder "Old" hold only the missing app and drop out; Work keeps only
        // Alpha and is shown as Alpha.
        assertEquals("{5=Alpha}", shown(settings));
        assertEquals(View.VISIBLE, slot(settings, 5).findViewById(R.id.delete).getVisibility());
        close();
        assertEquals("{5=Alpha}", stored());
        assertEquals(0, rows("folder"));
    }

    @Test
    public void theStoredSlotsShowAndTheDeleteButtonRemovesThem() {
        storeApp(5, alpha);
        storeFolder(6, "Work", 1, beta, gamma);
        PanelSettingsActivity settings = open();
        assertEquals("{5=Alpha, 6=Work}", shown(settings));
        assertEquals("[Delta]", available(settings));

        slot(settings, 5).findViewById(R.id.delete).performClick();
        slot(settings, 6).findViewById(R.id.delete).performClick();

        assertEquals("{}", shown(settings));
        assertEquals("[Alpha, Beta, Delta, Gamma]", available(settings));
        close();
        assertEquals("{}", stored());
        // Deleting both slots must leave no app, folder or link rows behind.
        assertEquals(0, rows("apps") + rows("folder") + rows("app_in_folder"));
    }

    @Test
    public void aDragReordersTheSlotsAndTheHoleTakesTheDraggedAppsPlace() {
        storeApp(2, alpha);
        storeApp(3, beta);
        storeApp(5, gamma);
        storeApp(6, delta);
        PanelSettingsActivity settings = open();

        // Delta moves from 6 to 2; Alpha and Beta shift to 3 and 4, and Gamma stays at 5. The hole
        // left at 6 takes the dragged app's place.
        dragAndDrop(settings, slot(settings, 6), slot(settings, 2));

        assertEquals("{2=Delta, 3=Alpha, 4=Beta, 5=Gamma}", shown(settings));
        close();
        assertEquals("{2=Delta, 3=Alpha, 4=Beta, 5=Gamma}", stored());
    }

    @Test
    public void aFullPanelTakesNoMoreApps() {
        for (int i = 0; i < 10; i++) {
            // App0 to App9 fill all ten slots; available ignores their labels.
            storeApp(i, app("App" + i));
        }
        PanelSettingsActivity settings = open();

        cell(settings, "Alpha").performClick();

        // The toast text is the maximum-apps string formatted with 10, and Alpha stays in the
        // list.
        assertEquals(ctx().getString(R.string.maximum_task_popup, 10), ShadowToast.getTextOfLatestToast());
        assertEquals("[Alpha, Beta, Delta, Gamma]", available(settings));
    }

    @Test
    public void closingWithOneColumnUsedKeepsOneColumnAndMovesTheFirstColumnsAppsToTheSecond() {
        storeApp(0, alpha);
        storeApp(1, beta);
        open();
        close();
        // Apps stored in slots 0 and 1 are expected at 5 and 6 after a close with only one column
        // in use.
        assertEquals("{5=Alpha, 6=Beta}", stored());
        assertEquals(1, ctx().getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("apps_col_num", 2));

        PanelSettingsActivity settings = open();
        // Pausing and resuming is expected to keep the one-column layout rather than reset it.
        controller.pause().resume();

        assertEquals(View.GONE, slot(settings, 0).getVisibility());
        // The default passed here is 2, so reading 1 shows that the value was actually written.
        assertEquals(1, ctx().getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("apps_col_num", 2));
    }
}
