/*
 * Checks how ShortcutList keeps its shortcut entries in preferences through PrefsUtils: the
 * default list written on a first run, a cap on how many entries read back, and the move of older
 * per-slot keys into the list form.
 */
package com.norvevio.smarttouch.constants;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norvevio.smarttouch.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShortcutListTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunStoresTheDefaultListAndReadsBackWhatIsSet() {
        ShortcutList list = new ShortcutList(context);
        // With nothing stored, the list comes back as seven default entries.
        assertEquals(Arrays.asList("1;;;;1", "1;;;;2", "1;;;;3", "1;;;;4", "1;;;;5", "1;;;;6", "1;;;;7"),
                list.getShortcuts());

        ArrayList<String> items = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            items.add("1;;;;" + i);
        }
        list.setShortcuts(items);
        // Twenty entries are set, but a fresh instance reads back only the first fifteen, so the
        // stored list holds at most fifteen.
        assertEquals(items.subList(0, 15), new ShortcutList(context).getShortcuts());
    }

    @Test
    public void oldPerSlotSettingsAreMigrated() {
        PrefsUtils.putInt(context, "KEY_FLOATING_ACTION_1", 9);
        PrefsUtils.putInt(context, "KEY_FLOATING_ACTION_2", 23);
        PrefsUtils.putString(context, "KEY_FLOATING_ACTION_APP_2", "com.example;com.example.Main;x");
        PrefsUtils.putInt(context, "KEY_FLOATING_ACTION_3", 23);

        ArrayList<String> items = new ShortcutList(context).getShortcuts();

        // Slot 1 becomes an entry for 9. Slot 2's value, stored with an app string, becomes an
        // entry starting with 0 that is built from that string. Slot 3 has the same value but no
        // string and leaves no entry. That leaves six entries, with slots 4 to 7 keeping their
        // defaults.
        assertEquals(Arrays.asList("1;;;;9", "0;com.example;com.example.Main;x;null", "1;;;;4", "1;;;;5",
                "1;;;;6", "1;;;;7"), items);
        // The migration removes the old keys, so this read falls back to -1.
        assertEquals(-1, PrefsUtils.getInt(context, "KEY_FLOATING_ACTION_1", -1));
    }
}
