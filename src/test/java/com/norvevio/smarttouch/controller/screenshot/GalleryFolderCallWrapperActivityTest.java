package com.norvevio.smarttouch.controller.screenshot;

import android.content.Intent;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Without a picture's uri the wrapper opens the screenshot folder, once, or says it is missing. */
@RunWith(RobolectricTestRunner.class)
public class GalleryFolderCallWrapperActivityTest {

    @Test
    public void withoutAPictureTheFolderIsOpenedOnce() throws Exception {
        File folder = new File(FileUtils.getMoviesPath());
        folder.mkdirs();
        new File(folder, "MyScreen_1.png").createNewFile();

        GalleryFolderCallWrapperActivity activity = Robolectric.buildActivity(GalleryFolderCallWrapperActivity.class).setup().get();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent folderIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, folderIntent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyFolderIsReportedNotFound() {
        new File(FileUtils.getMoviesPath()).mkdirs();

        GalleryFolderCallWrapperActivity activity = Robolectric.buildActivity(GalleryFolderCallWrapperActivity.class).setup().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.ST_POP_UNABLE_TO_FIND_ITEM_ABB), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
