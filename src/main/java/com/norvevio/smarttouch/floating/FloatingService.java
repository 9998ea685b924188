package com.norvevio.smarttouch.floating;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.controller.recording.RecordingModule;
import com.norvevio.smarttouch.controller.torch.DistressSignalService;

/**
 * Foreground service that owns the one floating menu. The extra "type" of a start says what to
 * do: 1003 switches the floating touch off, 1004 switches it on, 1005 applies the display
 * settings again, 7 stops the recording; any other start shows the bubble when touch is on.
 */
public class FloatingService extends Service implements FloatingMenu.VisibilityListener,
        RecordingModule.RecordingModuleListener {
    private static final int NOTIFICATION_ID = 12420;
    /**
     * Channel ids persist on the device. Changing this one creates a second channel in the system
     * settings.
     */
    private static final String CHANNEL_ID = "ST_CHANEL_ID_01";

    private final LocalBinder binder = new LocalBinder(this);
    private FloatingMenu floatingMenu = null;
    private RecordingModule recordingModule = null;
    private MediaProjection recordingProjection = null;

    /**
     * Turns the SOS signal on or off as the circle menu's SOS item asks.
     */
    private final BroadcastReceiver sosReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent service = new Intent(context, DistressSignalService.class);
            // Off is sent two ways: ACTION_STOP_DISTRESS stops the signal in onStartCommand, and
            // stopService stops it again in onDestroy.
            if (intent.getBooleanExtra("sos_enabled", false)) {
                context.startService(service);
            } else {
                service.setAction(DistressSignalService.ACTION_STOP_DISTRESS);
                context.startService(service);
                context.stopService(service);
            }
        }
    };

    public static class LocalBinder extends Binder {
        private final FloatingService service;

        LocalBinder(FloatingService service) {
            this.service = service;
        }

        public FloatingService getService() {
            return service;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground at once, as a service started with startForegroundService must. The
        // mediaProjection type is added only later, after capture consent.
        startForegroundNotification(false);
        floatingMenu = new FloatingMenu(this);
        floatingMenu.setListener(this);
        // Registered without export from Android 13, so other apps cannot switch the SOS.
        registerReceiverCompat(sosReceiver, new IntentFilter("com.norvevio.android.smarttouch.torch.SOS_ONOFF"), false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. It counts as type 0 and takes the default
        // branch.
        int type = intent != null ? intent.getIntExtra("type", 0) : 0;
        switch (type) {
            case 7:
                if (recordingModule != null) {
                    recordingModule.stopRecording(false);
                }
                break;
            case 1003:
                FloatingConfig.setTouchOn(this, false);
                floatingMenu.hide(true);
                break;
            case 1004:
                FloatingConfig.setTouchOn(this, true);
                showMenu();
                break;
            case 1005:
                // A collapsed bubble is shown again so its new size, place and opacity apply at
                // once; otherwise only the look is reloaded.
                if (floatingMenu.isShown() && floatingMenu.isCmdLayoutCollapsed()) {
                    floatingMenu.show(1, false);
                } else {
                    floatingMenu.refresh();
                }
                break;
            default:
                if (FloatingConfig.isTouchOn(this)) {
                    showMenu();
                }
                break;
        }
        // Runs after every command, so a 1003 with no recording held ends the service.
        stopIfUnused();
        // After the process is killed, the system restarts the service. The bubble then returns if
        // touch is on.
        return START_STICKY;
    }

    /**
     * With the touch off and no recording held, the service has nothing left to do and ends.
     */
    private void stopIfUnused() {
        if (!FloatingConfig.isTouchOn(this) && recordingModule == null) {
            stopForeground(true);
            stopSelf();
        }
    }

    private void showMenu() {
        if (!floatingMenu.isShown()) {
            floatingMenu.show(1, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (floatingMenu != null) {
            floatingMenu.onConfigurationChanged(newConfig);
        }
        if (recordingModule != null) {
            recordingModule.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        // Always registered in onCreate, so it is unregistered unconditionally.
        unregisterReceiver(sosReceiver);
        if (recordingModule != null) {
            // The module is also a broadcast receiver, registered in getRecordingModule.
            unregisterReceiver(recordingModule);
            recordingModule = null;
        }
        if (floatingMenu != null) {
            floatingMenu.hideAll();
        }
        super.onDestroy();
    }

    /**
     * One recording module per screen capture grant; it also listens for the volume, wired
     * headset and Bluetooth headset broadcasts it handles.
     */
    public RecordingModule getRecordingModule(MediaProjection projection) {
        // A different projection object gets a new module. The old module's receiver is
        // unregistered first, so broadcasts never reach a replaced module.
        if (recordingModule == null || recordingProjection != projection) {
            if (recordingModule != null) {
                unregisterReceiver(recordingModule);
            }
            recordingModule = new RecordingModule(this, projection);
            recordingModule.setListener(this);
            recordingProjection = projection;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            filter.addAction("android.intent.action.HEADSET_PLUG");
            filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
            // Exported, because these broadcasts come from the system rather than from this app.
            registerReceiverCompat(recordingModule, filter, true);
        }
        return recordingModule;
    }

    /**
     * Called once the user has allowed the screen capture and before the projection is taken:
     * from Android 10 a projection needs this service in the foreground with the mediaProjection
     * type, which Android 14 grants only after that consent.
     */
    public void startProjectionForeground() {
        startForegroundNotification(true);
    }

    /**
     * The bubble was put in the trash or switched off: the touch setting goes off.
     */
    @Override
    public void onHide() {
        FloatingConfig.setTouchOn(this, false);
        stopIfUnused();
    }

    @Override
    public void onShow() {
    }

    /**
     * The recording's own button took the bubble's place; when the recording ends, or could not
     * start, the service's own notification takes the recording's place as the foreground one (a
     * cancel does not remove a foreground notification) and the bubble comes back.
     */
    @Override
    public void onStopped() {
        startForegroundNotification(false);
        if (FloatingConfig.isTouchOn(this)) {
            showMenu();
        }
    }

    @Override
    public void onError() {
        onStopped();
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onCompleted(long elapsedTime, int code) {
    }

    @Override
    public void onPaused() {
    }

    private void registerReceiverCompat(BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        // The exported flag only exists from Android 13. Earlier versions use the two-argument
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public void startForegroundNotification(boolean projection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again does not reset the user's settings for it, so
            // this runs on every call.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "ST_CHANEL_NAME", NotificationManager.IMPORTANCE_MIN);
            channel.enableVibration(false);
            channel.enableLights(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon_floating)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.floating_service_running))
                .setShowWhen(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From Android 14 the foreground type must be stated. The mediaProjection type is
            // added only when projection is true, after the user has allowed capture.
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    | (projection ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0));
        } else {
            // The same id is used each time, so every call replaces the one foreground
            // notification instead of adding another.
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }
}
