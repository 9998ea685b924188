/*
 * Reads audio state from the system AudioManager: the music stream's volume and whether a wired
 * headset or Bluetooth A2DP output is active, fetching the service on every call and keeping no
 * state.
 */
package com.norvevio.smarttouch.util;

import android.content.Context;
import android.media.AudioManager;

public class AudioStateUtils {

    public static int getMusicVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The result is a volume index from 0 up to the stream's maximum, not a percentage.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static boolean isWiredHeadsetConnected(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn();
    }

    public static boolean isBluetoothA2dpConnected(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isBluetoothA2dpOn();
    }
}
