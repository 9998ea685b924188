/*
 * Shows a one-time toast when the volume reaches zero while audio source 1 is selected.
 * onVolumeChanged reads the audio source from RecordSettings and the headset state from
 * AudioStateUtils, then picks one of two messages. The shared warned flag stops either message
 * from showing again until resetWarning clears it, so a later zero volume stays silent.
 */
package com.norvevio.smarttouch.controller.recording;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.RecordSettings;
import com.norvevio.smarttouch.util.AudioStateUtils;

public class MutedAudioWarner {
    private final Context themedContext;
    private boolean warned;

    public MutedAudioWarner(Context c) {
        // Wrapping the application context in the app theme gives the toasts a themed context that
        // is not tied to the caller's lifetime.
        themedContext = new ContextThemeWrapper(c.getApplicationContext(), R.style.AppTheme);

        resetWarning();
    }

    private void showMutedRecordingWarning(Context context, int volume) {
        if (volume == 0) {
            if (!warned) {
                warned = true;
                Toast.makeText(context, context.getString(R.string.UNABLE_TO_RECORD_AUDIO_IF_VOLUME_MUTED), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showMutedAudioWarning(Context context, int volume) {
        if (volume == 0) {
            if (!warned) {
                warned = true;
                Toast.makeText(context, context.getString(R.string.NO_AUDIO_RECORDED_VOLUME_MUTED), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void resetWarning() {
        warned = false;
    }

    public void onVolumeChanged(int volume) {
        boolean headphonesPlugged = AudioStateUtils.isWiredHeadsetConnected(themedContext) || AudioStateUtils.isBluetoothA2dpConnected(themedContext);
int audioSource = RecordSettings.getAudioSource(themedContext);

        // Only audio source 1 warns. With a wired or Bluetooth A2DP headset connected the
        // recording message is chosen, otherwise the no-audio message, and either one appears only
        // at volume 0.
        if (audioSource == 1)
        {
            if (headphonesPlugged)
                showMutedRecordingWarning(themedContext, volume);
            else
                showMutedAudioWarning(themedContext, volume);
        }


    }
}
