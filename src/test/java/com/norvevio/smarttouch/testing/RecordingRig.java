package com.norvevio.smarttouch.testing;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.constants.ShortcutAction;
import com.norvevio.smarttouch.controller.recording.RecordingActivity;
import com.norvevio.smarttouch.controller.recording.RecordingModule;
import com.norvevio.smarttouch.controller.recording.view.KeyEventHub;
import com.norvevio.smarttouch.floating.FloatingMenu;
import com.norvevio.smarttouch.floating.FloatingService;
import com.norvevio.smarttouch.recorder.ScreenRecorder;
import com.norvevio.smarttouch.util.DiskCache;
import com.norvevio.smarttouch.util.FileUtils;
import com.norvevio.smarttouch.util.ImageLoader;
import com.norvevio.smarttouch.widget.FloatingWindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ScreenCaptureStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device around a screen recording: the permissions the app asks for granted (the phone
 * state is not), a charged battery, free storage,
 * H.264 and AAC encoders whose buffers hold a whole frame (each encoded sample is the raw frame),
 * a screen of one colour, no front camera, and the floating service running with its circle menu shown.
 */
public final class RecordingRig {
    /**
     * Red equal to blue: the frames' bytes read alike in RGBA order, as on devices, and in the
     * BGRA order of Robolectric's desktop graphics.
     */
    public static final int SCREEN_COLOUR = 0xFFC828C8;

    public final Application app = RuntimeEnvironment.getApplication();
    public final FloatingService service;
    /** The formats the encoders were configured with, in order. */
    public final List<MediaFormat> encoderFormats = new CopyOnWriteArrayList<MediaFormat>();
    /** How long the video encoder takes to configure, in ms. */
    public volatile long videoConfigureDelay;

    public RecordingRig() {
        // Clearing each class's static instance keeps one test's state out of the next. Every
        // class listed needs a static field named instance, or the constructor throws.
        for (Class<?> singleton : new Class<?>[] {FloatingWindowManager.class, FloatingConfig.class, KeyEventHub.class,
                ImageLoader.class, DiskCache.class, ScreenRecorder.class,
                com.norvevio.smarttouch.controller.recording.ScreenRecorder.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        // The recording flag is static apart from the instance, so it is reset on its own.
        ReflectionHelpers.setStaticField(ScreenRecorder.class, "recording", false);

        // on SDK 35 only the microphone can be granted; storage is never granted from API 33
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        // the app never asks for the phone state
        telephony().setReadPhoneStatePermission(false);
        setBattery(80);
        setFreeMegabytes(2000);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Both buffers hold 4000000 bytes. process copies the whole input, so the output buffer
        // must be at least as large as the input or put overflows.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4000000, 4000000,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        // The encoded sample is the raw frame, so tests can read the frame bytes
                        // from the output.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        encoderFormats.add(format);
                        try {
                            // The sleep holds up whichever thread configures the codec. An
                            // interruption is rethrown unchecked because this override cannot
                            // throw it.
                            Thread.sleep(videoConfigureDelay);
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }));
        // These 8192-byte buffers follow the same rule as the video ones: the output must fit the
        // whole input.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        encoderFormats.add(format);
                    }
                }));
        Bitmap screen = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        screen.eraseColor(SCREEN_COLOUR);
        ScreenCaptureStandIn.setScreen(screen);

        // the floating touch is on and its button shown, as after the home screen's switch
        service = Robolectric.buildService(FloatingService.class, new Intent().putExtra("type", 1004)).create().startCommand(0, 1).get();
        // Binding the service's intent then returns this instance's binder, so the activity
        // connects to the service made here rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FloatingService.class),
                new ComponentName(app, FloatingService.class), service.onBind(null));
        // A projection starts only if one of these services runs in the foreground with the
        // mediaProjection type.
        ScreenCaptureStandIn.setRunningServices(service);
    }

    /** Ends what a test left running: the recorder and the notification's timer. */
    public void finish() throws InterruptedException {
        if (ScreenRecorder.isRecording()) ScreenRecorder.getInstance().stopRecord(0, false);
        RecordingModule module = ReflectionHelpers.getField(service, "recordingModule");
        if (module != null) module.clearNotification();
        Thread.sleep(300);
    }

    public ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    public void setBattery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    public void setFreeMegabytes(int megabytes) {
        // ShadowStatFs blocks are 4096 bytes, so 256 blocks make one MiB. For example, 2000 gives
        // 512000 free blocks out of 1000000, and above about 3900 the free space exceeds the
        // total.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, megabytes * 256, megabytes * 256);
    }

    public FloatingMenu menu() {
        return ReflectionHelpers.getField(service, "floatingMenu");
    }

    /** Taps the circle menu's recording action and grants the screen capture in the dialog. */
    public void startFromMenu() {
        menu().handleAction(ShortcutAction.ACTION_RECORDING_KEY, null);
        // This assumes the next started activity is the one the recording action launched.
        Intent started = shadowOf(app).getNextStartedActivity();
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class, started).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // This answers the activity's consent request as if the user allowed the capture.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                ScreenCaptureStandIn.consentResult());
        // the service connects and the recording starts; its notification comes from a timer thread
        shadowOf(Looper.getMainLooper()).idle();
        // The loop polls at most 50 times 20 ms, about 1 s, until notification 12421 is in the
        // foreground. It ends early once recording has stopped.
        for (int i = 0; i < 50 && ScreenRecorder.isRecording() && shadowOf(service).getLastForegroundNotificationId() != 12421; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the given time pass, on the main looper's clock and on the wall clock alike. */
    public void run(long ms) {
        // Time moves in 50 ms steps, so ms rounds up to a multiple of 50: 120 runs 150, and 0 or
        // less runs nothing.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets time pass until the condition holds, for at most the given time. */
    public void runUntil(java.util.function.BooleanSupplier condition, long maxMs) {
        // The condition is checked before each 250 ms step, so it may hold up to 250 ms before it
        // is seen. maxMs rounds up to a multiple of 250.
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 250) run(250);
    }

    /** The recording's notification Stop action, as the notification shade sends it. */
    public void stopFromNotification() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // This assumes Stop is the notification's first action. Its saved intent goes straight to
        // onStartCommand with start id 2.
        service.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
    }

    /** The windows on the screen, newest last. */
    public List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The newest window with the tag. */
    public View window(String tag) {
        View found = null;
        for (View v : windows()) {
            // Later matches replace earlier ones, so the newest window wins. With no match the
            // result is null.
            if (tag.equals(v.getTag())) found = v;
        }
        return found;
    }

    /** The texts shown in the windows on the screen. */
    public List<String> windowTexts() {
        List<String> texts = new ArrayList<String>();
        for (View v : windows()) collectTexts(v, texts);
        return texts;
    }

    private static void collectTexts(View v, List<String> texts) {
        // Texts are collected depth first, in child order.
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** The recordings in the recordings folder. */
    public File[] videos() {
        File[] files = new File(FileUtils.getMediaDirectory()).listFiles((dir, name) -> name.endsWith(".mp4"));
        // listFiles gives null when the folder is missing or unreadable, and that becomes an empty
        // array.
        return files == null ? new File[0] : files;
    }
}
