/*
 * Keeps the screen on for a limited time after each call. Every acquire takes a full,
 * non-reference-counted wake lock and schedules a release after the given delay, ten seconds by
 * default. Each acquire bumps lastRequestId, and the release message carries that id, so only the
 * newest scheduled release drops the lock. Repeated calls therefore keep pushing the release
 * later. getInstance hands out one shared instance.
 */
package com.norvevio.smarttouch.controller.brightness;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

public class ScreenWakeLock {

    private static ScreenWakeLock instance            = null;
    private static PowerManager powerManager         = null;
    private static KeyguardManager keyguardManager   = null;
    private static PowerManager.WakeLock wakeLockHandle            = null;
    /**
     * Id of the most recent acquire. A release message whose id differs from it is ignored.
     */
    private static int lastRequestId                 = 0;

    /**
     * A no-argument Handler binds to the looper of the thread that first builds the instance, so
     * delayed releases run there.
     */
    private Handler releaseHandler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            switch (msg.what) {
                case 1:
                    releaseIfCurrent(msg.arg1);
                    break;
            }
        }
    };

    public static synchronized ScreenWakeLock getInstance (Context context) {
        if (instance == null) {
            instance = new ScreenWakeLock(context);
        }
        return instance;
    }

    public ScreenWakeLock(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        wakeLockHandle = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SmartTouchService");
        // Without reference counting, one release undoes any number of acquires. That lets the
        // timed release always turn the screen lock off.
        wakeLockHandle.setReferenceCounted(false);
    }

    private void releaseIfCurrent (int requestId) {
        synchronized (ScreenWakeLock.this) {
            if (requestId == lastRequestId) {
                wakeLockHandle.release();
            }
        }
    }

    public void acquireWakeLock () {
        acquireWakeLockFor(10000);
    }

    public void acquireWakeLockFor (int delayAmount) {
        synchronized (ScreenWakeLock.this) {
            wakeLockHandle.acquire();
            // Drops the pending release before scheduling the new one. The id check in
            // releaseIfCurrent also guards against a message already being handled.
            releaseHandler.removeMessages(1);
            lastRequestId++;
            Message releaseMessage = releaseHandler.obtainMessage(1, lastRequestId, 0);
            releaseHandler.sendMessageDelayed(releaseMessage, delayAmount);
        }
    }

    @Override
    public void finalize(){
        powerManager    = null;
        keyguardManager = null;
        wakeLockHandle    = null;
        instance        = null;
    }
}
