/*
 * Controls the ringer mode and music volume through AudioManager from one shared instance.
 * toggleRingerMode cycles silent, then normal, then vibrate, then silent again. From Android M on,
 * switching to silent goes through notification policy access, and the settings screen for that
 * access opens instead when it is missing. The music methods step the volume by one level and show
 * the system volume UI.
 */
package com.norvevio.smarttouch.controller.ringer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;

public class RingerController {


    private static RingerController instance;
    private Context context;
    private AudioManager audioManager;
    private int maxRingVolume, maxMusicVolume;


    private RingerController(Context context) {
        // The instance keeps the context of the first getInstance call for its whole life.
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxRingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    }

    public static RingerController getInstance(Context context) {
        synchronized (RingerController.class) {
            if (instance == null) instance = new RingerController(context);
        }

        return instance;
    }


    private void setSilentMode() {
        // A SecurityException while setting silent mode is swallowed, so the ringer stays on
        // vibrate, the only mode that leads here.
        try {

            // Before M, silent mode is set directly; from M on it depends on notification policy
            // access.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else {
                requestNotificationPolicyAccess();
            }

        } catch (SecurityException ignored) {
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestNotificationPolicyAccess() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager.isNotificationPolicyAccessGranted()) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        } else {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            // NEW_TASK lets the settings screen open from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The mode stays unchanged on this path; the user has to grant access and toggle
            // again.
            context.startActivity(intent);

        }
    }


    public void toggleRingerMode() {
        int ringMode = audioManager.getRingerMode();
        if (ringMode == AudioManager.RINGER_MODE_SILENT) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        } else if (ringMode == AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } else if (ringMode == AudioManager.RINGER_MODE_VIBRATE) {
            setSilentMode();
        }

    }

    public int getRingerMode() {
        return audioManager.getRingerMode();
    }


    public void decreaseMusicVolume() {
        // The level is read before adjusting. For example, at level 5 both the ADJUST_LOWER call
        // and setStreamVolume(4) land on 4, so the net change is one level. The first call plays
        // the feedback sound and the second shows the UI again.
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume - 1, AudioManager.FLAG_SHOW_UI);

    }

    public void increaseMusicVolume() {
        // The same two-step pattern is used upward: at level 5 both calls land on 6.
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume + 1, AudioManager.FLAG_SHOW_UI);
    }

}
