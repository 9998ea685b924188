/*
 * Checks that each choice on the recording settings screen is written to RecordSettings and then
 * shapes a recording started through RecordingRig. The recording is checked through the encoder
 * formats it configures, the video bytes it writes and the floating bubble window it shows. setUp
 * builds the activity through setup() with file-URI exposure made fatal. Tests click the screen's
 * rows, spinners and seek bar, and the rig starts, runs and stops recordings; tearDown finishes
 * the rig after every test. The profile picture tests answer the screen's gallery, camera and crop
 * requests with results built here, pausing and resuming the activity around each result.
 */
package com.norvevio.smarttouch.home.recordsettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.RecordSettings;
import com.norvevio.smarttouch.controller.recording.view.CircleGLTextureView;
import com.norvevio.smarttouch.testing.RecordingRig;
import com.norvevio.smarttouch.util.DisplayUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each choice on the recording settings screen is stored and used by the next recording. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsRecordActivityTest {
    private RecordingRig rig;
    private ActivityController<SettingsRecordActivity> controller;
    private SettingsRecordActivity screen;

    @Before
    public void setUp() {
        // as the system does for apps that target API 24 or later
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        rig = new RecordingRig();
        // as the home screen opens it
        controller = Robolectric.buildActivity(SettingsRecordActivity.class, new Intent(rig.app, SettingsRecordActivity.class)).setup();
        screen = controller.get();
        // Runs work the screen posted while it was being set up, so its views show the stored
        // settings.
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // Ends the rig's recording work after each test; the gallery profile test also calls it
        // between its two recordings.
        rig.finish();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The video format the encoder of the recording started from the menu is configured with. */
    private MediaFormat videoFormat() {
        // Waits up to 2000 (in the rig's units) until an encoder has been configured. It then
        // returns the first format whose MIME type starts with video/, or null when only other
        // formats arrived.
        rig.runUntil(() -> !rig.encoderFormats.isEmpty(), 2000);
        for (MediaFormat format : rig.encoderFormats) {
            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) return format;
        }
        return null;
    }

    private View bubble() {
        // The bubble is looked up among the rig's windows by that name; null means no bubble
        // window, as the none-source test expects.
        return rig.window("mRecordButton");
    }

    /** The colour in the middle of the bubble's picture. */
    private int bubblePicture() {
        // Draws the bubble image's drawable into a 40 × 40 bitmap and samples pixel (20, 20), so
        // the result depends on the picture and not on the view's size or scaling.
        Drawable picture = ((ImageView) bubble().findViewById(R.id.rec_camera_voice)).getDrawable();
        Bitmap drawn = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.setBounds(0, 0, 40, 40);
        picture.draw(new Canvas(drawn));
        return drawn.getPixel(20, 20);
    }

    private static void assertColour(int expected, int actual) {
        // Each of red, green and blue must be within 7 of the expected value, which tolerates
        // encode and decode rounding. Alpha is ignored, and the failure message is the actual
        // colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    @Test
    public void theMicrophoneChoiceIsStoredAndTheNextRecordingHasNoSound() throws Exception {
        // The microphone row's check box starts checked.
        CheckBox box = screen.findViewById(R.id.linear_microphone).findViewById(R.id.checkbox);
        assertTrue(box.isChecked());

        // Clicking the row, not the box itself, toggles it and stores audio source 0.
        screen.findViewById(R.id.linear_microphone).performClick();
        assertFalse(box.isChecked());
        assertEquals(0, RecordSettings.getAudioSource(rig.app));

        rig.startFromMenu();
        rig.run(2500);
        rig.stopFromNotification();
        rig.run(1500);

        // With sound off, only one encoder format, the video one, is configured.
        assertEquals(1, rig.encoderFormats.size());
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, videoFormat().getString(MediaFormat.KEY_MIME));
        // without sound the file holds whole frames: 720x1280 (1280x720 upright), Y then UV
        File video = rig.videos()[0];
        // 720 × 1280 × 3 / 2 = 1,382,400 bytes per frame: 921,600 bytes of Y followed by 460,800
        // of interleaved U and V, so the first U byte is at offset 921,600 and the first V byte
        // right after it.
        int frame = 720 * 1280 * 3 / 2;
        assertTrue(video.length() >= frame);
        // The file length is a whole number of frames and at least one frame.
        assertEquals(0, video.length() % frame);
        byte[] data = new byte[frame];
        try (FileInputStream in = new FileInputStream(video)) {
            assertEquals(frame, in.read(data));
        }
        // the screen colour (200, 40, 200) in BT.601 video range: Y 107, U 175, V 187
        assertEquals(107, data[0] & 0xff, 2);
        assertEquals(175, data[720 * 1280] & 0xff, 2);
        assertEquals(187, data[720 * 1280 + 1] & 0xff, 2);
    }

    @Test
    public void theResolutionIsStoredWithItsAutoBitrateAndUsedByTheNextRecording() {
        Spinner resolutions = screen.findViewById(R.id.spinner_resolution);
        // The resolution spinner has four entries, and index 2 is 854x480.
        assertEquals(4, resolutions.getCount());

        // The row is clicked first, as a user does, before the entry is chosen.
        screen.findViewById(R.id.linear_resolution).performClick();
        resolutions.setSelection(2);
        idle();

        assertEquals("854x480", RecordSettings.getResolution(rig.app));
        assertTrue(RecordSettings.isBitrateAuto(rig.app));
        // Choosing a resolution leaves the bitrate on auto and stores the auto value, 2,459,520
        // for 854x480, which the encoder must then be given.
        assertEquals(2459520, RecordSettings.getAutoBitrate(rig.app));
        rig.startFromMenu();
        // The encoder is configured upright: width 480 and height 854.
        assertEquals(480, videoFormat().getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(854, videoFormat().getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(2459520, videoFormat().getInteger(MediaFormat.KEY_BIT_RATE));
    }

    @Test
    public void theBitrateIsStoredAndUsedByTheNextRecording() {
        screen.findViewById(R.id.linear_bitrate).performClick();
        ((Spinner) screen.findViewById(R.id.spinner_bitrate)).setSelection(3);
        idle();

        assertEquals(3000000, RecordSettings.getBitrate(rig.app));
        rig.startFromMenu();
        assertEquals(3000000, videoFormat().getInteger(MediaFormat.KEY_BIT_RATE));
    }

    @Test
    public void theBubbleSizeIsStoredAndUsedByTheNextRecording() {
        screen.findViewById(R.id.linear_image).performClick();
        ((SeekBar) screen.findViewById(R.id.setting_seekbar)).setProgress(100);

        assertEquals(175, RecordSettings.getRecButtonSize(rig.app));
        rig.startFromMenu();
        int size = Math.round(DisplayUtils.dpToPx(rig.app, 76) * 175 / 100f);
        assertEquals(size, bubble().findViewById(R.id.rec_camera_view).getLayoutParams().width);
    }

    @Test
    public void theFrontCameraSourceShowsTheCameraInTheNextRecordingsBubble() {
        // Registers one front-facing camera at index 0, so the front-camera source has a camera to
        // open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        screen.findViewById(R.id.linear_front_camera).performClick();

        // The front-camera source is stored as 0; after a second of recording, the bubble's
        // surface holds a CircleGLTextureView as its first child.
        assertEquals(0, RecordSettings.getProfileSource(rig.app));
        rig.startFromMenu();
        rig.run(1000);
        ViewGroup disc = bubble().findViewById(R.id.rec_camera_surface_view);
        assertTrue(disc.getChildAt(0) instanceof CircleGLTextureView);
    }

    @Test
    public void theNoneSourceRecordsWithNoBubble() {
        // Switches from the image source (1) to none, which is stored as 2; the recording still
        // runs but no bubble window is shown.
        screen.findViewById(R.id.linear_image).performClick();
        screen.findViewById(R.id.linear_none).performClick();

        assertEquals(2, RecordSettings.getProfileSource(rig.app));
        rig.startFromMenu();
        assertTrue(com.norvevio.smarttouch.recorder.ScreenRecorder.isRecording());
        assertNull(bubble());
    }

    @Test
    public void theSettingsFragmentWithoutAViewIsRemovedWithoutACrash() {
        // A fragment added without a container never gets a view, so removing it runs the
        // fragment's teardown with a null view.
        SettingRecordFragment headless = new SettingRecordFragment();
        screen.getFragmentManager().beginTransaction().add(headless, "headless").commitNow();
        assertNull(headless.getView());

        screen.getFragmentManager().beginTransaction().remove(headless).commitNow();
        assertFalse(headless.isAdded());
    }

    /** Chooses an item of the profile picture dialog that the edit button opens. */
    private void chooseProfileItem(int item) {
        // The edit button opens a list dialog. As the tests use it, item 0 starts a gallery pick,
        // item 1 a camera capture, and item 2 clears the profile picture.
        screen.findViewById(R.id.setting_profile_edit).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(item);
        idle();
    }

    /** Answers the latest request the screen started with a result, as the other app returns. */
    private Intent answer(Intent data) {
        ShadowActivity shadow = shadowOf(screen);
        // Takes the request off the started-activity queue, so the next call sees the request that
        // follows it.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // Pausing before the result and resuming after it follows the lifecycle of coming back
        // from another app, where the result arrives while the activity is paused.
        controller.pause();
        shadow.receiveResult(request, Activity.RESULT_OK, data);
        controller.resume();
        idle();
        return request;
    }

    private static void writePicture(File file, int colour) throws Exception {
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A crop tool installed for pictures given by the uri. */
    private void installCropTool(Uri picture) {
        // Registers a resolver for CROP on exactly this uri and type, so the screen finds a crop
        // tool for that picture. Without one, a gallery picture is stored directly, as the
        // no-crop-tool test checks.
        ResolveInfo cropTool = new ResolveInfo();
        cropTool.activityInfo = new ActivityInfo();
        cropTool.activityInfo.packageName = "com.example.crop";
        cropTool.activityInfo.name = "Crop";
        shadowOf(rig.app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setDataAndType(picture, "image/*"), cropTool);
    }

    /** The crop tool, started for the picture, writes the cropped one where it was asked to. */
    private void crop(int colour) throws Exception {
        // Peeks rather than takes, so answer() can still take the same request off the queue.
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", request.getAction());
        // Writes a 300 × 200 PNG of the colour to the path of the request's "output" Uri, then
        // returns an empty result as a crop tool would.
        writePicture(new File(((Uri) request.getParcelableExtra("output")).getPath()), colour);
        answer(new Intent());
    }

    @Test
    public void aProfilePictureFromTheGalleryThroughTheCropIsUsedByTheNextRecordingUntilReset() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/7");
        installCropTool(picked);
        screen.findViewById(R.id.linear_image).performClick();
        // Clicking the image row selects profile source 1.
        assertEquals(1, RecordSettings.getProfileSource(rig.app));

        chooseProfileItem(0);
        // The gallery result carries the picked uri, and the screen then starts the crop on it.
        assertEquals(Intent.ACTION_PICK, answer(new Intent().setData(picked)).getAction());
        crop(Color.rgb(0, 170, 0));

        assertTrue(RecordSettings.isProfileImageEnabled(rig.app));
        // The stored file decodes to the crop's colour at (100, 100), inside the 300 × 200
        // picture.
        assertColour(Color.rgb(0, 170, 0), BitmapFactory.decodeFile(RecordSettings.getProfileImage(rig.app)).getPixel(100, 100));
        rig.startFromMenu();
        rig.run(1000);
        assertColour(Color.rgb(0, 170, 0), bubblePicture());
        // Ends the first recording before the second one is started.
        rig.finish();

        // Item 2 turns the profile image off, so the next bubble shows the centre pixel of the 76
        // × 76 default drawable instead.
        chooseProfileItem(2);
        assertFalse(RecordSettings.isProfileImageEnabled(rig.app));
        rig.startFromMenu();
        rig.run(1000);
        int defaultPicture = BitmapFactory.decodeResource(rig.app.getResources(), R.drawable.st_recording_default_76x76).getPixel(38, 38);
        assertColour(defaultPicture, bubblePicture());
    }

    @Test
    public void aProfilePictureFromTheCameraThroughTheCropIsStored() throws Exception {
        screen.findViewById(R.id.linear_image).performClick();

        chooseProfileItem(1);
        Intent capture = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes the photo where it is asked to
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(230, 120, 0));
        try (OutputStream out = rig.app.getContentResolver().openOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop tool is registered for the photo's own uri, so the screen crops the captured
        // photo.
        installCropTool(photo);
        // The camera app returns no data intent; the screen finds the photo at the Uri it gave
        // out.
        answer(null);
        crop(Color.rgb(230, 120, 0));

        assertTrue(RecordSettings.isProfileImageEnabled(rig.app));
        assertColour(Color.rgb(230, 120, 0), BitmapFactory.decodeFile(RecordSettings.getProfileImage(rig.app)).getPixel(100, 100));
    }

    @Test
    public void aGalleryPictureIsStoredWithoutACropTool() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/8");
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 60, 220));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The picked uri serves a PNG through the content resolver, and no crop tool is installed,
        // so the picture is stored as it is.
        shadowOf(rig.app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        screen.findViewById(R.id.linear_image).performClick();

        chooseProfileItem(0);
        answer(new Intent().setData(picked));

        assertTrue(RecordSettings.isProfileImageEnabled(rig.app));
        assertColour(Color.rgb(40, 60, 220), BitmapFactory.decodeFile(RecordSettings.getProfileImage(rig.app)).getPixel(100, 100));
    }

    @Test
    public void aGalleryItemWithNoPictureInItLeavesTheProfilePictureUnset() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/9");
        // A zero-byte stream decodes to no picture, so the profile image stays disabled.
        shadowOf(rig.app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[0]));
        screen.findViewById(R.id.linear_image).performClick();

        chooseProfileItem(0);
        answer(new Intent().setData(picked));

        assertFalse(RecordSettings.isProfileImageEnabled(rig.app));
    }
}
