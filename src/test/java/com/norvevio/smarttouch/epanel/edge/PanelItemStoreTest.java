/*
 * Checks PanelItemStore.reorderItems against both its in-memory items and the database. Rows are
 * stored first, then loadItems reads them into the store, and then a slot mapping is applied.
 * items() prints the store in the same "{slot=label}" form that stored() uses for the tables.
 */
package com.norvevio.smarttouch.epanel.edge;

import static com.norvevio.smarttouch.epanel.PanelTestSupport.app;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.describe;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.storeApp;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.stored;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.util.SparseArray;

import com.norvevio.smarttouch.epanel.PanelTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PanelItemStoreTest {
    private PanelItemStore store;

    @Before
    public void setUp() {
        PanelTestSupport.reset();
        store = PanelItemStore.getInstance();
    }

    /**
     * Copies the sparse array into a TreeMap so the result is sorted by slot and can be compared
     * with stored().
     */
    private String items() {
        TreeMap<Integer, String> items = new TreeMap<>();
        SparseArray<PanelItem> all = store.getItems();
        for (int i = 0; i < all.size(); i++) {
            items.put(all.keyAt(i), describe(all.valueAt(i)));
        }
        return items.toString();
    }

    @Test
    public void reorderingKeepsTheItemsThatDidNotMove() {
        storeApp(5, app("Alpha"));
        storeApp(6, app("Beta"));
        storeApp(7, app("Gamma"));
        store.loadItems(true);
        Bundle from = new Bundle();
        for (int slot = 0; slot < 10; slot++) {
            // Slots 0 to 4, 8 and 9 are empty and get -1; slots 5 to 7 map to themselves.
            from.putInt(Integer.toString(slot), slot < 5 || slot > 7 ? -1 : slot);
        }
        // Going by the expected result, each key is a target slot and its value is the slot whose
        // item moves there. Slot 5 takes Beta from 6, slot 6 takes Alpha from 5, and Gamma stays
        // at 7.
        from.putInt("5", 6);
        from.putInt("6", 5);

        store.reorderItems(from);

        assertEquals("{5=Beta, 6=Alpha, 7=Gamma}", items());
        assertEquals("{5=Beta, 6=Alpha, 7=Gamma}", stored());
    }
}
