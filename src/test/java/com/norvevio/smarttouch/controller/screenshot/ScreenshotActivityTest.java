/*
 * Exercises the screenshot path from the circle menu. FloatingMenu's screenshot action starts
 * ScreenshotActivity, which asks for capture consent. With consent, it grabs the screen image set
 * on ScreenCaptureStandIn, saves it as a PNG with a MediaStore row and posts a notification. Each
 * ending, good or bad, is checked to finish the activity and to bring the floating button back
 * through FloatingIntentService. Setup keeps a created FloatingService bound, lets overlays be
 * drawn and registers enough free storage; single tests then replace storage or file output to
 * force the failure endings.
 */
package com.norvevio.smarttouch.controller.screenshot;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.ShortcutAction;
import com.norvevio.smarttouch.floating.FloatingIntentService;
import com.norvevio.smarttouch.floating.FloatingMenu;
import com.norvevio.smarttouch.floating.FloatingService;
import com.norvevio.smarttouch.testing.LatestImageReaderShadow;
import com.norvevio.smarttouch.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import standin.ScreenCaptureStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LatestImageReaderShadow.class)
public class ScreenshotActivityTest {
    /**
     * One colour per screen half, so the saved picture is checked for the placement of its content
     * and not only for its size.
     */
    private static final int TOP = Color.rgb(200, 40, 90);
    private static final int BOTTOM = Color.rgb(20, 160, 240);

