/*
 * When this receiver gets a broadcast, it starts FloatingService as a foreground service, but only
 * while FloatingConfig reports the touch setting on.
 */
package com.norvevio.smarttouch.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.floating.FloatingService;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!FloatingConfig.isTouchOn(context)) {
            return;
        }

        // ContextCompat calls startForegroundService on platform versions that have it and
        // startService on older ones.
        ContextCompat.startForegroundService(context, new Intent(context, FloatingService.class));
    }
}
