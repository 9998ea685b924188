/*
 * Tests the favourite-apps panel EPanelActivity against apps and folders put into its storage
 * through PanelTestSupport. Each test resets that storage, registers three apps, stores items in
 * numbered slots and opens the panel. It then checks the slot labels, what a tap or long-press
 * starts, and what storage holds after folder edits and drags. shown and stored both give a sorted
 * slot=label map, so the view and storage compare as one string.
 */
package com.norvevio.smarttouch.epanel;

import static com.norvevio.smarttouch.epanel.PanelTestSupport.app;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.ctx;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.drag;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.dragAndDrop;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.rows;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.storeApp;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.storeFolder;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.epanel.settings.PanelSettingsActivity;
import com.norvevio.smarttouch.epanel.view.FolderDialog;
import com.norvevio.smarttouch.epanel.view.PanelItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class EPanelActivityTest {
    private ComponentName alpha;
    private ComponentName beta;
    private ComponentName gamma;

    @Before
    public void setUp() {
        // Clears stored slots and settings, so nothing from an earlier test shows up.
        PanelTestSupport.reset();
        alpha = app("Alpha");
        beta = app("Beta");
        gamma = app("Gamma");
    }

    /** Opened as the circle menu's favourite-apps action opens it. */
    private EPanelActivity open() {
        Intent intent = new Intent(ctx(), EPanelActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(EPanelActivity.class, intent).setup().get();
    }

    private static PanelItemView slot(EPanelActivity panel, int index) {
        // A slot's index is its child index in the panel's GridLayout.
        return (PanelItemView) ((GridLayout) panel.findViewById(R.id.panel_layout)).getChildAt(index);
    }

    /** The labels the slots show, by slot. */
    private static String shown(EPanelActivity panel) {
        // The TreeMap keeps slots in ascending order so the string is stable, for example
        // {5=Alpha, 7=Work}. Empty labels are left out, and only slots 0 to 9 are read.
        TreeMap<Integer, CharSequence> labels = new TreeMap<>();
        for (int i = 0; i < 10; i++) {
            CharSequence label = ((TextView) slot(panel, i).findViewById(R.id.apps_label)).getText();
            if (label.length() > 0) {
                labels.put(i, label);
            }
        }
        return labels.toString();
    }

    private static FolderDialog openFolder(EPanelActivity panel, int index) {
        assertTrue(slot(panel, index).performClick());
        // The click shows a FolderDialog, which is picked up as the latest dialog.
        FolderDialog dialog = (FolderDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void opensOnTheSideTheCodeChoosesAndShowsTheStoredAppsAndFolders() {
        storeApp(5, alpha);
        storeFolder(7, "Work", 1, beta, gamma);

        FloatingConfig.getInstance().setLocation(0f, 0.5f); // button on the left: edge side 2
        EPanelActivity panel = open();
        View dock = panel.findViewById(R.id.epanel_layout);
        // With the button on the left edge, the panel docks to the right side.
        assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) dock.getLayoutParams()).gravity);
        assertEquals("{5=Alpha, 7=Work}", shown(panel));
        // An empty slot shows its add mark and a filled slot hides it.
        assertEquals(View.VISIBLE, slot(panel, 6).findViewById(R.id.apps_item_add).getVisibility());
        assertEquals(View.GONE, slot(panel, 5).findViewById(R.id.apps_item_add).getVisibility());
        // A tap on the background closes the panel.
        panel.findViewById(R.id.fl_backround).performClick();
        assertTrue(panel.isFinishing());

        FloatingConfig.getInstance().setLocation(1f, 0.5f);
        ctx().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("apps_col_num", 1).commit();
        panel = open();
        dock = panel.findViewById(R.id.epanel_layout);
        assertEquals(Gravity.LEFT, ((FrameLayout.LayoutParams) dock.getLayoutParams()).gravity);
        // With one column stored, slot 0 is hidden while slot 5 still shows.
        assertEquals(View.GONE, slot(panel, 0).getVisibility());
        assertEquals(View.VISIBLE, slot(panel, 5).getVisibility());
    }

    @Test
    public void aTapLaunchesTheApp() {
        storeApp(5, alpha);
        EPanelActivity panel = open();

        slot(panel, 5).performClick();

        Intent started = shadowOf(panel).getNextStartedActivity();
        assertEquals(alpha, started.getComponent());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        // The flags must be exactly NEW_TASK and RESET_TASK_IF_NEEDED, nothing more.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, started.getFlags());
    }

    @Test
    public void aTapOnAnEmptySlotOpensTheSettings() {
        EPanelActivity panel = open();

        slot(panel, 3).performClick();

        Intent started = shadowOf(panel).getNextStartedActivity();
        assertEquals(PanelSettingsActivity.class.getName(), started.getComponent().getClassName());
        // The settings open with CLEAR_TASK and NEW_TASK together.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void aFolderOpensAndLaunchesItsApps() {
        storeFolder(7, "Work", 1, beta, gamma);
        EPanelActivity panel = open();

        FolderDialog dialog = openFolder(panel, 7);
        GridView grid = dialog.findViewById(R.id.folder_grid_layout);
        // The folder holds its two apps in stored order, so position 1 is Gamma. Its delete mark
        // stays hidden.
        assertEquals(2, grid.getCount());
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("Gamma", ((TextView) second.findViewById(R.id.app_txt)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.delete).getVisibility());

        // Clicking an app in the folder launches it and dismisses the dialog.
        grid.performItemClick(second, 1, 1);

        assertEquals(gamma, shadowOf(panel).getNextStartedActivity().getComponent());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFolderIsRenamedAndRecolouredUpToThirtyCharacters() {
        storeFolder(7, "Work", 1, beta, gamma);
        EPanelActivity panel = open();

        FolderDialog dialog = openFolder(panel, 7);
        TextView name = dialog.findViewById(R.id.folder_name);
        name.setText("Games and more games, and more!!"); // 32 characters
        // 32 typed characters are cut to the first 30, and a toast names the limit of 30.
        assertEquals("Games and more games, and more", name.getText().toString());
        assertEquals(ctx().getString(R.string.max_characters_available, 30), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.folder_option_btn).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.folder_option_view).getVisibility());
        dialog.findViewById(R.id.folder_color_green).performClick();
        dialog.onBackPressed();

        assertFalse(dialog.isShowing());
        assertEquals("{7=Games and more games, and more}", shown(panel));
        // Storage keeps the new name, and the number after # changes from the 1 it was stored with
        // to 2 once green is picked.
        assertEquals("{7=Games and more games, and more#2[Beta, Gamma]}", stored());
    }

    @Test
    public void aRecolouredFolderIsOutlinedWithItsNewIconOnTheNextDrag() {
        storeFolder(7, "Work", 1, beta, gamma);
        EPanelActivity panel = open();
        View outline = slot(panel, 7).findViewById(R.id.drag_outline_view);
        // Dropping the folder on its own slot once sets the outline from the folder's current
        // icon, so there is a drawable to compare against.
        dragAndDrop(panel, slot(panel, 7), slot(panel, 7));
        Drawable blueOutline = outline.getBackground();

        FolderDialog dialog = openFolder(panel, 7);
        dialog.findViewById(R.id.folder_option_btn).performClick();
        dialog.findViewById(R.id.folder_color_green).performClick();
        dialog.onBackPressed();
        assertTrue(slot(panel, 7).performLongClick());

        // The long-press after the recolour sets a new outline drawable and does not reuse the old
        // one.
        assertNotSame(blueOutline, outline.getBackground());
        // Ends the drag that the long-press began, so no drag is left running.
        drag(panel, null, DragEvent.ACTION_DRAG_ENDED);
    }

    @Test
    public void aLongPressDragReordersAndTheOrderIsStored() {
        storeApp(5, alpha);
        storeApp(6, beta);
        storeApp(7, gamma);
        EPanelActivity panel = open();

        dragAndDrop(panel, slot(panel, 5), slot(panel, 7));

        // Dropping slot 5 onto slot 7 moves Alpha to 7 and shifts Beta and Gamma down one slot
        // each, in the view and in storage alike.
        assertEquals("{5=Beta, 6=Gamma, 7=Alpha}", shown(panel));
        assertEquals("{5=Beta, 6=Gamma, 7=Alpha}", stored());
        assertEquals(View.GONE, panel.findViewById(R.id.recyclebin).getVisibility());
    }

    @Test
    public void draggingOntoTheRecycleBinRemovesTheItemAndTheBinHidesAgain() {
        storeApp(5, alpha);
        storeFolder(6, "Work", 0, beta, gamma);
        EPanelActivity panel = open();
        View bin = panel.findViewById(R.id.recyclebin);

        assertTrue(slot(panel, 6).performLongClick());
        assertEquals(View.VISIBLE, bin.getVisibility());
        // The drag after the long-press runs in order: started, over the bin, dropped on it, then
        // ended.
        drag(panel, null, DragEvent.ACTION_DRAG_STARTED);
        drag(panel, bin, DragEvent.ACTION_DRAG_LOCATION);
        drag(panel, bin, DragEvent.ACTION_DROP);
        drag(panel, null, DragEvent.ACTION_DRAG_ENDED);
        // A second of main-looper time lets the bin hide again.
        PanelTestSupport.idle(1000);

        assertEquals(View.GONE, bin.getVisibility());
        assertEquals("{5=Alpha}", shown(panel));
        assertEquals("{5=Alpha}", stored());
        // Removing the folder deletes its own row and the rows of both of its apps.
        assertEquals(1, rows("apps"));
        assertEquals(0, rows("folder"));
        assertEquals(0, rows("app_in_folder"));
    }

    @Test
    public void noDragStartsOnASecureLockScreenOrAnEmptySlot() {
        storeApp(5, alpha);
        EPanelActivity panel = open();

        // A long-press on an empty slot starts no drag.
        assertFalse(slot(panel, 4).performLongClick());
        KeyguardManager keyguard = ctx().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        // On a secure, locked keyguard even a filled slot starts no drag, so the bin never shows.
        assertFalse(slot(panel, 5).performLongClick());

        assertEquals(View.GONE, panel.findViewById(R.id.recyclebin).getVisibility());
    }
}