    private Application app;
    private FloatingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the floating service runs, as when the menu is shown; the capture binds it
        service = Robolectric.buildService(FloatingService.class).create().get();
        // The capture binds FloatingService. Returning this created service's own binder makes
        // that bind reach this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FloatingService.class), service.onBind(null));
        ScreenCaptureStandIn.setRunningServices(service);
        ShadowSettings.setCanDrawOverlays(true);
        // Registers one million blocks with half of them free. The low-storage test registers the
        // same path again with only 1000 free to make the capture refuse.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
    }

    /** Taps the circle menu's screenshot action; returns the activity it starts, if any. */
    private Intent tapScreenshotAction() {
        new FloatingMenu(app).handleAction(ShortcutAction.ACTION_SCREEN_SHOT, null);
        // 100 ms lets the action post its start before the started activity is read. The result is
        // null when no activity was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the started activity through the consent dialog's answer until it finishes. */
    private ScreenshotActivity capture(Intent started, int resultCode, Intent consent) throws Exception {
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class, started).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Answers the consent request that the activity started for a result, using the test's
        // code and data.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, consent);
        // Alternates 100 ms of main-looper time with 20 ms of real time, which gives other threads
        // time to work, until the activity finishes. It gives up after 100 rounds.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // the capture effect's animations, which bring the button back at their end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private static Bitmap screen() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(metrics);
        // Fills the real display size: all of it in TOP first, then every row from height/2 down
        // in BOTTOM. For a height of 1920 that repaints rows 960 to 1919.
        Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        screen.eraseColor(TOP);
        for (int y = metrics.heightPixels / 2; y < metrics.heightPixels; y++) {
            for (int x = 0; x < metrics.widthPixels; x++) screen.setPixel(x, y, BOTTOM);
        }
        return screen;
    }

    private boolean buttonBroughtBack() {
        Intent service;
        // Drains the queue of started services and returns true at the first FloatingIntentService
        // start with type 1004. Starts read here are gone for any later call.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(FloatingIntentService.class.getName())
                    && service.getIntExtra("type", 0) == 1004) return true;
        }
        return false;
    }

    private Cursor screenshotRows() {
        // Returns every row of the external images table, which starts empty in each test.
        return app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
    }

    @Test
    public void screenshotFromTheMenuSavesThePngWithARowAndANotification() throws Exception {
        Bitmap screen = screen();
        ScreenCaptureStandIn.setScreen(screen);
        Intent started = tapScreenshotAction();
        assertEquals(ScreenshotActivity.class.getName(), started.getComponent().getClassName());

        capture(started, Activity.RESULT_OK, ScreenCaptureStandIn.consentResult());

        Cursor rows = screenshotRows();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        String path = rows.getString(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        assertEquals("image/png", rows.getString(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
        // The row's size must match the bytes actually written to disk.
        assertEquals(new File(path).length(), rows.getLong(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)));
        Bitmap png = BitmapFactory.decodeFile(path);
        assertEquals(screen.getWidth(), png.getWidth());
        assertEquals(screen.getHeight(), png.getHeight());
        // Sampling at a quarter and at three quarters of the height falls inside each colour half
        // whatever the rounding, so a flipped or cropped picture fails.
        assertEquals(TOP, png.getPixel(png.getWidth() / 2, png.getHeight() / 4));
        assertEquals(BOTTOM, png.getPixel(png.getWidth() / 2, png.getHeight() * 3 / 4));

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.notification_screenshot);
        assertEquals(app.getString(R.string.ST_SCREEN_CAPTURED), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.action_share), n.actions[0].title.toString());
        // The share action holds its send intent in EXTRA_INTENT, as a chooser intent does.
        Intent share = shadowOf(n.actions[0].actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertTrue(buttonBroughtBack());
        // After the capture, the service no longer holds the media projection foreground type.
        assertEquals(0, service.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }

    @Test
    public void theNotificationOpensThePicture() throws Exception {
        ScreenCaptureStandIn.setScreen(screen());
        capture(tapScreenshotAction(), Activity.RESULT_OK, ScreenCaptureStandIn.consentResult());
        Cursor rows = screenshotRows();
        rows.moveToFirst();
        long id = rows.getLong(rows.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.notification_screenshot);
        // The content intent opens GalleryFolderCallWrapperActivity, which passes on a VIEW of the
        // PNG and then finishes.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        GalleryFolderCallWrapperActivity wrapper =
                Robolectric.buildActivity(GalleryFolderCallWrapperActivity.class, open).setup().get();

        Intent view = shadowOf(wrapper).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The viewed URI must end with the MediaStore row's id.
        assertEquals(id, Long.parseLong(view.getData().getLastPathSegment()));
        assertTrue(wrapper.isFinishing());
    }

    @Test
    public void refusedConsentBringsTheButtonBackWithNoFile() throws Exception {
        ScreenshotActivity activity = capture(tapScreenshotAction(), Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
        assertTrue(buttonBroughtBack());
        assertEquals(0, screenshotRows().getCount());
        // The screenshots folder either does not exist or is empty.
        File[] files = new File(FileUtils.getScreenshotsPath()).listFiles();
        assertTrue(files == null || files.length == 0);
    }

    /** Storage whose public folders cannot be made: a plain file stands where they would go. */
    @Implements(Environment.class)
    public static class PlainFileStorageShadow extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // Every public folder is placed under plain-file, which the test makes a plain file,
            // so creating the folder fails.
            return new File(RuntimeEnvironment.getApplication().getFilesDir(), "plain-file/" + type);
        }
    }

    @Test
    @Config(shadows = PlainFileStorageShadow.class)
    public void aFolderThatCannotBeMadeEndsTheCaptureAndBringsTheButtonBack() throws Exception {
        ScreenCaptureStandIn.setScreen(screen());
        // The plain file has to exist before the capture, so that no folder can be made beneath
        // it.
        assertTrue(new File(app.getFilesDir(), "plain-file").createNewFile());

        ScreenshotActivity activity = capture(tapScreenshotAction(), Activity.RESULT_OK, ScreenCaptureStandIn.consentResult());

        assertTrue(activity.isFinishing());
        assertTrue(buttonBroughtBack());
        assertEquals(0, screenshotRows().getCount());
        // Even on this failure, the service drops the media projection foreground type.
        assertEquals(0, service.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }

    @Test
    public void aFullStorageShowsTheToastAndClosesTheCapture() throws Exception {
        ScreenCaptureStandIn.setScreen(screen());
        // the storage fills up: the new picture's row takes no bytes
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), () -> {
                    try {
                        // Output for the row with id 1, the first image inserted, goes to a stream
                        // whose every write fails as it would on a full disk.
                        return new FileOutputStream(new File(app.getFilesDir(), "full")) {
                            @Override
                            public void write(byte[] b, int off, int len) throws IOException {
                                throw new IOException("No space left on device");
                            }
                        };
                    } catch (IOException e) {
                        // The supplier cannot throw a checked exception, so failing to open the
                        // file fails the test instead.
                        throw new AssertionError(e);
                    }
                });

        ScreenshotActivity activity = capture(tapScreenshotAction(), Activity.RESULT_OK, ScreenCaptureStandIn.consentResult());

        assertEquals(app.getString(R.string.ST_POP_UNABLE_TO_CAPTURE_THE_SCREEN_DELETE_SOME_FILES_AND_TRY_AGAIN),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(buttonBroughtBack());
    }

    @Test
    public void tooLittleStorageShowsTheToastAndCapturesNothing() {
        // With only 1000 free blocks, the action refuses before it starts any activity.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000, 1000);

        assertNull(tapScreenshotAction());
        assertEquals(app.getString(R.string.ST_POP_UNABLE_TO_CAPTURE_THE_SCREEN_DELETE_SOME_FILES_AND_TRY_AGAIN),
                ShadowToast.getTextOfLatestToast());
    }
}
