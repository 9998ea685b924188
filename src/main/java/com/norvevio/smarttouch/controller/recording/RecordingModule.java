/*
 * Drives one screen recording for FloatingService. It owns a RecordButtonController session
 * started with the given MediaProjection and receives its lifecycle callbacks. It passes them on
 * to an optional RecordingModuleListener and keeps an ongoing foreground notification with an
 * elapsed-time counter and a stop action. State becomes 1 on start, 2 on pause unless it is
 * already 3, 3 on completion, 4 on stop and 5 on error. Completion, stop and error also cancel the
 * timer and the notification. As a BroadcastReceiver, it passes volume and headset events to the
 * session while a recording runs.
 */
package com.norvevio.smarttouch.controller.recording;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.floating.FloatingService;

import java.util.Timer;
import java.util.TimerTask;

public class RecordingModule extends BroadcastReceiver {




    public interface RecordingModuleListener {

        void onStarted();
        void onCompleted(long elapsedTime, int dragCount);
        void onPaused();
        void onStopped();
        void onError();
    }

    private MediaProjection mediaProjection;
    private FloatingService floatingService;
    /**
     * Set by the onRecording callbacks. onRecordingPaused reads it so that a completed recording
     * (3) is never turned back into paused.
     */
    private volatile int state = 0;
    private RecordButtonController session = null;
    private RecordingModuleListener listener = null;
    Context appContext;
    private boolean stoppedToastEnabled = false;
    private long startTime;
    /**
     * Created lazily by startTimer and set to null by clearNotification. A new Timer is made on
     * the next start because a cancelled Timer cannot accept new tasks.
     */
    private Timer timer;



