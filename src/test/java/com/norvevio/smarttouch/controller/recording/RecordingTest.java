/*
 * Runs screen recording end to end through a RecordingRig, which holds the floating service, moves
 * the clock forward with run and reads back windows, videos and system state. Tests start a
 * recording from the menu and let time pass. They then stop it by tapping the bubble, from the
 * notification, or through the storage watchdog, and check the saved video, the notifications and
 * the recorder state. Other tests cover the start checks that refuse with a toast, the mute
 * warning, the end animation and the circle view's drawing.
 */
package com.norvevio.smarttouch.controller.recording;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.RecordSettings;
import com.norvevio.smarttouch.controller.recording.view.CircleView;
import com.norvevio.smarttouch.controller.recording.view.RecordEndAnimator;
import com.norvevio.smarttouch.controller.recording.view.KeyEventHub;
import com.norvevio.smarttouch.floating.FloatingService;
import com.norvevio.smarttouch.recorder.ScreenRecorder;
import com.norvevio.smarttouch.testing.HeldMicrophoneShadow;
import com.norvevio.smarttouch.testing.RecordingRig;
import com.norvevio.smarttouch.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {
    private RecordingRig rig;

    @Before
    public void setUp() {
        // A fresh rig is made for each test and tearDown finishes it, so no recording or window
        // carries over to the next test.
        rig = new RecordingRig();
        // the image bubble, so that there is a bubble to see and tap
        RecordSettings.setProfileSource(rig.app, 1);
        RecordSettings.setResolution(rig.app, "640x360");
    }

    @After
    public void tearDown() throws Exception {
        rig.finish();
    }

    /**
     * Sends a down and an up at the same point 50 ms apart, straight to the view, as a single tap.
     */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /**
     * Expects exactly one non-empty video named ST_ plus six dash-separated date and time fields
     * and .mp4. The recorder must have stopped, and the gallery hint must be among the window
     * texts.
     */
    private void assertSavedAndScanned() {
        File[] videos = rig.videos();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().matches("ST_\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.mp4"));
        assertTrue(videos[0].length() > 0);
        assertFalse(ScreenRecorder.isRecording());
        assertTrue(rig.windowTexts().contains(rig.app.getString(R.string.CHECK_RECORDED_VIDEO_IN_GALLERY)));
    }

    @Test
    public void startFromTheMenuShowsTheBubbleTheTimerAndTheOngoingNotification() {
        assertTrue(rig.menu().isShown());

        rig.startFromMenu();
        // 2.5 s of clock lets the timer pass its first second, so it reads between 00:01 and
        // 00:09.
        rig.run(2500);

        assertFalse(rig.menu().isShown());
        View bubble = rig.window("mRecordButton");
        assertEquals(View.VISIBLE, bubble.getVisibility());
        TextView timer = bubble.findViewById(R.id.rec_camera_sub_count);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("00:0[1-9]"));
        assertTrue(ScreenRecorder.isRecording());

        // While recording, the service runs in the foreground with notification 12421. After a
        // stop it falls back to 12420, as the bubble-tap test checks.
        assertEquals(12421, shadowOf(rig.service).getLastForegroundNotificationId());
        Notification n = shadowOf(rig.service).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(rig.app.getString(R.string.TAP_HERE_TO_STOP_AND_SAVE_RECORDING), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(rig.app.getString(R.string.BUTTON_STOP_ABB), n.actions[0].title.toString());
        // The Stop action's saved intent goes back to FloatingService with type 7.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(FloatingService.class.getName(), stop.getComponent().getClassName());
        assertEquals(7, stop.getIntExtra("type", 0));
    }

    @Test
    public void tappingTheBubbleStopsAndSavesTheRecording() {
        rig.startFromMenu();
        rig.run(2500);

        tap(rig.window("mRecordButton"));
        rig.run(1500);

        assertSavedAndScanned();
        // Right after the save the recording notification is gone, but the bubble window stays
        // until another 3 s have passed.
        assertNull(shadowOf((android.app.NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12421));
        rig.run(3000);
        assertNull(rig.window("mRecordButton"));
        assertEquals(12420, shadowOf(rig.service).getLastForegroundNotificationId());
        // the recording's looper thread ends with it
        for (Thread t : Thread.getAllStackTraces().keySet()) assertFalse(t.getName().equals("GameTools Recording_1 Thread"));
    }

    @Test
    public void aBluetoothHeadsetConnectingJustBeforeAnExitingStopDoesNotCrash() {
        rig.startFromMenu();
        rig.run(2500);

        // Broadcasts a headset connection with state 2, the connected value in BluetoothProfile.
        // The exiting stop then comes before the delayed handling of that connection runs at 2.5
        // s.
        rig.app.sendBroadcast(new Intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra("android.bluetooth.profile.extra.STATE", 2));
        rig.run(100);
        RecordingModule module = ReflectionHelpers.getField(rig.service, "recordingModule");
        module.stopRecording(true);
        // the headset is flagged 2.5 s after it connects
        rig.run(2600);

        assertFalse(ScreenRecorder.isRecording());
    }

    @Test
    public void theTopEndAnimationStartedAgainReportsOnlyItsOwnEnd() {
        // frames come as the clock moves, as on a device, instead of running each animation at once
        ShadowChoreographer.setPaused(true);
        // Collects every state the end animation reports to its listener, in order.
        List<Integer> states = new ArrayList<Integer>();
        // started again during the 1 s arc: the cancelled arc starts no check reveal
        RecordEndAnimator end = RecordEndAnimator.getInstance(rig.app);
        end.getView();
        end.start(1000, null);
        rig.run(500);
        end.getView();
        end.start(1000, state -> states.add(state));
        // Restarted halfway through the 1 s arc, the list holds only 0 right away. The first run
        // was started without a listener.
        assertEquals("[0]", states.toString());
        end.stop();

        // shown again during the check reveal that follows the arc
        states.clear();
        KeyEventHub overlay = KeyEventHub.getInstance(rig.app);
        overlay.showEnd(null);
        // 1200 ms is past the 1 s arc, so the second showEnd lands during the check reveal.
        rig.run(1200);
        overlay.showEnd(state -> states.add(state));
        rig.run(1500);
        // 1500 ms after the restart only 0 has come in and the top window still shows. The reveal
        // that was cut short reports no end of its own.
        assertEquals("[0]", states.toString());
        assertNotNull(rig.window("Recording Top End"));
        rig.run(1000);
        // The 1 that ends the restarted animation comes only after one more second, at the same
        // point the window is removed.
        assertEquals("[0, 1]", states.toString());
        assertNull(rig.window("Recording Top End"));
    }

    @Test
    public void theRecordingCircleViewHasASizeAndDraws() {
        CircleView circle = new CircleView(rig.app);
        // Both specs are unspecified, so the view picks its own size, and that size must be above
        // zero.
        circle.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int size = circle.getMeasuredWidth();
        assertTrue(size > 0);
        circle.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        circle.draw(new Canvas(bitmap));
        // the track ring at twelve o'clock
        assertTrue(bitmap.getPixel(size / 2, 1) != 0);
    }

    @Test
    public void theNotificationsStopStopsAndSavesTheRecording() {
        rig.startFromMenu();
        rig.run(2500);

        rig.stopFromNotification();
        rig.run(1500);

        assertSavedAndScanned();
    }

    @Test
    public void aStopUnderTwoSecondsKeepsNoFile() throws Exception {
        rig.startFromMenu();
        // past one second, the wall clock the recorder measures by
        Thread.sleep(1300);

        rig.stopFromNotification();
        rig.run(1000);

        // A stop after about 1.3 s is under the two-second minimum: the toast carries 2 and no
        // file is kept.
        assertEquals(rig.app.getString(R.string.RECORDING_STOPPED_WITHIN_PD_SECONDS_VIDEO_NOT_SAVED, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rig.videos().length);
        assertFalse(ScreenRecorder.isRecording());
    }

    @Test
    public void aStopWhileTheEncoderStartsKeepsNoFile() {
        // The rig holds the encoder's configuration for 1500 ms, so the stop arrives while the
        // encoder is still starting.
        rig.videoConfigureDelay = 1500;
        rig.startFromMenu();

        rig.stopFromNotification();
        rig.run(2500);

        assertEquals(rig.app.getString(R.string.RECORDING_STOPPED_WITHIN_PD_SECONDS_VIDEO_NOT_SAVED, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rig.videos().length);
        assertFalse(ScreenRecorder.isRecording());
    }

    @Test
    public void theStorageWatchdogStopsAndSaves() {
        rig.startFromMenu();
        rig.run(2500);

        rig.setFreeMegabytes(100);
        String saved = rig.app.getString(R.string.RECORDING_STOPPED_DUE_TO_NOT_ENOUGH_DEVICE_MEMORY_RECORDING_SAVED_AUTOMATICALLY);
        // the watchdog looks every 7 s
        rig.runUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 8000);
        // One more second lets the save that follows the toast finish before the file is checked.
        rig.run(1000);

        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        assertSavedAndScanned();
    }

    /**
     * Starts from the menu and expects a refusal: the given toast, no bubble, no recording and no
     * video.
     */
    private void assertRefused(int message) {
        rig.startFromMenu();
        assertEquals(rig.app.getString(message), ShadowToast.getTextOfLatestToast());
        assertNull(rig.window("mRecordButton"));
        assertFalse(ScreenRecorder.isRecording());
        assertEquals(0, rig.videos().length);
    }

    @Test
    public void eachStartCheckRefusesWithItsToast() {
        // Each check is made to fail alone and then put back (battery 5 then 80, 200 MB then 2000
        // MB). That way every later refusal comes from its own check only.
        rig.setBattery(5);
        assertRefused(R.string.UNABLE_TO_RECORD_LOW_BATTERY);
        rig.setBattery(80);

        rig.setFreeMegabytes(200);
        assertRefused(R.string.NOT_ENOUGH_DEVICE_MEMORY_TO_RECORD);
        rig.setFreeMegabytes(2000);

        // the front-camera bubble on a device whose front camera cannot be had
        RecordSettings.setProfileSource(rig.app, 0);
        assertRefused(R.string.UNABLE_TO_RECORD_CAMERA_IN_USE);
        RecordSettings.setProfileSource(rig.app, 1);

        // The call check needs the phone-state permission granted to the app and also seen by the
        // telephony shadow before an off-hook call state can refuse the start.
        shadowOf(rig.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        rig.telephony().setReadPhoneStatePermission(true);
        rig.telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertRefused(R.string.UNABLE_TO_RECORD_DURING_CALLS);
    }

    @Test
    @Config(shadows = HeldMicrophoneShadow.class)
    public void aMicrophoneHeldByAnotherAppRefusesWithItsToast() {
        // With HeldMicrophoneShadow in place, the start is refused with the microphone toast.
        assertRefused(R.string.UNABLE_TO_RECORD_ANOTHER_APP_USING_MICROPHONE);
    }

    @Test
    public void mutingTheVolumeWhileRecordingWarnsOnce() {
        rig.startFromMenu();
        rig.run(500);
        // Clears the toasts left from the start, so the count below covers only the mute warning.
        ShadowToast.reset();

        // The volume falls from 5 to 0 while recording.
        Intent muted = new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 5);
        rig.app.sendBroadcast(muted);
        rig.run(100);
        assertEquals(rig.app.getString(R.string.NO_AUDIO_RECORDED_VOLUME_MUTED), ShadowToast.getTextOfLatestToast());

        rig.app.sendBroadcast(muted);
        rig.run(100);
        // Sending the same broadcast again adds no toast, so the warning shows only once.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
