package com.norvevio.smarttouch.epanel.edge;

import static com.norvevio.smarttouch.epanel.PanelTestSupport.app;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.ctx;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.key;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.rows;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.storeApp;
import static com.norvevio.smarttouch.epanel.PanelTestSupport.storeFolder;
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

        db.removeAtPosition(7);
        assertEquals(2, rows("apps"));
        db.removeAtPosition(5);

        assertEquals("{6=Beta}", stored());
        assertEquals(1, rows("apps"));
    }

    @Test
    public void anUpgradeRecreatesAllFourTablesEmpty() {
        storeApp(5, alpha);
        storeFolder(6, "Work", 1, beta);

        db.onUpgrade(db.getWritableDatabase(), 1, 2);

        assertEquals(0, rows("apps") + rows("folder") + rows("app_in_folder") + rows("position"));
        storeFolder(6, "Work", 1, beta);
        assertEquals("{6=Work#1[Beta]}", stored());
    }

    @Test
    public void anAppAddedTwiceKeepsItsOneRow() {
        long id = db.addApp(key(alpha));

        assertEquals(id, db.addApp(key(alpha)));
        assertEquals(1, rows("apps"));
    }
}
