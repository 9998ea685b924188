package com.norvevio.smarttouch.testing;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The microphone while another app holds it: an AudioRecord made on it does not initialise. */
@Implements(AudioRecord.class)
public class HeldMicrophoneShadow {
    /**
     * Every AudioRecord reports uninitialised, whatever source or format it was made with.
     */
    @Implementation
    protected int getState() {
        return AudioRecord.STATE_UNINITIALIZED;
    }
}
