/*
 * Builds a recording configuration from RecordSettings and the current display rotation, then
 * starts the recorder singleton in com.norvevio.smarttouch.recorder with it. That recorder's
 * reports become RecordingStateListener calls: state 0 with a status for a start report, and state
 * 1 for a stop report or a failed setup. Instances are shared through getInstance, which replaces
 * the context on each call.
 */
package com.norvevio.smarttouch.controller.recording;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.view.WindowManager;

import com.norvevio.smarttouch.constants.RecordSettings;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.recorder.RecordErrorCodes;
import com.norvevio.smarttouch.recorder.RecordListener;
import com.norvevio.smarttouch.util.FileUtils;

public class ScreenRecorder {


    public interface RecordingStateListener {

        void onStateChanged(int state, int error, RecordListener.RecordInfo info);
    }

    private static ScreenRecorder instance;
    private Context context;
    /**
     * The RecordListener reads this field, not its parameter, so reports from an older recording
     * go to whichever callback was passed last.
     */
    private RecordingStateListener callback;
    /**
     * The WindowManager comes from the context of the first getInstance call and is not replaced
     * when the context changes.
     */
    private WindowManager windowManager;

    private ScreenRecorder(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private RecordListener.RecordInfo buildConfig(int rotationDegree, int audioSource, String path) {
        RecordListener.RecordInfo config = new RecordListener.RecordInfo();
        config.path = path;
        config.landscape = false;
        config.showTouches = true;
        config.encoderProfile = 2398;
        config.channelCount = 1;
        config.micMuted = false;
        config.hasAudio = true;
        config.frameRate = 60;
        config.volume = 200.0F;
        config.durationMs = 0L;
        // The storage watchdog stops the recording below the same 210 MB that blocks a start.
        config.minAvailableSize = 210;
        // hasAudio starts as true, so only audio source 0 turns audio off; any other source
        // records audio.
        setAudioSource(config, audioSource);
        setResolution(config, rotationDegree);
        applyBitrate(config);
        return config;
    }

    public static ScreenRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenRecorder(context);
        }
        // Each call replaces the stored context, so settings reads and the recorder start use the
        // most recent caller's context.
        instance.context = context;
        return instance;
    }

    private void applyBitrate(RecordListener.RecordInfo config) {
        config.bitrate = RecordSettings.isBitrateAuto(context) ? RecordSettings.getAutoBitrate(context) : RecordSettings.getBitrate(context);
        // The auto bitrate is stored only once the settings screen has been used; until then it is
        // the default for the resolution.
        if (config.bitrate == 0) config.bitrate = RecordSettings.getDefaultBitrateForResolution(context);
    }

    // Only 0 and 1 change the setting; other values leave it untouched
    private void setAudioSource(RecordListener.RecordInfo config, int audioSource) {
        boolean enabled;
        switch (audioSource) {
            case 0:
                enabled = false;
                break;
            case 1:
                enabled = true;
                break;
            default:
                return;
        }
        config.hasAudio = enabled;
    }

    private int getRotationDegrees() {
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Rotation constants 0 to 3 become 0, 90, 180 or 270 degrees; rotation 1, for example,
        // gives 90.
        return rotation * 90;
    }

    // Stored resolution is swapped when the display is upright (0 or 180 degrees)
    private void setResolution(RecordListener.RecordInfo config, int degrees) {
        // The stored value must have the form WIDTHxHEIGHT. A value without x, or with non-numeric
        // parts, throws here inside buildConfig, which startRecording calls before its try block.
        String[] widthHeight = RecordSettings.getResolution(context).split("x");
        int width = Integer.parseInt(widthHeight[0]);
        int height = Integer.parseInt(widthHeight[1]);
        // For example, a stored 1280x720 becomes 720x1280 at 0 or 180 degrees and stays 1280x720
        // at 90 or 270.
        config.resolution = String.format("%dx%d", degrees == 0 || degrees == 180 ? new Object[]{Integer.valueOf(height), Integer.valueOf(width)} : new Object[]{Integer.valueOf(width), Integer.valueOf(height)});
    }


    public void stopRecording() {
        // Stopping calls the recorder singleton directly, and the result comes back through onStop
        // as state 1.
        com.norvevio.smarttouch.recorder.ScreenRecorder.getInstance().stopRecording();
    }

    public void startRecording(MediaProjection mediaProjection, int audioSource, final RecordingStateListener callback) {

        Logger.debug("startRecord");
        String path = FileUtils.buildVideoPath("ST");
        int rotationDegrees = getRotationDegrees();
        this.callback = callback;
        RecordListener.RecordInfo config = buildConfig(rotationDegrees, audioSource, path);
        try {
            RecordListener recordListener = new RecordListener() {
                @Override
                public void onStart(RecordInfo info) {
                    // Start statuses other than these four are not passed on, so the callback
                    // hears nothing for them.
                    if (info.status == RecordErrorCodes.RESULT_OK) {
                        ScreenRecorder.this.callback.onStateChanged(0, RecordErrorCodes.RESULT_OK, info);
                    } else if (info.status == RecordErrorCodes.ERROR_ENCODER) {
                        ScreenRecorder.this.callback.onStateChanged(0, RecordErrorCodes.ERROR_ENCODER, info);
                    } else if (info.status == RecordErrorCodes.ERROR_MUXER) {
                        ScreenRecorder.this.callback.onStateChanged(0, RecordErrorCodes.ERROR_MUXER, info);
                    } else if (info.status == RecordErrorCodes.ERROR_STORAGE) {
                        ScreenRecorder.this.callback.onStateChanged(0, RecordErrorCodes.ERROR_STORAGE, info);
                    }
                }

                @Override
                public void onStop(RecordInfo result) {

                    // Every stop report is passed on with its own status, whether success or
                    // failure.
                    ScreenRecorder.this.callback.onStateChanged(1, result.status, result);
                }
            };
            // Directories are created before starting; an exception here is logged and reported
            // to the callback as a failed start (state 1).
            FileUtils.createDirectory(FileUtils.getDcimPath());
            FileUtils.createDirectory(FileUtils.getMediaDirectory());

            FileUtils.writeTextFile("ST");
            com.norvevio.smarttouch.recorder.ScreenRecorder.getInstance().startRecord(context, mediaProjection, config, recordListener);
        } catch (Exception e) {
            Logger.error(e);
            // The config is passed as the info, so the callback still receives the intended path
            // and settings.
            callback.onStateChanged(1, RecordErrorCodes.ERROR_STORAGE, config);
        }
    }
}
