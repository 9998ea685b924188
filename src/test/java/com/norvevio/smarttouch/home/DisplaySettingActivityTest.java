/*
 * Robolectric tests of the display settings screen, opened each time from its home screen row with
 * the intent that row sends. The tests drive the real views: seek bars get touch events, rows and
 * dialog items get clicks, and picker, camera and crop answers are fed back through the activity
 * shadow. Saved values are checked by dropping the singletons and reading FloatingConfig afresh.
 * Each checked change is expected to start FloatingIntentService with type 1005 once, read through
 * serviceTypes. The custom icon tests follow the gallery, camera and delete choices through the
 * crop to the file and the image shown.
 */
package com.norvevio.smarttouch.home;

import static com.norvevio.smarttouch.home.HomeScreens.serviceTypes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.STApplication;
import com.norvevio.smarttouch.constants.FloatingConfig;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DisplaySettingActivityTest {
    /**
     * A fresh screen for each test, built in setUp.
     */
    private DisplaySettingActivity screen;
    /**
     * The file the app keeps its custom icon in; the crop output and the delete test both point at
     * it.
     */
    private File iconFile;

    @Before
    public void setUp() throws Exception {
        HomeScreens.resetSingletons();
        screen = HomeScreens.open(R.id.main_display_container, DisplaySettingActivity.class).get();
        iconFile = STApplication.getInstance().getCustomIconFile();
        // Discards the first activity start the screen recorded while opening, if any, so later
        // getNextStartedActivity calls return only starts the test causes.
        shadowOf(screen).getNextStartedActivity();
        // Robolectric's legacy graphics decode even a missing file, so the screen shows and
        // announces a custom icon at start; only what follows counts.
        serviceTypes();
    }

    /** The settings as a newly started process reads them back from the preferences. */
    private static FloatingConfig stored() throws Exception {
        // Clearing the FloatingConfig instance forces getInstance to load from the preferences, so
        // a value held only in memory would not show up here.
        HomeScreens.resetSingletons();
        return FloatingConfig.getInstance();
    }

    /**
     * Sends a DOWN and, 50 ms later, an UP at x on the view's vertical middle. A SeekBar jumps to
     * the touched spot on DOWN and ends tracking on UP, which is when the screen saves. Without
     * the UP only the progress would change.
     */
    private static void tap(View view, float x) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState, in that order.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Writes a solid red PNG of the given size, so a decoder finds real pixels of known
     * dimensions.
     */
    private static void writePicture(File file, int width, int height) throws Exception {
        // The icon's folder may not exist yet in a fresh test directory.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Opens the custom icon dialog and picks an item by position. The tests use 0 for the gallery,
     * 1 for the camera and 2 for delete.
     */
    private void chooseCustomIconSource(int which) {
        screen.findViewById(R.id.ll_custom_icon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
    }

    /** The crop tool writes the square to the output it was given and answers OK. */
    private void cropAnswers(Intent crop, Uri source) throws Exception {
        // The crop must be the library's CropImageActivity, declared in the manifest so the
        // package manager resolves it.
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertNotNull(screen.getPackageManager().resolveActivity(crop, 0));
        assertEquals(source, crop.getData());
        assertEquals(Uri.fromFile(iconFile), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A square aspect with a 600 by 600 upper bound.
        assertEquals(Arrays.asList(1, 1, 600, 600), Arrays.asList(crop.getIntExtra("aspect_x", 0),
                crop.getIntExtra("aspect_y", 0), crop.getIntExtra("max_x", 0), crop.getIntExtra("max_y", 0)));
        // Stands in for the crop by leaving an 800 by 800 picture at the output.
        // assertRoundIconShown then expects a width of 600, so the screen must shrink whatever the
        // crop left.
        writePicture(iconFile, 800, 800);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    private void assertRoundIconShown() {
        Bitmap saved = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
        assertEquals(600, saved.getWidth());
        // A RippleDrawable in the icon view means the screen built its own drawable from the saved
        // picture rather than leaving a plain bitmap.
        assertTrue(((ImageView) screen.findViewById(R.id.custom_icon_imv)).getDrawable() instanceof RippleDrawable);
        assertEquals(Collections.singletonList(1005), serviceTypes());
    }

    @Test
    public void seekBarsShowTheStoredLookAndSaveItOnRelease() throws Exception {
        SeekBar size = screen.findViewById(R.id.sb_touch_size);
        SeekBar alpha = screen.findViewById(R.id.sb_touch_alpha);
        SeekBar dim = screen.findViewById(R.id.sb_bg_dim);
        // Progress as loaded from the stored settings of a fresh install.
        assertEquals(Arrays.asList(11, 20, 7), Arrays.asList(size.getProgress(), alpha.getProgress(), dim.getProgress()));

        // Tapping at the full width moves size and alpha to their maximum; tapping at 0 moves dim
        // to its minimum.
        tap(size, size.getWidth());
        tap(alpha, alpha.getWidth());
        tap(dim, 0);

        assertEquals(Arrays.asList(1005, 1005, 1005), serviceTypes());
        FloatingConfig config = stored();
        // The values read back after the maximum or minimum taps: touch size 80, alpha 100 and dim
        // 0.
        assertEquals(80, config.getTouchSize());
        assertEquals(100, config.getTouchAlpha());
        assertEquals(0f, config.getDimAmount(), 0f);
    }

    @Test
    public void iconGridSavesThePickedIcon() throws Exception {
        screen.findViewById(R.id.ll_icon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.gridView);
        assertEquals(HomeIcons.icons.length, grid.getAdapter().getCount());

        // Position 5 is passed as both the position and the id, and the saved icon index must
        // equal it.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);

        // Picking an icon also closes the grid dialog.
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList(1005), serviceTypes());
        assertEquals(5, stored().getTouchIcon());
    }

    @Test
    public void galleryPictureGoesThroughTheCropAndBecomesTheRoundIcon() throws Exception {
        chooseCustomIconSource(0);
        // The first start after choosing the gallery is the content picker for any image type.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri picture = Uri.parse("content://media/external/images/media/7");
        // Delivers the picked picture as the picker's result data, which should lead straight to
        // the crop.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        cropAnswers(shadowOf(screen).getNextStartedActivity(), picture);

        assertRoundIconShown();
    }

    @Test
    public void cameraPictureIsCroppedInPlace() throws Exception {
        chooseCustomIconSource(1);
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera gets a content URI, not a file URI, with the icon file's name as its last
        // segment, so the photo lands in the icon file.
        assertEquals("content", output.getScheme());
        assertEquals(iconFile.getName(), output.getLastPathSegment());

        // A non-square 1200 by 900 photo, to check that the crop still asks for the square output.
        writePicture(iconFile, 1200, 900);
        // The camera's result carries no data; the photo is already in the icon file.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        // The crop reads from and writes to the same icon file.
        cropAnswers(shadowOf(screen).getNextStartedActivity(), Uri.fromFile(iconFile));

        assertRoundIconShown();
    }

    @Test
    public void cameraPhotoThatCannotBeDecodedStillGoesToTheCrop() throws Exception {
        // as a device's decoder, which gives no bitmap for a file without a picture
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Picks the camera, the same path as the previous test, with the decoder now strict.
        chooseCustomIconSource(1);
        Intent capture = shadowOf(screen).getNextStartedActivity();
        iconFile.getParentFile().mkdirs();
        // the camera answers OK but leaves a file with no picture in it
        new FileOutputStream(iconFile).close();

        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = shadowOf(screen).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // Even with nothing decodable in the file, the screen passes the icon file to the crop
        // instead of stopping.
        assertEquals(Uri.fromFile(iconFile), crop.getData());
    }

    @Test
    public void deleteRemovesTheCustomIcon() throws Exception {
        // Creates an icon file first, so the delete has something to remove.
        writePicture(iconFile, 100, 100);

        chooseCustomIconSource(2);

        assertFalse(iconFile.exists());
        assertEquals(Collections.singletonList(1005), serviceTypes());
    }

    @Test
    public void switchesSaveThroughFloatingConfig() throws Exception {
        // Switches to icon mode; the custom icon row replaces the built-in icon row.
        screen.findViewById(R.id.ic_mode_switch_container).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_custom_icon).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_icon).getVisibility());
        screen.findViewById(R.id.switch_show_setting_btn).performClick();
        screen.findViewById(R.id.switch_show_add_action).performClick();
        // Each click toggles its switch, and the values read back below show where the four
        // settings ended up.
        screen.findViewById(R.id.switch_animation_enable).performClick();

        assertEquals(Arrays.asList(1005, 1005, 1005), serviceTypes());
        FloatingConfig config = stored();
        assertTrue(config.isIconMode());
        assertTrue(config.isSettingOn());
        assertFalse(config.isAddActionOn());
        assertFalse(config.isAnimationOn());
    }

    @Test
    public void backAndUpFinishTheScreen() {
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // The first screen is already finishing, so the up-button check needs a second instance.
        DisplaySettingActivity again = HomeScreens.open(R.id.main_display_container, DisplaySettingActivity.class).get();
        Toolbar toolbar = again.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar. The navigation (up) button is one of
        // them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Runs whatever the click posted to the main looper before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }
}