    public void startTimer() {

        // startTime is reset on every start, so the notification counts from the latest
        // onRecordingStarted.
        startTime = SystemClock.elapsedRealtime();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                // A tick already running when clearNotification cancels the timer posts nothing.
                synchronized (RecordingModule.this) {
                    if (timer != null) updateNotification();
                }
            }
        };
        if (timer == null) {
            timer = new Timer();
        }
        // Ticks run on the Timer's own thread, the first one immediately and then every 1000 ms,
        // and each tick rebuilds the notification.
        timer.schedule(updateTask, 0, 1000);


    }

    public RecordingModule(FloatingService floatingService, MediaProjection mediaProjection) {

        this.floatingService = floatingService;
        this.appContext =  floatingService.getApplicationContext();
        this.session = new RecordButtonController(this);
        // A fresh module has the stopped toast enabled. A user stop through stopRecording(false)
        // turns it off.
        this.stoppedToastEnabled = true;
        this.mediaProjection = mediaProjection;

    }

    private void startRecordingSession() {

        // A session is started only while it reports state 0, so repeated startRecording calls do
        // not start it a second time.
        if (session.getState() == 0) {

            session.start(floatingService, mediaProjection);
        }
    }

    public void startRecording() {
        startRecordingSession();
    }

    public void onRecordingCompleted(long durationInMillis, int dragCount) {

        this.state = 3;

        if (listener != null) {
            listener.onCompleted(durationInMillis, dragCount);
        }
        clearNotification();
    }


    public void onConfigurationChanged(Configuration newConfig) {

        if (this.session != null) {
            // After a rotation or other configuration change, only a session in state 2 re-reads
            // the screen size and moves its controls. A null session or any other state is
            // ignored.
            if (session.getState() != 2) return;
            session.loadScreenSize(appContext);
            session.updatePositionLayout();
        }


    }

    public void setListener(RecordingModuleListener listener) {
        this.listener = listener;
    }

    public void stopRecording(boolean exiting) {

        if (session.getState() == 2) {
            // Exiting releases the session at once; otherwise the stopped toast is turned off and
            // the controller stops as if the user asked.
            if (exiting) {
                session.release();
                // After an exiting stop the session is null, and onReceive checks that first, so
                // it ignores all later broadcasts.
                session = null;
            } else {
                setStoppedToastEnabled(false);
                session.stopFromUser();
            }
        }

    }

    public void onRecordingStarted() {
        this.state = 1;

        if (listener != null) {
            listener.onStarted();
        }
        // The timer starts after the listener has been told, and its first tick posts the
        // foreground notification right away.
        startTimer();

    }

    public  void setStoppedToastEnabled(boolean enabled) {
        this.stoppedToastEnabled = enabled;
    }


    public void onRecordingPaused() {

        if (state != 3) {
            // A pause after completion leaves the state at 3 and does not notify the listener.
            state = 2;
            if (listener != null) {
                listener.onPaused();
            }
        }
    }

    public void onRecordingStopped() {
        state = 4;
        if (listener != null) {
            listener.onStopped();
        }
        clearNotification();
    }

    public void onRecordingError() {
        state = 5;
        if (listener != null) {
            listener.onError();
        }
        clearNotification();
    }


    public boolean isStoppedToastEnabled() {
        return stoppedToastEnabled;
    }



    public void updateNotification() {

        Intent stopIntent = new Intent(appContext, FloatingService.class);

        // The stop intent carries type 7 for FloatingService. The same PendingIntent serves both a
        // tap on the notification and its stop action.
        stopIntent.putExtra("type", 7);

        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every tick reuse one PendingIntent and
        // refresh its extras. FLAG_IMMUTABLE stops the notification side from filling in or
        // changing the intent.
        PendingIntent pendingStopIntent = PendingIntent.getService(appContext, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // Elapsed time is rounded down to whole seconds and then split. For example, 125400 ms
        // gives 125 s, shown as 02:05. Past 99 minutes the minutes take three digits, so 6000 s
        // shows as 100:00.
        int elapsedSeconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);

        int elapsedMins = elapsedSeconds / 60;
        int elapsedSecs = elapsedSeconds % 60;


        NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(0, appContext.getString(R.string.BUTTON_STOP_ABB), pendingStopIntent).build();



        // Notification channels exist only from Android O on. Creating the same id again on every
        // tick does not reset a channel that already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "ST_CHANEL_ID_01",
                    "ST_CHANEL_NAME",
                    NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            notificationChannel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            nm.createNotificationChannel(notificationChannel);

        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(appContext, "ST_CHANEL_ID_01");

        notification.setSmallIcon(R.drawable.notification_icon_st);

        notification.setContentTitle(appContext.getString(R.string.TAP_HERE_TO_STOP_AND_SAVE_RECORDING));

        notification.setContentText(String.format("%02d", elapsedMins) + ":" + String.format("%02d", elapsedSecs));

        notification.setContentIntent(pendingStopIntent);

        notification.setShowWhen(false);

        notification.setAutoCancel(false);

        notification.setOngoing(true);

        notification.setPriority(Notification.PRIORITY_MIN);

        notification.addAction(stopAction);

        // Only the first post alerts, so the updates every second replace the text silently.
        notification.setOnlyAlertOnce(true);

        // Calling startForeground every tick with id 12421 keeps FloatingService in the foreground
        // and also refreshes the visible notification.
        floatingService.startForeground(12421,notification.build());
    }

    public synchronized void clearNotification() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(12421);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (session == null) {
            return;
        }
        if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
            if (session.isRecordingStarted()) {
                // The current and previous levels both default to 0 when missing, so a broadcast
                // without them counts as unchanged and is dropped. For example, a change from 5 to
                // 4 with no headset calls onVolumeChanged(4).
                int currentVolumeLevel = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                // Passes the level on only when the volume actually changed and no headset is
                // connected.
                if (!(currentVolumeLevel == intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0) || session.isHeadsetConnected())) {
                    session.onVolumeChanged(currentVolumeLevel);
                    return;
                }
            }
            return;
        } else if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
            if (!session.isRecordingStarted()) {
                return;
            }
            // The wired plug state extra is positive when plugged in. A missing extra reads as 0,
            // which means unplugged.
            session.setHeadsetConnected(intent.getIntExtra("state", 0) > 0);
            return;
        } else if (intent.getAction().equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED") && session.isRecordingStarted()) {
            // A missing state extra reads as -1 and falls to the default case, which changes
            // nothing.
            switch (intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1)) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    session.setHeadsetConnected(false);
                    return;
                case BluetoothProfile.STATE_CONNECTING:
                    return;
                case BluetoothProfile.STATE_CONNECTED:
                    // A Bluetooth headset that connects (state 2) is flagged after a 2.5 second
                    // delay, unless an exiting stop has dropped the session by then; disconnection
                    // (0) clears it right away, and connecting (1) does nothing.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (session != null) session.setHeadsetConnected(true);
                        }
                    }, 2500);
                    return;
                default:
                    return;
            }
        } else {
            return;
        }
    }

}
