/*
 * Checks that AppDatabase.removeAtPosition removes a slot together with its app row and does
 * nothing for a slot that holds nothing. A new database is opened after each reset.
 */
package com.norvevio.smarttouch.epanel.edge;

import static com.norvevio.smarttouch.epanel.PanelTestSupport.app;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.ctx;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.rows;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.storeApp;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.stored;
import static org.junit.Assert.assertEquals;

import android.content.ComponentName;

import com.norvevio.smarttouch.epanel.PanelTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    private AppDatabase db;
    private ComponentName alpha;
    private ComponentName beta;

    @Before
    public void setUp() {
        PanelTestSupport.reset();
        db = AppDatabase.getInstance(ctx());
        alpha = app("Alpha");
        beta = app("Beta");
    }

    @Test
    public void removingAnAppSlotDeletesItsAppRowAndAnEmptySlotNothing() {
        storeApp(5, alpha);
        storeApp(6, beta);

        // Slot 7 was never stored; both app rows must survive this call.
        db.removeAtPosition(7);
        assertEquals(2, rows("apps"));
        // Removing slot 5 must drop Alpha's position and its app row, leaving only Beta.
        db.removeAtPosition(5);

        assertEquals("{6=Beta}", stored());
        assertEquals(1, rows("apps"));
    }
}
