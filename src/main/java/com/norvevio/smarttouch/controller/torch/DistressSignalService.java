/*
 * Service wrapper around the shared SOS manager: a plain start begins the signal, a start with the
 * stop action ends it and the service.
 */
package com.norvevio.smarttouch.controller.torch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the SOS signal going; a start with ACTION_STOP_DISTRESS, or stopping the service, ends
 * it.
 */
public class DistressSignalService extends Service {
    public static final String ACTION_STOP_DISTRESS = "com.norvevio.android.smarttouch.action.STOP_DISTRESS";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP_DISTRESS.equals(intent.getAction())) {
            DistressSignalManager.getInstance(this).stop();
            stopSelf();
            // With START_NOT_STICKY the system does not restart a killed service, so the signal
            // does not resume by itself.
            return START_NOT_STICKY;
        }
        // A null intent also lands here; a repeat start is ignored by the manager while the signal
        // runs.
        DistressSignalManager.getInstance(this).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        DistressSignalManager.getInstance(this).stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
